/*
 * Base for fragments that follow the app's data updates. On start it registers one receiver for
 * navigation, AQI-updated, AQI-updating and map-marker broadcasts and then calls
 * onRefreshFragment; on stop it unregisters it. The receiver turns each broadcast into a hook
 * method that subclasses override, and only onRefreshFragment and getFragmentName must be
 * supplied.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;

import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.services.MapMarkersLoaderService;
import com.fendenex.aqicn.airwidget.services.UpdateService;

abstract public class RefreshableFragment extends Fragment  {
	/**
	 * Action sent when the user moves between fragments; its "position" extra is compared with
	 * this fragment's position.
	 */
	public static final String FRAGMENTNAVIGATION = "com.fendenex.aqicn.airwidget.intent.action.FRAGMENTNAVIGATION";

	private Receiver mIntentReceiver = null;
	/**
	 * Stays -1 until setPosition is called; a navigation broadcast without a "position" extra also
	 * yields -1 and then counts as visible.
	 */
	private int mPosition = -1;

	
	public abstract void onRefreshFragment(boolean onStart);
	
	public abstract String getFragmentName();

	
	public void setPosition(int position) {
		mPosition = position;
	}

	
	@Override
	public void onStart() {
		super.onStart();
		XLog.nope();
		// The null check stops a second registration if onStart runs again before onStop; onStop
		// resets the field so the next start registers afresh.
		if (mIntentReceiver==null) {
			mIntentReceiver = new Receiver();
			getActivity().registerReceiver(mIntentReceiver, new IntentFilter(FRAGMENTNAVIGATION));
			getActivity().registerReceiver(mIntentReceiver, new IntentFilter(UpdateService.AQIUPDATED));
			getActivity().registerReceiver(mIntentReceiver, new IntentFilter(UpdateService.AQIUPDATING));	
			getActivity().registerReceiver(mIntentReceiver, new IntentFilter(MapMarkersLoaderService.MAPMARKERSRESULT));
			XLog.nope();
		} else {
			XLog.nope();
		}
		XLog.nope();
		// Every start refreshes the view, so data that changed while stopped is shown.
		onRefreshFragment(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		XLog.nope();
		try {
			// Unregistering a receiver that is not registered throws; the catch keeps onStop from
			// failing then.
			getActivity().unregisterReceiver(mIntentReceiver);
			mIntentReceiver = null;
		} catch(Exception e) {
			XLog.nope();
		}
	}

	public void onFragmentNavigation(boolean isVisible) {}
	
	public void onStartRefreshingAQI() {}
	
	public void onMapMarkerLoaded(String json) {}
	
	public void onDataLoadingFailed() {};
	
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			XLog.nope();
			try {
				if (intent.getAction().compareTo(FRAGMENTNAVIGATION)==0) {
					int position = intent.getIntExtra("position", -1);
					XLog.nope();
					onFragmentNavigation(position==mPosition);
				}
		
				if (intent.getAction().compareTo(UpdateService.AQIUPDATED)==0) {
					// a missing "loadedOk" extra counts as success
					boolean loadingFailed = false;
					if (intent.hasExtra("loadedOk")) {
						loadingFailed = !intent.getBooleanExtra("loadedOk",true);
					}
					// A failed update goes to onDataLoadingFailed, so subclasses can stop spinners
					// without redrawing.
					if (!loadingFailed) {
						onRefreshFragment(false);
					} else {
						onDataLoadingFailed();
					}
				}
		
				if (intent.getAction().compareTo(UpdateService.AQIUPDATING)==0) {
					onStartRefreshingAQI();
				}

				if (intent.getAction().compareTo(MapMarkersLoaderService.MAPMARKERSRESULT)==0) {
					String json = intent.getStringExtra("json");
					onMapMarkerLoaded(json);
				}
			} catch(Exception e) {
				XLog.nope();
			}
			XLog.nope();
		}
	}	
}
