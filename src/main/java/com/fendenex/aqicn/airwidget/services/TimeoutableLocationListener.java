/*
 * Makes a one-shot location request with a timeout. startGeoLoc registers this object for updates
 * and posts the timeout, both on the main looper, so a fix and the timeout never run at the same
 * time. Whichever comes first calls done, which unregisters both and reports once through the
 * listener. Any later callback finds mListener null and reports nothing.
 */
package com.fendenex.aqicn.airwidget.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fendenex.aqicn.airwidget.common.LocationHelper;
import com.fendenex.aqicn.airwidget.common.XLog;

/**
 * Waits for one location fix and reports it, or an error once the timeout has passed.
 */
public class TimeoutableLocationListener implements LocationListener {

	/**
	 * In milliseconds: 20 s pass before error 1 is reported.
	 */
	public static final long TIMEOUT = 20000;

	public interface LocationTimeoutListener {
		public void onGeolocDone(GeoLocInfo info);
	}

	/**
	 * A fix as "1;lat;lng;accuracy;", or an error string id: 1 timeout, 2 no provider, 3 resolving.
	 */
	public static class GeoLocInfo {
		/**
		 * Null for every error result; isValid checks only this field.
		 */
		private String mGeo;
		/**
		 * 0 for a successful fix.
		 */
		private int mErrorStringID;

		GeoLocInfo(String geo, int error) {
			mGeo = geo;
			mErrorStringID = error;
		}

		public static GeoLocInfo createError(int errorStringID) {
			return new GeoLocInfo(null, errorStringID);
		}

		public boolean isValid() {
			return mGeo != null;
		}

		public String getGeo() {
			return mGeo;
		}

		public int getErrorStringID() {
			return mErrorStringID;
		}
	}

	private LocationManager mLocMgr;
	private LocationTimeoutListener mListener;
	private Handler mHandler;
	/**
	 * startGeoLoc posts this with TIMEOUT and done removes it, so it only fires if no fix arrived
	 * first.
	 */
	private Runnable mTimeout = new Runnable() {
		public void run() {
			done(GeoLocInfo.createError(1));
		}
	};

	/**
	 * False when no provider is enabled; then no result will be reported.
	 */
	public boolean startGeoLoc(Context ctx, LocationTimeoutListener listener) {
		mLocMgr = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		String provider = LocationHelper.getProvider(ctx, mLocMgr);
		if (provider == null) {
			XLog.nope();
			return false;
		}
		mListener = listener;
		// Uses the same main looper as the location callbacks, so the timeout and the fix are
		// handled on one thread.
		mHandler = new Handler(Looper.getMainLooper());
		// Minimum time and distance of zero accept the very first fix; done removes the
		// registration straight after it.
		mLocMgr.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
		mHandler.postDelayed(mTimeout, TIMEOUT);
		return true;
	}

	private void done(GeoLocInfo info) {
		// Unregistering before reporting stops further fixes from re-entering; removing the
		// callback is harmless even when the timeout itself is the one running.
		mLocMgr.removeUpdates(this);
		mHandler.removeCallbacks(mTimeout);
		if (mListener != null) {
			// The field is cleared before the call, so a second done from a late fix or the
			// timeout cannot report twice.
			LocationTimeoutListener l = mListener;
			mListener = null;
			l.onGeolocDone(info);
		}
	}

	@Override
	public void onLocationChanged(Location loc) {
		// Example: latitude 39.9, longitude 116.4 and accuracy 25.0 give "1;39.9;116.4;25.0;" with
		// error id 0.
		done(new GeoLocInfo("1;" + loc.getLatitude() + ";" + loc.getLongitude() + ";" + loc.getAccuracy() + ";", 0));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
