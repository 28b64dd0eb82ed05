/*
 * Shares a city's air quality using the "url" and "txt" extras. With a url, it downloads an image
 * in the background under a progress dialog, saves it as a PNG in the public Pictures directory
 * and sends ACTION_SEND with that file. Without a url, after a failed download, or when the user
 * presses Cancel, it sends text only. mShareDone lets only the first share run, because Cancel and
 * the finished download can both arrive. A completed share dismisses the dialog and finishes the
 * activity.
 */
package com.fendenex.aqicn.airwidget.China;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class CityShareActivity extends Activity {
	AlertDialog mDialog = null;
	String mShareText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mDialog = null;
		
		super.onCreate(savedInstanceState);

		String url = null;
		Intent intent = getIntent();
		Bundle extras  = intent.getExtras();
		if(extras != null){
			if(extras.containsKey("url")){
				url = extras.getString("url");
			}
			if(extras.containsKey("txt")){
				mShareText = extras.getString("txt");
			}
		}
		if(url == null){
			XLog.nope();
			shareText();
		}else{
			showLoading();
			// The extra info from Util.getUrlExtraInfo is appended as a query after "?".
			url = url+"?"+ Util.getUrlExtraInfo(this);
			asyncLoadBitmap(url);
		}
	}

	public void showLoading(){
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.wait_while_loading_sharing));
		// Back cannot dismiss the dialog; only its Cancel button leaves it, switching to the text
		// share.
		mDialog.setCancelable(false);
		mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog , int which){
				shareText();
			}
		});
		mDialog.show();
	}

	private void stopSharing(){
		if(mDialog != null){
			mDialog.dismiss();
			mDialog = null;
		}
		finish();
	}

	/**
	 * Set after the first successful chooser launch; both share methods check it first.
	 */
	boolean mShareDone = false;
	private void shareText(){
		try {
			if(!mShareDone){
				// The body is the text, " - " and the site link, or the link alone when there is
				// no text; the subject is the raw text and may be null.
				String shareBody = (mShareText != null ? mShareText + " - " : "") + "http://airquality.example/";
				Intent sharingIntent = new Intent();

				sharingIntent.setAction(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mShareText);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
				mShareDone = true;
				stopSharing();
			}
		} catch(Exception e) {
			XLog.nope();
		}   
	}

	@SuppressWarnings({ "deprecation", "resource" })
	private void shareBitmap(Bitmap bitmap) {
		try {
			XLog.nope();
			if(!mShareDone){
				// A failed download gives no bitmap: the text is shared before any file is opened.
				if(bitmap == null){
					shareText();
					return;
				}

				File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				File imageFile = new File(path, "airquality.example.share.png"); // the File to save
				FileOutputStream fileOutPutStream = new FileOutputStream(imageFile);
				// PNG is lossless, so the quality value 80 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, fileOutPutStream);
				fileOutPutStream.flush();
				fileOutPutStream.close();
				Uri imageUri = Uri.parse("file://"+imageFile.getAbsolutePath());
				XLog.nope();
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				// Adding file uri to intent
				shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
				shareIntent.setType("image/png"); // set mime type for image
				if(mShareText != null)
					shareIntent.putExtra(Intent.EXTRA_TEXT, mShareText);
				else
					shareIntent.putExtra(Intent.EXTRA_TEXT, "http://airquality.example/");
				
				// The chooser is started before mShareDone is set and the activity finishes; an
				// exception before that point falls back to the text share.
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				shareIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
				
				startActivity(Intent.createChooser(shareIntent, "Share")); 

				mShareDone = true;
				stopSharing();
			}
		} catch (Exception e) {
			// Any other failure also falls back to sharing text.
			XLog.nope();
			shareText();
		}
		XLog.nope();

	}
	

	/**
	 * The task downloads the url given to this method and returns null on failure; shareBitmap
	 * then runs on the UI thread.
	 */
	private void asyncLoadBitmap(String string){
		class LongOperation extends AsyncTask<String, Void, Bitmap> {        

			@Override
			protected Bitmap doInBackground(String... urls) {
				Bitmap bitmap=null;

				try {
					bitmap = getRemoteImage(string);
				} catch (Exception e) {
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// this is executed on the UI thread
				shareBitmap(bitmap);
			}
		}
		new LongOperation().execute("");
	}

	/**
	 * Returns null on any exception, and also when decodeStream cannot decode the data.
	 */
	public Bitmap getRemoteImage(String url) {
		Bitmap bm = null;
		InputStream is = null;
		BufferedInputStream bis = null;

		try {
			XLog.nope();
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			is = conn.getInputStream();
			bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
		} catch (Exception e) {
			XLog.nope();
			bm = null;
		}

		return bm;
	}

}
