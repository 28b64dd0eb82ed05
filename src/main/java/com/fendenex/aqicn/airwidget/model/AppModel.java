/*
 * Binds one widget ID to the Activity hosting it and serves that widget's settings from a static
 * per-ID cache. Its actions go through broadcasts, WidgetDisp.reloadAqi, CityAirWidget and browser
 * intents. selectCity stores the new city, reloads the settings and then runs a foreground reload
 * that returns to the first page.
 */
package com.fendenex.aqicn.airwidget.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fendenex.aqicn.airwidget.China.CityAirWidget;
import com.fendenex.aqicn.airwidget.China.MainActivity;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.services.UpdateService;
import com.fendenex.aqicn.airwidget.views.widget.WidgetDisp;

import java.util.HashMap;

public class AppModel {
	private int mWidgetID;
	Activity mActivity;
	AqiSettings mSettings;

	/**
	 * The cache is shared by every AppModel in the process, created lazily on first use and keyed
	 * by widget ID, and nothing here removes its entries.
	 */
	private static HashMap<Integer, AqiSettings> mAllSettings = null;

	private static AqiSettings getSetting(Context ctx, int id)
	{
		if (mAllSettings == null)
			mAllSettings = new HashMap<Integer,AqiSettings>( ); 
		
		if (mAllSettings.containsKey(id))
			return mAllSettings.get(id);
		else
		{
			AqiSettings s = AqiSettings.create(ctx, id);
			mAllSettings.put(id, s);
			return s;
		}
	}
	
	public AppModel(Activity ctx, int widgetID) {
		mActivity = ctx;
		mWidgetID = widgetID;
		mSettings = getSetting(ctx, mWidgetID);
	}

	public void reloadSettings() {
		// This builds a fresh AqiSettings without storing it in the cache, so a later AppModel for
		// the same ID still gets the earlier cached object from getSetting.
		mSettings = AqiSettings.create(mActivity, mWidgetID);
	}

	public AqiSettings settings() {
		return mSettings;
	}

	public int id() {
		return mWidgetID;
	}

	public boolean isWidgetView() {
		// The main activity uses the reserved MainActivity.widgetID, and any other ID means a
		// home-screen widget.
		return id() != MainActivity.widgetID;
	}

	public String canonicalUrlName() {
		return mSettings.getCityCanonicalName();
	}

	public boolean hasWeatherForecast() {
		return mSettings.hasWeatherForecast();
	}
	
	public String urlname() {
		String name = mSettings.getCityUrlName();
		if (name == null)
			name = "";
		return name;
	}

	public Context activity() {
		return mActivity;
	}

	public void refreshAllViews() {
		// Refresh the widget
		Intent intent = new Intent();
		// The widgetID extra tells the receivers of AQIUPDATED which widget to refresh.
		intent.setAction(UpdateService.AQIUPDATED);
		intent.putExtra("widgetID", id());
		mActivity.sendBroadcast(intent);
	}

	public void reloadAqiSilent() {
		WidgetDisp.reloadAqi(mActivity, id(), WidgetDisp.reloadMode.tSilent);
	}

	public void reloadAqiForeground() {
		WidgetDisp.reloadAqi(mActivity, id(), WidgetDisp.reloadMode.tForeground);
	}

	public void reloadAqiForegroundAndGotoFirstPage() {
		Intent intent = new Intent();
		// AQIUPDATING is broadcast before the reload starts.
		intent.setAction(UpdateService.AQIUPDATING);
		mActivity.sendBroadcast(intent);

		WidgetDisp.reloadAqi(mActivity, id(), WidgetDisp.reloadMode.tGoToMainView);
	}

	public void refreshWidgetView() {
		CityAirWidget.sendRefreshEvent(mActivity, id(),
				CityAirWidget.REFRESH);
	}

	public void launchBrowser(String url) {
		// The extra info from Util is appended to the URL, and finish() closes this activity once
		// the browser is started.
		String fullUrl = url + Util.getUrlExtraInfo(mActivity);
		
		Intent browseIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(fullUrl));
		browseIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		browseIntent
				.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		browseIntent
				.addFlags(Intent.FLAG_FROM_BACKGROUND);

		mActivity.startActivity(browseIntent);
		mActivity.finish();
	}
	
	/**
	 * The order matters: city and key are written first, and reloadSettings must then run so that
	 * the AQI reload works from the newly stored city.
	 */
	public void selectCity(String cityID, String nameen, String namena, String cityKey) {
		AqiSettings.setCity(activity(), id(), cityID, nameen,
												namena);
		if (cityKey != null )
		{
			XLog.nope();
			AqiSettings.setCityKey(activity(), id(), cityKey);
		}else
			XLog.nope();

		XLog.nope();
		this.reloadSettings();

		XLog.nope();
		this.reloadAqiForegroundAndGotoFirstPage();
	}


}
