/*
 * Camera screen that takes a photo and uploads it as an air-quality report for the widget whose id
 * arrives in the launching intent. onResume opens the camera and onPause releases it. The camera
 * field is shared with the preview and the capture button. A button press takes a JPEG, and its
 * callback shows a confirmation dialog with a square, rounded thumbnail. Pressing OK replaces that
 * dialog with a progress dialog, which hands the full JPEG bytes to ImageUpload. Every way out
 * ends with finish(): an error, Cancel, Back or a finished upload.
 */
package com.fendenex.aqicn.airwidget.China;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendenex.aqicn.airwidget.common.XLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class PictureActivity extends Activity { 
	Preview preview;
    Camera camera;
    Button buttonClick;
    /**
     * Read from the launching intent, falling back to AppWidgetManager.INVALID_APPWIDGET_ID when
     * that extra is absent.
     */
    int widgetID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);
        
        Intent intent = getIntent();
        // getExtras() returns null for an intent with no extras, so the launcher must put at least
        // one extra or this line throws.
        this.widgetID = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        
        TextView txtView = (TextView) findViewById(R.id.camheader);
        String infotxt = "Report ";
		if (txtView != null) txtView.setText(infotxt);
		
        // The preview joins the campreview frame before any camera exists; onResume supplies the
        // camera to it later.
        preview = new Preview(this);
        ((FrameLayout) findViewById(R.id.campreview)).addView(preview);
        buttonClick = (Button) findViewById(R.id.cambuttonClick);
        buttonClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // camera is null when Camera.open failed or after onPause released it, so taps at
                // those times are ignored.
                if (camera != null) {
                	XLog.nope();
                    // Only the JPEG callback is given, with null shutter and raw callbacks, so the
                    // capture result arrives only in jpegCaptureCallback.
                    camera.takePicture(null, null, jpegCaptureCallback);
                }
            }
        });
    }

    /**
     * Receives the compressed JPEG bytes after takePicture. Any exception while building the
     * confirmation dialog, such as an inflation failure, is reported with a long toast and closes
     * the activity.
     */
    Camera.PictureCallback jpegCaptureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            try {
                createUploadQuery(data);
            } catch (Exception e) {
                e.printStackTrace();
            	Context context = getApplicationContext();
            	CharSequence text = "Sorry! An error occured while taking the picture!";
            	int duration = Toast.LENGTH_LONG;
            	Toast toast = Toast.makeText(context, text, duration);
            	toast.show();
            	
                finish();
            }
        }
    };
    
    /**
     * Failure exit for opening the camera: it shows a long toast and finishes, so the user is not
     * left on an empty preview.
     */
    public void onViewfinderError() {
    	Context context = getApplicationContext();
    	CharSequence text = "Sorry! An error occured while trying to open the camera!";
    	int duration = Toast.LENGTH_LONG;
    	Toast toast = Toast.makeText(context, text, duration);
    	toast.show();
        finish();
    }

    @Override
    protected void onResume() {
    	super.onResume();
        try {
            // Reopened on every resume because onPause always releases it. Camera.open throws when
            // the camera is in use, and that failure goes to onViewfinderError.
            camera = Camera.open();
            preview.setCamera(camera);
        } catch (Exception e) {
        	XLog.nope();
            onViewfinderError();
        }
    }

    @Override
    protected void onPause() {
    	super.onPause();
        // Releasing on pause frees the camera for other apps. The preview is detached first, and
        // the field is cleared afterwards so the capture button's null check skips a released
        // camera.
        if (camera != null) {
            preview.setCamera(null);
            camera.release();
            camera = null;
        }
    }
    
    /**
     * Returns a same-size copy of the bitmap with transparent corners of radius 12 px; the input
     * is not modified. An opaque rounded rectangle is painted first on a fully transparent
     * ARGB_8888 canvas. Only its alpha matters, because the SRC_IN draw below keeps source pixels
     * only where that shape is opaque.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 12;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // keep only the bitmap pixels that fall inside the rounded rectangle
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Builds a maxSize by maxSize thumbnail in steps: decode the bounds only, decode subsampled,
     * scale the shorter side to maxSize, crop the centred square, rotate by 90 degrees, then round
     * the corners. Any exception yields a blank maxSize square in RGB_565 instead of failing.
     */
    public static Bitmap getThumbnail(byte[] picture, int maxSize) {
		Bitmap ret;    	
		try {
	    	BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	
	        BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
	        XLog.nope();
	        // Integer division: a 2592x1944 photo with maxSize 388 gives 1944/388 = 5. When the
	        // shorter side is below maxSize the result is 0, which BitmapFactory treats as 1 (no
	        // subsampling).
	        options.inSampleSize = Math.min(options.outWidth, options.outHeight) / maxSize;
	        options.inJustDecodeBounds = false;
	
	        Bitmap bitmap1 = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
	        int w = bitmap1.getWidth();
	        int h = bitmap1.getHeight();
	        XLog.nope();
	        
	        // The shorter side becomes exactly maxSize and the longer side keeps the aspect ratio.
	        // For example, w=800, h=600 and maxSize 388 give 388*800/600 = 517 by 388; equal sides
	        // give maxSize by maxSize.
	        Bitmap scaledbitmap = Bitmap.createScaledBitmap(bitmap1, 
	        		w > h ? maxSize * w / h : maxSize, 
	        		w < h ? maxSize * h / w : maxSize, true);
	        
	    	// Crops the centred square. For the 517 by 388 example the x offset is (517-388)/2 =
	    	// 64 and y is 0. The offsets reuse the scaling formula, so the crop stays inside
	    	// scaledbitmap.
	    	Bitmap transbitmap = Bitmap.createBitmap(scaledbitmap,
	    			w > h ? ((maxSize * w / h) - maxSize) / 2 : 0, 
	    			h > w ? ((maxSize * h / w) - maxSize) / 2 : 0, 
	    			maxSize, maxSize);
	    	
	        Matrix matrix = new Matrix();
	    	matrix.postRotate(90);
	    	// Rotating a square by 90 degrees keeps it maxSize by maxSize; bitmap1 is reused to
	    	// hold the rotated result.
	    	bitmap1 = Bitmap.createBitmap(transbitmap, 0, 0, maxSize, maxSize, matrix, true);
	        XLog.nope();
	
	        ret = getRoundedCornerBitmap(bitmap1);
		} catch(Exception e) {
			ret = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.RGB_565);
		}
        return ret;
    }

    /**
     * Confirmation step: a dialog with the thumbnail plus OK and Cancel. OK moves on to
     * createUploadDialog with the full-size JPEG bytes. Cancel or Back abandons the report by
     * finishing the activity.
     */
    void createUploadQuery(final byte[] picture) {
    	XLog.nope();
    	
    	String PictureInfo = "Click OK to confirm that you want to upload the picture below as an Air Quality report for  with an AQI of ";    				
    	
    	AlertDialog.Builder customDialog = new AlertDialog.Builder(this);
		customDialog.setTitle("Upload Air Quality report picture for ");
		
		LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View image_preview = inflater.inflate(R.layout.upload_preview, null);

		TextView txtView = (TextView) image_preview.findViewById(R.id.image_capture_info);
		String info = PictureInfo;
		if (txtView != null) txtView.setText(info);

		ImageView jpgView = (ImageView) image_preview.findViewById(R.id.image_capture_preview);
		// The thumbnail edge is 388 px, the same size the progress dialog uses.
		if (jpgView != null) jpgView.setImageBitmap(getThumbnail(picture, 388));
		else XLog.nope();
		
		customDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	// The raw capture bytes, not the thumbnail, are carried forward for upload.
		    	createUploadDialog(picture);
		    	dialog.dismiss();
		    }});

		customDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int arg1) {
		    	dialog.dismiss();
		    	finish();
		    }});

		customDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Acts only on key release and skips cancelled events, so one Back press finishes
                // once. Returning true consumes the event so the dialog's default Back handling
                // does not also run.
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && (event.getAction() == KeyEvent.ACTION_UP)
                        && (!event.isCanceled())) {
                	dialog.dismiss();
                	finish();
                    return true;
                }
                return false;
            }
		});

		customDialog.setView(image_preview);
		customDialog.show();
    }
    
    /**
     * Progress step: it shows the thumbnail with only a Cancel button and builds ImageUpload with
     * the full JPEG bytes, an endpoint and an empty argument list. Cancel or Back finish the
     * activity, just as in the confirmation step.
     */
    void createUploadDialog(final byte[] picture ) {
    	AlertDialog.Builder customDialog = new AlertDialog.Builder(this);
		customDialog.setTitle("Uploading Air Quality report");
		
		LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View image_preview = inflater.inflate(R.layout.upload_progress, null);

		ImageView jpgView = (ImageView) image_preview.findViewById(R.id.image_upload_preview);
		if (jpgView != null) jpgView.setImageBitmap(getThumbnail(picture, 388));
		else XLog.nope();
		
		customDialog.setView(image_preview);
		
		// Passed empty; the capacity of 2 only sizes the list.
		final List<NameValuePair> args = new ArrayList<NameValuePair>(2);
		
		customDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int arg1) {
		    	dialog.dismiss();
		    	finish();
		    }});

		customDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && (event.getAction() == KeyEvent.ACTION_UP)
                        && (!event.isCanceled())) {
                	dialog.dismiss();
                	finish();
                    return true;
                }
                return false;
            }
		});

		// show() runs first because the upload callback captures the returned dialog, which must
		// be assigned before the anonymous class is created. When the upload reports done, that
		// dialog is dismissed and the activity finishes.
		final DialogInterface dialog = customDialog.show();
		new ImageUpload(this, picture, 
				"http://airreports.example/air.v2/tools/imgupld/", args, 
				new ImageUpload.Callback() { 
			@Override
			public void onUploadDone() { 
				dialog.dismiss();
				finish();
			}
		});
    }
}
