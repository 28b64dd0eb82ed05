/*
 * Decides from the fixed CITY constant whether this build targets one of six predefined cities,
 * and gives that city's native-script name. With CITY set to "China", isCityPredefined returns
 * false and cityNativeName returns an empty string.
 */
package com.fendenex.aqicn.airwidget.China;

public class CityDefaultSelections {
	private final static String CITY = "China";

	public static boolean isCityPredefined() {
		return CITY.equals("Beijing") || CITY.equals("Shanghai")
				|| CITY.equals("Chengdu") || CITY.equals("Shenzhen")
				|| CITY.equals("HongKong")|| CITY.equals("Guangzhou");
	}
	
	public static String cityNativeName() {
		String na = "";
		// Cities
		if (CITY.equals("Beijing"))
			na = "北京";
		if (CITY.equals("Shanghai"))
			na = "上海";
		if (CITY.equals("Chengdu"))
			na = "成都";
		if (CITY.equals("Guangzhou"))
			na = "广州";
		if (CITY.equals("Shenzhen"))
			na = "深圳";
		if (CITY.equals("HongKong"))
			na = "香港";
		if (CITY.equals("Guangzhou"))
			na = "广州";
		return na;
	}
}
