/*
 * A second widget provider that inherits all CityAirWidget behaviour unchanged, so another widget
 * entry can be registered under its own class.
 */
package com.fendenex.aqicn.airwidget.China;

public class CityAirWidgetSmall extends CityAirWidget {
}
