/*
 * Robolectric tests of the osmdroid map page. The first test checks the markers for a loaded city
 * and that zooming out adds more through MapMarkersLoaderService. Tapping a station opens a bubble
 * that fills in its data, and clicking the bubble makes that station the widget's city. The second
 * test checks that a map fragment hosted alone, without city data, still loads markers. Helpers
 * find the MapSortedOverlay, read its private mMarkers list by reflection and locate the open
 * bubble.
 */
package com.fendenex.aqicn.airwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.services.MapMarkersLoaderService;
import com.fendenex.aqicn.airwidget.views.AppViewActivity;
import com.fendenex.aqicn.airwidget.views.fragments.MapViewFragment;
import com.fendenex.aqicn.airwidget.views.fragments.RefreshableFragment;
import com.fendenex.aqicn.airwidget.views.map.MapSortedOverlay;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;

public class MapPageTest extends TestBase {

	static MapSortedOverlay markers(MapView map) {
		for (Overlay o : map.getOverlays())
			if (o instanceof MapSortedOverlay)
				return (MapSortedOverlay) o;
		return null;
	}

	@SuppressWarnings("unchecked")
	static int count(MapSortedOverlay o) throws Exception {
		// The reflection ties count to the private field name mMarkers; renaming that field breaks
		// these tests.
		java.lang.reflect.Field f = MapSortedOverlay.class.getDeclaredField("mMarkers");
		f.setAccessible(true);
		return ((List<Object>) f.get(o)).size();
	}

	/** A finger tap on the map at a station, as the map hands it to its overlays. */
	static boolean tap(MapView map, double lat, double lng) {
		// toPixels gives projected coordinates, and subtracting the intrinsic screen rect's corner
		// turns them into view coordinates for the event.
		Point p = map.getProjection().toPixels(new GeoPoint(lat, lng), null);
		Rect screen = map.getProjection().getIntrinsicScreenRect();
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x - screen.left, p.y - screen.top - 1, 0);
		// The overlay is called directly rather than through MapView dispatch; the result tells
		// whether a marker took the tap.
		return markers(map).onSingleTapConfirmed(e, map);
	}

	static View infoWindow(MapView map) {
		// The bubble is the map child that contains bubble_title; null means no bubble is open.
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i).findViewById(R.id.bubble_title) != null)
				return map.getChildAt(i);
		return null;
	}

	@Test
	public void mapPage() throws Exception {
		AppViewTest.loaded(107, "beijing", "Beijing", "北京");
		AppViewActivity a = AppViewTest.open(107);
		final MapView map = (MapView) AppViewTest.page(a, 0).findViewById(R.id.mapview);
		assertEquals(5, count(markers(map)));

		// Zooming out to 3 and letting 300 ms pass makes the map ask for markers over the wider
		// area, which raises the count to 9.
		map.getController().setZoom(3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		waitFor(() -> {
			runStarted(MapMarkersLoaderService.class);
			return count(markers(map)) == 9;
		});

		assertTrue(tap(map, 22.3193, 114.1694));
		final View bubble = infoWindow(map);
		// The bubble shows a loading title until the station data arrives.
		assertEquals("Loading data…", text(bubble.findViewById(R.id.bubble_title)).trim());
		waitFor(() -> text(bubble).startsWith("Hong Kong: 35\n香港 - PM25SNG"));

		// Clicking the bubble selects the station as the city, closes the bubble and reloads in
		// mode 2.
		bubble.performClick();
		AqiSettings s = AqiSettings.create(app(), 107);
		assertEquals("hongkong", s.getCityID());
		assertEquals("k8e2b6", s.getCityKey());
		assertEquals(null, infoWindow(map));
		assertEquals(2, shadowOf(app()).getNextStartedService().getIntExtra("reloadMode", 0));
	}

	@Test
	public void mapWithoutData() throws Exception {
		AqiSettings.setCity(app(), 109, "tianjin", "Tianjin", "天津");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The fragment is hosted alone in a bare FragmentActivity for widget 109 at position 0,
		// with no AppViewActivity around it.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, MapViewFragment.newInstance(109, 0)).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		// The FRAGMENTNAVIGATION broadcast announces position 0, the map's own page, as selected.
		host.sendBroadcast(new Intent(RefreshableFragment.FRAGMENTNAVIGATION).putExtra("position", 0));
		final MapView map = (MapView) host.findViewById(R.id.mapview);
		map.getController().setZoom(3);
		// Zoom and centre are set explicitly because there is no city data to place the map.
		map.getController().setCenter(new GeoPoint(39.9, 116.4));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		waitFor(() -> {
			runStarted(MapMarkersLoaderService.class);
			return count(markers(map)) > 0;
		});
	}
}
