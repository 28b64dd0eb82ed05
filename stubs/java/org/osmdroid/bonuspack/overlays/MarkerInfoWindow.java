/*
 * Stand-in for OSMBonusPack's MarkerInfoWindow (the library is not served here): shows a
 * marker's title and snippet as HTML in the layout's bubble_title and bubble_description, and
 * hands a tap on the window to the marker.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import org.osmdroid.views.MapView;

public class MarkerInfoWindow extends InfoWindow {
	private TextView mTitle;
	private TextView mDescription;

	public MarkerInfoWindow(int layoutResId, MapView mapView) {
		super(layoutResId, mapView);
		Context ctx = mapView.getContext();
		mTitle = (TextView) mView.findViewById(ctx.getResources().getIdentifier("bubble_title", "id", ctx.getPackageName()));
		mDescription = (TextView) mView.findViewById(ctx.getResources().getIdentifier("bubble_description", "id", ctx.getPackageName()));
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Marker m = (Marker) mRelatedObject;
				if (m != null)
					m.OnInfoWindowClick(m);
			}
		});
	}

	@Override
	public void onOpen(Object item) {
		Marker m = (Marker) item;
		mTitle.setText(Html.fromHtml(m.getTitle() == null ? "" : m.getTitle()));
		// The library also fills bubble_subdescription and bubble_image, which this stub leaves
		// alone.
		mDescription.setText(Html.fromHtml(m.getSnippet() == null ? "" : m.getSnippet()));
	}

	@Override
	public void onClose() {
	}
}
