/*
 * Loads map markers for a visible area. onStart reads the area and zoom from the "bounds" extra,
 * formats them into a query URL, and fetches it with AsyncHttpSessionLoader. The reply, or null on
 * error, is broadcast in the "json" extra.
 */
package com.fendenex.aqicn.airwidget.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.fendenex.aqicn.airwidget.common.AsyncHttpLoader;
import com.fendenex.aqicn.airwidget.common.AsyncHttpSessionLoader;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.common.Conf;

import java.util.Locale;

public class MapMarkersLoaderService extends Service{

	public static final String MAPMARKERSRESULT = "com.fendenex.aqicn.airwidget.intent.action.MAPMARKERLOADED";
	
	public void onStart(Intent intent, int startid) {

		XLog.nope();

		if (intent == null) {
			XLog.nope();
			return;
		}

		Bundle extras = intent.getExtras();

		if (extras == null) {
			XLog.nope();
			return;
		}

		// The array is read as [latmin, lngmin, latmax, lngmax, zoom]; it must hold at least five
		// values.
		double bnds[] = extras.getDoubleArray("bounds");
		
		// bounds arrive as microdegrees; the URL needs a '.' decimal separator whatever the device locale
		String latmin = String.format(Locale.US, "%.12f", bnds[0]/1000000);
		String lngmin = String.format(Locale.US, "%.12f", bnds[1]/1000000);
		String latmax = String.format(Locale.US, "%.12f", bnds[2]/1000000);
		String lngmax = String.format(Locale.US, "%.12f", bnds[3]/1000000);
		// Zoom is not scaled, and the double is concatenated as it is, so 10 appears as "10.0".
		double zoom = bnds[4];
		
		String url = Conf.MARKER_BOUNDS_GET + "&bounds=((" +
				latmin + "," +
				lngmin + "),(" +
				latmax + "," +
				lngmax + 
				"))&zoom=" + zoom + "&v=2";

		sendRequest(url);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void sendRequest(final String url) {

    	// Both callbacks broadcast the same action and ignore arg1.
    	AsyncHttpSessionLoader ahl = new AsyncHttpSessionLoader(new AsyncHttpLoader.AsyncHttpLoaderListener() {
			@Override
			public void onHttpLoaded(String data, Object arg1) {
				broadcastResult(data, MAPMARKERSRESULT);
			}

			@Override
			public void onHttpError(Object arg1) {
				// A null "json" extra lets receivers tell a failed load apart from data.
				broadcastResult(null, MAPMARKERSRESULT);
			}
		});
    	
    	ahl.get(this, url);
	}
	
	private void broadcastResult(String data, String action) {
		XLog.nope();
        Intent i = new Intent();
        i.setAction(action);
        i.setPackage(getPackageName());
        i.putExtra("json", data);
        sendBroadcast(i);
	}
	
}
