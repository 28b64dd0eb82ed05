/*
 * Robolectric shadow for ZoomButtonsController whose empty constructor and setters let a view
 * create and configure one without running the real class. Only visibility is kept, so isVisible
 * returns whatever setVisible last stored, and onTouch never consumes an event.
 */
package com.fendenex.aqicn.airwidget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** osmdroid's MapView makes one; Robolectric's own shadow skips the constructor and NPEs. */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {
	private boolean visible;

	@Implementation
	protected void __constructor__(View ownerView) {
	}

	@Implementation
	protected void setOnZoomListener(ZoomButtonsController.OnZoomListener listener) {
	}

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean v) {
		visible = v;
	}

	@Implementation
	protected boolean isVisible() {
		return visible;
	}

	@Implementation
	protected boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
