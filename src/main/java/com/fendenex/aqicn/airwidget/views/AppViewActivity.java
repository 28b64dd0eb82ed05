/*
 * Shows air-quality data for one widget in a swipeable pager whose sections also appear as
 * action-bar tabs. onCreate runs initialize, which loads the widget's settings, schedules a silent
 * reload when data is stale and registers the update receiver. It then runs initTab, which builds
 * the pager, adapter and tabs, and setupView, which sets the title. The Receiver reacts to update
 * broadcasts by reloading settings and rebuilding the set of sections. onPause stores the pause
 * time and current page in shared preferences, and onResume restores that page only if the pause
 * lasted at most 30 seconds. Every page change broadcasts FRAGMENTNAVIGATION with the new pager
 * position so fragments can react.
 */
package com.fendenex.aqicn.airwidget.views;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.fendenex.aqicn.airwidget.China.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.fendenex.aqicn.airwidget.China.CityAirWidget;
import com.fendenex.aqicn.airwidget.China.CityShareActivity;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.common.i18n;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.services.UpdateService;
import com.fendenex.aqicn.airwidget.views.fragments.AqiExplanationsFragment;
import com.fendenex.aqicn.airwidget.views.fragments.MapViewFragment;
import com.fendenex.aqicn.airwidget.views.fragments.NearestStationsFragment;
import com.fendenex.aqicn.airwidget.views.fragments.PollutantGraphFragment;
import com.fendenex.aqicn.airwidget.views.fragments.RefreshableFragment;
import com.fendenex.aqicn.airwidget.views.fragments.SettingsFragment;
import com.fendenex.aqicn.airwidget.views.fragments.WindForecastFragment;
import com.fendenex.aqicn.airwidget.views.widget.WidgetDisp;
import com.fendenex.aqicn.airwidget.views.widget.WidgetDisp.reloadMode;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class AppViewActivity extends FragmentActivity implements ActionBar.TabListener { 
	/**
	 * Read from the "cityID" extra: -1 when extras exist but lack the key, and left unchanged (0
	 * on first use) when there are no extras; passed to settings, widget refreshes and every
	 * fragment.
	 */
	private int mWidgetID; // The id of the widget
	AppSectionsPagerAdapter mAppSectionsPagerAdapter;
	ViewPager mViewPager;
	
	/**
	 * Non-null while registered: initialize registers only when this is null, and onStop
	 * unregisters it and clears it, so each onResume after an onStop registers a fresh receiver.
	 */
	private Receiver               intentReceiver     = null;
	/**
	 * Gates the loading-error toast so it is shown only while the activity is visible.
	 */
	private boolean                mActivityVisible   = true;
	private SharedPreferences      mPrefs             = null;
	/**
	 * Set from the "loadedOk" update extra and handed to PollutantGraphFragment when the adapter
	 * next creates it.
	 */
	private boolean                mIsAqiDataLoadingFailed = false;
	private Fragment			   mWeatherForecastFragment = null;
	/**
	 * Preferences file and keys: onPause writes them and onResume reads them to decide which page
	 * to reopen.
	 */
	public static final String     PREFS_NAME         			= "com.fendenex.aqicn.appview.prefs";
	public final static String     PREFS_PAUSE_TIME   			= "pauseTime";
	public final static String     PREFS_CURRENT_FRAGMENT   	= "currentFragment";
	
	/**
	 * Asks the widget to refresh once the user leaves, then drops the receiver; any failure while
	 * unregistering is ignored and intentReceiver is then left unchanged.
	 */
	@Override
	public void onStop() {
		super.onStop();
    	EasyTracker.getInstance().activityStop(this);
		
		XLog.nope();
		mActivityVisible = false;
		
		
		// Refresh after use
		CityAirWidget.sendRefreshEvent(this, mWidgetID, 
				CityAirWidget.REFRESH);
		
    	try {
    		unregisterReceiver(intentReceiver);
    		intentReceiver = null;
    	} catch (Exception e) {
    		XLog.nope();
    	}
    	XLog.nope();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		mActivityVisible = true;
    	EasyTracker.getInstance().activityStart(this);

		XLog.nope();
	}

	/**
	 * Calls initialize on every resume, so the intent is re-read, settings are reloaded and a
	 * stale-data reload may be scheduled again. Example: paused at t and resumed at t+20000 ms,
	 * 20000 <= 30000, so the saved page is restored and its position is broadcast. At t+45000 ms,
	 * or with no stored time (0), page 1 is shown.
	 */
	protected void onResume() {
		mActivityVisible = true;
		super.onResume();
		XLog.nope();
		
		initialize();
		// Check if we should go to the first or the last view
		
		final long dt = 30 * 1000; // how much time allowed for the last user position
		long pauseTime = mPrefs.getLong(PREFS_PAUSE_TIME, 0);
		long dNow = Calendar.getInstance().getTime().getTime();
		if( pauseTime != 0 && dNow - pauseTime <= dt) {
			// The stored value is a pager position, not a section index, so it is meaningful only
			// while the adapter's mapping is unchanged; 1 is used if nothing was stored.
			int p = mPrefs.getInt(PREFS_CURRENT_FRAGMENT, 1);
			XLog.nope();
			mViewPager.setCurrentItem(p);
	        // Sends the same navigation broadcast as the page listener, so fragments learn the
	        // restored position.
	        Intent i = new Intent();
	    	i.setAction(RefreshableFragment.FRAGMENTNAVIGATION);
	    	i.putExtra("position", p); 
	    	sendBroadcast(i);
		}
		else {
			XLog.nope();
			mViewPager.setCurrentItem(1);
		}
	}
	
	/**
	 * Saves the time in milliseconds and the pager position; commit writes synchronously before
	 * the activity may be stopped.
	 */
	protected void onPause() {
		mActivityVisible = false;
		XLog.nope();
		super.onPause();
		
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putLong(PREFS_PAUSE_TIME, Calendar.getInstance().getTime().getTime());
		edit.putInt(PREFS_CURRENT_FRAGMENT, mViewPager.getCurrentItem());
		edit.commit();
	}
	
	/**
	 * initialize must run first: initTab reads mSettings in setupFragmentView, the adapter's
	 * fragments use mWidgetID, and setupView needs mSettings for the title.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.appview);
		XLog.nope();
		
		initialize();
		initTab();
		setupView();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.appview, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.action_refresh:
	        	// A fresh AppModel is built for each refresh; the method name says it reloads in
	        	// the foreground and returns to the first page.
	        	AppModel model = new AppModel(this, mWidgetID);
	        	model.reloadAqiForegroundAndGotoFirstPage();
	            return true;
	        case R.id.action_settings:
	        	// Pager positions shift with the available sections, so this scans for the
	        	// position mapped to section 4 (Settings). Example: without a forecast the mapping
	        	// is {0,1,3,4,5}, so it is position 3; with no data it is {5,1,4}, so it is
	        	// position 2.
	        	for (int p = 0; p < mAppSectionsPagerAdapter.getCount(); p++)
	        		if (mAppSectionsPagerAdapter.getPosition(p) == 4) mViewPager.setCurrentItem(p);
	            return true;
	        case R.id.action_share:
	        	// The share screen gets the web widget URL, plus a city link when a canonical name
	        	// exists; this case then falls into default and returns true below.
	        	final Intent shareIntent = new Intent(this, CityShareActivity.class);
	        	shareIntent.putExtra("url", mSettings.getWebWidgetURL());
	        	String url = mSettings.getCityCanonicalName();
	        	if (url != null) {
	        		url = "http://airquality.example/city/" + url + "/";
	        		shareIntent.putExtra("txt", url);
	        	}
	        	
	        	startActivityForResult(shareIntent, 0);
	        default:
	        	break;
	    }

	    return true;
	}
	
	/**
	 * Re-run after each AQIUPDATED broadcast so the title follows the reloaded settings.
	 */
	private void setupView() {
		setTitle(i18n.getCityAqiTitle(this, mSettings));
	}
	
	private AqiSettings mSettings;
	/**
	 * Shared by onCreate and onResume. It reads the widget id, loads settings, may start a reload,
	 * returns the widget id as the activity result and registers the receiver once.
	 */
	private void initialize() {
		setResult(RESULT_OK);
		Intent intent = getIntent();
		XLog.nope();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mWidgetID = extras.getInt("cityID", -1);
			XLog.nope();
		}
		else {
			XLog.nope();
		}
		
		mPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mSettings = AqiSettings.create(this, mWidgetID);
		try {
			long dNow = Calendar.getInstance().getTime().getTime();
			// Reload silently when the data is older than a minute
			if (dNow - mSettings.getUpdateTime() > 60000) {
				XLog.nope();
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						XLog.nope();
				        WidgetDisp.reloadAqi(AppViewActivity.this, mWidgetID, reloadMode.tSilent);
					}
				}, 5L);
			}
			
		}
		catch (Exception ess) {
		}

		Intent resultIntent = new Intent();
		resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID);
		setResult(RESULT_OK, resultIntent);
    	
    	// One receiver instance is registered for both the updating and the updated actions.
    	if (intentReceiver == null) {
			intentReceiver = new Receiver();
			registerReceiver(intentReceiver,
	        		new IntentFilter(UpdateService.AQIUPDATED));
			registerReceiver(intentReceiver,
	        		new IntentFilter(UpdateService.AQIUPDATING));
		}
    	
	}
	
	/**
	 * Tabs are added once, using the count and titles the adapter gives at this point, before
	 * setupFragmentView sets its flags; selecting a tab moves the pager through onTabSelected.
	 */
	private void initTab() {
		final ActionBar actionBar = getActionBar();

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		mViewPager = (ViewPager) findViewById(R.id.pager);

        // When swiping between different app sections, notify the fragments of the new position.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	XLog.nope();
                Intent i = new Intent();
            	i.setAction(RefreshableFragment.FRAGMENTNAVIGATION);
            	i.putExtra("position", position); 
            	sendBroadcast(i);
            }
        });

        // Create an adapter that when requested, will return a fragment representing an object in
        // the collection.
        //
        // ViewPager and its adapters use support library fragments, so we must use
        // getSupportFragmentManager.
        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        
        ActionBar ab = getActionBar();
        for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
        	 getActionBar().addTab(
        			 ab.newTab()
                 		.setText(mAppSectionsPagerAdapter.getPageTitle(i))
          		        .setTabListener(this));
        }
        // Position 1 maps to section 1, the current pollutant view, in all three mappings, so this
        // always opens that view.
        mViewPager.setCurrentItem(1);	
        
        setupFragmentView();
	}
	
	/**
	 * With null settings both flags stay false, which selects the reduced no-data layout of three
	 * sections. notifyDataSetChanged, together with getItemPosition returning POSITION_NONE,
	 * rebuilds every page under the new mapping.
	 */
	private void setupFragmentView() {
		boolean hasForecast = false; 
		if (mSettings != null) hasForecast = mSettings.hasWeatherForecast();
		
		mAppSectionsPagerAdapter.setWeatherForecastEnabled(hasForecast);
		boolean hasDataAvailable = false; 
		if (mSettings != null) hasDataAvailable = mSettings.hasDataAvailable();
		mAppSectionsPagerAdapter.setNoDataAvailable(!hasDataAvailable);
		
        mAppSectionsPagerAdapter.notifyDataSetChanged();
       
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}
	
    /**
     * Maps pager positions to six possible sections (0 map, 1 pollutants, 2 forecast, 3 nearest
     * stations, 4 settings, 5 explanations), depending on the two flags.
     */
    private class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {
    	public boolean mHasWeatherForecastTab = false;
    	public boolean mHasNoDataAvailable  = false;
    	public void setWeatherForecastEnabled(boolean enable) {
    		mHasWeatherForecastTab = enable;
    	}
    	public void setNoDataAvailable(boolean enable) {
    		mHasNoDataAvailable = enable;
    	}

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        /**
         * Returning POSITION_NONE makes the pager discard and recreate each fragment on
         * notifyDataSetChanged, which lets a changed mapping take effect.
         */
        @Override
        public int getItemPosition(Object object) {
        	return POSITION_NONE;
        }
        // Maps a pager position to a section index, depending on the available tabs
        private int getPosition(int position){
        	int result = 1;
        	if (mHasNoDataAvailable) {
        		int[] values = new int[]{5, 1, 4};
        		if (position < values.length) {
        			result = values[position];
        		}
        	} 
        	else if (!mHasWeatherForecastTab) {
        		int[] values = new int[]{0, 1, 3, 4, 5};
        		if (position < values.length) {
        			result = values[position];
        		}
        	}
        	else {
        		result = position;
        	}
        	return result;
        }
        
        @Override
        public Fragment getItem(int i) {
            // Returns null only for section indexes outside 0..5, which getPosition never yields
            // for positions below getCount.
            switch (getPosition(i)) {
                case 0:
                	return MapViewFragment.newInstance(mWidgetID, getPosition(i));
                case 1:
                    return  PollutantGraphFragment.newInstance(mWidgetID, mIsAqiDataLoadingFailed);
                case 2:
                   return mWeatherForecastFragment = WindForecastFragment.newInstance(mWidgetID);
                case 3:
                	return NearestStationsFragment.newInstance(mWidgetID);
                case 4:
                    return SettingsFragment.newInstance(mWidgetID);
                case 5:
                	return new AqiExplanationsFragment();
            }
            return null; 
        }

        @Override
        public int getCount() {
            // Parsed as no-data ? 3 : (5 + forecast), giving 3, 5 or 6, which matches the lengths
            // of the mapping tables in getPosition.
            return mHasNoDataAvailable ? 3 : 5 + (mHasWeatherForecastTab ? 1 : 0);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same mapping as getItem; "!" is returned for any index outside
            // 0..5.
            switch (getPosition(position)) {
                case 0:
                    return getString(R.string.tab_map);
                case 1:
                    return getString(R.string.tab_current);
                case 2:
                	return getString(R.string.tab_forecast);
                case 3:
                    return getString(R.string.tab_nearest);
                case 4:
                	return getString(R.string.tab_settings);
                case 5:
                	return getString(R.string.tab_about);
            }
            return "!";
        }
    }
	
   
    
    /*********************************************************************************************
     * Callbacks and Broadcast 
     * */
    private class Receiver extends BroadcastReceiver {

        /**
         * AQIUPDATING jumps to the pollutant page. AQIUPDATED reloads settings and rebuilds the
         * sections and title, then, only if "loadedOk" is present, records success (default true)
         * or failure. Any exception, such as a null action, is caught and logged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	XLog.nope();
        	try {
	            if (intent.getAction().compareTo(UpdateService.AQIUPDATING) == 0) {
	            	// Set screen on pollutant.
                     mViewPager.setCurrentItem(1);
            	}
	            
	            if (intent.getAction().compareTo(UpdateService.AQIUPDATED) == 0) {
	            	XLog.nope();
	    			mSettings = AqiSettings.create(context, mWidgetID);
	    			XLog.nope();
	            	
	            	setupFragmentView();
	            	setupView();
	            	
            		if (intent.hasExtra("loadedOk")) {
            			boolean loadedOk = intent.getBooleanExtra("loadedOk", true);
            			mIsAqiDataLoadingFailed = !loadedOk;
            			if (loadedOk) {
            				XLog.nope();
            				
            				if (intent.hasExtra("reloadMode")) {
            					// The integer extra defaults to 0 before being converted by
            					// reloadMode.fromInteger; only tGoToMainView moves the pager.
            					reloadMode rt = reloadMode.fromInteger(intent.getIntExtra("reloadMode", 0));
    	            			if (rt == reloadMode.tGoToMainView) {

    	            				mViewPager.setCurrentItem(1);
    	            				
    	            			}
            				}
            			}
            			else {
            				// Show toast
            				
            				if (mActivityVisible) {
                				XLog.nope();
            					
                				CharSequence text = AppViewActivity.this.getString(R.string.error_loading_toast);
                		    	int duration = Toast.LENGTH_SHORT;
                		 
                		    	Toast toast = Toast.makeText(AppViewActivity.this, text, duration);
                		    	toast.show();
                		    	
                		    	// Rebuilt again here because the first setupFragmentView ran
                		    	// before mIsAqiDataLoadingFailed was set, so this lets the
                		    	// recreated pollutant fragment receive the failure flag.
                		    	setupFragmentView();
            					
            				}
            				else {
            		    	XLog.nope();
            				}
            			}
            		}
            	}
			} catch (Exception ess) {
				XLog.nope();
			}

        	XLog.nope();
        }
    }

}
