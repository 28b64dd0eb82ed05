/*
 * Constants for the service endpoints and the HTTP user agent. getUserAgent builds the agent
 * string that AsyncHttpLoader sends. It starts with the fixed UA prefix, adds a dash and the
 * default locale's language code, then a space and the platform's http.agent system property.
 */
package com.fendenex.aqicn.airwidget.common;

import java.util.Locale;

public class Conf {
	/* CITY & COORDS */ 
	public static final String CITYSEARCH= "http://mapidroid.airindex.example/air/services/citysearch/?android";
	public static final String GEOLOCATE= "https://mapidroid.airindex.example/air/services/geolocate/?autolocate&android";

	/* JSON */
	public static final String JSON_GEO_DATA= "https://geodroid.airindex.example/air/services/geodroid/?android&jv=9";
	public static final String JSON_STATIC_DATA= "http://mapidroid.airindex.example/air/json/android/";
	public static final String NEW_SESSION= "http://mapi3.airindex.example/mapi/?session";
	public static final String MARKER_BOUNDS_GET= "http://mapi3.airindex.example/mapi/?";
	
	/* MARKERS */   
	public static final String MARKER_INFO= "http://mapi3.airindex.example/air/services/marker/?m=";

	public static final String MORE_INFO_UPDATE= "http://airindex.example/android/?update";
	public static final String MORE_INFO_FEEDBACK= "http://airindex.example/feedback/?";
	public static final String MORE_INFO_SMARTAPP= "http://airindex.example/smartapp/";

	private static final String UA = "aqicn-android-app-128-83318" + "-China";
	
	public static String getUserAgent() {
		String ua = UA;
		try {
			ua += "-" + Locale.getDefault().getLanguage() ;
			// If the property is unset, string concatenation appends the text "null". An exception
			// keeps whatever was appended before it.
			ua += " " + System.getProperty("http.agent");
		}catch(Exception e) {}
		return ua;
	}
}
