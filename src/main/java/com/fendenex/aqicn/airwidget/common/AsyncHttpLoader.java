/*
 * Fetches a URL off the UI thread and hands the body back to a listener. get starts an AsyncTask
 * whose background step calls httpLoad. onPostExecute then reports on the UI thread, calling
 * either onHttpLoaded with the text or onHttpError. Both outcomes pass the caller's arg unchanged,
 * so one listener can tell requests apart.
 */
package com.fendenex.aqicn.airwidget.common;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AsyncHttpLoader {
	private AsyncHttpLoaderListener mListener;

	public interface AsyncHttpLoaderListener {
		public void onHttpLoaded(String string, Object obj);
		public void onHttpError(Object obj);
	}    

	public AsyncHttpLoader(AsyncHttpLoaderListener l) {
		mListener = l;
	}

	/**
	 * Shares the class name but is a plain method; it forwards straight to the listener's
	 * onHttpLoaded.
	 */
	public void AsyncHttpLoader(String string, Object obj) {
		mListener.onHttpLoaded(string, obj);
	}

	public void get(final String url) {
		get(url, null);
	}

	/**
	 * Each call builds a new task, so one loader can run several requests at once against the same
	 * listener.
	 */
	public void get(final String url, final Object arg) {
		class LongOperation extends AsyncTask<String, Void, String> {

			public LongOperation() {
			}

			@Override
			protected String doInBackground(String... params) {
				// null marks failure, and exceptions are swallowed, so every failure reaches
				// onHttpError.
				String r = null;
				try {
					r = httpLoad(url, "");
				} catch (Exception e) {
				}
				return r;      
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					mListener.onHttpLoaded(result, arg);
				} else {
					mListener.onHttpError(arg);
				}
			}
		}
		new LongOperation().execute("");
	}

	/**
	 * Always sends a POST with the app user agent. get passes an empty data string, so no body is
	 * attached; non-empty data would go as a multipart part named "d". Returns the body decoded as
	 * UTF-8 for a 2xx status, and null for any other status or exception.
	 */
	private String httpLoad(String url, String data) {
		XLog.nope();
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.useragent", Conf.getUserAgent());

		HttpPost httppost = new HttpPost(url);
		String r = null;
		try {

			if (data.length() != 0) {
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				ContentBody content = new StringBody(data); 
				reqEntity.addPart("d", content);

				httppost.setEntity(reqEntity);
			}

			HttpResponse response = httpclient.execute(httppost);

			// An error status (404, 500...) goes to onHttpError, not its error page.
			if (response.getStatusLine().getStatusCode() / 100 == 2)
				r = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		} catch (Exception e) {
			XLog.nope();
			r = null;
		}
		return r;
	}

}
