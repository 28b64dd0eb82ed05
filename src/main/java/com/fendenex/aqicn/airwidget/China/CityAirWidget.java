/*
 * Handles home-screen widget events: the system's periodic update reloads the AQI of every widget
 * in foreground mode, and custom broadcasts carrying a "widgetID" extra are sent to a reload, a
 * silent reload, a refresh or opening ClickActivity. sendRefreshEvent is the sending side. It
 * either starts UpdateService with a "cityID" extra, or it broadcasts the mode as the action with
 * the "widgetID" extra that onReceive reads back. Intents without that extra get only the standard
 * provider handling.
 */
package com.fendenex.aqicn.airwidget.China;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.services.UpdateService;
import com.fendenex.aqicn.airwidget.views.widget.WidgetDisp;

public class CityAirWidget extends AppWidgetProvider {
	/**
	 * Each action string is both the broadcast action set by sendRefreshEvent and the value
	 * onReceive matches with equals.
	 */
	public static final String RELOAD = "com.fendenex.aqicn.airwidget.intent.action.RELOAD";
	public static final String RELOADSILENT = "com.fendenex.aqicn.airwidget.intent.action.RELOADSILENT";
	public static final String REFRESH = "com.fendenex.aqicn.airwidget.intent.action.REFRESH";
	public static final String USER_CLICK_INTENT = "com.fendenex.aqicn.airwidget.intent.action.CLICK";

	/**
	 * send refresh event: RELOADSILENT starts the update service, other modes are sent as a broadcast
	 * @param mode valid modes are [RELOAD, RELOADSILENT, REFRESH]
	 */
	public static void sendRefreshEvent(Context context, int widgetId, String mode){
		if (mode == RELOADSILENT) {
			Intent myIntent = new Intent(context, UpdateService.class);
			myIntent.putExtra("cityID", widgetId);
			context.startService(myIntent);
		}else{
			XLog.nope();
			Intent intent = new Intent();
			intent.setAction(mode);
			intent.putExtra("widgetID", widgetId);
			context.sendBroadcast(intent);			
		}
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean D = BuildConfig.DEBUG;
		if (D) XLog.nope();
		if (intent.getAction() != null) {
			if (D) XLog.nope();
			int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			// -1 marks intents that lack the "widgetID" extra, so they skip the custom dispatch
			// below.
			int customWidgetId = intent.getIntExtra("widgetID", -1);
			if (customWidgetId == -1) {
				if (D) XLog.nope();
			}else{
				if (D) XLog.nope();
				if (intent.getAction().equals(USER_CLICK_INTENT)) {
					// Settings are looked up by widget id, and when none exist (null) a click does
					// nothing.
					AqiSettings aqiSettings = AqiSettings.create(context, customWidgetId);
					if (aqiSettings != null)
					{
						if (D) XLog.nope();
						if (D) XLog.nope();
						Intent mapIntent = new Intent(context, ClickActivity.class);
						mapIntent.putExtra("cityID", customWidgetId);
						// "cityID" carries the widget id while "cityURL" carries the city id
						// stored in the settings.
						mapIntent.putExtra("cityURL", aqiSettings.getCityID());
						// NEW_TASK is needed because startActivity is called from a receiver
						// context rather than an Activity.
						mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
						mapIntent.setAction(Intent.ACTION_MAIN);
						mapIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						if (D) XLog.nope();
						context.startActivity(mapIntent);
					}
				}else if (intent.getAction().equals(RELOAD)) {
					if (D) XLog.nope();
					WidgetDisp.reloadAqi(context, customWidgetId, WidgetDisp.reloadMode.tForeground);
				}else if (intent.getAction().equals(RELOADSILENT)) {
					if (D) XLog.nope();
					WidgetDisp.reloadAqi(context, customWidgetId, WidgetDisp.reloadMode.tSilent);
				}else if (intent.getAction().equals(REFRESH)) {
					if (D) XLog.nope();
					WidgetDisp.refreshAqi(context, customWidgetId);
				}
			}
			// super.onReceive still runs for every action, so the standard AppWidgetProvider
			// dispatch, such as onUpdate, still happens.
			super.onReceive(context, intent);
		}
		if (D) XLog.nope();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		XLog.nope();
		XLog.nope();
		final int N = appWidgetIds.length;
		for (int i=0; i < N; i++) {
			int widgetId = appWidgetIds[i];
			XLog.nope();
			// Each widget reloads in foreground mode, the same as a RELOAD broadcast.
			WidgetDisp.reloadAqi(context, widgetId, WidgetDisp.reloadMode.tForeground);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		XLog.nope();
	}
}
