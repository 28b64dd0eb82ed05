/*
 * Shows a camera preview in a SurfaceView, but starts it only once both a camera and a live
 * surface exist. setCamera and surfaceCreated each try to start the preview, so whichever of them
 * runs second succeeds. The holder callback registered in the constructor keeps mHasSurface in
 * step with the surface. The preview is stopped whenever the surface is destroyed or the camera is
 * replaced.
 */
package com.fendenex.aqicn.airwidget.China;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fendenex.aqicn.airwidget.common.XLog;

/**
 * Camera viewfinder: shows the preview of the camera handed in by setCamera while its surface
 * exists.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;
	private boolean mHasSurface = false;

	public Preview(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setCamera(Camera camera) {
		// The old camera's preview is stopped before the swap, but the camera is not released
		// here, so whoever owns it must do that.
		if (mCamera != null)
			mCamera.stopPreview();
		mCamera = camera;
		startPreview();
	}

	private void startPreview() {
		// Returning early is what makes the order of setCamera and surfaceCreated irrelevant: the
		// earlier call does nothing and the later one starts the preview.
		if (mCamera == null || !mHasSurface)
			return;
		try {
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
		} catch (Exception e) {
			XLog.nope();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
		if (mCamera != null)
			mCamera.stopPreview();
	}
}
