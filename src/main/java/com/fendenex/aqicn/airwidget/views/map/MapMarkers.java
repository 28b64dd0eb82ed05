/*
 * Keeps the set of AqiMarkerView objects on the map's sorted overlay, one view per marker idx.
 * init rebuilds everything from a "nearest" array and records the bounds of entries that lack
 * "oob". addMarkers merges later batches: known markers have their readings updated in place, and
 * new ones are added. updateMarkers starts MapMarkersLoaderService with the visible box and zoom.
 * Selecting a cached marker's info window passes its city to AppModel.
 */
package com.fendenex.aqicn.airwidget.views.map;

import android.content.Context;
import android.content.Intent;

import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.services.MapMarkersLoaderService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

public class MapMarkers {
    private MapSortedOverlay mMapIconOverlay = null;
    private BoundingBoxE6 mMarkersBounds = null;
    private MapView mMapView = null;
    /**
     * Kept so a reply carrying "reset" can rebuild from the same initial array.
     */
    private JSONArray mNearestInit = null;
    AppModel model = null;
    /**
     * Holds only views whose idx is 0 or more.
     */
    private HashMap<Integer, AqiMarkerView> mAvailableMarkers = new HashMap<Integer, AqiMarkerView>();

    public MapMarkers(AppModel _model, MapView mapView, MapSortedOverlay mapMarkersOverlay, JSONArray nearest) {
        mMapIconOverlay = mapMarkersOverlay;
        model = _model;
        mMapView = mapView;
        init(nearest);
    }

    /**
     * The overlay is cleared and the map replaced, so no earlier view survives. An entry is
     * skipped when its "x" is already cached, which drops duplicates within the array. Entries
     * with "oob" are still added but do not widen the bounds. The seeded flag lets the first
     * counted entry set all four limits; if none is counted, all limits stay 0. An exception stops
     * the loop, keeping the views added so far and the previous bounds.
     */
    public void init(JSONArray nearest) {
        try {
            mNearestInit = nearest;
            mMapIconOverlay.clear();
            mAvailableMarkers = new HashMap<Integer, AqiMarkerView>();
            double minLat = 0;
            double minLng = 0;
            double maxLat = 0;
            double maxLng = 0;
            boolean seeded = false;
            for (int i = 0; i < nearest.length(); i++) {
                JSONObject obj = nearest.getJSONObject(i);
                if (obj.has("x") && hasMarker(Integer.parseInt(obj.getString("x")))) {
                    continue;
                }
                AqiMarker marker = AqiMarker.createFromNearest(obj);
                if (!obj.has("oob")) {
                    double lat = marker.lat;
                    double lng = marker.lng;
                    if (!seeded || (lat < minLat)) minLat = lat;
                    if (!seeded || (lat > maxLat)) maxLat = lat;
                    if (!seeded || (lng < minLng)) minLng = lng;
                    if (!seeded || (lng > maxLng)) maxLng = lng;
                    seeded = true;
                }
                XLog.nope();
                AqiMarkerView pmMarker = getMarker(marker);
                pmMarker.setPosition(marker.point);
                mMapIconOverlay.add(pmMarker);
            }
            mMarkersBounds = new BoundingBoxE6(minLat, minLng, maxLat, maxLng);

        } catch (Exception e) {
            XLog.nope();
            e.printStackTrace();
        }
    }

    private void reinit() {
        init(mNearestInit);
    }

    public BoundingBoxE6 getBounds() {
        return mMarkersBounds;
    }

    public AqiMarker getAqiMarker(int x) {
        return mAvailableMarkers.containsKey(x) ? mAvailableMarkers.get(x).getAqiMarker() : null;
    }

    /**
     * A negative idx gets a fresh, uncached view with no select listener, so clicking its info
     * window selects nothing. Otherwise the cached view is returned, or a new one is created with
     * a listener and cached.
     */
    public AqiMarkerView getMarker(AqiMarker marker) {
        int x = marker.idx;
        AqiMarkerView result;
        if (x < 0) {
            result = new AqiMarkerView(mMapView, marker);
        } else if (mAvailableMarkers.containsKey(x)) {
            result = mAvailableMarkers.get(x);
        } else {
            result = new AqiMarkerView(mMapView, marker);
            result.setOnSelectListener(new AqiMarkerView.OnMarkerSelectListener() {
                @Override
                public boolean onMarkerSelect(Object object) {
                    AqiMarker m = (AqiMarker) object;
                    // Markers without a cityID are ignored.
                    if (m.cityID != null)
                        model.selectCity(m.cityID, m.nameen, m.namena, m.key);
                    return false;
                }
            }, marker);
            mAvailableMarkers.put(x, result);
        }
        return result;
    }

    public boolean hasMarker(int x) {
        return mAvailableMarkers.containsKey(x);
    }

    /**
     * A "reset" rebuild runs before the merge. Known markers are updated in place and not
     * re-added, so their position stays the same and the overlay is not re-sorted even if aqiv
     * changes. Any parse error abandons the rest of the batch.
     */
    public void addMarkers(JSONObject data) {
        try {
            if (data.has("reset")) {
                reinit();
            }
            JSONArray markers = data.getJSONArray("m");
            for (int i = 0; i < markers.length(); i++) {
                JSONObject obj = markers.getJSONObject(i);
                int x = Integer.parseInt(obj.getString("x"));
                if (hasMarker(x)) {
                    AqiMarker m = getAqiMarker(x);
                    m.update(obj);
                } else {
                    AqiMarker marker = AqiMarker.create(obj);
                    AqiMarkerView pmMarker = getMarker(marker);
                    pmMarker.setPosition(marker.point);
                    mMapIconOverlay.add(pmMarker);
                }
            }
        } catch (Exception e) {
            XLog.nope();
            e.printStackTrace();
        }
    }

    public void updateMarkers(Context context, BoundingBoxE6 bbox, int zoom) {
        XLog.nope();
        // Passed in E6 units in the order south, west, north, east, followed by the zoom.
        double[] bounds = {bbox.getLatSouthE6(), bbox.getLonWestE6(), bbox.getLatNorthE6(), bbox.getLonEastE6(), zoom};
        Intent intent = new Intent(context, MapMarkersLoaderService.class);
        intent.putExtra("bounds", bounds);
        context.startService(intent);
    }
}
