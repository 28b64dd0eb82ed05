/*
 * Holds one map marker's position and air-quality reading, parsed from a JSON object. Objects come
 * only from the two static factories, one for each JSON layout, and update later refreshes them in
 * place from whatever keys a reply carries. The reading is kept twice: as the raw string aqi and
 * as aqiv, its integer parse, which stays -1 when the string is not a whole number. Other classes
 * read and write the public fields directly.
 */
package com.fendenex.aqicn.airwidget.views.map;

import com.fendenex.aqicn.airwidget.common.XLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class AqiMarker {
    public double lat = 0;
    public double lng = 0;
    /**
     * -1 means the reading is missing or not an integer; AqiMarkerView.getIcon puts every value of
     * 0 or less in the same bucket.
     */
    public int aqiv = -1;
    /**
     * Stays -1 when the JSON has no "x"; MapMarkers.getMarker never caches a view for a negative
     * idx.
     */
    public int idx = -1;
    public String aqi = null;
    public String cityID = null;
    public String key = null;
    public String nameen = null;
    public String namena = null;
    public GeoPoint point = null;

    /**
     * Private, so every instance is filled by one of the factory loaders.
     */
    private AqiMarker() {
    }

    public static AqiMarker create(JSONObject data) {
        AqiMarker m = new AqiMarker();
        m.load(data);
        return m;
    }

    public static AqiMarker createFromNearest(JSONObject data) {
        AqiMarker m = new AqiMarker();
        m.loadFromNearest(data);
        return m;
    }

    /**
     * Each key is applied only if present, so a partial reply leaves the other fields alone; lat,
     * lng and point are never changed here. If a getter throws, the keys before it stay applied
     * and the rest are skipped.
     */
    public void update(JSONObject data) {
        try {
            if (data.has("u")) {
                cityID = data.getString("u");
            }
            if (data.has("key")) {
                key = data.getString("key");
            }
            if (data.has("nna")) {
                namena = data.getString("nna");
            }
            if (data.has("nlo")) {
                nameen = data.getString("nlo");
            }
            if (data.has("x")) {
                idx = data.getInt("x");
            }
            if (data.has("a")) {
                aqi = data.getString("a");
                // Reset before parsing, so a non-numeric reading such as "-" leaves -1 and not the
                // previous number.
                aqiv = -1;
                try {
                    aqiv = Integer.parseInt(aqi);
                } catch (Exception _e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Requires "g" as [lat, lng], plus "a" and "x"; if one is missing, the method returns with
     * only the fields set so far, and point may still be null.
     */
    private void load(JSONObject data) {
        try {
            JSONArray geo = data.getJSONArray("g");
            lat = geo.getDouble(0);
            lng = geo.getDouble(1);
            aqi = data.getString("a");
            idx = data.getInt("x");
            point = new GeoPoint(lat, lng);
            aqiv = -1;
        } catch (Exception e) {
            XLog.nope();
            return;
        }
        // Parsed in its own try, so a non-numeric reading still yields a usable marker with aqiv
        // -1.
        try {
            aqiv = Integer.parseInt(aqi);
        } catch (Exception _e) {
        }
    }

    /**
     * Takes the reading from "v" rather than "a", and "x" is optional (-1 when absent); every
     * other key is required.
     */
    private void loadFromNearest(JSONObject data) {
        try {
            JSONArray geo = data.getJSONArray("g");
            lat = geo.getDouble(0);
            lng = geo.getDouble(1);
            aqi = data.getString("v");
            idx = data.has("x") ? data.getInt("x") : -1;
            key = data.getString("key");
            cityID = data.getString("u");
            point = new GeoPoint(lat, lng);
            namena = data.getString("nna");
            nameen = data.getString("nlo");
            aqiv = -1;
        } catch (Exception e) {
            XLog.nope();
            return;
        }
        try {
            aqiv = Integer.parseInt(aqi);
        } catch (Exception _e) {
        }
    }
}
