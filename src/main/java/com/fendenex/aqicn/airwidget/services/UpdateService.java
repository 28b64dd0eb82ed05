/*
 * Refreshes one widget's air-quality reading each time the service is started. The widget id and
 * reload mode come from the start intent, an optional geolocation fix is awaited, and the JSON is
 * then fetched on a background AsyncTask. A good response is stored in the widget's AqiSettings
 * and may post a notification whose large icon is drawn from the AQI value. After the load
 * finishes, with any result, the main-thread step asks the widget to refresh, broadcasts
 * AQIUPDATED with the outcome and calls stopSelf with the start id saved by the most recent
 * onStart.
 */
package com.fendenex.aqicn.airwidget.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.SpannableString;

import com.fendenex.aqicn.airwidget.China.CityAirWidget;
import com.fendenex.aqicn.airwidget.China.CityList;
import com.fendenex.aqicn.airwidget.China.ClickActivity;
import com.fendenex.aqicn.airwidget.China.MainActivity;
import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.common.Conf;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.common.i18n;
import com.fendenex.aqicn.airwidget.graphics.WidgetColors;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.views.AppViewActivity;
import com.fendenex.aqicn.airwidget.views.widget.WidgetDisp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service {

	public static final String TAG = "[AqicnUpdateService] ";

	public static final String AQIUPDATING = "com.fendenex.aqicn.airwidget.intent.action.AQIUPDATING";
	/**
	 * Broadcast action sent by notifyUpdate, with the extras "widgetID", "loadedOk" and
	 * "reloadMode".
	 */
	public static final String AQIUPDATED = "com.fendenex.aqicn.airwidget.intent.action.AQIUPDATED";

	// The latest start; the service stops once the load of that start is done.
	private int mStartId;

	public UpdateService() {
		super();
	}
	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * Reads the widget id from the "cityID" extra (default -1) and the mode from "reloadMode"
	 * (default 0). When settings are missing or an exception is thrown, it returns without
	 * loading, so no AQIUPDATED broadcast is sent and this start does not call stopSelf.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		XLog.nope();
		// Saved before any early return, so the stopSelf in onPostExecute always uses the newest
		// start id.
		mStartId = startid;
		if (intent == null) {
            return;
        }
		Bundle extras = intent.getExtras();
		if (extras != null) {
			try {
				final int widgetID = extras.getInt("cityID",-1);

				final WidgetDisp.reloadMode mode = WidgetDisp.reloadMode.fromInteger(extras.getInt("reloadMode", 0));

				final AqiSettings settings = AqiSettings.create(this,widgetID);
				if (settings == null) {
					XLog.nope();
					return;
				}

				if (settings.useAutolocate()) {
					TimeoutableLocationListener geo = new TimeoutableLocationListener();

					// A true result means the listener will run the load later from onGeolocDone.
					// A false result means the location request did not start, so the load runs at
					// once.
					if (geo.startGeoLoc(this, new TimeoutableLocationListener.LocationTimeoutListener() {
						
						@Override
						public void onGeolocDone(TimeoutableLocationListener.GeoLocInfo geoinfo) {
							asyncLoadAqiData(widgetID,settings,geoinfo, mode);									
						}
					} )) {
						XLog.nope();
					} else {
						XLog.nope();
						// The load still runs with an error info built from code 2. getAqiInfo
						// uses the geo URL only for a valid info and otherwise builds the city-key
						// URL.
						asyncLoadAqiData(widgetID,settings,TimeoutableLocationListener.GeoLocInfo.createError( 2 ), mode);					
					}
				} else {
					// With a null geoloc, getAqiInfo takes the city-key URL and setGeoInfo stores
					// null.
					asyncLoadAqiData(widgetID,settings,null, mode);
				}
				
			} catch (Exception ex) {

			}
		}


	}

	private void notifyUpdate(int widgetID, boolean loadedOk, WidgetDisp.reloadMode mode)
	{
		Intent i = new Intent();
		i.setAction(AQIUPDATED);
		i.putExtra( "widgetID", widgetID);
		i.putExtra("loadedOk", loadedOk);
		i.putExtra("reloadMode", WidgetDisp.reloadMode.toInteger(mode));
		sendBroadcast(i);		
	}

	/**
	 * LongOpArg carries the inputs into the background thread and carries the loaded flag back to
	 * onPostExecute. That method runs on the main thread, so the widget refresh, notification and
	 * broadcast happen there.
	 */
	private void asyncLoadAqiData(final int widgetID, final AqiSettings settings, final TimeoutableLocationListener.GeoLocInfo geoloc, WidgetDisp.reloadMode reloadMode)
	{		
		XLog.nope();
		class LongOpArg {
			LongOpArg(Context c,AqiSettings s, int id, TimeoutableLocationListener.GeoLocInfo g, WidgetDisp.reloadMode mode)
			{
				reloadMode = mode;
				context = c; 
				this.settings = s; 
				this.widgetID = id;
				this.geoloc = g;
			}
			public Context context = null;
			public AqiSettings settings = null;
			public boolean loaded = false;
			public int widgetID;
			public TimeoutableLocationListener.GeoLocInfo geoloc = null;
			public WidgetDisp.reloadMode reloadMode = WidgetDisp.reloadMode.tSilent;
		}
		class LongOperation extends AsyncTask<LongOpArg, Void, LongOpArg> {
			/**
			 * Only the first argument is used. The network call runs here, off the main thread.
			 */
			@Override protected LongOpArg doInBackground(LongOpArg... s) {

				XLog.nope();
				s[0].loaded = loadAqiData(s[0].settings, s[0].geoloc);
				XLog.nope();
				return s[0];
			}

			@Override protected void onPostExecute(LongOpArg arg) {

				XLog.nope();
				//refresh anyway because we need to update the refreshing ui buttons
				CityAirWidget.sendRefreshEvent(arg.context, arg.widgetID, CityAirWidget.REFRESH);
				// Notifications change only after a successful load. On failure any earlier
				// notification stays as it was.
				if (arg.loaded) {
					createNotification(arg.settings, arg.widgetID);
				}

				notifyUpdate(arg.widgetID, arg.loaded, arg.reloadMode);
				// Called on success and on failure alike, so every load that reaches this point
				// ends with a stop request.
				stopSelf(mStartId);
				XLog.nope();
			}
		}
		new LongOperation().execute(new LongOpArg(this, settings, widgetID, geoloc, reloadMode));

	}


	/**
	 * Returns true only when getAqiInfo gave back an object that has an "aqi" field. Only in that
	 * case are the AQI and the geo info written into settings. Network or parse exceptions count
	 * as a failed load.
	 */
	private boolean loadAqiData(AqiSettings settings, TimeoutableLocationListener.GeoLocInfo geoloc)
	{
		JSONObject aqiInfo = null;
		XLog.nope();
		try {
			aqiInfo = getAqiInfo(this, settings, geoloc);
		} catch (Exception e) {
			XLog.nope();
			e.printStackTrace();
		}

		if (aqiInfo != null)
		{
			try {
				// Throws when the response has no "aqi" field: settings are left untouched and the
				// load counts as failed.
				aqiInfo.getString("aqi");
				XLog.nope();
				settings.setAQI( aqiInfo);
				settings.setGeoInfo(geoloc);
				if (aqiInfo.has("geoinfo")==true) {
					XLog.nope();
				}
			} catch (Exception e) {
				e.printStackTrace();
				aqiInfo = null;
			}	
		}
		XLog.nope();
		return aqiInfo!=null;
	}

	/**
	 * Each line is appended with a trailing "\n", so a one-line body "{}" comes back as "{}\n". On
	 * a read error the text read so far is returned. The stream is closed in every case.
	 */
	private String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Sends a POST with no body. It waits 5000 ms to connect and 9000 ms for socket reads, and
	 * exceptions go to the caller.
	 */
	String loadHttpPost(String url) throws ClientProtocolException, IOException
	{
		XLog.nope();

		int timeoutConnection = 5000;
		int timeoutSocket = 9000;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		 DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		 //override user agent
		String ua = Conf.getUserAgent();
		// Sets the user agent on the client's params, so every request from this client sends the
		// value from Conf.
		httpClient.getParams().setParameter("http.useragent", ua);

		 HttpPost httpPost = new HttpPost(url);

		 HttpResponse response = httpClient.execute(httpPost);
		 InputStream s = response.getEntity().getContent();

		 XLog.nope();
		 return convertStreamToString(s);
	}


	/**
	 * The body is returned whatever the HTTP status, so an error page reaches getAqiInfo as plain
	 * text and then fails the JSON parse there.
	 */
	String loadHttpGet(String url) throws ClientProtocolException, IOException
	{
		XLog.nope();

		 // The same timeouts as loadHttpPost, so a stalled server ends the load as failed.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 9000);
		 DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		 //override user agent
		String ua = Conf.getUserAgent();
		httpClient.getParams().setParameter("http.useragent", ua);

		 HttpGet httpGet = new HttpGet(url);

		 HttpResponse response = httpClient.execute(httpGet);
		 InputStream s = response.getEntity().getContent();
		 return convertStreamToString(s);
	}

	/**
	 * returns the aqi info,
	 * either from the city key or from the geo lookup
	 */
	JSONObject getAqiInfo(Context ctx, AqiSettings settings, TimeoutableLocationListener.GeoLocInfo geoloc) throws JSONException, ClientProtocolException, IOException {

		// The key comes from settings first, then from CityList by city id, and finally the
		// literal "nokey", so a URL can always be built.
		String key = settings.getCityKey();
		XLog.nope();
		if ((key == null) || (key.length() == 0) ) {
			key = CityList.getKey(this, settings.getCityID());
			XLog.nope();
		}

		if (key == null)
			key = "nokey";

		String jsonString;

		String apiUrl;

		// The geo URL needs three things: auto-locate on, a non-null geoloc and a valid geoloc.
		// For example, auto-locate with a null geoloc falls through to the static URL.
		if ((settings.useAutolocate()) && (geoloc!=null) && (geoloc.isValid())) {
			apiUrl = Conf.JSON_GEO_DATA;
			apiUrl += "&cityID="+Util.urlEncode(settings.getCityID());
			apiUrl += "&autolocate";
			apiUrl += "&geo="+geoloc.getGeo();
			apiUrl += Util.getUrlExtraInfoWithDevId(ctx);
		} else {
			// For example, the key "abc" gives JSON_STATIC_DATA + "abc/v9.json?cityID=" + the
			// encoded city id, followed by the device extra info.
			apiUrl = Conf.JSON_STATIC_DATA+key+"/v9.json?cityID="+Util.urlEncode(settings.getCityID());
			apiUrl += Util.getUrlExtraInfoWithDevId(ctx);
		}
		
		XLog.nope();
		jsonString = loadHttpGet(apiUrl);
		XLog.nope();
		JSONObject jObject = null;
		// Three cases return null, and loadAqiData treats each as a failed load: a trimmed body
		// equal to "{}", a body that does not parse, and a parsed object with an "error" key.
		if (jsonString.trim().compareTo("{}")==0)
		{
			XLog.nope();
			jObject = null;
		} else {
			try {
				jObject=new JSONObject(jsonString);
			} catch (Exception e) {
				
			}

			if (jObject!=null) {
				if (jObject.has("error")) {
					jObject = null;
				}
			}
		}
		return jObject;
	}

	/**
	 * Does nothing when notifications are off or when widgetID equals MainActivity.widgetID. Any
	 * exception, such as missing AQI data, is logged and no notification is posted.
	 */
	void createNotification(AqiSettings settings, int widgetID)
	{
		try {
			boolean bNotif = settings.useNotification();
			if (bNotif == false) {
				XLog.nope();
			} else {
				if (widgetID == MainActivity.widgetID) {
					XLog.nope();
				} else {
					XLog.nope();

					JSONObject aqi = settings.getAQI();

					String saqi = aqi.getString("aqi");
					// A non-numeric value leaves vaqi at 0, so it is compared with the threshold
					// as 0 and keeps the default small icon.
					int vaqi = 0;
					try {
						vaqi = Integer.parseInt(saqi);
					} catch( Exception ex) {}

					// Below the threshold, the notification posted earlier under this widget id is
					// removed and no new one is built.
					if (vaqi<settings.notificationThreshold()) {
						//remove notification and quit
						NotificationManager mNotificationManager =
								(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.cancel(widgetID);
						return;
					}

					int fgc = WidgetColors.fgColor(saqi);
					int bgc = WidgetColors.bgColor(saqi);

					SpannableString subtitle = null;
					if (aqi.has("aqi")) {
						String stitle = getString(WidgetColors.msgLight(saqi)) +" - "+i18n.getUpdateTimeShortString(aqi)+getString(R.string.point);
						subtitle = new SpannableString( stitle );
					} else {
						String stitle = getString(R.string.msglight_aqi_na) +getString(R.string.point);
						subtitle = new SpannableString( stitle );
					}

					String txt = i18n.getCityAqiAbbreviation(this, settings);
					txt += " - "+i18n.getUpdateTimeShortString(aqi);
					SpannableString title = new SpannableString( txt );

					// The large icon is a 120 by 120 ARGB bitmap filled with the AQI background
					// colour.
					final int size=120;
					int fontSize=size;
					
					Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
					
					Canvas canvas = new Canvas(bitmap);
					Paint paint = new Paint();

					paint.setColor( bgc );

					canvas.drawRect( new RectF(0,0,size,size), paint);

					Rect bounds = new Rect();
					paint.setAntiAlias(true);
					// shrink the font until the aqi value fits in the icon
					do {
						// The size is reduced before the first measurement, so text starts at 110
						// and drops by 10 until it is at most 100 pixels wide. It stops at 20 at
						// the smallest, after at most nine steps.
						fontSize -=10;
						paint.setTextSize(fontSize);
						paint.getTextBounds(saqi, 0, saqi.length(), bounds);
					} while ((fontSize>20) && (bounds.width()>100));

					paint.setColor(fgc);

					// Subtracting bounds.left centres the text's ink horizontally. A baseline of
					// half the text height plus 60 puts it near the vertical middle of the
					// 120-pixel square.
					canvas.drawText(saqi, (size - bounds.width())/2 - bounds.left, bounds.height()/2+60, paint);
					int smallIcon = R.drawable.icon;
					// Bands of the small icon: 1 to 49 is green, 50 to 99 yellow, 100 to 149
					// orange, 150 to 199 red, 200 to 299 purple, and 300 or more brown. For
					// example, 75 gives yellow, and 0 keeps the app icon.
					if (vaqi>0)
					{
						if (vaqi<50) {
							smallIcon = R.drawable.aqicn_green;
						} else if (vaqi<100) {
							smallIcon = R.drawable.aqicn_yellow;
						} else if (vaqi<150) {
							smallIcon = R.drawable.aqicn_orange;
						} else if (vaqi<200) {
							smallIcon = R.drawable.aqicn_red;
						} else if (vaqi<300) {
							smallIcon = R.drawable.aqicn_purple;
						} else {
							smallIcon = R.drawable.aqicn_brown;
						}
					}

					NotificationCompat.Builder mBuilder =
							new NotificationCompat.Builder(this)
					.setSmallIcon(smallIcon)
					.setContentTitle(title)
					.setContentText(subtitle)
					.setLargeIcon(bitmap)
							;


					Intent resultIntent = new Intent(this, ClickActivity.class);
					// The widget id goes into the "cityID" extra, the same key onStart reads.
					resultIntent.putExtra("cityID", widgetID);
					
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
					stackBuilder.addParentStack(AppViewActivity.class);
					stackBuilder.addNextIntent(resultIntent);
					// Using widgetID as the request code gives each widget its own pending intent,
					// and FLAG_UPDATE_CURRENT replaces its extras on each refresh.
					PendingIntent resultPendingIntent =
							stackBuilder.getPendingIntent(
									widgetID,
									PendingIntent.FLAG_UPDATE_CURRENT
									);
					mBuilder.setContentIntent(resultPendingIntent);
					NotificationManager mNotificationManager =
							(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					
					XLog.nope();
					try {
						// Cancels the old notification under the same id before posting the new
						// one. A failure here is only logged, so the new notification is still
						// posted.
						mNotificationManager.cancel(widgetID);
					} catch (Exception ex) {
						XLog.nope();						
					}
					XLog.nope();
					mNotificationManager.notify(widgetID, mBuilder.build());

				}
			}

		} catch (Exception e) {
			XLog.nope();
			e.printStackTrace();
		}



	}


	/**
	 * Returns null, so clients cannot bind; the service runs only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
