/*
 * Builds localized widget strings from string resources, an AqiSettings and the AQI JSON. City
 * sentences choose between two resource templates by checking whether one is non-empty for the
 * current language. Time strings read "time" as seconds since the epoch. Every builder swallows
 * exceptions and returns a default instead: "", "-", or whatever was built so far.
 */
package com.fendenex.aqicn.airwidget.common;

import android.content.Context;

import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.graphics.WidgetColors;
import com.fendenex.aqicn.airwidget.model.AqiSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class i18n {


	public static String getCityAqiIs_Text(Context ctx, AqiSettings settings) {
		return get_CityAqiIs_(ctx, settings, false);
	}

	public static String getCityAqiIs_Html(Context ctx, AqiSettings settings) {
		return get_CityAqiIs_(ctx, settings, true);
	}
	
	/**
	 * aqiText stays "-" when the AQI lookup throws, and becomes msglight_aqi_na when the JSON
	 * lacks "aqi". With html set, the level message is wrapped in <b>.
	 */
	private static String get_CityAqiIs_(Context ctx, AqiSettings settings, boolean html)
	{
		String s = "";
		String aqiText = "-";
		try {
			JSONObject oaqi = settings.getAQI();
			if (oaqi.has("aqi")) {
				String aqi = oaqi.getString("aqi");
				String msg = ctx.getString(WidgetColors.msgLight(aqi));

				if (html)
					aqiText = "<b>" + msg + "</b>";
				else
					aqiText = msg;
			} else {
				aqiText = ctx.getString(R.string.msglight_aqi_na);
			}
		} catch(Exception e) {}

		// LANG
		if (ctx.getString(R.string.x_AQI_is_na).length() != 0) {
			s = String.format(ctx.getString(R.string.x_AQI_is_na),
					settings.getCityName());
		} else { // EN
			s = String.format(ctx.getString(R.string.x_AQI_is_y),
					settings.getCityName(), aqiText);
			s += ctx.getString(R.string.point);
		}
		return s;
	}
	
	public static String getCityAqiTitle(Context ctx, AqiSettings settings) {
		String s = String.format(ctx.getString(R.string.x_AQI), settings.getCityName());
		return s;
	}

	public static String getCityAqiAbbreviation(Context ctx, AqiSettings settings) {
		String s = String.format(ctx.getString(R.string.x_AQI_short), settings.getCityName());
		return s;
	}

	public static String convertToFahrenheit(String temp) {
		try {
			// Rounds to a whole degree: "21.5" gives 1.8*21.5+32 = 70.7, returned as "71". Text
			// that does not parse, such as "-", is returned unchanged.
			double t = Double.parseDouble(temp);
			t = Math.round(1.8*t +32);			
			temp = "" + (long) t;
		} catch (Exception e) {
		};
		return temp;
	}

	public static float convertToFahrenheit(float t) {
		// Unrounded, so 20 gives 68.0.
		return (float) (1.8 * t + 32);
	}

	public static String getLargeWidgetSubinfo(Context ctx, AqiSettings settings, JSONObject aqiInfo) {
		String info = "";
		try {
			// Starts from the language-specific "info" text when present. A non-empty
			// widget_large_subinfo template replaces it entirely. An exception returns the text
			// built so far.
			if (aqiInfo.has("info" + Util.getLang()))
				info = aqiInfo.getString("info" + Util.getLang());
			// LANG
			if (ctx.getString(R.string.widget_large_subinfo).length() != 0) {
				String temp = aqiInfo.getString("ctemp");
				// Both the literal string "null" and an empty value show "-", which
				// convertToFahrenheit leaves as is.
				if (temp.compareTo("null") == 0 || temp.length() == 0) temp="-";

				if (!settings.useCelcius()) {
					temp = i18n.convertToFahrenheit(temp) + " &deg;F";
				} else {
					temp += " &deg;C";
				}

				String utime = aqiInfo.getString("time");
				// 3600 seconds are added before the seconds are turned into milliseconds, so
				// "1000" becomes (1000+3600)*1000 = 4600000 ms.
				Date date = new Date((Long.parseLong(utime) + 3600) * 1000L);
				DateFormat format = DateFormat.getTimeInstance(
						DateFormat.SHORT);
				String stime = format.format(date);


				Calendar c = Calendar.getInstance();
				// Abbreviated weekday in the default locale, joined below with the short time.
				SimpleDateFormat sdf = new SimpleDateFormat("EEE");
				String sdate = sdf.format(date);

				// LANG
				info = String.format(ctx.getString(R.string.widget_large_subinfo),
						sdate + " " +stime, temp);
			}
		} catch (Exception e) {}
		return info;
	}



	public static String getSmallWidgetSubinfo(Context ctx, AqiSettings settings,
			JSONObject aqiInfo) {
		// Stays "-" when "time" is missing or not a number.
		String s = "-";
		try {
			String utime = aqiInfo.getString("time");
			Date date = new Date((Long.parseLong(utime) + 3600) * 1000L);
			DateFormat format = DateFormat.getTimeInstance(
					DateFormat.SHORT);
			String stime = format.format(date);


			s = stime + ": " + Util.space() + settings.getCityName();
		} catch (Exception e) {}

		return s;
	}

	public static String getUpdateTimeLongString(JSONObject aqiInfo) {
		return getUpdateTimeString(aqiInfo, true);
	}

	public static String getUpdateTimeShortString(JSONObject aqiInfo) {
		return getUpdateTimeString(aqiInfo, false);
	}

	/**
	 * longdate picks a medium date; otherwise the abbreviated weekday is used. Either one comes
	 * before the short time, and "" is returned on any failure.
	 */
	private static String getUpdateTimeString(JSONObject aqiInfo, boolean longdate) {
		String s = "";
		try {
			String utime = aqiInfo.getString("time");
			Date date = new Date((Long.parseLong(utime) + 3600) * 1000L);
			DateFormat format = DateFormat.getTimeInstance(
					DateFormat.SHORT);
			String stime = format.format(date);
			String sdate="";

			if (longdate) {
				format = DateFormat.getDateInstance(
						DateFormat.MEDIUM);
				format.setTimeZone(TimeZone.getDefault());
				sdate = format.format(date);
			} else {
				Calendar c = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("EEE");
				sdate = sdf.format(date);
			}

			s = sdate + " " + stime;
		} catch (Exception e) {}
		return s;
	}	

}
