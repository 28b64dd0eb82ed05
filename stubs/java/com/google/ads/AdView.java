/*
 * Stand-in for the old AdMob SDK's banner view (an ad service, not rebuilt): an empty view that
 * never shows an ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		// The ad size and unit attributes in attrs go unread, unlike the SDK.
		super(context, attrs);
	}

	/** Shows nothing: there is no ad service. */
	public void loadAd(AdRequest request) {
	}
}
