/*
 * Runs an online city search with a debounce, broadcasting only the reply to the latest query.
 * Each onStart that carries a "search" extra builds a URL and schedules it on a fresh Timer. A
 * newer start cancels the pending timer and bumps mRequestIdx. When the timer fires, asyncLoadData
 * runs httpLoad in an AsyncTask, and onRequestResult broadcasts the body only if its index still
 * matches mRequestIdx.
 */
package com.fendenex.aqicn.airwidget.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.fendenex.aqicn.airwidget.common.Conf;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class CityOnlineSearchService extends Service{

	public static final String CITYSEARCHRESULT = "com.fendenex.aqicn.airwidget.intent.action.CITYSEARCHRESULT";

	/**
	 * Counts queries. Each request captures the value current when it was scheduled, and a reply
	 * passes only if no newer query has arrived since.
	 */
	private int mRequestIdx = 0;
	
	/**
	 * workaround to prevent multiple request
	 */
	private Timer mRequestTimer = null;
	
	public void onStart(Intent intent, int startid) {

		// A start without an intent or without extras is ignored.
		if (intent == null)
			return;

		Bundle extras = intent.getExtras();

		if (extras == null)
			return;

		String search = extras.getString("search");
		XLog.nope();

		String url = Conf.CITYSEARCH;
		try {
			// Encoding escapes the query, so "New York" becomes "New+York". If UTF-8 were
			// unsupported, the raw text is used and the extra URL info is not appended.
			url += "&city=" + URLEncoder.encode(search, "utf-8");
			url+=Util.getUrlExtraInfo(this);
		} catch (UnsupportedEncodingException e) {
			url += "&city=" + search;
		}

        sendDelayedRequest(url,search.length());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void sendDelayedRequest(final String url, int queryLength) {

		// The index is taken before scheduling so the TimerTask carries this query's number.
		final int idx = ++mRequestIdx;
		// Cancelling drops a query that has not been sent yet. A request already in flight keeps
		// running, but its reply is filtered in onRequestResult.
		if (mRequestTimer!=null)
			mRequestTimer.cancel();
		mRequestTimer = new Timer();
		TimerTask t = new TimerTask() {
			
			@Override
			public void run() {
				asyncLoadData(url,idx);
			}
		};

		// Short queries wait longer: "ab" waits 2000 ms and "abc" waits 1000 ms. Another start
		// within that window replaces the pending request.
		int delay = 1000;
		if (queryLength<3)
			delay=2000;
		mRequestTimer.schedule(t, delay);
	}
	
	private void onRequestResult(String data, int reqIdx) {
		// Example: query 3 is in flight when query 4 arrives. The reply to 3 has reqIdx 3, not 4,
		// so it is dropped. Any body that passes, including "" or "ERROR", is broadcast as is.
		if (reqIdx==mRequestIdx)
			broadcastResult(data);
	}
	private void broadcastResult(String data) {
        Intent i = new Intent();
        i.setAction(CITYSEARCHRESULT);
        // Delivery is limited to this app's package, with the reply in the "result" extra.
        i.setPackage(getPackageName());
        i.putExtra("result", data);
        sendBroadcast(i);
	}
	
	/**
	 * Posts to url and returns the UTF-8 body, or "" on any exception. A post value would add a
	 * multipart body with "v" (versionCode, or 0) and "g". This service passes "".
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

	private void asyncLoadData(final String url, final int reqIdx) {

		// doInBackground runs off the main thread. onPostExecute passes the result and the
		// captured reqIdx to onRequestResult for the staleness check.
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
				onRequestResult(result, reqIdx);
			}
		}

		new LongOperation().execute("");
	}
	
}
