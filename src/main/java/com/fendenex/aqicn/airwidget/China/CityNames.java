/*
 * Looks up a city's display names as a (local, native) pair from R.raw.names. That resource maps a
 * city id to an array whose element 0 is the city's native language code and whose elements 1 to 5
 * hold names in en, cn, jp, kr and hk. The JSON is parsed once and cached in a static field for
 * later calls. get takes the user's language from Util.getLang for the first name and a
 * contrasting language for the second. It returns null when the id is unknown or the JSON can't be
 * read.
 */
package com.fendenex.aqicn.airwidget.China;

import android.content.Context;
import android.util.Pair;

import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityNames {
	private static JSONObject mJSON = null;
	public static Pair<String, String> get(Context ctx, String cityID) {
		Pair<String, String> out = null;
		try {
			if (mJSON == null) {
				String cityList = Util.getRawResource(ctx, R.raw.names);
				mJSON = new JSONObject(cityList);
			}
			if (mJSON.has(cityID)) {
				JSONArray jsonnames = mJSON.getJSONArray(cityID);

				String pl = Util.getLang();
				String nl = jsonnames.getString(0);
				
				// For a "cn" user and an "hk" city, the pair is the cn name, then the hk name
				// followed by a space and the en name.
				if (nl.compareTo("hk") == 0 && pl.compareTo("cn") == 0) {//Patch for Hong Kong
					String local = getName(jsonnames, pl); //chinese first
					String nativ = getName(jsonnames, nl); //hong kong name second
					nativ += " " + getName(jsonnames, "en"); //english name
					out = new Pair<String, String> (local, nativ);
				}else{
					
					// When the user's and the city's languages match, the second name switches to
					// cn for en users and to en for everyone else.
					if (pl.compareTo(nl) == 0) {
						if (pl.compareTo("en") == 0)
							nl = "cn"; //give english users native names
						else
							nl = "en"; // and everyone else local english names
					}
					String local = getName(jsonnames, pl); //users language
					String nativ = getName(jsonnames, nl); //native name
					
					// Identical texts trigger the same switch, so the pair never shows the same
					// name twice.
					if (local.compareTo(nativ) == 0) { //in case names are same display the other one.
						if (pl.compareTo("en") == 0)
							nl = "cn";
						else
							nl = "en";
						nativ = getName(jsonnames, nl); //native name
					}
					if (nativ.compareTo("") == 0 && pl.compareTo("en") != 0)
						nativ = getName(jsonnames, "en");
					if (local.length() == 0) {
						local = nativ; 					//eg. japanese is not translated to french/spanish, so this is actually en
						nativ = ""; 					//no need for double text
					}
					out = new Pair<String, String> (local, nativ);
					
					
				}
				
			}
		} catch (JSONException e) {
			XLog.nope();
		}
		return out;
	}

	
	/**
	 * Maps a language code to an array index; unknown codes give "", and so does a missing entry,
	 * whose JSONException is swallowed.
	 */
	private static String getName(JSONArray names, String lang){
		String n = "";
		try {
		if (lang.compareTo("en") == 0)
			n = names.getString(1);
		else
		if (lang.compareTo("cn") == 0)
			n = names.getString(2);
		else
		if (lang.compareTo("jp") == 0)
			n = names.getString(3);
		else
		if (lang.compareTo("kr") == 0)
			n = names.getString(4);
		else
		if (lang.compareTo("hk") == 0)
			n = names.getString(5);
		}catch(JSONException e) {}
		return n;
	}
}
