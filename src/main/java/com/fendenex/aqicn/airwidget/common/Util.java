/*
 * Static helpers shared across the app. They read raw resources as text and map the default locale
 * onto the app's language codes, from which useEnglish and space decide name order and word
 * spacing. They also build the query-string tail that requests append: language, version code and
 * optionally the device's ANDROID_ID. isMsPhone lets callers choose device-specific widget
 * layouts.
 */
package com.fendenex.aqicn.airwidget.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Locale;

public class Util {

	/**
	 * Whole raw resource as UTF-8 text; "" when it cannot be read.
	 */
	public static String getRawResource(Context ctx, int id) {
		try {
			InputStream is = ctx.getResources().openRawResource(id);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at end of stream; the loop also stops on 0, which only happens for
			// an empty buffer.
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			is.close();
			// The bytes are decoded as UTF-8 whatever the platform's default charset is.
			return out.toString("UTF-8");
		} catch (Exception e) {
			XLog.nope();
			return "";
		}
	}

	/**
	 * The app's language code: "cn" simplified Chinese, "hk" traditional Chinese, "jp", "kr",
	 * otherwise the locale's own language ("en", "fr", ...).
	 */
	public static String getLang() {
		Locale l = Locale.getDefault();
		String lang = l.getLanguage();
		if (lang.equals("zh")) {
			String c = l.getCountry();
			// Example: zh_TW, zh_HK and zh_MO give "hk", while zh_CN, zh_SG or a zh locale with an
			// empty country give "cn".
			return (c.equals("TW") || c.equals("HK") || c.equals("MO")) ? "hk" : "cn";
		}
		if (lang.equals("ja"))
			return "jp";
		if (lang.equals("ko"))
			return "kr";
		return lang;
	}

	/** The locale's two-letter ISO language. */
	public static String getShortLang() {
		return Locale.getDefault().getLanguage();
	}

	/** False for the Chinese, Japanese and Korean languages, which read native names first. */
	public static boolean useEnglish() {
		String l = getLang();
		// This depends on getLang's outputs, so a CJK code added there needs a matching entry
		// here.
		return !(l.equals("cn") || l.equals("hk") || l.equals("jp") || l.equals("kr"));
	}

	/** Word separator: none between CJK characters. */
	public static String space() {
		return useEnglish() ? " " : "";
	}

	public static String urlEncode(String s) {
		try {
			// null is encoded as an empty value instead of throwing; UTF-8 is always supported, so
			// the catch should not be reached in practice.
			return URLEncoder.encode(s == null ? "" : s, "utf-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static String getUrlEncodedLang() {
		return urlEncode(getLang());
	}

	/**
	 * Query parameters appended after the caller's own: language and app version.
	 */
	public static String getUrlExtraInfo(Context ctx) {
		// Stays 0 if the package lookup fails, so the v parameter is always present.
		int version = 0;
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = pi.versionCode;
		} catch (Exception e) {
			XLog.nope();
		}
		// The result starts with "&", so the caller's URL must already hold a "?" and a first
		// parameter; e.g. an English locale with version 42 gives "&lang=en&v=42".
		return "&lang=" + getUrlEncodedLang() + "&v=" + version;
	}

	public static String getUrlExtraInfoWithDevId(Context ctx) {
		// ANDROID_ID may be null; urlEncode then turns it into an empty devid value.
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		return getUrlExtraInfo(ctx) + "&devid=" + urlEncode(id);
	}

	/**
	 * Phones made by Microsoft take the _ms widget layouts (the large one stacks the number above
	 * the texts, the small one puts them side by side), colour the small widget's text line like
	 * its number and offer no transparency setting.
	 */
	public static boolean isMsPhone() {
		// Only the manufacturer string is checked, ignoring case.
		return "Microsoft".equalsIgnoreCase(Build.MANUFACTURER);
	}
}
