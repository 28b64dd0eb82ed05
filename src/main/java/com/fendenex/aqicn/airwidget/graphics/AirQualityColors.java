/*
 * Picks the colors for a bar or value label by polluant ID. Any ID other than "t", "w" or "h" uses
 * the AQI bands in WidgetColors, and those three use graded met colors with black text.
 */
package com.fendenex.aqicn.airwidget.graphics;

import android.graphics.Color;

public class AirQualityColors {
    private static boolean isAQI(String polID) {
        return polID.compareTo("t") != 0 &&
                polID.compareTo("w") != 0 &&
                polID.compareTo("h") != 0;
    }

    public static int bgColor(String polID, int value) {
        return isAQI(polID) ? WidgetColors.bgColor(value) : WidgetColors.metColor(polID, value);
    }

    public static int fgColor(String polID, int value) {
        return isAQI(polID) ? WidgetColors.fgColor(value) : Color.BLACK;
    }
}
