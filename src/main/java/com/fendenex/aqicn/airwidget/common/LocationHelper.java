/*
 * Picks the one enabled location provider the app asks for fixes, preferring GPS and falling back
 * to the network provider.
 */
package com.fendenex.aqicn.airwidget.common;

import android.content.Context;
import android.location.LocationManager;

public class LocationHelper {
	/**
	 * An enabled provider, GPS first, then network; null when neither is enabled.
	 */
	public static String getProvider(Context ctx, LocationManager lm) {
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			return LocationManager.GPS_PROVIDER;
		if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			return LocationManager.NETWORK_PROVIDER;
		// Callers must handle null; startGeoLoc does so by not starting at all.
		return null;
	}
}
