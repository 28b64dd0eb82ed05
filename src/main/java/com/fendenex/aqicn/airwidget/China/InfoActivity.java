/*
 * Inflates the static info layout and nothing more; everything the screen shows comes from that
 * resource.
 */
package com.fendenex.aqicn.airwidget.China;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * About screen: the AQI level explanations.
 */
public class InfoActivity extends FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
	}
}
