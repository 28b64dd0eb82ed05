/*
 * Static helpers over bundled raw resources. getKey parses R.raw.keys as a JSON object and returns
 * the string stored under a city id, or null when the id is absent or parsing fails. getJSON
 * parses R.raw.cities into an array, or null on a parse failure. xorWithKey combines its input
 * with a key repeated character by character.
 */
package com.fendenex.aqicn.airwidget.China;

import android.content.Context;

import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityList {
    public static String getKey(Context ctx, String cityID) {
        String akey = null;
        try {
            String contents = Util.getRawResource(ctx, R.raw.keys);
            JSONObject keys = new JSONObject(contents);
            if (keys.has(cityID)) {
                akey = keys.getString(cityID);
            }
        } catch (JSONException e) {
            XLog.nope();
            XLog.nope();
        }
        return akey;
    }

    /**
     * j wraps to 0 at the key length, so with a 3-character key the input characters 0, 3 and 6
     * use the same key character. Applying the method twice with the same key restores the input,
     * and an empty input gives "".
     */
    static String xorWithKey(String input, String key) {
        String output = "";
        int j = 0;
        for (int i=0;i<input.length();i++) {
            char c = (char) (input.charAt(i) ^ key.charAt(j));
            j++;
            if (j == key.length()) j=0;
            output += c;
        }
        return output;
    }

    static JSONArray getJSON(Context ctx) {
        JSONArray nearestCities = null;
        try {
            String cityList = Util.getRawResource(ctx, R.raw.cities);
            nearestCities = new JSONArray(cityList);
        } catch (JSONException e) {
            XLog.nope();
            XLog.nope();
        }
        return nearestCities;
    }

}
