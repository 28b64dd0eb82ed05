/*
 * Stand-in for OSMBonusPack's InfoWindow (the library is not served here), written from its
 * callers in this app: a view from a layout, placed on a MapView at a map position.
 */
package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.View;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public abstract class InfoWindow {
	protected View mView;
	protected MapView mMapView;
	protected Object mRelatedObject;
	private boolean mIsVisible = false;

	public InfoWindow(int layoutResId, MapView mapView) {
		mMapView = mapView;
		mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false);
		mView.setTag(this);
	}

	public abstract void onOpen(Object item);

	public abstract void onClose();

	/** Shows the window above position, shifted by the offsets in pixels; an open one moves. */
	public void open(Object item, GeoPoint position, int offsetX, int offsetY) {
		close();
		mRelatedObject = item;
		onOpen(item);
		MapView.LayoutParams lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, position, MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY);
		mMapView.addView(mView, lp);
		mIsVisible = true;
	}

	public void close() {
		if (mIsVisible) {
			mIsVisible = false;
			mMapView.removeView(mView);
			onClose();
		}
	}

	/** Fills the open window again from its item. */
	public void refreshView() {
		if (mIsVisible)
			onOpen(mRelatedObject);
	}

	public static void closeAllInfoWindowsOn(MapView mapView) {
		for (int i = mapView.getChildCount() - 1; i >= 0; i--) {
			Object tag = mapView.getChildAt(i).getTag();
			if (tag instanceof InfoWindow)
				((InfoWindow) tag).close();
		}
	}
}
