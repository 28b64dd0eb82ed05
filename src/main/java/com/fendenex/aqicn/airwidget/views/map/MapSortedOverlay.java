/*
 * Keeps AqiMarkerView objects sorted ascending by reading and draws them in that order, so higher
 * readings cover lower ones. A tap goes to the topmost marker it hits, found by walking the list
 * in reverse; the list is reversed back on every return path so the drawing order holds.
 */
package com.fendenex.aqicn.airwidget.views.map;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapSortedOverlay extends Overlay {
    private List<AqiMarkerView> mMarkers = new ArrayList<AqiMarkerView>();

    public MapSortedOverlay(Context ctx, ResourceProxy pResourceProxy) {
        super(pResourceProxy);
    }

    public MapSortedOverlay(Context ctx) {
        this(ctx, new DefaultResourceProxyImpl(ctx));
    }

    public void clear() {
        mMarkers.clear();
    }

    /**
     * The full list is re-sorted on each add; Collections.sort is stable, so equal readings keep
     * their insertion order.
     */
    public void add(AqiMarkerView marker) {
        mMarkers.add(marker);
        Collections.sort(mMarkers);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        // markers drawn last (on top) get the first chance to handle the tap
        Collections.reverse(mMarkers);
        // The first hit in the reversed list is the marker drawn last, and the tap is delegated to
        // that marker's own handler.
        for (AqiMarkerView m : mMarkers) {
            if (m.hitTest(event, mapView)) {
                Collections.reverse(mMarkers);
                return m.onSingleTapConfirmed(event, mapView);
            }
        }
        Collections.reverse(mMarkers);
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        // Same top-down search and order restore as for single taps.
        Collections.reverse(mMarkers);
        for (AqiMarkerView m : mMarkers) {
            if (m.hitTest(event, mapView)) {
                Collections.reverse(mMarkers);
                return m.onLongPress(event, mapView);
            }
        }
        Collections.reverse(mMarkers);
        return false;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean b) {
        // Each pass draws either every shadow or every bubble, in ascending order.
        for (AqiMarkerView m : mMarkers) {
            m.draw(canvas, mapView, b);
        }
    }
}
