/*
 * Looks up the device's city and announces the reply to the rest of the app. onStart asks a
 * TimeoutableLocationListener for a fix. Either its callback or an immediate start failure leads
 * to loadCityInfoWithGeo, which builds the request URL and hands it to an AsyncTask. The task runs
 * httpLoad on a worker thread, then passes the body to onCityInfoLoaded on the main thread, which
 * broadcasts it only if it parses as a JSON array. No state is kept between starts.
 */
package com.fendenex.aqicn.airwidget.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;

import com.fendenex.aqicn.airwidget.common.Conf;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;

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

public class CityAutolocateService extends Service{

	/**
	 * Action of the broadcast sent when a reply parses as a JSON array. The unparsed reply text
	 * travels in the "result" extra.
	 */
	public static final String AUTOLOC_UPDATE = "com.fendenex.aqicn.airwidget.intent.action.CITY_AUTOLOCATION_UPDATE";
	
	@SuppressWarnings("deprecation")
	public void onStart(Intent intent, int startid) {

		XLog.nope();
		/*
		 * First we need to get the location
		 */
		TimeoutableLocationListener geo = new TimeoutableLocationListener();
		boolean started;
		
		// When startGeoLoc returns true, the lookup continues later from onGeolocDone. When it
		// returns false, no callback is expected, so the else branch sends the query at once
		// without coordinates.
		started = geo.startGeoLoc(this, new TimeoutableLocationListener.LocationTimeoutListener() {
			
			@Override
			public void onGeolocDone(TimeoutableLocationListener.GeoLocInfo info) {
				loadCityInfoWithGeo(info);
			}
		});
		
		if (started) {
			XLog.nope();
			// all good, we should get the result...
		} else {
			loadCityInfoWithGeo(null);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void loadCityInfoWithGeo(TimeoutableLocationListener.GeoLocInfo geo) {
		
		String url = Conf.GEOLOCATE;
		// A null info or a null getGeo() still sends the request, just without the geo parameter.
		if (geo!=null && geo.getGeo()!=null)
			url += "&geo="+geo.getGeo();
		url+=Util.getUrlExtraInfo(this);
		asyncLoadData(url);
	}
	
	private void onCityInfoLoaded(String data) {
		// A reply equal to "ERROR" is dropped without a broadcast.
		if (data.compareTo("ERROR") != 0) {
			JSONArray json = null;

			// A reply that is not a JSON array leaves json null, so nothing is broadcast. This
			// includes the empty string httpLoad returns on failure.
			try { json = new JSONArray(data); } catch (Exception e) { XLog.nope(); }

			if (json != null) {
				Intent i = new Intent();
				i.setAction(AUTOLOC_UPDATE);
				// Limits delivery to receivers inside this app's own package.
				i.setPackage(getPackageName());
				i.putExtra("result", data);
				sendBroadcast(i);
			}
		}
	}
	
	/**
	 * Posts to url and returns the body decoded as UTF-8, or "" if any step throws. With a post
	 * value, a multipart body carries the app's versionCode as "v" (0 if the package lookup fails)
	 * and post as "g". The call in this service passes "", which skips that body.
	 */
	public String httpLoad(String url, String post) {
		
		XLog.nope();
		
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.useragent", Conf.getUserAgent());
		
		HttpPost httppost = new HttpPost(url);

		String s = "";
		try {

			int version = 0;
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = pi.versionCode;
			} catch (PackageManager.NameNotFoundException e) {}
			if (post!="") {
		        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		        reqEntity.addPart("v", new StringBody(""+version));
		        ContentBody content = new StringBody(post);
		        reqEntity.addPart("g", content);

		        httppost.setEntity(reqEntity);
			}
	        
			HttpResponse response = httpclient.execute(httppost);
			s = EntityUtils.toString(response.getEntity(),"UTF-8");
		} catch (Exception e) {
			XLog.nope();
		}
		
		return s;
	}

	private void asyncLoadData(final String url) {

		// The task reads url from the enclosing method rather than from execute's argument.
		// doInBackground runs off the main thread, and onPostExecute hands the text back on the
		// main thread.
		class LongOperation extends AsyncTask<String, Void, String> {
			public LongOperation() {
			}

			@Override
			protected String doInBackground(String... params) {
				String s = "";
				try {
					s = httpLoad(url,"");
					XLog.nope();
				} catch (Exception e) {
					XLog.nope();
					s = "ERROR";
				}
				return s;
			}

			@Override
			protected void onPostExecute(String result) {
				onCityInfoLoaded(result);
			}
		}

		new LongOperation().execute("");
	}
	
}
