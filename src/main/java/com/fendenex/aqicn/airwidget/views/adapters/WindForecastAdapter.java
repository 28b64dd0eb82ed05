/*
 * Fills forecast list rows: for each ForecastRecord it shows the weekday and time, the rounded
 * temperature with its unit, a wind speed view and a wind direction arrow, and it hides the row's
 * AQI field. Rows are inflated from a settable layout, reused when Android passes a recycled view,
 * and cannot be selected.
 */
package com.fendenex.aqicn.airwidget.views.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.model.ForecastRecord;
import com.fendenex.aqicn.airwidget.views.wgtviews.WindDirectionView;
import com.fendenex.aqicn.airwidget.views.wgtviews.WindSpeedView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WindForecastAdapter extends ArrayAdapter<ForecastRecord> {
	private LayoutInflater mInflater;
	private ArrayList<ForecastRecord> mForecast;
	private Context mContext;
	/**
	 * Layout for newly inflated rows; setDefaultLayout affects only rows inflated after the call,
	 * since recycled rows keep the layout they were built with.
	 */
	private int mDefaultLayout;

	public WindForecastAdapter(Context context, int textViewResourceId,
			ArrayList<ForecastRecord> forecast, boolean pinyin) {
		super(context, textViewResourceId, forecast);
		this.mInflater = LayoutInflater.from(context);
		this.mForecast = forecast;
		this.mContext = context;
		this.mDefaultLayout = R.layout.list_cityitem;
	}

	public void setDefaultLayout(int layout) {
		this.mDefaultLayout = layout;
	}

	/**
	 * Every row is disabled, so taps on a forecast do not select it.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			int layout = mDefaultLayout;
			view = mInflater.inflate(layout, parent, false);
		}

		// Hide AQI
		TextView aqiView = (TextView) view.findViewById(R.id.cityAQI);
		if (aqiView != null) {
			aqiView.setVisibility(View.GONE);
		}

		ForecastRecord forecast = null;
		// A position past the end of the list returns the inflated or recycled row without setting
		// new content.
		if (position < mForecast.size()) {
			forecast = mForecast.get(position);
		}

		if (forecast != null) {

			Date date = new Date(forecast.utime());
			// Formats in the device's default locale, so a Monday 14:30 timestamp becomes "Mon
			// 14:30".
			String sdate = new SimpleDateFormat("EEE HH:mm").format(date);
			String main = sdate;
			String summary = forecast.ws() + "/"
					+ forecast.wg() + " - "
					+ forecast.t();

			TextView maintext = (TextView) view.findViewById(R.id.wf1);
			if (main != null && maintext != null) {
				maintext.setText(Html.fromHtml(main));
			}

			TextView subtext = (TextView) view.findViewById(R.id.wf2);
			String unit;
			if (forecast.useCelcius()) {
				unit = " &deg;C";
			} else {
				unit = " &deg;F";
			}
			// Values at or below -273 count as no reading and blank the text; otherwise 21.6 with
			// Celsius rounds to 22 and shows as "22 °C" once Html turns &deg; into the degree
			// sign.
			if (forecast.t() > -273) {
				subtext.setText(Html.fromHtml(Math.round(forecast
						.t()) + unit));
			} else {
				subtext.setText("");
			}

			WindSpeedView wfs = (WindSpeedView) view.findViewById(R.id.wfs);
			wfs.setWindInfo(forecast);

			WindDirectionView wfd = (WindDirectionView) view
					.findViewById(R.id.wfd);
			wfd.setRotationAngle(forecast.wd());

		}

		return view;
	}

}
