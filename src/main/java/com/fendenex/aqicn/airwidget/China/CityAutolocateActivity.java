/*
 * Finds the cities nearest the user and returns them as a JSON string in the "NearestCities"
 * result extra. onCreate requests location updates with a 10-second timeout. If that works, an
 * IP-based lookup runs silently while a progress dialog waits for a fix; otherwise an IP lookup
 * runs with its own dialog. Every lookup goes through asyncLoadData to the same geolocation URL,
 * and its result reaches onCityInfoLoaded on the UI thread with a mode telling the cases apart. A
 * location fix stops updates and the timer and repeats the lookup with coordinates, while an
 * earlier background result is broadcast and kept as the fallback for Cancel.
 */
package com.fendenex.aqicn.airwidget.China;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.fendenex.aqicn.airwidget.common.Conf;
import com.fendenex.aqicn.airwidget.common.LocationHelper;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.services.CityOnlineSearchService;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

public class CityAutolocateActivity extends Activity implements LocationListener{

	public static final String TAG = "[CityAutolocateActivity] ";
	
	/**
	 * The one dialog currently on screen; showErrorUI replaces it, and it is dismissed before
	 * finish.
	 */
	AlertDialog mDialog = null;
	/**
	 * JSON from the background IP lookup, returned with RESULT_OK if the user cancels while
	 * waiting for a fix.
	 */
	String mBackgroundResolveInfo = null;


	/**
	 * eIP is a foreground IP lookup with UI, eBkgIP a background IP lookup without UI, and eGeo a
	 * lookup with coordinates.
	 */
	enum tMode {
		eIP, eBkgIP, eGeo,
	};

	// GeoLoc stuff
	private LocationManager mLocMgr = null;
	private String mLocProvider = null;
	/**
	 * Non-null once a fix has arrived; background results then neither broadcast nor show errors,
	 * leaving the outcome to the geo lookup.
	 */
	private String mUpdatedLocation = null;
	/**
	 * Non-null only while a fix is still awaited; stopLocationUpdateAndTimer clears it and
	 * onResume checks it.
	 */
	private Timer mTimeoutTimer = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// startGeoLoc returns true only when a provider was found and updates were requested
		// without an exception.
		if (startGeoLoc())
		{
			loadCityInfo(tMode.eBkgIP);//Background IP resolving, no UI
			showWaitForGpsInfo();
		}else{
			showLoadHttpUI();
			loadCityInfo(tMode.eIP);
		}
	}

	private void showWaitForGpsInfo() {
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.autoloc_message_loading));
		mDialog.setCancelable(false);
		mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), 
				new DialogInterface.OnClickListener() {           
			public void onClick(DialogInterface dialog, int which) {
				// Updates and the timer stop before finishing, so no location or timeout callback
				// reaches the finished activity.
				stopLocationUpdateAndTimer();
				if (mBackgroundResolveInfo != null) {
					Intent intent = new Intent();
					intent.putExtra("NearestCities", mBackgroundResolveInfo);
					setResult(RESULT_OK, intent);
				}else{
					setResult(RESULT_CANCELED);
				}
				mDialog.dismiss();
				finish();
			}
		});
		mDialog.show();
	}
	 
	private void loadCityInfoWithGeo(String geo) {
		mDialog.setMessage(getString(R.string.autoloc_message_loading));

		// geo is the getLocString form "1;lat;lon;accuracy;" appended as the geo parameter.
		String url = Conf.GEOLOCATE + "&geo=" + geo + Util.getUrlExtraInfo(this);
		asyncLoadData(url, tMode.eGeo);
	}

	private void loadCityInfo(tMode mode) {
		String url = Conf.GEOLOCATE + Util.getUrlExtraInfo(this);
		asyncLoadData(url, mode);
	}

	private void onGeolocError() {
		XLog.nope();
		// Called from the Timer thread, so the toast and dialog work is posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(CityAutolocateActivity.this,
						getString(R.string.geoloc_error_timeout), 2000);
				toast.show();

				if (mDialog != null) {
					mDialog.dismiss();
					finish();
				}
			}
		});
	}

	private void onCityInfoLoaded(tMode mode, String json)
	{
		// "ERROR" is the marker doInBackground returns on an exception; a background lookup fails
		// silently here.
		if (json.compareTo("ERROR") == 0) {
			if (mode != tMode.eBkgIP) {
				showErrorUI();
			}
		}else{
			JSONArray nearestCitiesArray = null;
			try {
				nearestCitiesArray = new JSONArray(json);
			} catch (Exception e) {
				XLog.nope();
			}
			if (nearestCitiesArray == null) {
				// httpLoad returns "" on failure, which fails parsing and lands here; a background
				// failure shows the error only while no fix has arrived.
				if (mode != tMode.eBkgIP || mUpdatedLocation == null) { //Not background mode? Show error
					showErrorUI();
				}
			}else{
				if (mode == tMode.eBkgIP) {
					mBackgroundResolveInfo = json;
					if (mUpdatedLocation == null) {//GeoLoc not updated yet?
						//IP resolving faster than GPS so update our listeners now
						//by sending an intent broadcast with updated result of IP lookup.
						Intent intent = new Intent();
						intent.setAction(CityOnlineSearchService.CITYSEARCHRESULT);
						intent.putExtra("informative", true);
						intent.putExtra("result", json);
						sendBroadcast(intent);
					}
				}else{
					// Only eIP and eGeo results reach this branch, and they end the activity with
					// RESULT_OK.
					Toast toast = Toast.makeText(this,
							getString(R.string.autoloc_toast_loaded), 2000);
					toast.show();

					Intent intent = new Intent();
					intent.putExtra("NearestCities", json);
					setResult(RESULT_OK, intent);

					mDialog.dismiss();
					finish();
				}
			}
		}
	}

	void showErrorUI() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		AlertDialog.Builder customDialog = new AlertDialog.Builder(this);
		customDialog.setTitle(getString(R.string.autoloc_title_error));
		// The only button leaves with RESULT_CANCELED.
		customDialog.setMessage(R.string.autoloc_message_error).setPositiveButton("exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setResult(RESULT_CANCELED);
				finish();
			}			
		});
		mDialog = customDialog.create();
		mDialog.show();
	}

	void showLoadHttpUI()
	{
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.autoloc_message_loading));
		mDialog.setCancelable(false);
		mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), 
				new DialogInterface.OnClickListener() {           
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mDialog.show();
	}

	/**
	 * POSTs to url and returns the UTF-8 body, or "" on any exception. When content is non-empty,
	 * the body is multipart with "v" set to the versionCode (0 if the package is not found) and
	 * "g" set to content. asyncLoadData passes the literal "", so its requests carry no body.
	 */
	public String httpLoad(String url, String content) {
		XLog.nope();
		HttpClient httpclient = new DefaultHttpClient();
		// Prepare a request object
		httpclient.getParams().setParameter("http.useragent",Conf.getUserAgent());
		HttpPost httppost = new HttpPost(url);

		String out = "";
		try {
			int version = 0;
			try {
				PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = pinfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}

			if (content != "") {
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);    
				reqEntity.addPart("v", new StringBody(""+version));
				ContentBody cbFile = new StringBody(content);
				reqEntity.addPart("g", cbFile);
				httppost.setEntity(reqEntity);
			}
			HttpResponse response = httpclient.execute(httppost);
			out = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			XLog.nope();
			out = "";
		} 
		return out;
	}

	private void asyncLoadData(final String url, tMode mode) {
		// Each task keeps its own mode, so the background IP lookup and a geo lookup running at
		// once report their results under different modes.
		class LongOperation extends AsyncTask<String, Void, String> {
			tMode mMode;
			public LongOperation(tMode m) {
				mMode = m;
			}
			@Override
			protected String doInBackground(String... params) {
				String out;
				try {
					out = httpLoad(url, "");
					XLog.nope();
				} catch (Exception e) {
					XLog.nope();
					out = "ERROR";
				}
				return out;
			}

			@Override
			protected void onPostExecute(String arg) {
				// onPostExecute runs on the UI thread, so onCityInfoLoaded can touch dialogs
				// directly.
				onCityInfoLoaded(mMode, arg);
			}
		}
		new LongOperation(mode).execute("");
	}


	private boolean startGeoLoc()
	{
		boolean success = false;
		XLog.nope();
		try {
			mLocMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			mLocProvider = LocationHelper.getProvider(this, mLocMgr);

			if (mLocProvider != null) {
				//Time out after 10 seconds.
				mTimeoutTimer = new Timer();
				// Runs on the timer's own thread after 10000 ms unless cancelled first by a fix or
				// by Cancel.
				mTimeoutTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						XLog.nope();

						mLocMgr.removeUpdates(CityAutolocateActivity.this);
						stopLocationUpdateAndTimer();
						onGeolocError();
					}
				}, 10000);

				// Arguments are minTime 1 ms and minDistance 10000 m; in practice only the first
				// fix is used, since onLocationChanged stops updates.
				mLocMgr.requestLocationUpdates(mLocProvider, 1, 10000, this);
				success = true;
				XLog.nope();
			}else{
				XLog.nope();
			}
		} catch (Exception e) {
			XLog.nope();
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Synchronized because both the timer thread and the UI thread call it; nulling the timer also
	 * stops onResume from registering again.
	 */
	private synchronized void stopLocationUpdateAndTimer()
	{
		XLog.nope();
		mLocMgr.removeUpdates(this);
		if (mTimeoutTimer != null) {
			mTimeoutTimer.cancel();
			mTimeoutTimer.purge();
			mTimeoutTimer = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		XLog.nope();
		// Only while a fix is still awaited (the timer runs), and from the provider that was found.
		if (mLocProvider != null && mTimeoutTimer != null) {
			XLog.nope();
			// Re-registration uses 1000 ms and 100 m, not the first request's values.
			mLocMgr.requestLocationUpdates(mLocProvider, 1000, 100, this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		XLog.nope();
		// Updates are removed whenever a provider is known; onResume adds them back only while the
		// timer is pending.
		if (mLocProvider != null) {
			mLocMgr.removeUpdates(this);
		}
	}

	private String getLocString(Location loc)
	{
		double latitude = loc.getLatitude();
		double longitude = loc.getLongitude();
		float accuracy = loc.getAccuracy();
		// For example, latitude 12.5, longitude 45.25 and accuracy 30.0 give "1;12.5;45.25;30.0;".
		String locString = "1" + ";" + latitude + ";" + longitude + ";" +accuracy + ";";
		return locString;
	}

	public void onLocationChanged(Location location) {
		// Set before the lookup starts, so background results arriving later defer to the geo
		// lookup.
		mUpdatedLocation = getLocString(location);//Cache location string for IP resolve
		
		XLog.nope();

		// Stopping here keeps later fixes from starting duplicate lookups and cancels the timeout.
		stopLocationUpdateAndTimer();
		loadCityInfoWithGeo(mUpdatedLocation);
	}

	public void onProviderDisabled(String provider) {
		XLog.nope();
	}

	public void onProviderEnabled(String provider) {
		XLog.nope();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		XLog.nope();
	}
}
