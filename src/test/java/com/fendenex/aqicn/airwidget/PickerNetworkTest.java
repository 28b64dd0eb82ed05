/*
 * Drives the city picker and the autolocate screen through Robolectric against the local air-data
 * server that TestBase starts. Helpers read list rows as text, type a query and then run the
 * search service the text change queued, and feed the shadow location manager with enabled
 * providers and GPS readings. Each test builds an activity, pumps the main looper through waitFor
 * until rows or a finishing state appear, and checks the result intent left for the caller. A test
 * that calls serverDown stays offline until its end, because only the next test's @Before starts a
 * server again.
 */
package com.fendenex.aqicn.airwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fendenex.aqicn.airwidget.China.CityAutolocateActivity;
import com.fendenex.aqicn.airwidget.China.CitySelectionActivity;
import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.services.CityAutolocateService;
import com.fendenex.aqicn.airwidget.services.CityOnlineSearchService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PickerNetworkTest extends TestBase {

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.citylist);
	}

	/**
	 * Builds a fresh view for row i and flattens it to text, or returns an empty string when the
	 * list has i rows or fewer, so polling conditions can call it before results arrive without
	 * asking the adapter past its count.
	 */
	static String row(Activity a, int i) {
		ListView l = list(a);
		return l.getAdapter().getCount() > i ? text(l.getAdapter().getView(i, null, l)) : "";
	}

	/** Types into the search box and plays the system's part in starting the search service. */
	static void search(CitySelectionActivity pick, String q) {
		((EditText) pick.findViewById(R.id.citysearch)).setText(q);
		// Robolectric only records startService calls, so the queued search intent is run here and
		// must follow setText; any other started service still queued at this point is discarded.
		runStarted(CityOnlineSearchService.class);
	}

	/**
	 * Builds a GPS reading at the given point, timestamped now with 20 m accuracy, and hands it to
	 * the listeners registered on the shadow location manager, so it must be sent after the
	 * service or screen has registered.
	 */
	static void locationAt(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(l);
	}

	static LocationManager locationManager() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Switches GPS and network together, so the app sees either both providers or none.
	 */
	static void providers(boolean on) {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	@Test
	public void searchACityOnline() throws Exception {
		// setup runs create, start, resume and visible, so the search box and list exist before
		// any typing.
		ActivityController<CitySelectionActivity> c = Robolectric.buildActivity(CitySelectionActivity.class).setup();
		final CitySelectionActivity pick = c.get();
		search(pick, "tianj");
		waitFor(() -> row(pick, 0).contains("Tianjin"));
		// Cycling through stop and restart checks that a later search still reaches the same list.
		c.pause().stop().restart().start().resume();
		search(pick, "shang");
		// Checked before the looper runs, so the first row already shows the pending state while
		// the search is under way.
		assertTrue(row(pick, 0).startsWith("Searching cities"));
		waitFor(() -> row(pick, 0).contains("Shanghai"));
		assertTrue(row(pick, 1).contains("Pudong Shanghai"));
		list(pick).performItemClick(null, 0, 0);
		Intent result = shadowOf(pick).getResultIntent();
		assertEquals("shanghai", result.getStringExtra("cityID"));
		assertEquals("k5c9d2", result.getStringExtra("cityKey"));
		assertEquals("上海", result.getStringExtra("cityNameNa"));
	}

	@Test
	public void searchBelowApi33() throws Exception {
		// SDK_INT is overwritten so any version check on the search path sees 32; the finally
		// block restores it because the static field is shared by every later test in the JVM.
		int sdk = android.os.Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 32);
		try {
			final CitySelectionActivity pick = Robolectric.buildActivity(CitySelectionActivity.class).setup().get();
			search(pick, "tianj");
			waitFor(() -> row(pick, 0).contains("Tianjin"));
		} finally {
			ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void searchWithoutHitsOrAnswerAndClearing() throws Exception {
		final CitySelectionActivity pick = Robolectric.buildActivity(CitySelectionActivity.class).setup().get();
		search(pick, "atlantis");
		waitFor(() -> row(pick, 0).startsWith("No entries found"));

		// From here the same picker is offline, so the next search ends in an error row.
		serverDown();
		search(pick, "beijing");
		waitFor(() -> row(pick, 0).startsWith("Error"));

		((EditText) pick.findViewById(R.id.citysearch)).setText("");
		assertTrue(row(pick, 0).startsWith("Nearest station"));
		assertTrue(row(pick, 1).startsWith("Main cities"));
	}

	@Test
	public void nearestStationUnderTheAutolocateRow() throws Exception {
		providers(true);
		final CitySelectionActivity pick = Robolectric.buildActivity(CitySelectionActivity.class).setup().get();
		// With providers on, opening the picker queues the autolocate service; it is run by hand,
		// as runStarted would, and the reading sent after it is what fills row 1 below the
		// autolocate row.
		Intent started = shadowOf(pick).getNextStartedService();
		assertEquals(CityAutolocateService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(CityAutolocateService.class, started).create().startCommand(0, 1);
		locationAt(22.54, 114.06);
		waitFor(() -> row(pick, 1).contains("Shenzhen"));
		ListView l = list(pick);
		View badge = l.getAdapter().getView(1, null, l).findViewById(R.id.cityAQI);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("42", ((android.widget.TextView) badge).getText().toString());
		assertTrue(row(pick, 2).startsWith("Main cities"));
	}

	@Test
	public void autolocateScreenWithAFix() throws Exception {
		providers(true);
		CitySelectionActivity pick = Robolectric.buildActivity(CitySelectionActivity.class).setup().get();
		// Row 0 is the autolocate row; clicking it starts CityAutolocateActivity for a result.
		list(pick).performItemClick(null, 0, 0);
		Intent next = shadowOf(pick).getNextStartedActivityForResult().intent;
		assertEquals(CityAutolocateActivity.class.getName(), next.getComponent().getClassName());

		final CityAutolocateActivity loc = Robolectric.buildActivity(CityAutolocateActivity.class, next).setup().get();
		locationAt(39.93, 116.42);
		waitFor(() -> loc.isFinishing());
		// Robolectric does not route one activity's result into another, so the result is handed
		// to the picker by hand.
		shadowOf(pick).receiveResult(next, shadowOf(loc).getResultCode(), shadowOf(loc).getResultIntent());
		assertTrue(row(pick, 0).contains("Dongcheng Beijing"));
		assertTrue(row(pick, 1).contains("Beijing"));
	}

	@Test
	public void cancelWhileWaitingForAFix() throws Exception {
		providers(true);
		// The start time anchors the wait of 10.5 s further down.
		long started = System.currentTimeMillis();
		final CitySelectionActivity pick = Robolectric.buildActivity(CitySelectionActivity.class).setup().get();
		list(pick).performItemClick(null, 0, 0);
		Intent next = shadowOf(pick).getNextStartedActivityForResult().intent;
		CityAutolocateActivity loc = Robolectric.buildActivity(CityAutolocateActivity.class, next).setup().get();
		// No reading is ever sent, so the screen is still waiting; the wait only needs the
		// picker's first row to name Shanghai.
		waitFor(() -> row(pick, 0).contains("Shanghai"));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(loc.isFinishing());
		assertTrue(shadowOf(loc).getResultIntent().getStringExtra("NearestCities").startsWith("[{\"u\":\"shanghai\""));
		// Cancelling must also unregister every location listener.
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		// Sleeps until 10.5 s after the start, past waitFor's 10 s limit, then runs due looper
		// work; no toast may appear, so nothing left behind by the cancelled screen shows one
		// later.
		Thread.sleep(Math.max(0, started + 10500 - System.currentTimeMillis()));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void autolocateScreenWithoutProvider() throws Exception {
		// With both providers off the screen finishes by itself, returning the nearest-city list.
		providers(false);
		final CityAutolocateActivity loc = Robolectric.buildActivity(CityAutolocateActivity.class).setup().get();
		waitFor(() -> loc.isFinishing());
		String nearest = shadowOf(loc).getResultIntent().getStringExtra("NearestCities");
		assertTrue(nearest, nearest.startsWith("[{\"u\":\"shanghai\""));

		serverDown();
		final CityAutolocateActivity failed = Robolectric.buildActivity(CityAutolocateActivity.class).setup().get();
		// ProgressDialog extends AlertDialog and would also match, so the wait excludes it and
		// looks for the visible error dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
