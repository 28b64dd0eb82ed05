/*
 * Walks a nested JSON array of list entries as a drill-down menu. One stack holds the arrays
 * entered, with the root at the bottom, and a second stack holds the folder name of each level.
 * select pushes an entry's sublist and backstep pops it. top turns the current array into
 * CityRecord rows and caches them in mCityList. getType, get and select index into that cache, so
 * before top has run they return tSeparator, null and false. Factory methods build navigators for
 * the full list, for nearest cities, and for one-row info or loading messages.
 */
package com.fendenex.aqicn.airwidget.China;

import android.content.Context;
import android.util.Pair;

import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.CityRecord;

import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

class JsonNavigator {
    boolean mShowNearestCitiesItem = true;
    JSONArray mJsonRoot;
    /**
     * Starts with the root, and backstep never pops its last entry, so peek in _top has an array
     * to read.
     */
    Stack<JSONArray> mJsonStack;
    /**
     * Holds the folder names of the sublists entered, pushed and popped together with mJsonStack.
     */
    Stack<String> mPath;
    /**
     * Holds the rows built by the last top call, and is null until then.
     */
    ArrayList<CityRecord> mCityList = null;

    JsonNavigator(JSONArray array) {
        mJsonRoot = array;
        mJsonStack = new Stack<JSONArray>();
        mJsonStack.push(array);
        mPath = new Stack<String>();
    }

    static JsonNavigator create(JSONArray json) {
        JsonNavigator jsonNavigator = new JsonNavigator(json);
        return jsonNavigator;
    }

    /**
     * If the JSON text built from info does not parse, the error is logged and null is returned.
     */
    static JsonNavigator createSingleEntryList(String info) {
        JsonNavigator jsonNavigator = null;

        try {
            JSONArray json = new JSONArray("[{\"info\":\"" + info + "\"}]");
            jsonNavigator = new JsonNavigator(json);
            jsonNavigator.mShowNearestCitiesItem = false;
        }
        catch (Exception e) {
            XLog.nope();
        }

        return jsonNavigator;
    }

    /**
     * Same as createSingleEntryList, except that the single row is a loading entry.
     */
    static JsonNavigator createLoadingEntryList(String info) {
        JsonNavigator jsonNavigator = null;

        try {
            JSONArray json = new JSONArray("[{\"loading\":\"" + info + "\"}]");
            jsonNavigator = new JsonNavigator(json);
            jsonNavigator.mShowNearestCitiesItem = false;
        }
        catch (Exception e) {
            XLog.nope();
        }

        return jsonNavigator;
    }

    static JsonNavigator createNearestCities(JSONArray json) {
        JsonNavigator jsonNavigator = new JsonNavigator(json);
        jsonNavigator.mShowNearestCitiesItem = false;
        return jsonNavigator;
    }

    boolean isTop() {
        return mJsonStack.size() == 1;
    }

    /**
     * An index outside the cached rows, or a cache that is still null, falls back to tSeparator.
     */
    CityRecord.entryType getType(int index) {
        CityRecord.entryType itemType = CityRecord.entryType.tSeparator;

        try {
            CityRecord cityRecord = mCityList.get(index);
            itemType = cityRecord.mType;
        }
        catch (Exception e) {
            XLog.nope();
        }

        return itemType;
    }

    /**
     * cid is cast to int to index the cached rows. A missing key, a bad index or a failed read all
     * return null.
     */
    String get(long cid, String item) {
        try {
            JSONObject json = mCityList.get((int)cid).json();

            if (json.has(item)) {
                return json.getString(item);
            }
        }
        catch (Exception e) {
            XLog.nope();
        }

        return null;
    }

    /**
     * Returns true for a row with no JSON (json() is null) and for a folder, which is entered by
     * pushing its sublist and folder name. Any other row, and any exception, returns false.
     */
    boolean select(int index) {
        boolean success = false;

        try {
            XLog.nope();

            JSONObject json = mCityList.get(index).json();

            if (json == null) {
                success = true;
            }
            else if (json.has("sublist")) {
                mJsonStack.push(json.getJSONArray("sublist"));
                mPath.push(json.getString("folder"));

                success = true;
            }
            else {
                XLog.nope();
            }
        }
        catch (Exception e) {
            XLog.nope();
        }

        return success;
    }

    boolean backstep() { // false when already at the root list
        boolean success = true;

        if (mJsonStack.size() == 1) {
            success = false;
        } else {
            // Both stacks are popped together so the level and the path stay in step.
            mJsonStack.pop();
            mPath.pop();
        }

        return success;
    }

    /**
     * Joins the folder names from the root down to the current level with " > ". A name is
     * replaced by the first value from CityNames when CityNames returns a pair for it. For
     * example, ["A","B"] with no names found gives "A > B", and the root gives "".
     */
    String path(Context ctx) {
        String path = "";
        Stack<String> theStack = mPath;

        for (String jsonPath : theStack) {
            String cityPath = jsonPath;

            Pair<String, String> names = CityNames.get(ctx, jsonPath);

            if (names != null) {
                cityPath = names.first;
            }

            path += (path != "" ? " > " : "") + cityPath;
        }

        return path;
   }

    /**
     * Rebuilds and caches the rows, so later index-based calls refer to exactly this list.
     */
    ArrayList<CityRecord> top(Context ctx, boolean bShowNearestItem, JSONObject nearestInfo) {
        mCityList = _top(ctx, bShowNearestItem, nearestInfo);
        return mCityList;
    }

    ArrayList<CityRecord> _top(Context ctx, boolean bShowNearestItem, JSONObject nearestInfo) {
        ArrayList<CityRecord> list = new ArrayList<CityRecord>();

        JSONArray json = mJsonStack.peek();

        try {            
            // The autolocate row, plus the nearest station when nearestInfo reads without error,
            // come before the JSON items. This shifts the index of each JSON item by one or two
            // rows.
            if (bShowNearestItem) {
                list.add(CityRecord.createAutolocate(ctx.getString(R.string.autolocate), ctx.getString(R.string.autolocate_sub)));

                // A nearestInfo that lacks any of nlo, nna, pol, v or t is skipped without
                // affecting the rest of the list.
                if (nearestInfo != null) {
                    try {
                        String nlo = nearestInfo.getString("nlo");
                        String nna = nearestInfo.getString("nna");
                        String pol = nearestInfo.getString("pol");

                        CityRecord cr = CityRecord.createStation(nearestInfo, nlo, nna, pol);

                        cr.setAQI(nearestInfo.getString("v"), nearestInfo.getString("t"));

                        list.add(cr);
                    }
                    catch (Exception e) {
                        XLog.nope();
                    }
                }
            }

            XLog.nope();

            // Each object becomes one row, typed by the first of these keys it has: loading,
            // separator, info, folder, n, nlo. Objects with none of them are skipped.
            for (int i = 0; i < json.length(); ++i) {
                JSONObject citem = json.getJSONObject(i);

                if (citem.has("loading")) {
                    list.add(CityRecord.createWaitLoading(citem.getString("loading")));
                }
                else if (citem.has("separator")) {
                    String sep = citem.getString("separator");
                    String[] sepnames = sep.split("/");
                    // "A/B" gives the names A and B. Without a slash the second name is empty.
                    list.add(CityRecord.createSeparator(sepnames[0], sepnames.length > 1 ? sepnames[1] : ""));
                }
                else if (citem.has("info")) {
                    String sep = citem.getString("info");
                    list.add(CityRecord.createInfo(sep, citem.has("sub") ? citem.getString("sub") : ""));
                }
                else if (citem.has("folder")) {
                    XLog.nope();

                    String[] folders = citem.getString("folder").split("/");

                    list.add(CityRecord.createCity(citem, folders[0], folders.length > 1 ? folders[1] : ""));
                }
                else if (citem.has("n")) { // "station"
                    // Up to three slash-separated parts are used. For example, "X/Y" gives X, Y
                    // and an empty third part.
                    String[] stations = citem.getString("n").split("/");

                    list.add(CityRecord.createStation(citem, stations[0], stations.length > 1 ? stations[1] : "",
                        stations.length > 2 ? stations[2] : ""));
                }
                else if (citem.has("nlo")) { // station with its own AQI value
                    String nlo = citem.getString("nlo");
                    String nna = citem.getString("nna");
                    String pol = citem.getString("pol");

                    CityRecord cr = CityRecord.createStation(citem, nlo, nna, pol);

                    cr.setAQI(citem.getString("v"), citem.getString("t"));

                    list.add(cr);
                }
            }
        }
        catch (Exception e) {
            // An exception ends the loop, so the returned list keeps only the rows built before
            // it.
            XLog.nope();
            e.printStackTrace();
        }

        return list;
    }
}
