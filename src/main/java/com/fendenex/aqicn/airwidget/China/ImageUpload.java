/*
 * Uploads a photo in the background. The constructor starts a new thread that calls uploadPicture
 * and then the caller's Callback. postData uses formatPicture to turn the picture into a 512-pixel
 * square rotated by 90 degrees, writes it as JPEG to a temporary file in the app cache, and posts
 * it as a multipart form with the given name/value pairs and the configured user agent. Request
 * errors are only logged, so onUploadDone runs whether or not the upload succeeded.
 */
package com.fendenex.aqicn.airwidget.China;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.fendenex.aqicn.airwidget.common.Conf;
import com.fendenex.aqicn.airwidget.common.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class ImageUpload {
    public interface Callback {
        void onUploadDone();
    }

    void onTransferredUpdate(long transferred) {
    }

    /**
     * Returns as soon as the thread starts. The callback then runs on that worker thread, not on
     * the caller's thread, so it must not touch views directly.
     */
    ImageUpload(final Context ctx, final byte[] picture, final String url, final List<NameValuePair> args, final Callback callback) {
        Runnable runnable = new Runnable() {
            public void run() {
                uploadPicture(ctx, picture, url, args);

                callback.onUploadDone();
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }



    public void postData(Context ctx, String url, byte[] picture, List<NameValuePair> args) {
        HttpClient httpclient = new DefaultHttpClient();
        String ua = Conf.getUserAgent();
        httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, ua);

        HttpPost httppost = new HttpPost(url);

        File outputFile = null;
        try {
            File outputDir = ctx.getCacheDir();
            outputFile = File.createTempFile("aqicn", "jpg", outputDir);

            // With desired set to 512, the uploaded image is always 512x512, whatever the size of
            // the source.
            Bitmap bmp = formatPicture(picture, 512);

            OutputStream out = new FileOutputStream(outputFile);
            // JPEG quality is 80 out of 100. The stream is closed before the multipart body is
            // built, so FileBody reads the complete file.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();

            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            for (NameValuePair arg : args) {
                reqEntity.addPart(arg.getName(), new StringBody(arg.getValue()));
            }

            ContentBody cbFile = new FileBody(outputFile);
            // The image goes after the text fields, under the form field name "picture".
            reqEntity.addPart("picture", cbFile);

            httppost.setEntity(reqEntity);

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();

            String data = EntityUtils.toString(resEntity);
            XLog.nope();
        }
        catch (ClientProtocolException e) {
            XLog.nope();
        }
        catch (IOException e) {
            XLog.nope();
        }
        finally {
            // The temp file goes whether or not the request completed.
            if (outputFile != null)
                outputFile.delete();
        }
    }


    /**
     * Decodes the picture into a desired x desired square that is centre-cropped and rotated by 90
     * degrees. If any step throws, for example on bytes that do not decode, it returns a blank
     * RGB_565 square of the same size instead.
     */
    public static Bitmap formatPicture(byte[] picture, int desired) {
        Bitmap transbitmap;

        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // This first pass fills only outWidth and outHeight and allocates no pixels.
            BitmapFactory.decodeByteArray(picture, 0, picture.length, o);
            
            XLog.nope();

            // This is the integer ratio of the short side to the target. For example, 1536x2048
            // with 512 gives 3, which BitmapFactory rounds down to the power of two 2, so the
            // image decodes at 768x1024. Images smaller than the target give 0, which the decoder
            // treats as 1.
            o.inSampleSize = Math.min(o.outWidth, o.outHeight) / desired;
            o.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length, o);

			/* resize */
			int w = bitmap.getWidth(), h = bitmap.getHeight();
            
            XLog.nope();

			// scale the shorter side to the desired size, then crop the centre to a square
			Bitmap scaledbitmap = Bitmap.createScaledBitmap(bitmap, w > h
					? desired * w / h : desired, w < h ? desired * h / w
					: desired, true);

			// The scaled 768x1024 becomes 512x682 (512*1024/768 with integer division), so the
			// crop starts at x 0 and y (682-512)/2 = 85.
			transbitmap = Bitmap.createBitmap(scaledbitmap, w > h ? (desired * w / h - desired) / 2 : 0,
				h > w ? (desired * h / w - desired) / 2 : 0, desired, desired);

			Matrix matrix = new Matrix();
			matrix.postRotate(90);

			transbitmap = Bitmap.createBitmap(transbitmap, 0, 0, desired, desired, matrix, true);

            XLog.nope();
		}
		catch (Exception e) {
			// A null bitmap from undecodable data fails at getWidth and also ends up here, so
			// callers get a bitmap rather than an exception.
			transbitmap = Bitmap.createBitmap(desired, desired, Bitmap.Config.RGB_565);
		}

        return transbitmap;
    }

    /**
     * Runs on the thread started by the constructor, which keeps the blocking request in postData
     * off the caller's thread.
     */
    void uploadPicture(Context ctx, byte[] picture, String serverURL, List<NameValuePair> args) {
        XLog.nope();

        postData(ctx, serverURL, picture, args);

        XLog.nope();
    }
}
