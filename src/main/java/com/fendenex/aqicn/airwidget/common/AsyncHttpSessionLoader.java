/*
 * Wraps AsyncHttpLoader so that each request carries a session id. The first call fetches a
 * session from Conf.NEW_SESSION and stores its JSON "id" in the static mSession, shared by all
 * instances, then issues the real request. Later calls reuse that id. The url must already hold a
 * query string, since "&sid=" is appended to it.
 */
package com.fendenex.aqicn.airwidget.common;

import android.content.Context;

import com.fendenex.aqicn.airwidget.common.AsyncHttpLoader.AsyncHttpLoaderListener;

import org.json.JSONObject;

public class AsyncHttpSessionLoader {
	private AsyncHttpLoaderListener mListener;
	/**
	 * Null until a session fetch succeeds and never reset afterwards.
	 */
	static String mSession = null;
	
	public AsyncHttpSessionLoader(AsyncHttpLoaderListener l) {
		mListener = l;
	}
	
	public void get(final Context ctx, final String url) {
		get(ctx, url, null);
	}
	
	public void get(final Context ctx, final String url, final Object arg) {
		if (mSession == null) {
			XLog.nope();
			// fetch a session id first, then issue the actual request with it
			AsyncHttpLoader loader = new AsyncHttpLoader(new AsyncHttpLoaderListener(){
				@Override
				public void onHttpLoaded(String data, Object obj) {
					try {
						mSession = new JSONObject(data).getString("id");
						AsyncHttpLoader loader = new AsyncHttpLoader(mListener);
						loader.get(url + "&sid=" + mSession + Util.getUrlExtraInfoWithDevId(ctx), arg);
					} catch (Exception e) {
						// A reply that is not JSON or lacks "id" ends here, leaving mSession null
						// so the next call fetches a session again.
						mListener.onHttpError(arg);
					}
				}

				@Override
				public void onHttpError(Object obj) {
					mListener.onHttpError(arg);
				}

			});
			loader.get(Conf.NEW_SESSION + Util.getUrlExtraInfoWithDevId(ctx));
		} else {
			XLog.nope();
			AsyncHttpLoader loader = new AsyncHttpLoader(mListener);
			loader.get(url + "&sid=" + mSession + Util.getUrlExtraInfoWithDevId(ctx), arg);
		}
	}

}
