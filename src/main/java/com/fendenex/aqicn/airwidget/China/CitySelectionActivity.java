/*
 * Lets the user pick a city by walking a nested list held in a ListNavigator, by typing a search,
 * or by location. Each time the navigator changes, showList rebuilds the title and a fresh adapter
 * from the navigator's top level. Typing starts CityOnlineSearchService, and onCreate starts
 * CityAutolocateService. Both reply with broadcasts to the inner Receiver, which feeds the
 * navigator and redraws the list. A choice goes back to the caller as a RESULT_OK intent built by
 * selectItem or selectNearestStationItem. The receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package com.fendenex.aqicn.airwidget.China;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.CityRecord;
import com.fendenex.aqicn.airwidget.services.CityAutolocateService;
import com.fendenex.aqicn.airwidget.services.CityOnlineSearchService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CitySelectionActivity extends Activity implements AdapterView.OnItemClickListener{

	private ListNavigator mNavigator;
	/**
	 * Defaults to true in onCreate and can be overridden by the "pinyin" extra; it is only handed
	 * to each new CitySelectionAdapter.
	 */
	private boolean mUsePinyin;
	/**
	 * Set by the mere presence of the "fromConfigureActivity" extra, whatever its value; it
	 * enables the back-key and autolocate shortcuts that return the nearest-station choice.
	 */
	private boolean mFromConfigureActivity = false;
	/**
	 * Created on the first search-bar setup and kept, so every list refresh passes the same
	 * watcher object.
	 */
	private TextWatcher mTextWatcher;
	// Broadcast receiver
	private Receiver mIntentReceiver;
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// unregisterReceiver throws if the receiver was never registered, for example when
		// onCreate stopped early, so the error is swallowed.
		try{
			unregisterReceiver(mIntentReceiver);
		}catch(Exception e){}
	}

	@Override
	public void onStart(){
		super.onStart();
		
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUsePinyin = true;
		
		// Read the options from the intent
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if(extras.containsKey("pinyin"))
				mUsePinyin = extras.getBoolean("pinyin");
			if(extras.containsKey("fromConfigureActivity"))
				mFromConfigureActivity = true;
		} 

		setContentView(R.layout.cityselection);
		mNavigator = new ListNavigator(this);
		// The first list is drawn from the navigator's initial state before any service result can
		// arrive.
		showList();

		// Autolocation starts at once; its answer comes back later as an AUTOLOC_UPDATE broadcast.
		silentlyGetClosestCity();
		
		mIntentReceiver = new Receiver();
		// The same receiver is registered twice, once per action, and onReceive tells the two
		// apart by action.
		registerAppReceiver( mIntentReceiver, new IntentFilter(CityOnlineSearchService.CITYSEARCHRESULT));
		registerAppReceiver( mIntentReceiver, new IntentFilter(CityAutolocateService.AUTOLOC_UPDATE));
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
		// From API 33 a runtime receiver must declare whether it is exported, and
		// RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps. Older versions register it
		// plainly: a sender permission would also shut out this app's own services.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Only starts the service and does not wait; nothing on screen changes here.
	 */
	private void silentlyGetClosestCity(){
		XLog.nope();
		Intent myIntent = new Intent(this, CityAutolocateService.class);
		startService(myIntent);
	}
	
	/**
	 * Hides the whole search container when the navigator has no search at this level; when it is
	 * shown, the text watcher is attached to the search field.
	 */
	private void initSearchBar(CitySelectionAdapter adapter, boolean show){
		View inputSearchView = findViewById(R.id.citysearchdiv);
		inputSearchView.setVisibility(show?View.VISIBLE:View.GONE);
		if(show){
			EditText inputSearch = (EditText)findViewById(R.id.citysearch);
			inputSearch.setVisibility(show?View.VISIBLE:View.GONE);
			
			if(mTextWatcher==null){
				mTextWatcher = new TextWatcher(){

					@Override
					public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {}
					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
					// Holds the last text acted on, so that callbacks repeating the same text do
					// not restart a search.
					String cText = "";
					@Override
					public void afterTextChanged(Editable edit) {
						EditText inputSearch = (EditText)findViewById(R.id.citysearch);
						String s = edit.toString();
						String cfull = inputSearch.getText().toString();
						XLog.nope();
						if(cText.compareTo(s)!=0){
							String cs;
							cs = edit.toString();
							boolean isSearchCommand;
							// Non-empty text is a search: typing "Be" and then "Bei" starts two
							// searches, while clearing the field only tells the navigator that the
							// search ended.
							if(cs!=null && cs.length()!=0 ){
								isSearchCommand = true;
							}else{
								isSearchCommand = false;
							}
							cText = cs;
							// The navigator is updated and redrawn first; search results arrive
							// later through a CITYSEARCHRESULT broadcast.
							mNavigator.onCitySearchEvent(isSearchCommand);
							showList();
							if(isSearchCommand){
								Intent myIntent = new Intent(CitySelectionActivity.this, CityOnlineSearchService.class);
								myIntent.putExtra("search", cs);
								startService(myIntent);
							}
						}
					}

				};
			}
			inputSearch.addTextChangedListener(mTextWatcher);
		}
	}
	
	
	/**
	 * A new adapter is built on every refresh; getView inflates its own row layout, so the
	 * resource id passed here only reaches the ArrayAdapter constructor.
	 */
	private void initListAdapter(ArrayList<CityRecord> list){
		CitySelectionAdapter adapter = new CitySelectionAdapter(this, android.R.layout.simple_list_item_2, list, mUsePinyin);
		ListView l = (ListView)findViewById(R.id.citylist);
		l.setOnItemClickListener(this);	
		l.setAdapter(adapter);
		initSearchBar(adapter, mNavigator.hasSearch());
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {    
	    // When the navigator can step back, the list is redrawn and super.onKeyDown is skipped, so
	    // the key moves up one level instead of getting the default back handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	XLog.nope();
	    	if(mNavigator.backstep()){
	    		showList();
	    		return false;
	    	}else{
	    		// At the top level, when called for widget setup and the nearest-station list is
	    		// showing, entry 0 becomes the result before the default back handling runs; any
	    		// exception is ignored.
	    		if(mFromConfigureActivity){
	    			// Back was pressed on the first level of the list navigator:
	    			// when the nearest station list is shown, its first entry is selected
	    			XLog.nope();
	    			try{
	    				if(mNavigator.isNearestStationList()){
	    					XLog.nope();
	    					selectItem(0);
	    				}else{
	    					XLog.nope();
	    				}
	    			}catch(Exception e){XLog.nope();}
	    		}else{
	    			XLog.nope();
		    	}
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	
	private void showList(){
		// The title reads as the act_selectcity string, ": " and the navigator's current path.
		this.setTitle(getString(R.string.act_selectcity) + ": " + mNavigator.path());
		initListAdapter(mNavigator.top());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		InputMethodManager inputManager =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow( parent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// There are three outcomes: the autolocate entry, an entry that opens a deeper level
		// (selectEntry returns true), or a final choice that is returned before the activity
		// finishes.
		if(mNavigator.getListEntryType(position) == CityRecord.entryType.tAutolocate){
			LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			boolean enabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ); 
			XLog.nope();
			List<String> list = locationManager.getProviders(true);
			for(String p: list)
				XLog.nope();
			// With widget setup and GPS enabled, the nearest-station flag is returned directly;
			// otherwise CityAutolocateActivity runs and its result comes back in onActivityResult.
			if(mFromConfigureActivity && enabled){
				selectNearestStationItem();
				finish();
			}else{
				// Let the user locate the nearest cities
				Intent cityIntent = new Intent (this, CityAutolocateActivity.class);
				startActivityForResult(cityIntent, 0);
			}
		}else if(mNavigator.selectEntry(position)){
			XLog.nope();
			showList();
		}else{						
			selectItem(position);
			finish();	
		}
	}
	
	
	/**
	 * Reads the entry's fields through the navigator. Entries with an "n" field hold "en/native":
	 * "Beijing/北京" gives en Beijing and na 北京, while "Paris" gives na "". Entries without "n" use
	 * "nlo", "nna" and "key" instead. cityID always comes from "u".
	 */
	private void selectItem(long position){
		
		Intent intent = new Intent();
		String cityID = mNavigator.getEntry(position, "u");
		String cityKey = "";
		String name = "";
		String en = "";
		String na = "";
		name = mNavigator.getEntry(position, "n");
		if(name!=null){
			String[] parts = name.split("/");
			en = parts[0]; // English name
			na = "";
			if(parts.length >1){ // if there is a separator "en/native" then second part is the native name
				na = parts[1];
			}
		}else{
			en = mNavigator.getEntry(position, "nlo");
			na = mNavigator.getEntry(position, "nna");
			cityKey = mNavigator.getEntry(position, "key");
			intent.putExtra("cityKey", cityKey);
		}
		XLog.nope();
		intent.putExtra("cityID", cityID);
		intent.putExtra("jsonKey", cityKey);
		intent.putExtra("cityNameEn", en);
		intent.putExtra("cityNameNa", na);
		setResult(RESULT_OK, intent);
	}
	
	
	/**
	 * Sends only a flag, so the caller can tell this choice apart from one that carries a cityID.
	 */
	private void selectNearestStationItem(){
		Intent intent = new Intent();
		intent.putExtra("selectNearestStation", true);
		setResult(RESULT_OK, intent);
	}
	
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		if(resultCode==RESULT_OK){
			try{
				String ns = data.getStringExtra("NearestCities");
				JSONArray array = new JSONArray(ns);
				mNavigator.showNearestCities(JsonNavigator.createNearestCities(array));
				showList();

			}catch(Exception e){XLog.nope();}
		}
	}
	
	// Broadcast receiver 
	private class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{	
			XLog.nope();
			// A parse failure here leaves the list as it was and does not redraw it.
			if( intent.getAction() == CityAutolocateService.AUTOLOC_UPDATE){
				try{
					String data = intent.getStringExtra("result");
					JSONArray array = new JSONArray(data);
					mNavigator.showNearestCityInfo(array);
					showList();
				}catch(Exception e){XLog.nope();}
			}else if( intent.getAction() == CityOnlineSearchService.CITYSEARCHRESULT){
				try{
					// When the "informative" flag is set, the results replace the list as nearest
					// cities rather than as search results. On a parse failure the navigator is
					// told of the error, and the list is redrawn in either case.
					boolean informative = intent.getBooleanExtra("informative", false);
					String data = intent.getStringExtra("result");
					JSONArray array = new JSONArray(data);
					if(informative){
						mNavigator.showNearestCities(JsonNavigator.createNearestCities(array));
					}else{
						mNavigator.showCitySearchResult(array);
					}
				}catch(Exception e){
					mNavigator.onCitySearchError();
					XLog.nope();
				}
				showList();
			}
			XLog.nope();
		}
	}

}
