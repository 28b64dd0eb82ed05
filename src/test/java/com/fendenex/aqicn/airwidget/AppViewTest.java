/*
 * Robolectric tests of AppViewActivity's pager. They cover which pages appear as data loads,
 * changes or is missing, and the Current page's values, share, pull-to-refresh and sponsored link.
 * They also cover the forecast rows with unit toggling, picking a nearest station and the options
 * menu. Helpers load a city through the real refresh path, running UpdateService until data
 * exists, open the view through ClickActivity, and return a page's fragment view after switching
 * to it. Each test uses its own widget id so stored settings do not collide.
 */
package com.fendenex.aqicn.airwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.China.CityAirWidget;
import com.fendenex.aqicn.airwidget.China.CityShareActivity;
import com.fendenex.aqicn.airwidget.China.ClickActivity;
import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.services.UpdateService;
import com.fendenex.aqicn.airwidget.views.AppViewActivity;
import com.fendenex.aqicn.airwidget.views.widget.WidgetDisp;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AppViewTest extends TestBase {

	/** A city whose data the app loaded from the stand-in. */
	static void loaded(final int id, String city, String en, String na) throws Exception {
		hostWidget(id);
		AqiSettings.setCity(app(), id, city, en, na);
		// RELOAD queues an UpdateService start; each poll runs the started services until the
		// settings report data.
		CityAirWidget.sendRefreshEvent(app(), id, CityAirWidget.RELOAD);
		waitFor(() -> {
			runStarted(UpdateService.class);
			return AqiSettings.create(app(), id).hasDataAvailable();
		});
		// Clearing the broadcasts from loading means later broadcast checks only see what the test
		// itself caused.
		shadowOf(app()).clearBroadcastIntents();
	}

	static AppViewActivity open(int id) {
		hostWidget(id);
		// The view is opened through ClickActivity with the widget id as an int cityID. get() is
		// used as an AppViewActivity, which only compiles because ClickActivity is one.
		Intent i = new Intent(app(), ClickActivity.class).putExtra("cityID", id);
		return Robolectric.buildActivity(ClickActivity.class, i).setup().get();
	}

	static ViewPager pager(AppViewActivity a) {
		return (ViewPager) a.findViewById(R.id.pager);
	}

	static View page(AppViewActivity a, int position) {
		ViewPager p = pager(a);
		p.setCurrentItem(position);
		// Running the main looper lets the selected page's fragment create its view.
		shadowOf(Looper.getMainLooper()).idle();
		// instantiateItem hands back the fragment for that position, whose view is returned.
		return ((Fragment) p.getAdapter().instantiateItem(p, position)).getView();
	}

	static String titles(AppViewActivity a) {
		String s = "";
		for (int i = 0; i < pager(a).getAdapter().getCount(); i++)
			s += pager(a).getAdapter().getPageTitle(i) + " ";
		// The titles are joined by single spaces, e.g. "About Current Settings".
		return s.trim();
	}

	@Test
	public void appViewPagesFollowTheData() throws Exception {
		AqiSettings.setCity(app(), 101, "beijing", "Beijing", "北京");
		final AppViewActivity a = open(101);
		// Before any data arrives only three pages exist.
		assertEquals("About Current Settings", titles(a));
		assertEquals("Beijing AQI", a.getTitle().toString());

		waitFor(() -> {
			runStarted(UpdateService.class);
			// Once Beijing's data has loaded the pager grows to six pages, including Forecast.
			return titles(a).equals("Map Current Forecast Nearest Settings About");
		});
		assertEquals("Beijing AQI", a.getTitle().toString());

		// After switching to Shanghai and reloading, the expected titles no longer include
		// Forecast.
		AqiSettings.setCity(app(), 101, "shanghai", "Shanghai", "上海");
		WidgetDisp.reloadAqi(app(), 101, WidgetDisp.reloadMode.tForeground);
		waitFor(() -> {
			runStarted(UpdateService.class);
			return titles(a).equals("Map Current Nearest Settings About");
		});
		assertEquals("Shanghai AQI", a.getTitle().toString());

		// With the server down, a foreground reload reports its failure through a toast.
		serverDown();
		WidgetDisp.reloadAqi(app(), 101, WidgetDisp.reloadMode.tForeground);
		waitFor(() -> {
			runStarted(UpdateService.class);
			return "The air quality data could not be loaded.".equals(ShadowToast.getTextOfLatestToast());
		});
	}

	@Test
	public void currentPage() throws Exception {
		loaded(102, "beijing", "Beijing", "北京");
		final AppViewActivity a = open(102);
		final View v = page(a, 1);
		TextView aqi = (TextView) v.findViewById(R.id.currentAQIvalue);
		assertEquals("152", aqi.getText().toString());
		// 152 lies in the 151 - 200 band, whose expected background is 0xFFCC0033.
		assertEquals(0xFFCC0033, ((ColorDrawable) aqi.getBackground()).getColor());
		String message = text(v.findViewById(R.id.currentAQImessage));
		assertTrue(message, message.startsWith("Beijing AQI is Unhealthy.\n"));
		String weather = text(v.findViewById(R.id.currentWeather));
		assertTrue(weather, weather.startsWith("now: temp.: 3 °C - wind: 2.5m/s (NW)\ntoday: -4 - 5 °C - Sunny"));
		assertTrue(text(v.findViewById(R.id.historicDataUpdateTime)).startsWith("(updated "));
		assertTrue(text(v.findViewById(R.id.act_share_txt)).contains("Beijing AQI is Unhealthy. (AQI:152)"));
		for (int id : new int[] { R.id.act_sponsoredlink_top1, R.id.act_updateinfo, R.id.currentCityInformation, R.id.currentCityAttribution })
			assertEquals(View.VISIBLE, v.findViewById(id).getVisibility());
		// Of the two sponsored links only the first is shown.
		assertEquals(View.GONE, v.findViewById(R.id.act_sponsoredlink_top2).getVisibility());
		// The MET chart is polled because it arrives later; once it is there, the AQI chart is
		// expected to be ready too.
		waitFor(() -> ((ImageView) v.findViewById(R.id.graphicsMET)).getDrawable().getIntrinsicWidth() > 1);
		assertTrue(((ImageView) v.findViewById(R.id.graphicsAQI)).getDrawable().getIntrinsicHeight() > 1);

		v.findViewById(R.id.act_share_txt).performClick();
		// Share opens CityShareActivity for a result, passing the city's image url and a text that
		// ends with the city page link.
		Intent share = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(CityShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("http://mapidroid.airindex.example/wgt/beijing.png", share.getStringExtra("url"));
		assertTrue(share.getStringExtra("txt").endsWith(" - http://airquality.example/city/china/beijing/"));

		// Pulling the scroll view down starts a reload with reloadMode 1, while the menu refresh
		// and a station pick use 2.
		pull(v.findViewById(R.id.scroll));
		Intent reload = shadowOf(app()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), reload.getComponent().getClassName());
		assertEquals(1, reload.getIntExtra("reloadMode", 0));

		// A single ACTION_UP at (5, 5) is enough to open the link, whose url carries slot 0, the
		// city and the language.
		v.findViewById(R.id.act_sponsoredlink_top1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("http://airindex.example/masks/&slink=0&city=beijing&lang=en"));
	}

	/** A finger pulling the page down from its top. */
	static void pull(View v) {
		// The finger goes down at y 10 and moves every 20 px up to y 400, each move stamped that
		// many milliseconds later; it lifts at 500 ms.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 400; y += 20)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
		// Advancing the looper clock by 2 s lets delayed work started by the pull run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void currentPageWithoutData() throws Exception {
		// A city whose data has not been loaded.
		AqiSettings.setCity(app(), 103, "tianjin", "Tianjin", "天津");
		AppViewActivity a = open(103);
		View v = page(a, 1);
		// Without data the Current page shows the empty screen and hides the scroll view.
		assertEquals(View.VISIBLE, v.findViewById(R.id.emtyscreen).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.scroll).getVisibility());
		assertEquals("Loading data…", text(v.findViewById(R.id.emptyscreentext)).trim());
	}

	@Test
	public void forecastPage() throws Exception {
		loaded(104, "beijing", "Beijing", "北京");
		AppViewActivity a = open(104);
		ListView rows = (ListView) page(a, 2).findViewById(R.id.citylist);
		// Beijing's data gives four forecast rows.
		assertEquals(4, rows.getAdapter().getCount());
		View first = rows.getAdapter().getView(0, null, rows);
		assertEquals("3 °C", text(first.findViewById(R.id.wf2)).trim());
		View third = rows.getAdapter().getView(2, null, rows);
		assertEquals("-1 °C", text(third.findViewById(R.id.wf2)).trim());
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("EEE HH:mm");
		// The third row is expected two steps of 10800 s after the base time used here, formatted
		// with the same pattern in the default locale and time zone.
		assertEquals(f.format(new java.util.Date((1765850400L + 10800 * 2) * 1000)), text(third.findViewById(R.id.wf1)).trim());

		// Toggling the unit does not redraw the rows by itself, so the test leaves the page, sends
		// AQIUPDATED for this widget and comes back.
		AqiSettings.create(app(), 104).toggleTemperatureUnit();
		rows = (ListView) page(a, 3).findViewById(R.id.citylist);
		a.sendBroadcast(new Intent(UpdateService.AQIUPDATED).putExtra("widgetID", 104));
		rows = (ListView) page(a, 2).findViewById(R.id.citylist);
		// 3 °C becomes 37 °F: 3 × 9/5 + 32 = 37.4, shown as 37.
		assertEquals("37 °F", text(rows.getAdapter().getView(0, null, rows).findViewById(R.id.wf2)).trim());
	}

	@Test
	public void nearestStationsPage() throws Exception {
		loaded(105, "beijing", "Beijing", "北京");
		AppViewActivity a = open(105);
		ListView rows = (ListView) page(a, 3).findViewById(R.id.citylist);
		// Five station rows, with Dongcheng at row 1.
		assertEquals(5, rows.getAdapter().getCount());
		assertTrue(text(rows.getAdapter().getView(1, null, rows)).contains("Dongcheng Beijing"));
		// Clicking a station stores it as the widget's city with its key, broadcasts AQIUPDATING
		// and starts a reload in mode 2.
		rows.performItemClick(null, 1, 1);
		AqiSettings s = AqiSettings.create(app(), 105);
		assertEquals("dongcheng", s.getCityID());
		assertEquals("kd0c11", s.getCityKey());
		assertNotNull(broadcast(UpdateService.AQIUPDATING));
		assertEquals(2, shadowOf(app()).getNextStartedService().getIntExtra("reloadMode", 0));
	}

	@Test
	public void optionsMenu() throws Exception {
		loaded(106, "shanghai", "Shanghai", "上海");
		AppViewActivity a = open(106);
		shadowOf(a).clickMenuItem(R.id.action_settings);
		// The settings item moves the pager to the Settings page.
		assertEquals("Settings", pager(a).getAdapter().getPageTitle(pager(a).getCurrentItem()));

		shadowOf(a).clickMenuItem(R.id.action_refresh);
		shadowOf(Looper.getMainLooper()).idle();
		// Refresh moves the pager back to page 1, Current, and reloads in mode 2.
		assertEquals(1, pager(a).getCurrentItem());
		assertEquals(2, shadowOf(app()).getNextStartedService().getIntExtra("reloadMode", 0));

		shadowOf(a).clickMenuItem(R.id.action_share);
		Intent share = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(CityShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("http://mapidroid.airindex.example/wgt/shanghai.png", share.getStringExtra("url"));
		// From the menu the share text is exactly the city link, unlike the Current page's share,
		// which puts the AQI message first.
		assertEquals("http://airquality.example/city/china/shanghai/", share.getStringExtra("txt"));
		// Sharing leaves the view open.
		assertFalse(a.isFinishing());
	}
}
