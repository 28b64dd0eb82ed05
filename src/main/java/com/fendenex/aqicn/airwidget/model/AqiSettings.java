package com.fendenex.aqicn.airwidget.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendenex.aqicn.airwidget.China.CityDefaultSelections;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.services.TimeoutableLocationListener;

import java.util.Calendar;

import org.json.JSONObject;

public class AqiSettings
{
	/**
	 * Context used only to open the shared preferences in json() and save().
	 */
	private Context mCtx;
	public static final String CITY = "China";
	/**
	 * Zero means no autolocation error. setGeoInfo copies a location error ID here, and
	 * setAutolocate(true) puts 3 here.
	 */
	private int mAutolocateErrorStringID = 0;
	/**
	 * Filled from the payload's ids.key by setAQI, or directly by setCityKey. save() writes null
	 * as "", so after a save/load round trip an unset key reads back as "" rather than null.
	 */
	private String mCityKey = null;
	private String mWebWidgetUrl = null;

	private static boolean isDebugEnabled()
	{
		return false;
	}
	
	/**
	 * Forms part of the storage key. The value -1 makes save() a no-op, so such an instance is
	 * read-only.
	 */
	private int mWidgetID;
	public String getCityID()
	{
		return mCityID;
	}
	
	public String getCityKey()
	{
		return mCityKey;
	}

	public JSONObject getAQI()
	{
		return mAQI;
	}

	public int getWidgetStyle()
	{
		return mWidgetStyle;
	}

	public long getUpdateTime()
	{
		return mUpdateDateInfo;
	}

	public boolean useAutolocate()
	{
		return mUseAutolocate;
	}
	
	public boolean usePinyin()
	{
		return mUsePinyin;
	}

	public int transparency()
	{
		return mTransparency;
	}
	
	public int notificationThreshold()
	{
		return mNotificationThreshold;
	}
	
	public boolean useNotification()
	{
		return mUseNotification;
	}
	
	/**
	 * True only when the payload has a non-empty "namena" string. A null mAQI throws inside the
	 * try and so also yields false.
	 */
	public boolean hasNativeName()
	{
		boolean isOk = false;
		try
		{
			if(mAQI.has("namena") ==true)
			{
				String name = mAQI.getString("namena");
				if(name.length() !=0)
				{
					isOk = true;
				}
			}
		}
		catch(Exception e)
		{
			isOk = false;
		}
		return isOk;
	}
	
	/**
	 * Like every mutator here, persists at once, so a change survives even if no later save
	 * happens.
	 */
	public void setTransparency(int t)
	{
		mTransparency = t;
		save();
	}

	public boolean useCelcius()
	{
		return mUseCelcius;
	}
		
	public void toggleTemperatureUnit()
	{
		mUseCelcius = !mUseCelcius;
		save();
	}

	public void togglePinyinUsage()
	{
		mUsePinyin = !mUsePinyin;
		save();
	}

	public void setNotificationThreshold(int notificationThreshold)
	{
		mNotificationThreshold = notificationThreshold;
		save();
	}
	
	public void setNotification(boolean state)
	{
		mUseNotification = state;
		save();
	}
	
	/**
	 * Enabling sets the error ID to 3 before saving. Disabling leaves whatever error ID was
	 * stored.
	 */
	public void setAutolocate(boolean state)
	{
		mUseAutolocate = state;
		if(state == true)
			mAutolocateErrorStringID = 3;
		save();
	}

	/**
	 * Returns null when mAQI is null or lacks a string "wf", because the exception is swallowed.
	 */
	public String getWeatherForecast()
	{
		String result = null;
		try
		{
			result = mAQI.getString("wf");
		}
		catch (Exception e)
		{
		}
		return result;
	}
	
	/**
	 * With a null mAQI the has() call throws and the catch leaves false. The other has* checks
	 * below behave the same way.
	 */
	public boolean hasWeatherForecast()
	{
		boolean hasIt = false;
		try
		{
			hasIt = mAQI.has("wf");
		}
		catch (Exception e)
		{
		}
		return hasIt;
	}

	public boolean hasNearestStations()
	{
		boolean hasIt = false;
		try
		{
			hasIt = mAQI.has("nearest");
		}
		catch (Exception e)
		{
		}
		return hasIt;
	}

	/**
	 * Only tests that some payload is held, not that it contains any particular key.
	 */
	public boolean hasDataAvailable()
	{
		boolean result = false;
		try
		{
			if(mAQI != null)
			{
				result = true;
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	public boolean hasAds()
	{
		boolean hdata = false;
		try
		{
			hdata = mAQI.has("ad");
		}
		catch (Exception e)
		{
		}
		return hdata;
	}

	public boolean hasMapAds()
	{
		boolean hdata = false;
		try
		{
			hdata = mAQI.has("mad");
		}
		catch (Exception e)
		{
		}
		return hdata;
	}

	public boolean hasExtraCityInfo()
	{
		boolean hdata = false;
		try
		{
			hdata = mAQI.has("cityinfo");
		}
		catch (Exception e)
		{
		}
		return hdata;
	}

	public String getExtraCityInfo()
	{
		String result = null;
		try
		{
			result = mAQI.getString("cityinfo");
		}
		catch (Exception e)
		{
		}
		return result;
	}

	public boolean hasCityDataAttribution()
	{
		boolean hdata = false;
		try
		{
			hdata = mAQI.has("attribution");
		}
		catch (Exception e)
		{
		}
		return hdata;
	}

	public String getCityDataAttribution()
	{
		String result = null;
		try
		{
			result = mAQI.getString("attribution");
		}
		catch (Exception e)
		{
		}
		return result;
	}
	
	/**
	 * Reads the nested ids object, so a payload without "ids" or without "url" gives null.
	 */
	public String getCityUrlName()
	{
		String result = null;
		try
		{
			JSONObject ids = mAQI.getJSONObject("ids");
			result = ids.getString("url");
		}
		catch (Exception e)
		{
		}
		return result;
	}
	
	public String getCityCanonicalName()
	{
		String result = null;
		try
		{
			JSONObject ids = mAQI.getJSONObject("ids");
			result = ids.getString("path");
		}
		catch (Exception e)
		{
		}
		return result;
	}
	
	public String getWebWidgetURL()
	{
		String result = null;
		try
		{
			result = mAQI.getString("wgt");
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Last payload. It stays null until setAQI runs or load() parses a non-empty stored "AQI"
	 * string.
	 */
	private JSONObject mAQI;
	private int mWidgetStyle;
	/**
	 * Epoch milliseconds of the last setAQI call, or 0 if none was ever recorded.
	 */
	private long mUpdateDateInfo;

	/**
	 * Picks between the English and native names. With nameen "Beijing" and namena "北京", an
	 * English UI shows "Beijing" when pinyin is on and "北京" when it is off; a non-English UI
	 * inverts this. An empty native name always gives the English one. If the payload is missing
	 * or has no "nameen", the same rule is applied to the stored name fields.
	 */
	public String getCityName()
	{
		String result = "";
		try
		{	
			// normally get them from json ...
			String ren = mAQI.getString("nameen");
			String rna = "";
			if(mAQI.has("namena"))
			{
				rna = mAQI.getString("namena");
			}
			if(rna.length() == 0)
			{
				result = ren; // .. only english name
			}
			else
			{
				if(Util.useEnglish())
				{
					result =  mUsePinyin ? ren : rna;
				}
				else
				{
					result = mUsePinyin ? rna : ren ;
				}
			}
		}
		catch (Exception e)
		{
			XLog.nope();
			// fall back to the stored names
			if(mCityNameNa.length() == 0)
			{
				result = mCityNameEn; // .. only english name
			}
			else
			{	
				if(Util.useEnglish())
				{
					result = mUsePinyin ? mCityNameEn : mCityNameNa;
				}
				else
				{
					result = mUsePinyin ? mCityNameNa : mCityNameEn;
				}
			}
		}
		return result;
	}

	private boolean mUseAutolocate;
	private boolean mUsePinyin;
	private boolean mUseCelcius;
	private boolean mUseNotification;
	private int mTransparency;
	private int mNotificationThreshold;
	private String mCityID;
	private String mCityNameEn;
	private String mCityNameNa;

	/**
	 * Switches the widget to autolocation. Loading first keeps its other options, even when no
	 * record exists yet, since load()'s result is ignored and the defaults are then saved. The "-"
	 * placeholders keep cityID non-empty, so save() still writes.
	 */
	public static void setNearestCity(Context ctx, int widgetID)
	{
		if(isDebugEnabled())
		{
			XLog.nope();
		}

		AqiSettings s = new AqiSettings(ctx, widgetID);
		s.load();
		s.mCityID = "-";
		s.mCityNameEn = "-";
		s.mCityNameNa = "-";
		s.mCityKey = null;
		s.mUseAutolocate = true;
		s.mAutolocateErrorStringID = 0;
		s.save();

		if(isDebugEnabled())
		{
			XLog.nope();
		}
	}

	/**
	 * Fixes a chosen city and turns autolocation off. The key is cleared so the next payload's
	 * ids.key supplies a fresh one.
	 */
	public static void setCity(Context ctx, int widgetID, String id, String en, String na)
	{
		if(isDebugEnabled())
		{
			XLog.nope();
		}

		AqiSettings s = new AqiSettings(ctx, widgetID);
		s.load();
		s.mCityID = id;
		s.mCityNameEn = en;
		s.mCityNameNa = na;
		s.mCityKey = null;
		s.mUseAutolocate = false;
		s.mAutolocateErrorStringID = 0;
		s.save();
		
		if(isDebugEnabled())
		{
			XLog.nope();
		}
	}

	public static void setCityKey(Context ctx, int widgetID, String key)
	{
		if(isDebugEnabled())
		{
			XLog.nope();
		}

		AqiSettings s = new AqiSettings(ctx, widgetID);
		s.load();
		s.mCityKey = key;
		s.save();

		if(isDebugEnabled())
		{
			XLog.nope();
		}
	}

	/**
	 * The update time is stamped before the payload is examined. The city key changes only if
	 * ids.key is present, and cityID only if the payload carries "cityID". A null o leaves mAQI
	 * null, and the record is saved with "AQI" as "".
	 */
	public void setAQI(JSONObject o)
	{
		Calendar c = Calendar.getInstance();
		mUpdateDateInfo = c.getTime().getTime();

		if(isDebugEnabled())
		{
			XLog.nope();
		}						

		mAQI = o;

		// get city key
		try
		{
			JSONObject ids = mAQI.getJSONObject("ids");
			mCityKey = ids.getString("key");
			XLog.nope();
		}
		catch(Exception e)
		{
			XLog.nope();
		}

		try
		{
			if(mAQI != null)
			{
				if(mAQI.has("cityID") == true)
				{
					mCityID = mAQI.getString("cityID");
					XLog.nope();
				}
			}
		}
		catch(Exception e)
		{
		}
		if(isDebugEnabled())
		{
			XLog.nope();
		}

		if(isDebugEnabled())
		{
			XLog.nope();
		}

		save();
		
		dump();
		
		if(isDebugEnabled())
		{
			XLog.nope();
		}
	}
	
	/**
	 * The null test runs first so the later method calls are never made on null. Any valid
	 * location, or one reporting error ID 0, clears the stored error.
	 */
	public void setGeoInfo(TimeoutableLocationListener.GeoLocInfo geo)
	{
		if(geo == null || geo.isValid() || geo.getErrorStringID() == 0)
		{
			mAutolocateErrorStringID = 0;
		}
		else
		{
			XLog.nope();
			mAutolocateErrorStringID = geo.getErrorStringID();
		}
		
		save();
	}
	
	public int getGeoInfoErrorStringID()
	{
		return mAutolocateErrorStringID;
	}
	
	public static void setWidgetStyle(Context ctx, int widgetID, int widgetStyle)
	{
		AqiSettings s = new AqiSettings(ctx, widgetID);
		s.load();
		s.mWidgetStyle = widgetStyle;
		s.save();
	}

	/**
	 * Returns null when no stored record exists or it is not parseable JSON. Callers must check
	 * for that before using the result.
	 */
	public static AqiSettings create(Context ctx, int widgetID)
	{
		AqiSettings s = new AqiSettings(ctx, widgetID);
		if(s.load() == false)
		{
			s = null;
		}
		return s;
	}
	
	/**
	 * Returns false only when no stored record is found. A record that is present but incomplete
	 * still returns true.
	 */
	private boolean load()
	{
		boolean isOk = true;
		if(isDebugEnabled())
		{
			XLog.nope();
		}
		
		// set defaults
		mWidgetStyle = 0;
		mTransparency = 50;
		mUsePinyin = true;
		mUseCelcius = true;
		mUseAutolocate = false;
		mUseNotification = false;
		mNotificationThreshold = 150;
		mAutolocateErrorStringID = 0;
		
		mCityID = "Beijing";
		mCityNameEn = "Beijing";
		mCityNameNa = "北京";
		mUpdateDateInfo = 0;
		
		mCityKey = null;
		mWebWidgetUrl = null;
		// When a predefined city is configured, its values replace the Beijing defaults before
		// stored values are applied.
		if(CityDefaultSelections.isCityPredefined())
		{
			mCityID = CITY;
			mCityNameEn = CITY;
			mCityNameNa = CityDefaultSelections.cityNativeName();
		}
		
		JSONObject o = json();
		if(o == null && isDebugEnabled())
		{
			XLog.nope();
		}
		if(o != null)
		{
			try
			{
				// These five keys are read unconditionally. If one is missing, the exception skips
				// every later read, so the fields after it keep their defaults. For example, a
				// record without "widgetStyle" keeps its stored transparency and city but loses
				// its stored pinyin, autolocate and AQI values.
				mTransparency = o.getInt("transparency");
				mCityID = o.getString("cityID");
				mCityNameEn = o.getString("cityNameEn");
				mCityNameNa = o.getString("cityNameNa");
				mWidgetStyle = o.getInt("widgetStyle");
				
				// Optional keys are guarded with has(), so records that lack them keep the
				// defaults set above.
				if(o.has("mUpdateDateInfo"))
				{
					mUpdateDateInfo = o.getLong("mUpdateDateInfo");
				}
				
				if(o.has("usePinyin2"))
				{
					mUsePinyin = o.getBoolean("usePinyin2");
				}

				if(o.has("mUseAutolocate"))
				{
					mUseAutolocate = o.getBoolean("mUseAutolocate");
				}
				
				if(o.has("mUseNotification"))
				{
					mUseNotification = o.getBoolean("mUseNotification");
				}
				
				if(o.has("mNotificationThreshold"))
				{
					mNotificationThreshold = o.getInt("mNotificationThreshold");
				}
				
				if(o.has("mAutolocateErrorStringID"))
				{
					mAutolocateErrorStringID = o.getInt("mAutolocateErrorStringID");
				}
				
				if(o.has("mUseCelcius"))
				{
					mUseCelcius = o.getBoolean("mUseCelcius");
				}

				// The payload is stored as a JSON string. An empty or unparseable string leaves
				// mAQI unset.
				if(o.has("AQI"))
				{
					String astring = o.getString("AQI");
					if(astring != null && astring.length() > 0)
					{
						try
						{
							mAQI = new JSONObject(astring);
							if(isDebugEnabled())
							{
								XLog.nope();
							}						
						}
						catch(Exception e)
						{
							if(isDebugEnabled())
							{
								XLog.nope();
							}
						}
					}
					else
					{
						if(isDebugEnabled())
						{
							XLog.nope();
						}
					}
				}
				
				if(o.has("cityKey"))
				{
					mCityKey = o.getString("cityKey");
					if(isDebugEnabled())
					{
						XLog.nope();
					}
				}

			}
			catch (Exception e)
			{
				if(isDebugEnabled())
				{
					XLog.nope();
				}
			}
			dump();
			// Writing the merged result back fills in any keys the stored record lacked.
			if(mWidgetID != -1)
			{
				save();
			}
			else
			{
				if(isDebugEnabled())
				{
					XLog.nope();
				}
			}
			if(isDebugEnabled())
			{
				XLog.nope();
			}
		}
		else
		{
			if(isDebugEnabled())
			{
				XLog.nope();
			}
			if(isDebugEnabled())
			{
				XLog.nope();
			}
			
			isOk = false;
		}
		
		return isOk;
	}

	/**
	 * Storage key prefix. Widget 42, for example, is stored under "xwgt142".
	 */
	private static final String PREFIX = "xwgt1";

	private void dump()
	{
		if(isDebugEnabled())
		{
			XLog.nope();
			XLog.nope();
			XLog.nope();
			XLog.nope();
			XLog.nope();
			XLog.nope();
			XLog.nope();
		}
	}
	
	/**
	 * Returns null for an absent or empty entry, or for text that fails to parse as JSON.
	 */
	private JSONObject json()
	{
		JSONObject result = null;
		try
		{
			SharedPreferences settings = mCtx.getSharedPreferences("aqin.info", Context.MODE_PRIVATE);
			if(isDebugEnabled())
			{
				XLog.nope();
			}
			
			String buff = settings.getString(PREFIX + mWidgetID, "");
			if (buff.length() == 0)
			{
				if(isDebugEnabled())
				{
					XLog.nope();
				}
			}
			else
			{
				result = new JSONObject(buff);
			}
		}
		catch (Exception e)
		{
			if(isDebugEnabled())
			{
				XLog.nope();
			}
		}
		return result;
	}

	private AqiSettings(Context ctx, int widgetID)
	{
		mWidgetID = widgetID;
		mCtx = ctx;
	}
	
	/**
	 * Skipped for widget -1 or an empty cityID. Otherwise every field, including the whole
	 * payload, is serialised again.
	 */
	public void save()
	{
		if(mWidgetID == -1)
		{
			if(isDebugEnabled())
			{
				XLog.nope();
			}
		}
		else if ("".equals(mCityID))
		{
			if(isDebugEnabled())
			{
				XLog.nope();
			}
		}
		else
		{
			if(isDebugEnabled())
			{
				XLog.nope();
			}
			
			if(isDebugEnabled())
			{
				XLog.nope();
			}
				
			SharedPreferences settings = mCtx.getSharedPreferences("aqin.info", Context.MODE_PRIVATE);
			SharedPreferences.Editor settingEditor = settings.edit();

			try
			{
				JSONObject o = new JSONObject();
				o.put("transparency", mTransparency);
				o.put("usePinyin2", mUsePinyin);
				o.put("cityID", mCityID);
				o.put("cityNameEn", mCityNameEn);
				o.put("cityNameNa", mCityNameNa);
				o.put("widgetStyle", mWidgetStyle);
				o.put("mUpdateDateInfo", mUpdateDateInfo);
				o.put("mUseAutolocate", mUseAutolocate);		
				o.put("mUseNotification", mUseNotification);
				o.put("mNotificationThreshold", mNotificationThreshold);
				o.put("mAutolocateErrorStringID", mAutolocateErrorStringID);
				o.put("mUseCelcius", mUseCelcius);
				
				// A null payload or key is stored as "", which load() treats as absent for AQI.
				String aqi = (mAQI != null) ? mAQI.toString() : "";
				String key = (mCityKey != null) ? mCityKey : "";
				o.put("AQI", aqi);
				o.put("cityKey", key);
				settingEditor.putString(PREFIX + mWidgetID, o.toString());
				if(isDebugEnabled())
				{
					XLog.nope();
				}
			}
			catch (Exception e)
			{
				if(isDebugEnabled())
				{
					XLog.nope();
				}
			}
			
			// Reached even if building the JSON threw, in which case nothing new was put for this
			// widget. commit() writes synchronously.
			settingEditor.commit();
			
			if(isDebugEnabled())
			{
				XLog.nope();
			}
		}
	}

	private String abbreviate(JSONObject aqi)
	{
		String r = "null";
		if(aqi == null)
		{
			;
		}
		else
		{
			r = aqi.toString();
			int n = 50;
			if(r.length() > n)
			{
				r = r.substring(0, n) + "...";
			}
		}
		return r;
	}
}
