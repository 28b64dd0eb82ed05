/*
 * Fills three groups of sponsored-link web views (top, bottom, mid) from the slinks arrays of the
 * AQI JSON, and opens the matching URL in a browser when one is tapped. setup must run before any
 * touch, because onTouch reads the model that setup stores. Each link's HTML is picked for the
 * current language, with English as the fallback. A link with no text is hidden along with its
 * separator, and a group's layout stays hidden unless one of its links shows.
 */
package com.fendenex.aqicn.airwidget.views.subviews;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.model.AqiSettings;

import org.json.JSONArray;
import org.json.JSONObject;

public class SponsorsView implements View.OnTouchListener {

	private AppModel mModel = null;
	
	public void setup(AppModel model, View view) {
		mModel = model;
		setupSubMenu_sponsoredLinks( 
				view, 
				getSponsoredLinksModel( model.settings(), "top" ),
				new int[] { R.id.sponsodredlinks_top, 
						R.id.act_sponsoredlink_top1, -1,
						R.id.act_sponsoredlink_top2, R.id.act_sponsoredlink_sep_top1, 
						R.id.act_sponsoredlink_top3, R.id.act_sponsoredlink_sep_top2 } );
		setupSubMenu_sponsoredLinks( 
				view, 
				getSponsoredLinksModel( model.settings(), "bottom" ),
				new int[] { R.id.sponsodredlinks_bot, 
						R.id.act_sponsoredlink_bot1, -1,
						R.id.act_sponsoredlink_bot2, R.id.act_sponsoredlink_sep_bot1, 
						R.id.act_sponsoredlink_bot3, R.id.act_sponsoredlink_sep_bot2 } );	
		setupSubMenu_sponsoredLinks( 
				view, 
				getSponsoredLinksModel( model.settings(), "mid" ),
				new int[] { R.id.sponsodredlinks_mid, 
						R.id.act_sponsoredlink_mid1, R.id.act_sponsoredlink_mid1 } );
	}
	
	/**
	 * Returns the array stored under "slinks" plus the position, such as "slinkstop". Returns null
	 * when no data is loaded or the key is missing.
	 */
	private JSONArray getSponsoredLinksModel( AqiSettings settings, String position ) {
		JSONArray a = null;
		try {
			JSONObject aqi = settings.getAQI();
			if( aqi==null )
				return null;  // AQI data not loaded yet !
			a = aqi.getJSONArray( "slinks"+position );
		} catch( Exception e ) {		
		}  // fail safe
		return a;
	}
	
	// eltsIds: layout id (or -1), then pairs of (link view id, separator id or -1)
	private void setupSubMenu_sponsoredLinks( View view, JSONArray model, int[] eltsIds ) {
		View slinkslayout = null;
		if( eltsIds[0]!=-1) {
			slinkslayout = view.findViewById(eltsIds[0]);
			slinkslayout.setVisibility(View.GONE);
		}
		try {
			for( int i=1; i<eltsIds.length; i+=2 ) {
				try {
					String info = "";
					int sid = (i-1)/2;
					
					// isNull is also true for an index past the array's end, so when there are
					// fewer entries than views, the extra views stay hidden.
					if( model!=null )
						if( ! model.isNull( sid ) ) {
							JSONObject o = (JSONObject) model.get(sid);
							String l = Util.getLang();
							if( ! o.has(l) )
								l = "en";
							info = o.getString(l);
							info = info.replaceAll("LANG", Util.getUrlEncodedLang() );
						}
					WebView tv;
					tv = (WebView) view.findViewById(eltsIds[i]);
					if( info.length()!=0 ) {
						if( slinkslayout!=null )				
							slinkslayout.setVisibility(View.VISIBLE);
						tv.loadDataWithBaseURL(null, info, "text/html", "utf-8", null );
						tv.setVisibility(View.VISIBLE);
						// Only links that show content get the touch listener.
						tv.setOnTouchListener(this);
						if( eltsIds[i+1]!=-1 )				
							view.findViewById(eltsIds[i+1]).setVisibility(View.VISIBLE);
					} else {
						tv.loadDataWithBaseURL(null, "", "text/html", "utf-8", null );
						tv.setVisibility(View.GONE);
						if( eltsIds[i+1]!=-1 )				
							view.findViewById(eltsIds[i+1]).setVisibility(View.GONE);						
					}
				} catch( Exception e ) { 
					// fail safe
				}
			}
		} catch( Exception e) { 
			// fail safe
		}
	}
	
	
	/**
	 * When the entry or its url is missing, a fixed URL with the position is used instead. The
	 * index is then appended in either case, so position "top" with idx 1 ends with "&slink=1".
	 */
	protected String getSponsoredLink( AqiSettings settings, String position, int idx ) {
		String url = "";
		try {
			JSONArray list = getSponsoredLinksModel( settings, position );
			if( list != null ) {
				JSONObject o = (JSONObject) list.get(idx);
				url = o.getString("url");
			}
		} catch( Exception e ) {
		}
		if( url.length()==0 )
			url = "http://widget.example/android/?position="+position;
		url += "&slink="+idx;
		return url;
	}

	/**
	 * Maps a link view id to its position and index, and returns null for any other id.
	 */
	public String getURI( AqiSettings settings, int id ) {
		String url = null;
		if( id==R.id.act_sponsoredlink_mid1 )
			url = getSponsoredLink(settings, "mid", 0 );				
		if( id==R.id.act_sponsoredlink_top1 )
			url = getSponsoredLink(settings, "top", 0 );				
		if( id==R.id.act_sponsoredlink_top2 )
			url = getSponsoredLink(settings, "top", 1 );				
		if( id==R.id.act_sponsoredlink_top3 )
			url = getSponsoredLink(settings, "top", 2 );				
		if( id==R.id.act_sponsoredlink_bot1 )
			url = getSponsoredLink(settings, "bottom", 0 );				
		if( id==R.id.act_sponsoredlink_bot2 )
			url = getSponsoredLink(settings, "bottom", 1 );				
		if( id==R.id.act_sponsoredlink_bot3 )
			url = getSponsoredLink(settings, "bottom", 2 );
		return url;
	}
	
	/**
	 * On finger-up, adds the city's urlname to the link URL and opens it. Returning false leaves
	 * the event unconsumed, so the web view still handles the touch.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent me) {
        if( me.getAction() == android.view.MotionEvent.ACTION_UP  ) {
        	int id = view.getId();
        	String u = getURI( mModel.settings(), id );
        	if( u!=null )
        		u += "&city="+mModel.urlname();
        	if( u!=null )
        		mModel.launchBrowser(u);
        }
        return false;
	}

}
