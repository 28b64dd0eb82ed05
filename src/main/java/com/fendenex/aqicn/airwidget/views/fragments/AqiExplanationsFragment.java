/*
 * Builds the level table in code. For each of six AQI bands it adds a padded TextView whose
 * colours come from WidgetColors for a sample value in that band. Each row holds the range and the
 * level message in bold, then the band's explanation. LEVELS, RANGES and TEXTS are parallel arrays
 * read with one index, so they must keep the same length and order.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.graphics.WidgetColors;

/**
 * One row per AQI level, in the level's colours, with its message and explanation.
 */
public class AqiExplanationsFragment extends Fragment {
	/** A value inside each level, for its colours and message. */
	private static final int[] LEVELS = { 25, 75, 125, 175, 250, 400 };
	private static final String[] RANGES = { "0 - 50", "51 - 100", "101 - 150", "151 - 200", "201 - 300", "301 - 500" };
	private static final int[] TEXTS = { R.string.aqi_0_50, R.string.aqi_50_100, R.string.aqi_100_150,
			R.string.aqi_150_200, R.string.aqi_200_300, R.string.aqi_300_500 };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_aqi_explanations, container, false);
		LinearLayout levels = (LinearLayout) v.findViewById(R.id.aqi_levels);
		for (int i = 0; i < LEVELS.length; i++) {
			TextView t = new TextView(getActivity());
			// These paddings are raw pixels, not density-scaled units.
			t.setPadding(12, 12, 12, 12);
			t.setBackgroundColor(WidgetColors.bgColor(LEVELS[i]));
			t.setTextColor(WidgetColors.fgColor(LEVELS[i]));
			// Example: index 0 builds "<b>0 - 50: " plus the message for "25", then "</b><br>" and
			// the aqi_0_50 text; msgLight takes the value as a string.
			t.setText(Html.fromHtml("<b>" + RANGES[i] + ": " + getString(WidgetColors.msgLight("" + LEVELS[i])) + "</b><br>" + getString(TEXTS[i])));
			levels.addView(t);
		}
		return v;
	}
}
