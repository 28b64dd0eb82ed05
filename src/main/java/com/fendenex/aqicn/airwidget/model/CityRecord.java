/*
 * Holds one row of a city/station picker list. The entryType value tells separators, cities,
 * stations, the autolocate entry, info rows and loading placeholders apart. The factory methods
 * fill the shared text slots differently per kind. A reading and timestamp can be attached later
 * with setAQI, and toStringArray flattens a list into display strings.
 */
package com.fendenex.aqicn.airwidget.model;

import java.util.ArrayList;

import org.json.JSONObject;

public class CityRecord
{
	public enum entryType 
	{ 
		tSeparator, tCity, tStation, tAutolocate, tInfo, tLoading 
	}; 

	/**
	 * Both stay empty strings until setAQI is called.
	 */
	private String maqi = ""; 
	private String mts = ""; 
	public entryType mType;
	private JSONObject mobj;
	private String men;
	private String mcn;
	private String mpol;

	private CityRecord(JSONObject o, String en, String cn, String pol, entryType t)
	{
		mType = t;
		mobj = o;
		men = en;
		mcn = cn;
		mpol = pol;
	}

	public String en()
	{
		return men;
	}

	public String cn()
	{
		return mcn;
	}

	public String pol()
	{
		return mpol;
	}
	
	public JSONObject json()
	{
		return mobj;
	}

	public entryType getType()
	{
		return mType;
	}

	public String aqi()
	{
		return maqi;
	}

	public String ts()
	{
		return mts;
	}

	public static CityRecord createSeparator(String en, String cn)
	{
		return new CityRecord(null, en, cn, "", entryType.tSeparator);
	}

	/**
	 * The subtitle is kept in the cn slot, so cn() returns it for info rows.
	 */
	public static CityRecord createInfo(String en, String sub)
	{
		return new CityRecord(null, en, sub, "", entryType.tInfo);
	}

	public static CityRecord createCity(JSONObject o, String en, String cn)
	{
		return new CityRecord(o,en,cn, "", entryType.tCity);
	}

	public static CityRecord createStation(JSONObject o, String en, String cn, String pol)
	{
		return new CityRecord(o,en,cn,pol,entryType.tStation);
	}

	/**
	 * The main text fills both name slots, and the subtitle goes into the pol slot.
	 */
	public static CityRecord createAutolocate(String main, String sub)
	{
		return new CityRecord(null, main,main, sub, entryType.tAutolocate);
	}

	public static CityRecord createWaitLoading(String main)
	{
		return new CityRecord(null, main,main, "", entryType.tLoading);
	}

	public void setAQI(String aqi, String timestamp)
	{
		maqi = aqi;
		mts = timestamp;
	}

	/**
	 * Each entry becomes en + " " + cn, for every kind of row. For example, "Beijing" and "北京"
	 * give "Beijing 北京", and an info row yields its text plus subtitle.
	 */
	public static String[] toStringArray(ArrayList<CityRecord> a)
	{
		int l = a.size();
		String[] a2 = new String[l];
		for(int i = 0; i < l; i++)
		{
			CityRecord c = a.get(i);
			String s = c.en() + " " + c.cn(); 
			a2[i] = s;
		}
		return a2;
	}
}
