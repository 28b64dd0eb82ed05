/*
 * Checks the home-screen widgets end to end: configuring large and small widgets through their
 * configure screens, the loads UpdateService makes against the local server, and what the hosted
 * widget views then show. Helpers read text and background colours from the view Robolectric keeps
 * for each widget id, and waitShown keeps running queued UpdateService starts, since nothing else
 * runs them. Further tests cover an offline and a stalled server, the notification threshold, the
 * click that opens the app view, and autolocation with providers on, off or never answering.
 */
package com.fendenex.aqicn.airwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.China.CityAirWidget;
import com.fendenex.aqicn.airwidget.China.CityAirWidgetSmall;
import com.fendenex.aqicn.airwidget.China.ClickActivity;
import com.fendenex.aqicn.airwidget.China.ConfigureActivityLarge;
import com.fendenex.aqicn.airwidget.China.ConfigureActivitySmall;
import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.services.UpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class WidgetTest extends TestBase {

	static AppWidgetManager widgets() {
		return AppWidgetManager.getInstance(app());
	}

	/**
	 * Casts to TextView, so id must name a text view in the widget's layout.
	 */
	static String shown(int widget, int id) {
		View v = shadowOf(widgets()).getViewFor(widget).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/**
	 * Assumes the view's background is a ColorDrawable.
	 */
	static int background(int widget, int id) {
		return ((ColorDrawable) shadowOf(widgets()).getViewFor(widget).findViewById(id).getBackground()).getColor();
	}

	static void waitShown(final int widget, final int id, final String text) throws Exception {
		waitFor(() -> {
			runStarted(UpdateService.class);
			return shown(widget, id).contains(text);
		});
	}

	/** The host starts the configure screen; the picker answers with a city. */
	static Activity configure(Class<? extends Activity> screen, int widget, String city, String en, String na) {
		// The configure screen is opened with the widget id as a host would and must start the
		// picker at once; a null city answers RESULT_CANCELED with no data.
		Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		Activity a = Robolectric.buildActivity(screen, i).setup().get();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		if (city != null)
			shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
					new Intent().putExtra("cityID", city).putExtra("cityNameEn", en).putExtra("cityNameNa", na));
		else
			shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		return a;
	}

	@Test
	public void largeWidget() throws Exception {
		int id = shadowOf(widgets()).createWidget(CityAirWidget.class, R.layout.wgt_large);
		Activity conf = configure(ConfigureActivityLarge.class, id, "beijing", "Beijing", "北京");
		assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
		assertEquals(id, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// The picker passed no city key, so the key checked below must have been stored by the
		// load.
		waitShown(id, R.id.widget_apiview, "152");
		assertEquals(0xFFCC0033, background(id, R.id.widget_apiview));
		assertEquals("Beijing AQI", shown(id, R.id.widget_cityname));
		assertTrue(shown(id, R.id.widget_textview), shown(id, R.id.widget_textview).endsWith("3 °C"));
		assertEquals(0, AqiSettings.create(app(), id).getWidgetStyle());
		assertEquals("k7f3a1", AqiSettings.create(app(), id).getCityKey());
	}

	@Test
	public void leavingTheConfigureScreenWithoutACity() {
		int id = shadowOf(widgets()).createWidget(CityAirWidget.class, R.layout.wgt_large);
		Activity conf = configure(ConfigureActivityLarge.class, id, null, null, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(conf).getResultCode());
		assertTrue(conf.isFinishing());
		// A cancelled configure stores nothing for the id, so AqiSettings.create returns null.
		assertNull(AqiSettings.create(app(), id));
	}

	@Test
	public void smallWidget() throws Exception {
		int id = shadowOf(widgets()).createWidget(CityAirWidgetSmall.class, R.layout.wgt_small);
		Activity conf = configure(ConfigureActivitySmall.class, id, "hongkong", "Hong Kong", "香港");
		assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
		waitShown(id, R.id.widget_apiview_small, "35");
		assertEquals(0xFF009966, background(id, R.id.widget_apiview_small));
		assertTrue(shown(id, R.id.widget_textview_small).endsWith(": Hong Kong"));
		assertEquals(1, AqiSettings.create(app(), id).getWidgetStyle());
	}

	@Test
	public void widgetUpdateWithTheServerDown() throws Exception {
		int id = shadowOf(widgets()).createWidget(CityAirWidget.class, R.layout.wgt_large);
		// Settings are written directly, so no configure screen is involved.
		AqiSettings.setCity(app(), id, "chengdu", "Chengdu", "成都");
		AqiSettings.create(app(), id).setTransparency(100);
		serverDown();
		// The system hands the update to the widget's own provider only; Robolectric's broadcast
		// would also reach CityAirWidgetSmall, which matches the action, and start a second load.
		new CityAirWidget().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		waitShown(id, R.id.widget_textview, "No internet connection");
		assertEquals(0xFF808080, background(id, R.id.widget_apiview));
		assertEquals(0x00000000, background(id, R.id.widgetview));

		// serverUp is the @Before method, called here by hand to bring the server back within the
		// same test.
		serverUp();
		CityAirWidget.sendRefreshEvent(app(), id, CityAirWidget.RELOAD);
		// Only the looper is idled, without running the service, so the loading text comes from
		// handling the reload event alone.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Loading data…", shown(id, R.id.widget_textview));
		waitShown(id, R.id.widget_apiview, "118");

		serverDown();
		// A socket bound on port 80 that is never read makes the load hang; the 9 s sleep plus
		// waitFor's 10 s give the widget about 19 s to show the last good value 118 again.
		try (java.net.ServerSocket stalled = new java.net.ServerSocket(80, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
			CityAirWidget.sendRefreshEvent(app(), id, CityAirWidget.RELOAD);
			waitShown(id, R.id.widget_textview, "Loading data…");
			Thread.sleep(9000);
			waitFor(() -> shown(id, R.id.widget_apiview).equals("118"));
		}
	}

	@Test
	public void widgetClickOpensTheAppView() throws Exception {
		int id = shadowOf(widgets()).createWidget(CityAirWidget.class, R.layout.wgt_large);
		AqiSettings.setCity(app(), id, "shenzhen", "Shenzhen", "深圳");
		// Only the looper runs after REFRESH, so the click target is set up without any service
		// run.
		CityAirWidget.sendRefreshEvent(app(), id, CityAirWidget.REFRESH);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Clicking the view rendered for the widget fires its pending intent, which starts
		// ClickActivity with the widget id and city.
		shadowOf(widgets()).getViewFor(id).findViewById(R.id.layout_data).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(ClickActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(id, open.getIntExtra("cityID", 0));
		assertEquals("shenzhen", open.getStringExtra("cityURL"));
	}

	@Test
	public void notificationFromTheThreshold() throws Exception {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		int id = shadowOf(widgets()).createWidget(CityAirWidget.class, R.layout.wgt_large);
		AqiSettings.setCity(app(), id, "beijing", "Beijing", "北京");
		// 152 is above the threshold of 150, so a notification is posted under the widget id;
		// raising the threshold to 153 further down must remove it.
		AqiSettings.create(app(), id).setNotification(true);
		AqiSettings.create(app(), id).setNotificationThreshold(150);
		CityAirWidget.sendRefreshEvent(app(), id, CityAirWidget.RELOAD);
		waitShown(id, R.id.widget_apiview, "152");
		Notification n = shadowOf(nm).getNotification(id);
		assertNotNull(n);
		assertTrue(shadowOf(n).getContentTitle().toString().startsWith("Beijing AQI - "));
		assertEquals(R.drawable.aqicn_red, n.icon);
		assertNotNull(n.getLargeIcon());

		// A second widget with no threshold set also gets a notification, and each notification's
		// content intent must carry its own widget id, read from the last intent it holds.
		int other = shadowOf(widgets()).createWidget(CityAirWidget.class, R.layout.wgt_large);
		AqiSettings.setCity(app(), other, "tianjin", "Tianjin", "天津");
		AqiSettings.create(app(), other).setNotification(true);
		CityAirWidget.sendRefreshEvent(app(), other, CityAirWidget.RELOAD);
		waitShown(other, R.id.widget_apiview, "171");
		for (int w : new int[] { id, other }) {
			Intent[] opens = shadowOf(shadowOf(nm).getNotification(w).contentIntent).getSavedIntents();
			assertEquals(w, opens[opens.length - 1].getIntExtra("cityID", 0));
		}

		AqiSettings.create(app(), id).setNotificationThreshold(153);
		CityAirWidget.sendRefreshEvent(app(), id, CityAirWidget.RELOAD);
		waitFor(() -> {
			runStarted(UpdateService.class);
			return shadowOf(nm).getNotification(id) == null;
		});
	}

	@Test
	public void autolocatingWidget() throws Exception {
		int id = shadowOf(widgets()).createWidget(CityAirWidget.class, R.layout.wgt_large);
		AqiSettings.setCity(app(), id, "shanghai", "Shanghai", "上海");
		AqiSettings.create(app(), id).setAutolocate(true);
		// Providers are on before the reload and the reading is sent only after UpdateService has
		// run, so the located station replaces the stored Shanghai.
		PickerNetworkTest.providers(true);
		CityAirWidget.sendRefreshEvent(app(), id, CityAirWidget.RELOAD);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		runStarted(UpdateService.class);
		PickerNetworkTest.locationAt(39.93, 116.42);
		waitShown(id, R.id.widget_apiview, "160");
		AqiSettings s = AqiSettings.create(app(), id);
		assertEquals("dongcheng", s.getCityID());
		assertTrue(s.getAQI().getString("geoinfo").matches("Dongcheng Beijing, 0\\.[0-9] km from you"));
		// Error id 0 after a located load; with providers off below, the stored Guangzhou still
		// loads and the id becomes 2.
		assertEquals(0, s.getGeoInfoErrorStringID());

		PickerNetworkTest.providers(false);
		AqiSettings.setCity(app(), id, "guangzhou", "Guangzhou", "广州");
		AqiSettings.create(app(), id).setAutolocate(true);
		CityAirWidget.sendRefreshEvent(app(), id, CityAirWidget.RELOAD);
		waitShown(id, R.id.widget_apiview, "64");
		assertEquals(2, AqiSettings.create(app(), id).getGeoInfoErrorStringID());
	}

	@Test
	public void autolocationTimesOutToTheCityKey() throws Exception {
		int id = shadowOf(widgets()).createWidget(CityAirWidget.class, R.layout.wgt_large);
		AqiSettings.setCity(app(), id, "tianjin", "Tianjin", "天津");
		AqiSettings.create(app(), id).setAutolocate(true);
		PickerNetworkTest.providers(true);
		CityAirWidget.sendRefreshEvent(app(), id, CityAirWidget.RELOAD);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		runStarted(UpdateService.class);
		// idleFor moves the looper clock 21 s ahead without real waiting, so main-looper timers up
		// to that length fire; with no reading sent, the widget loads the stored Tianjin and
		// records error id 1.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
		waitShown(id, R.id.widget_apiview, "171");
		assertEquals(1, AqiSettings.create(app(), id).getGeoInfoErrorStringID());
	}
}
