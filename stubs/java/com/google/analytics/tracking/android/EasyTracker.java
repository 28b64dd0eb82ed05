/*
 * Stand-in for the analytics SDK's activity tracker (a tracking service, not rebuilt): it records
 * and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * No screen hit is sent, unlike the SDK's tracker.
	 */
	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
