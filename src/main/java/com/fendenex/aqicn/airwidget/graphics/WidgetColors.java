/*
 * Maps AQI values to background and foreground colors by fixed bands. metColor grades colors for
 * the "t", "w" and "h" items by interpolating color ramps through getColor. msgLight picks a
 * message resource by AQI band, and the String overloads parse the value first and fall back to
 * grey.
 */
package com.fendenex.aqicn.airwidget.graphics;

import android.graphics.Color;

import com.fendenex.aqicn.airwidget.China.R;

public class WidgetColors {
	/**
	 * A null or non-numeric string falls back to dark grey, the same color as a negative value.
	 */
	public static int bgColor(String value) {
		try {
			return WidgetColors.bgColor(Integer.parseInt(value));
		} catch (Exception e) {
			return 0xFF666666;
		}
	}
	
	public static int fgColor(String value) {
		try {
			return WidgetColors.fgColor(Integer.parseInt(value));
		} catch (Exception e) {
			return Color.GRAY;
		}
	}
	
	/**
	 * Upper bounds are exclusive, so 49 gets 0xFF009966 while 50 and 75 get 0xFFFFDE33.
	 */
	public static int bgColor(int value) {
		if (value < 0)
			return 0xFF666666;

		if (value < 50)
			return 0xFF009966;

		if (value < 100)
			return 0xFFFFDE33;

		if (value < 150)
			return 0xFFFF9933;

		if (value < 200)
			return 0xFFCC0033;

		if (value < 300)
			return 0xFF660099;

		return 0xFF7E0023;
	}

	/**
	 * Black text is used for 50..149, the two bands whose background is 0xFFFFDE33 or 0xFFFF9933,
	 * and white everywhere else.
	 */
	public static int fgColor(int value) {
		if (value < 0)
			return Color.WHITE;

		if (value < 50)
			return Color.WHITE;

		if (value < 100)
			return Color.BLACK;

		if (value < 150)
			return Color.BLACK;

		return Color.WHITE;
	}
			
	/**
	 * Colors for non AQI items
	 * 
	 * @return color (a+rgb)
	 */
	public static int metColor(String polID, int value) {
		// The ten-color ramp starts at -20 with steps 10 wide. Values below -20 get the first
		// color, and values from 70 up get the last.
		if (polID.compareTo("t") == 0)
		{
			int bstart = -20;
			int[] colors = { 141447, 3304929, 8431613, 10808871, 16706560,
					16759297,
					16742913,
					16130820,
					12845829,
					9240576};
			
			return 0xff000000 | getColor(value, colors, bstart, 10);
		} else if (polID.compareTo("w") == 0)
		{
			// Values under 10 blend along the first two-color ramp over 0..10, and values from 10
			// up blend along the second over 10..30.
			if (value < 10) {	
				int[] colors = { 16777215, 3304929 };
				return 0xff000000 | getColor(value, colors, 0, 10);
			}
			else
			{
				int[] colors = { 3304929, 13382400 };
				return 0xff000000 | getColor(value, colors, 10, 30);
			}
		} else if (polID.compareTo("h") == 0)
		{
			int[] colors = { 16706560, 3304929};
			return 0xff000000 | getColor(value, colors, 0, 100);
		}
				
		return Color.BLUE;
	}

	/**
	 * Generate new color using range and a given color array
	 */
	public static int getColor(int val, int[] colors, int start, int width) {
		int n = colors.length;
		int end = start + n * width;
		int c = -1;

		int v = val - start;
		int i0 = (int) Math.floor(v / width);
		double t = (v - i0 * width) / (double) width;

		if (i0 < 0)
			c = colors[0];
		else if ((i0 + 1) >= n)
			c = colors[n - 1];
		else {
			int c0 = colors[i0];
			int c1 = colors[i0 + 1];

			c = 0;
			for (int i = 0; i < 3; ++i) {
				// s=8 is the bit width of a channel. The loop fills blue, green and red and leaves
				// alpha 0, which is why callers OR in 0xff000000.
				int s = 1 << 3;
				int a0 = (c0 >> (i * s)) & 0xff, a1 = (c1 >> (i * s))
						& 0xff;
				int a = (int) (a0 + (a1 - a0) * t);
				if (a < 0)
					a = 0;
				if (a > 255)
					a = 255;
				c = c | (a << (i * s));
			}
		}

		return c;
	}

    /**
     * Unlike bgColor, the upper bounds here are inclusive, so 50 maps to msglight_aqi_0_50. A
     * negative or unparsable value yields msglight_aqi_na.
     */
    public static int msgLight(final String aqi) {
		try {
			int value = Integer.parseInt(aqi);
			if (value < 0)
				return R.string.msglight_aqi_na;

			if (value <= 50)
				return R.string.msglight_aqi_0_50;

			if (value <= 100)
				return R.string.msglight_aqi_50_100;

			if (value <= 150)
				return R.string.msglight_aqi_100_150;

			if (value <= 200)
				return R.string.msglight_aqi_150_200;

			if (value <= 300)
				return R.string.msglight_aqi_200_300;

			return R.string.msglight_aqi_300_500;
			
		} catch (Exception e)
		{
			// no aqi available
		}
		return R.string.msglight_aqi_na;
	}
}
