/*
 * Base for the Robolectric tests: it makes sure one AirDataServer runs before each test and offers
 * helpers that act for the system where Robolectric only records requests. Started services are
 * run by hand, the main looper is pumped until a condition holds, widget ids are bound to the
 * app's provider, and view trees are flattened to text for assertions.
 */
package com.fendenex.aqicn.airwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import airdata.AirDataServer;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Starts the air-data stand-in for the app to talk to, and waits on the app's background work. */
@RunWith(AppTestRunner.class)
public abstract class TestBase {
	/**
	 * Folder passed to AirDataServer at startup.
	 */
	public static final File UPLOADS = new File("target/airdata-uploads");
	/** One server for the whole JVM, whichever sandbox started it. */
	static final String SERVER = "airdata.server";

	@Before
	public void serverUp() throws Exception {
		// Robolectric sandboxes load classes separately, so a static field would not be shared,
		// but System properties are; the server is created again only after serverDown has removed
		// it.
		if (System.getProperties().get(SERVER) == null)
			System.getProperties().put(SERVER, new AirDataServer("stubs/server/stations.json", 80, 443, UPLOADS));
	}

	protected static void serverDown() throws Exception {
		Object server = System.getProperties().remove(SERVER);
		// Stop is called by reflection because the object may come from another sandbox's class
		// loader, where a cast to AirDataServer would fail; a server must be up, since remove
		// otherwise returns null.
		server.getClass().getMethod("stop").invoke(server);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		// Each round idles the looper before checking, and the deadline is tested only after a
		// failed check, so a condition met in the last round still passes; the 20 ms sleep gives
		// background threads time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Plays the system's part for the started services of that class; others are dropped. */
	protected static void runStarted(Class<? extends android.app.Service> service) {
		Intent i;
		// Drains the whole queue; each matching intent gets a fresh service instance started with
		// start id 1, and intents for other classes are lost.
		while ((i = shadowOf(app()).getNextStartedService()) != null)
			if (service.getName().equals(i.getComponent().getClassName()))
				org.robolectric.Robolectric.buildService(service, i).create().startCommand(0, 1);
	}

	/** The home screen holds a widget of this id, so the app's widget updates reach it. */
	protected static void hostWidget(int id) {
		android.appwidget.AppWidgetManager m = android.appwidget.AppWidgetManager.getInstance(app());
		// Binding only succeeds once the shadow allows it.
		shadowOf(m).setAllowedToBindAppWidgets(true);
		m.bindAppWidgetIdIfAllowed(id, new android.content.ComponentName(app(), com.fendenex.aqicn.airwidget.China.CityAirWidget.class));
	}

	protected static Intent broadcast(String action) {
		for (Intent i : shadowOf(app()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				return i;
		return null;
	}

	/** All text shown under a view, one line per TextView. */
	protected static String text(View v) {
		// Invisible or gone views add nothing, along with all their children; a visible TextView
		// adds its text and a newline, and any other group joins its children's text in order.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(text(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
