/*
 * Walks the first-run path end to end and prints each screen's title and visible text: the start
 * screen, the city picker, and then the app view once the widget has data. Picking a row returns a
 * city to MainActivity, hosting the widget lets UpdateService's results land, and the wait keeps
 * running queued service starts until AqiSettings reports data. The last screen is drawn with
 * native graphics into a PNG under target.
 */
package com.fendenex.aqicn.airwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.fendenex.aqicn.airwidget.China.CitySelectionActivity;
import com.fendenex.aqicn.airwidget.China.ClickActivity;
import com.fendenex.aqicn.airwidget.China.MainActivity;
import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.services.UpdateService;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as a user would on its host, against the air-data stand-in, and
 * prints what each screen shows; the last screen is also drawn to target/start-screen.png.
 * Run: mvn test -Dtest=StartExample
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends TestBase {

	/**
	 * Prints a header with the activity title, then the text of every visible TextView in the
	 * window, one per line.
	 */
	static void show(String name, Activity a) {
		System.out.println("== " + name + ": " + a.getTitle() + "\n" + text(a.getWindow().getDecorView()));
	}

	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		show("start screen", main);
		main.findViewById(R.id.info_done).performClick();

		Intent pickIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		CitySelectionActivity pick = Robolectric.buildActivity(CitySelectionActivity.class, pickIntent).setup().get();
		show("city picker", pick);
		ListView list = (ListView) pick.findViewById(R.id.citylist);
		// Clicks the third row; the picker's result intent carries the chosen city back to
		// MainActivity.
		list.performItemClick(null, 2, 2);
		System.out.println("== picked: " + shadowOf(pick).getResultIntent().getStringExtra("cityNameEn"));
		shadowOf(main).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());

		// Binding must come before the wait so the updates from UpdateService have a hosted widget
		// to reach.
		hostWidget(MainActivity.widgetID);
		waitFor(() -> {
			runStarted(UpdateService.class);
			return AqiSettings.create(app(), MainActivity.widgetID).hasDataAvailable();
		});
		// The next activity MainActivity started is built as ClickActivity to show the app view.
		Intent open = shadowOf(main).getNextStartedActivity();
		final ClickActivity view = Robolectric.buildActivity(ClickActivity.class, open).setup().get();
		View current = AppViewTest.page(view, 1);
		show("app view, current page", view);

		View screen = view.getWindow().getDecorView();
		// Math.max(1, …) keeps createBitmap from throwing when the window has not been laid out to
		// a size.
		Bitmap shot = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/start-screen.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screenshot: target/start-screen.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
	}
}
