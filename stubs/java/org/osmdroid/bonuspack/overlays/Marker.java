/*
 * Stand-in for OSMBonusPack's Marker (the library is not served here), with the members this
 * app's AqiMarkerView uses: a map position with anchors, a title and snippet, and an info window
 * that a tap on the marker opens. Subclasses draw the marker and say where it is hit.
 */
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public abstract class Marker extends Overlay {
	protected GeoPoint mPosition;
	protected Point mPositionPixels = new Point();
	protected float mAnchorU = 0.5f, mAnchorV = 0.5f;
	protected float mIWAnchorU = 0.5f, mIWAnchorV = 0.0f;
	protected boolean mFlat = false;
	protected float mBearing = 0.0f;
	protected String mTitle, mSnippet;
	protected MarkerInfoWindow mInfoWindow;
	protected MarkerInfoWindow mDefaultInfoWindow;

	/**
	 * The mapView is ignored and no default info window is made, unlike the library, so
	 * mInfoWindow stays null until a subclass sets it.
	 */
	public Marker(MapView mapView, ResourceProxy resourceProxy) {
		super(resourceProxy);
	}

	public void setPosition(GeoPoint position) {
		mPosition = position;
	}

	public void setAnchor(float u, float v) {
		mAnchorU = u;
		mAnchorV = v;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void showInfoWindow() {
		// This opens at offset 0,0, where the library offsets by icon size and anchors.
		if (mInfoWindow != null)
			mInfoWindow.open(this, mPosition, 0, 0);
	}

	public abstract boolean hitTest(MotionEvent event, MapView mapView);

	@Override
	protected abstract void draw(Canvas canvas, MapView mapView, boolean shadow);

	/** A tap on the marker opens its info window. */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		if (!hitTest(event, mapView))
			return false;
		showInfoWindow();
		return true;
	}

	/** A tap on the open info window; by default it closes. */
	public void OnInfoWindowClick(Marker marker) {
		if (mInfoWindow != null)
			mInfoWindow.close();
	}
}
