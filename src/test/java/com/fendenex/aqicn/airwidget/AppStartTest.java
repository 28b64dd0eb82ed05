/*
 * Robolectric tests of how the app starts. On a first launch MainActivity asks for a city through
 * CitySelectionActivity and stores the pick, while a cancelled pick stores nothing. A later launch
 * with a stored city goes straight to AppViewActivity. Further tests check that the city list's
 * folders and back key navigate correctly and that the About page lists the AQI bands. They rely
 * on TestBase helpers such as app, text and broadcast.
 */
package com.fendenex.aqicn.airwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.fendenex.aqicn.airwidget.China.CityAirWidget;
import com.fendenex.aqicn.airwidget.China.CitySelectionActivity;
import com.fendenex.aqicn.airwidget.China.ClickActivity;
import com.fendenex.aqicn.airwidget.China.MainActivity;
import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.views.AppViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class AppStartTest extends TestBase {

	@Test
	public void firstLaunchStoresThePickedCity() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no stored city the main screen shows info_done, and clicking it starts the city
		// picker for a result.
		main.findViewById(R.id.info_done).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CitySelectionActivity.class.getName(), pick.intent.getComponent().getClassName());
		// The pick request carries the same fixed widget id that the reload broadcast below must
		// also carry.
		assertEquals(88888888, pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(pick.intent.hasExtra("fromConfigureActivity"));

		// These extras mimic what the picker returns for a city, plus a cityKey that must be
		// stored as well.
		Intent result = new Intent().putExtra("cityID", "shanghai").putExtra("cityNameEn", "Shanghai")
				.putExtra("cityNameNa", "上海").putExtra("cityKey", "k5c9d2");
		// Delivering the result should store the city, broadcast RELOAD, start ClickActivity and
		// finish; the assertions below check each step.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, result);

		AqiSettings s = AqiSettings.create(main, MainActivity.widgetID);
		assertEquals("shanghai", s.getCityID());
		assertEquals("k5c9d2", s.getCityKey());
		// A newly stored city starts with widget style 0.
		assertEquals(0, s.getWidgetStyle());
		assertEquals(88888888, broadcast(CityAirWidget.RELOAD).getIntExtra("widgetID", 0));
		assertEquals(ClickActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void cancelledFirstPickStoresNothing() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.info_done).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// A cancel arrives with a null data intent.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		// AqiSettings.create returns null when nothing was stored for the id.
		assertNull(AqiSettings.create(main, MainActivity.widgetID));
		// After the cancel, the picker is the next started activity and nothing follows it, while
		// the main screen finishes.
		assertEquals(CitySelectionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(main.isFinishing());
	}

	@Test
	public void laterLaunchOpensTheAppView() {
		// Storing a city before launch makes MainActivity skip the info screen.
		AqiSettings.setCity(app(), MainActivity.widgetID, "beijing", "Beijing", "北京");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(AppViewActivity.class.getName(), next.getComponent().getClassName());
		// cityID is an int extra holding the widget id, while cityURL holds the stored city id
		// string.
		assertEquals(88888888, next.getIntExtra("cityID", 0));
		assertEquals("beijing", next.getStringExtra("cityURL"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void pickFromTheBuiltInList() {
		CitySelectionActivity pick = Robolectric.buildActivity(CitySelectionActivity.class).setup().get();
		ListView list = (ListView) pick.findViewById(R.id.citylist);
		assertTrue(text(row(list, 0)).startsWith("Nearest station"));
		assertTrue(text(row(list, 1)).startsWith("Main cities"));
		assertTrue(text(row(list, 2)).contains("Beijing"));

		int folder = 6; // autolocate, separator, 3 cities, separator, Guangdong
		assertTrue(text(row(list, folder)).contains("Guangdong\n广东"));
		// Clicking a folder row replaces the list with that province's cities and puts its name in
		// the title.
		list.performItemClick(row(list, folder), folder, folder);
		assertEquals("Select city: Guangdong", pick.getTitle().toString());
		list = (ListView) pick.findViewById(R.id.citylist);
		assertTrue(text(row(list, 0)).contains("Guangzhou"));

		// Back inside a folder returns to the top list instead of finishing the activity.
		pick.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Select city: ", pick.getTitle().toString());
		assertFalse(pick.isFinishing());

		list = (ListView) pick.findViewById(R.id.citylist);
		// Row 2 is the first city, Beijing; clicking it sets the three result extras and finishes.
		list.performItemClick(row(list, 2), 2, 2);
		Intent result = shadowOf(pick).getResultIntent();
		assertEquals("beijing", result.getStringExtra("cityID"));
		assertEquals("Beijing", result.getStringExtra("cityNameEn"));
		assertEquals("北京", result.getStringExtra("cityNameNa"));
		assertTrue(pick.isFinishing());
	}

	@Test
	public void aboutPageExplainsTheLevels() {
		// Widget id 5 gets a stored city so AppViewActivity has something to show.
		AqiSettings.setCity(app(), 5, "beijing", "Beijing", "北京");
		Intent i = new Intent(app(), AppViewActivity.class).putExtra("cityID", 5);
		AppViewActivity view = Robolectric.buildActivity(AppViewActivity.class, i).setup().get();
		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		// Without loaded data only three pages exist, and About is first.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("About", pager.getAdapter().getPageTitle(0));
		pager.setCurrentItem(0);
		// Running the main looper lets the pager attach the About fragment's view before it is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		String shown = text(view.findViewById(R.id.aqi_levels));
		// The whole shown text is passed as the assertion message so a failure shows what was
		// displayed.
		assertTrue(shown, shown.contains("0 - 50: Good"));
		assertTrue(shown, shown.contains("301 - 500: Hazardous"));
	}

	/**
	 * Builds a fresh row view from the adapter, independent of what the ListView has laid out.
	 */
	static android.view.View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}
}
