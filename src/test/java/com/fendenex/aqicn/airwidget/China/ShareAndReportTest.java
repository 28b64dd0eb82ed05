/*
 * Robolectric tests, with native graphics, of CityShareActivity and PictureActivity. Given a url,
 * sharing downloads the city image and ends in a chooser that wraps an image/png send carrying the
 * file. It falls back to plain text with a site link when there is no url, the image cannot be
 * fetched or the download is cancelled. The picture report feeds a generated JPEG to the capture
 * callback, confirms the upload dialog and checks that the newest file in UPLOADS is a 512 × 512
 * image that keeps the colour.
 */
package com.fendenex.aqicn.airwidget.China;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.FrameLayout;

import com.fendenex.aqicn.airwidget.TestBase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics make Bitmap filling and JPEG encoding produce real pixels, which the colour
 * checks need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareAndReportTest extends TestBase {

	static Intent shared(CityShareActivity s) throws Exception {
		// The share activity finishes after starting the chooser, so finishing means the share has
		// been sent.
		waitFor(() -> s.isFinishing());
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	static CityShareActivity share(String url) {
		Intent i = new Intent(app(), CityShareActivity.class).putExtra("txt", "Beijing AQI is Unhealthy.");
		if (url != null)
			i.putExtra("url", url);
		return Robolectric.buildActivity(CityShareActivity.class, i).setup().get();
	}

	@Test
	public void shareTheCityImage() throws Exception {
		Intent send = shared(share("http://mapidroid.airindex.example/wgt/beijing.png"));
		assertEquals("image/png", send.getType());
		assertEquals("Beijing AQI is Unhealthy.", send.getStringExtra(Intent.EXTRA_TEXT));
		// The stream extra is a file Uri, so the image is read straight back from its path.
		BufferedImage png = ImageIO.read(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		assertEquals(104, png.getWidth());
		// 104 px wide with 0xCC0033 at (2, 2), the same colour as the Unhealthy background on the
		// Current page.
		assertEquals(0xCC0033, png.getRGB(2, 2) & 0xFFFFFF);
	}

	@Test
	public void shareTextWhenThereIsNoImage() throws Exception {
		Intent send = shared(share(null));
		assertEquals("text/plain", send.getType());
		// With no url the text gets " - " and the site link appended.
		assertEquals("Beijing AQI is Unhealthy. - http://airquality.example/", send.getStringExtra(Intent.EXTRA_TEXT));

		// An image that cannot be fetched also falls back to a text share.
		assertEquals("text/plain", shared(share("http://mapidroid.airindex.example/wgt/atlantis.png")).getType());

		// the download waits, so that cancel comes first
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(new org.robolectric.android.util.concurrent.PausedExecutorService());
		Intent i = new Intent(app(), CityShareActivity.class).putExtra("url", "http://mapidroid.airindex.example/wgt/beijing.png");
		// Only create runs, which is already enough for mDialog to exist while the paused download
		// is still pending.
		CityShareActivity cancelled = Robolectric.buildActivity(CityShareActivity.class, i).create().get();
		cancelled.mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancelling the download still finishes with a text share.
		assertEquals("text/plain", shared(cancelled).getType());
	}

	static PictureActivity report() {
		// Widget id 3 is the report's target.
		Intent i = new Intent(app(), PictureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3);
		return Robolectric.buildActivity(PictureActivity.class, i).setup().get();
	}

	@Test
	public void pictureReport() throws Exception {
		final PictureActivity p = report();
		assertTrue(((FrameLayout) p.findViewById(R.id.campreview)).getChildAt(0) instanceof Preview);
		// UPLOADS may not exist yet; listFiles then returns null, which counts as zero.
		File[] before = UPLOADS.listFiles();
		int known = before == null ? 0 : before.length;

		// A solid 816 × 612 image; both sides are over 512, so the uploaded 512 × 512 file is
		// smaller.
		Bitmap photo = Bitmap.createBitmap(816, 612, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(40, 120, 200));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The capture callback is called directly with the JPEG and the activity's camera, as a
		// real shutter would call it.
		p.jpegCaptureCallback.onPictureTaken(jpeg.toByteArray(), p.camera);

		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upload Air Quality report picture for ", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> p.isFinishing());

		File[] after = UPLOADS.listFiles();
		// Sorting by modification time makes the last entry the newest upload.
		Arrays.sort(after, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		assertEquals(known + 1, after.length);
		BufferedImage sent = ImageIO.read(after[after.length - 1]);
		assertEquals(512, sent.getWidth());
		assertEquals(512, sent.getHeight());
		int rgb = sent.getRGB(256, 256);
		// At the centre (256, 256), red and blue must stay within 8 of 40 and 200 after the JPEG
		// round trips.
		assertTrue(Math.abs(((rgb >> 16) & 0xFF) - 40) < 8 && Math.abs((rgb & 0xFF) - 200) < 8);
	}

	@Test
	public void pictureCancelled() throws Exception {
		PictureActivity p = report();
		// The shutter button leads to the same confirmation dialog.
		p.findViewById(R.id.cambuttonClick).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upload Air Quality report picture for ", shadowOf(confirm).getTitle().toString());
		// Declining the upload finishes the activity once the main looper runs.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(p.isFinishing());
	}
}
