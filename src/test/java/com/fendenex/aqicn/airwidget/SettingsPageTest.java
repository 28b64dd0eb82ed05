/*
 * Exercises the settings page of the app view, reached through AppViewTest.page index 4, for a
 * widget whose data AppViewTest.loaded prepares. One test flips each control and checks both the
 * stored AqiSettings values and their visible effects, such as the hosted widget's background and
 * the text on the page. The other clicks each action and checks the activity, chooser or service
 * request it sends. Settings are read back through AqiSettings.create after every change.
 */
package com.fendenex.aqicn.airwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.fendenex.aqicn.airwidget.China.CityAirWidget;
import com.fendenex.aqicn.airwidget.China.CitySelectionActivity;
import com.fendenex.aqicn.airwidget.China.InfoActivity;
import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.common.Conf;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.services.UpdateService;
import com.fendenex.aqicn.airwidget.views.AppViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class SettingsPageTest extends TestBase {

	@Test
	public void settingsControls() throws Exception {
		// A real widget id is created so the transparency change can be read from the hosted
		// widget view.
		final int id = shadowOf(AppWidgetManager.getInstance(app())).createWidget(CityAirWidget.class, R.layout.wgt_large);
		AppViewTest.loaded(id, "beijing", "Beijing", "北京");
		ActivityController<AppViewActivity> c = Robolectric.buildActivity(AppViewActivity.class,
				new Intent(app(), AppViewActivity.class).putExtra("cityID", id)).setup();
		final View v = AppViewTest.page(c.get(), 4);
		// Turning notifications on shows the threshold box; the 120 typed here is checked at the
		// end of the test.
		v.findViewById(R.id.act_toggleNotification).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.notificationThresholdLayout).getVisibility());
		((EditText) v.findViewById(R.id.notificationThresholdEditbox)).setText("120");

		SeekBar bar = (SeekBar) v.findViewById(R.id.transparencyBar);
		bar.setProgress(30);
		// setProgress reports fromUser false, so the listener is called directly with true, as a
		// drag would.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30, true);
		// Pausing and stopping the page, then idling the looper, lets the new transparency reach
		// the hosted widget before its background colour is read.
		c.pause().stop();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View widget = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id).findViewById(R.id.widgetview);
		assertEquals(0xB3000000, ((ColorDrawable) widget.getBackground()).getColor());
		c.start().resume();

		// The metrics toggle switches to Fahrenheit, stores useCelcius false and sends an
		// AQIUPDATED broadcast.
		v.findViewById(R.id.setting_metrics).performClick();
		assertEquals("Temperature in °F", text(v.findViewById(R.id.setting_metrics)).trim());
		assertFalse(AqiSettings.create(app(), id).useCelcius());
		assertNotNull(broadcast(UpdateService.AQIUPDATED));

		assertEquals("Show city names in hanzi", text(v.findViewById(R.id.setting_pinyin)).trim());
		v.findViewById(R.id.setting_pinyin).performClick();
		assertFalse(AqiSettings.create(app(), id).usePinyin());
		assertEquals("Show city names in pinyin", text(v.findViewById(R.id.setting_pinyin)).trim());

		// With providers off, enabling autolocate first shows the resolving text; the wait runs
		// queued UpdateService starts and fetches the page again each round until it reports that
		// no provider is enabled.
		PickerNetworkTest.providers(false);
		v.findViewById(R.id.act_toggleAutolocate).performClick();
		assertTrue(AqiSettings.create(app(), id).useAutolocate());
		assertEquals("Resolving your location…", text(v.findViewById(R.id.act_geolocinfo)).trim());
		waitFor(() -> {
			runStarted(UpdateService.class);
			View now = AppViewTest.page(c.get(), 4);
			return text(now.findViewById(R.id.act_geolocinfo)).startsWith("No location provider is enabled.");
		});

		// The values set before the pause are still stored after all the later toggles.
		AqiSettings s = AqiSettings.create(app(), id);
		assertTrue(s.useNotification());
		assertEquals(120, s.notificationThreshold());
		assertFalse(s.useCelcius());
	}

	@Test
	public void settingsActions() throws Exception {
		// Id 109 is not bound to a widget here; the actions only need stored settings for it.
		AppViewTest.loaded(109, "beijing", "Beijing", "北京");
		AppViewActivity a = AppViewTest.open(109);
		View v = AppViewTest.page(a, 4);

		v.findViewById(R.id.act_selectcity).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CitySelectionActivity.class.getName(), pick.intent.getComponent().getClassName());
		// Returning a city from the picker stores its id and key and queues a service start with
		// reloadMode 2.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("cityID", "chengdu")
				.putExtra("cityNameEn", "Chengdu").putExtra("cityNameNa", "成都").putExtra("cityKey", "k4a6c5"));
		assertEquals("chengdu", AqiSettings.create(app(), 109).getCityID());
		assertEquals("k4a6c5", AqiSettings.create(app(), 109).getCityKey());
		assertEquals(2, shadowOf(app()).getNextStartedService().getIntExtra("reloadMode", 0));

		// Reload broadcasts AQIUPDATING and queues another service start with reloadMode 2.
		v.findViewById(R.id.act_reload).performClick();
		assertNotNull(broadcast(UpdateService.AQIUPDATING));
		assertEquals(2, shadowOf(app()).getNextStartedService().getIntExtra("reloadMode", 0));

		// Share opens a chooser wrapping an intent whose text is Conf.MORE_INFO_SMARTAPP.
		v.findViewById(R.id.act_shareapp).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Conf.MORE_INFO_SMARTAPP, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		v.findViewById(R.id.act_rate).performClick();
		assertEquals("market://details?id=com.fendenex.aqicn.airwidget.China", shadowOf(a).getNextStartedActivity().getDataString());

		v.findViewById(R.id.act_viewmap).performClick();
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("http://airindex.example/?map&city=beijing&lang=en&v=128"));
		v.findViewById(R.id.act_contact).performClick();
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith(Conf.MORE_INFO_FEEDBACK + "&lang="));
		// The app view is finishing by now, yet the about action still starts InfoActivity.
		assertTrue(a.isFinishing());

		v.findViewById(R.id.act_about).performClick();
		assertEquals(InfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
