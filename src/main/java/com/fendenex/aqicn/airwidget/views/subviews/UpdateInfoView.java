/*
 * Shows an optional HTML notice in a web view when the AQI JSON holds extra info or an update
 * notice for app builds older than a given version code. Tapping the notice opens a more-info page
 * in a browser. setup hides the view and its separator first and shows them again only when the
 * text is non-empty.
 */
package com.fendenex.aqicn.airwidget.views.subviews;

import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.common.Conf;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateInfoView implements View.OnClickListener, View.OnTouchListener {

	private AppModel mModel = null;
	
	public void setup(AppModel model, View view) {
		mModel = model;
	
		WebView tv = (WebView)view.findViewById(R.id.act_updateinfo);
		tv.setVisibility(View.GONE);
		View sep = view.findViewById(R.id.act_updateinfosep);
		sep.setVisibility(View.GONE);
		if( model.settings()==null ) return;		
		try {
			String info = getUpdateInfoModel(model);
			if( info!=null && info.length()!=0 ) {
				tv.setOnClickListener(this);
				tv.loadDataWithBaseURL(null, info, "text/html", "utf-8", null );
				sep.setVisibility(View.VISIBLE);
				tv.setVisibility(View.VISIBLE);
				tv.setOnTouchListener(this);
			} else
				tv.loadDataWithBaseURL(null, "", "text/html", "utf-8", null );
		} catch( Exception e ) {			
		}  // fail safe
	}
	
	/**
	 * Compares the installed versionCode with the JSON. The first "extrainfo" entry whose v is
	 * greater is taken: with code 40 and v values 30, 45 and 50, the 45 entry is used. If "vcode"
	 * is also greater, the updateinfo text for the language, or the English one, is appended after
	 * a <br>. Returns null when no data is loaded or on any error.
	 */
	private String getUpdateInfoModel(AppModel model) {
		String result = null;
		try {
			JSONObject aqi = model.settings().getAQI();
			if( aqi==null )
				return null;  // AQI data not loaded yet !
			PackageInfo pInfo = model.activity().getPackageManager().getPackageInfo(model.activity().getPackageName(), 0);
			int code = pInfo.versionCode;
			String info = "";
			XLog.nope();
			if( aqi.has("extrainfo") ) {
				try {
					// extras testing is versionCODE based and not versionNAME based
					JSONArray list = aqi.getJSONArray("extrainfo");
					for( int i=0; i<list.length(); ++i ) {
						JSONObject o = (JSONObject) list.get(i);
						int v = o.getInt("v");
						XLog.nope();
						if( v>code ) {
							String l = Util.getLang();
							if( ! o.has(l) )
								l = "en";
							info = o.getString(l);
							break;
						}						
					}
				} catch( Exception e ) {}
			}
			if( aqi.has("vcode") ) {
				int vcode = aqi.getInt("vcode");
				if( vcode>code ) {
					if( info.length()!=0 )
						info += "<br>";
					if( aqi.has("updateinfo"+Util.getLang()) )
						info += aqi.getString("updateinfo"+Util.getLang());
					else if( aqi.has("updateinfoen") )
						info += aqi.getString("updateinfoen");
				}
			}
			// Every literal LANG in the text becomes the URL-encoded language code.
			result = info.replaceAll("LANG", Util.getUrlEncodedLang() );
		} catch( Exception e ) {			
		}  // fail safe
		return result;
	}

	/**
	 * On finger-up on the notice, opens the more-info URL with the encoded city urlname. Returns
	 * false so the web view keeps the event.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent me) {
        if( me.getAction() == android.view.MotionEvent.ACTION_UP  ) {
        	int id = view.getId();	
        	String uri = null;
        	if( id == R.id.act_updateinfo ) {
        		uri = Conf.MORE_INFO_UPDATE;
        		uri += "&city="+Util.urlEncode(mModel.urlname());
        	}
			if( uri!=null )
				mModel.launchBrowser(uri);
        }
        return false;
	}


	
	@Override
    public void onClick(View v) {
		XLog.nope();
		int id = v.getId();
		if( id == R.id.act_updateinfo ) {
		}
		XLog.nope();
    }

	
}
