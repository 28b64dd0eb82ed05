/*
 * Shows one widget's city air-quality page: the current AQI in its colours, current weather and
 * today's forecast, pollutant graphs, a share line, ads, sponsors and two HTML panels. newInstance
 * stores the widget id and a load-failure flag in the arguments, and onCreate builds an AppModel
 * from them. Every refresh path, including the base class's broadcasts, pull-to-refresh and
 * onRefreshFragment, ends in initialize, which rebuilds all sections from the model's settings.
 * The pull-to-refresh view is looked up only on the first initialize, so earlier callbacks check
 * it for null. mShareText is rebuilt by setupSubMenu_share and read when the share text is tapped.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.fendenex.aqicn.airwidget.China.CityShareActivity;
import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.common.i18n;
import com.fendenex.aqicn.airwidget.graphics.WidgetColors;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.views.subviews.GraphView;
import com.fendenex.aqicn.airwidget.views.subviews.SponsorsView;
import com.fendenex.aqicn.airwidget.views.subviews.UpdateInfoView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollutantGraphFragment extends RefreshableFragment
		implements View.OnClickListener {

	/**
	 * One SponsorsView is kept for the fragment's life and set up again on every initialize.
	 */
	private SponsorsView mSponsors = new SponsorsView();
	
	/**
	 * Packs the widget id and the flag saying whether loading already failed into the arguments,
	 * which onCreate reads back.
	 */
	public static final PollutantGraphFragment  newInstance(int wid, boolean dataLoadingFailed) {
		PollutantGraphFragment f = new PollutantGraphFragment(); 
		Bundle bdl = new Bundle(1); 
		bdl.putInt("widgetID", wid);
		bdl.putBoolean("dataLoadingFailed", dataLoadingFailed);
		f.setArguments(bdl);
		return f;
	}

	/**
	 * Root view from onCreateView; refresh() works on this view, which stays null until
	 * onCreateView has run.
	 */
	private View mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The model is bound to the widget id given to newInstance; the failure flag is read only
		// here, so it picks the empty-screen message for the fragment's whole life.
		int id = getArguments().getInt("widgetID");
		model = new AppModel(this.getActivity(), id);
		mIsDataLoadingFailed = getArguments().getBoolean("dataLoadingFailed");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is left empty here; it is filled when the base class's onStart calls
		// onRefreshFragment, which ends in initialize.
		View v = inflater.inflate(R.layout.fragment_pollutant_graph, container, false);
		mView = v;
		return v;
	}

	@Override
	public void onStartRefreshingAQI() {		
		XLog.nope();
		// Turns the spinner on when the update service reports that an update has started.
		mPullToRefreshView.setRefreshing();
	}


	@Override
	public void onRefreshFragment(boolean onStart) {
		XLog.nope();
		model.reloadSettings();
		onAqiUpdated();
		if (mPullToRefreshView!=null) {
			mPullToRefreshView.onRefreshComplete();
		}
	}


	@Override
	public void onDataLoadingFailed() {
		XLog.nope();
		if (mPullToRefreshView!=null) {
			mPullToRefreshView.onRefreshComplete();
		}
	}
	
	public void refresh() {
		initialize(mView);
	}


	/**
	 * Each section is built in its own try, so one failing section leaves the others in place.
	 * mShareText is cleared first, so it stays empty when no AQI is present. Nothing happens
	 * before onCreate has created the model.
	 */
	private void initialize(View view) {
		if (model!=null) {
			mShareText = "";


			try {
				setupSubMenu_share(view);
			} catch(Exception e) {}

			try {
				setupSubMenu_AdMob(view);
			} catch(Exception e) {}

			try {
				setupSubMenu_updateInfo(view);
			} catch(Exception e) {}

			try {
				setupSubMenu_pollutantGraphs(view);
			} catch(Exception e) {}

			try {
				setupSubMenu_pull2Refresh(view);
			} catch (Exception e) {}

			try {
				setupSubMenu_allSponsoredLinks(view);
			} catch(Exception e) {}

			try {
				setupSubMenu_cityExtraInformation(view);
			} catch(Exception e) {}

			try {
				setupSubMenu_cityDataAttribution(view);
			} catch(Exception e) {}
		}
	}


	/**
	 * Found on the first initialize; until then it is null and the refresh callbacks skip it.
	 */
	private PullToRefreshScrollView mPullToRefreshView = null;
	private boolean mIsDataLoadingFailed = false;
	
	private void setupSubMenu_pull2Refresh(View view) {
		// Guarded so the listener is attached only once, although initialize runs on every
		// refresh.
		if (mPullToRefreshView == null) {
			mPullToRefreshView = (PullToRefreshScrollView) view.findViewById(R.id.scroll);
			mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
					// The spinner stays on until onRefreshFragment or onDataLoadingFailed calls
					// onRefreshComplete.
					model.reloadAqiForeground();
				}
			});
		}
	}


	/**
	 * Stops any spinner and rebuilds every section from the current settings.
	 */
	public void onAqiUpdated() {
		if (mPullToRefreshView!=null) {
			mPullToRefreshView.onRefreshComplete();
		}
		refresh();
	}



	private AppModel model = null;
	/**
	 * Plain-text share line, built in setupSubMenu_share and sent by onClick.
	 */
	private String mShareText;


	private void setupSubMenu_allSponsoredLinks(View v) {
		mSponsors.setup(model, v);
	}

	private void setupSubMenu_updateInfo(View view) {
		UpdateInfoView info = new UpdateInfoView();
		info.setup(model, view);
	}

	/**
	 * Without stored AQI JSON the scroll view is swapped for an empty screen whose text and icon
	 * say either no data or loading, chosen by the failure flag. Otherwise the AQI number, a
	 * message with the update time and a weather line with temperature, wind and forecast are
	 * filled in.
	 */
	private void setupSubMenu_currentAqiInfo(View view) {
		try {
			JSONObject json = model.settings().getAQI();
			if (json==null) {
				view.findViewById(R.id.scroll).setVisibility(View.GONE);
				view.findViewById(R.id.emtyscreen).setVisibility(View.VISIBLE);
				TextView t = (TextView) view.findViewById(R.id.emptyscreentext);
				ImageView i = (ImageView) view.findViewById(R.id.emptyscreenicon);
				if (mIsDataLoadingFailed) {
					XLog.nope();
					t.setText(Html.fromHtml(getString(R.string.no_data)));
					i.setImageDrawable(getResources().getDrawable(R.drawable.not_connected));
				} else {
					XLog.nope();
					t.setText(Html.fromHtml(getString(R.string.loading_data)));
					i.setImageDrawable(getResources().getDrawable(R.drawable.downloading));
				}
			} else {
				TextView weather = (TextView) view.findViewById(R.id.currentWeather);
				TextView message = (TextView) view.findViewById(R.id.currentAQImessage);
				TextView aqi = (TextView) view.findViewById(R.id.currentAQIvalue);
				view.findViewById(R.id.scroll).setVisibility(View.VISIBLE);
				view.findViewById(R.id.emtyscreen).setVisibility(View.GONE);
				// The AQI number gets the colours WidgetColors picks for its value; without an
				// "aqi" key a grey "-" is shown.
				if (json.has("aqi")) {
					String saqi = json.getString("aqi");

					int fgc = WidgetColors.fgColor(saqi);
					int bgc = WidgetColors.bgColor(saqi);

					SpannableString ss1 = new SpannableString(saqi);
					ss1.setSpan(new ForegroundColorSpan(fgc), 0, saqi.length(),
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					// Above API level ECLAIR_MR1 the whole TextView gets the background colour; on
					// older levels the colour is a span over the text only.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {				
						aqi.setBackgroundColor(bgc);
					} else {
						ss1.setSpan(new BackgroundColorSpan(bgc), 0, saqi.length(),
								Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					}
					aqi.setText(ss1);
				} else {
					aqi.setBackgroundColor(Color.GRAY);
					aqi.setText("-");
				}

				String s = i18n.getCityAqiIs_Html(getActivity(), model.settings());
				message.setText(Html.fromHtml(s+"<br><small>"+i18n.getUpdateTimeLongString(json)+"</small>"));
				s = "<i>"+getString(R.string.now)+"</i>: ";
				if (json.has("ctemp")) {
					// org.json returns the text "null" for a JSON null, so that case shows "-";
					// without a "ctemp" key no temperature part appears. The stored value is
					// Celsius and is converted when the user chose Fahrenheit.
					if (json.getString("ctemp").compareTo("null")!=0) {
						if (model.settings().useCelcius()) {
							s += getString(R.string.temp_header)+": <b>"+json.getString("ctemp")+" &deg;C</b> ";
						} else {
							s += getString(R.string.temp_header)+": <b>"+i18n.convertToFahrenheit(json.getString("ctemp"))+" &deg;F</b> ";			
						}
					} else {
						s += getString(R.string.temp_header)+": - ";
					}
				}


				// A malformed "cwind" array is swallowed here, so the temperature and forecast
				// parts still appear.
				try {
					// speed starts at -1 so a missing "cwind" omits the wind part entirely; a
					// speed of 0 shows the speed but no direction.
					double speed = -1;
					double direction = 0;
					if (json.has("cwind")) {
						JSONArray wind = json.getJSONArray("cwind");
						speed = wind.getDouble(0);
						direction = wind.getDouble(1);
					}

					if (speed>=0) {			
						String[] directions = {
								"N","NNE","NE","ENE",
								"E","ESE","SE","SSE",
								"S","SSW","SW","WSW",
								"W","WNW","NW","NNW"
						};
						// nearest of the 16 compass sectors (22.5 degrees each)
						int idx = (int) ((direction/22.5)+.5);
						// Bearings near 360 wrap to N: 350 / 22.5 = 15.56, plus 0.5 gives 16,
						// which becomes 0. A bearing of 100 gives 4.94, so index 4, E.
						if (idx>=16) idx-=16;		
						String swind = directions[idx];
						// For cn, hk and jp each compass letter is swapped for a local character;
						// hk and jp use the same set and differ from cn only for E.
						if (Util.getLang().compareTo("cn")==0) {
							swind = swind.replace("N","\u5317");
							swind = swind.replace("S","\u5357");
							swind = swind.replace("E","\u4E1C");
							swind = swind.replace("W","\u897F");
						} else
							if (Util.getLang().compareTo("hk")==0) {
								swind = swind.replace("N","\u5317");
								swind = swind.replace("S","\u5357");
								swind = swind.replace("E","\u6771");
								swind = swind.replace("W","\u897F");
							} else 
								if (Util.getLang().compareTo("jp")==0) {
									swind = swind.replace("N","\u5317");
									swind = swind.replace("S","\u5357");
									swind = swind.replace("E","\u6771");
									swind = swind.replace("W","\u897F");
								}
						s += " - "+getString(R.string.wind_header)+": <b>"+speed+"</b>m/s";
						if (speed>0) s += " ("+swind+")";
					}
				} catch(Exception e) {}

				// The forecast's "l" and "h" form a temperature range in the chosen unit, followed
				// by the text under "t" plus the short language code, or under "ten" when that key
				// is missing; any error drops only this line.
				if (json.has("forecast")) {
					try {
						JSONObject forecast = json.getJSONObject("forecast");
						String l = forecast.getString("l");
						String h = forecast.getString("h");
						String f;
						if (model.settings().useCelcius()) {
							f = l+" - "+h+" &deg;C";
						} else {
							f = i18n.convertToFahrenheit(l)+" - "+i18n.convertToFahrenheit(h)+" &deg;F";						
						}
						if (forecast.has("t"+Util.getShortLang())) {
							f += " - "+forecast.get("t"+Util.getShortLang());
						} else {
							if (forecast.has("ten")) {		
								f += " - "+forecast.get("ten");
							}
						}
						s += "<br><small>"+"<i>"+getString(R.string.today)+"</i>: "+f+"</small>";
					} catch (Exception e) {
						XLog.nope();
					}
				}
				weather.setText(Html.fromHtml(s));
			}
		} catch (Exception e) {
			XLog.nope();
		}
	}


	/**
	 * Builds the sentence twice: a styled version in act_share_txt with the AQI in its colours and
	 * the link, and plain text in mShareText that also carries the update time. For an AQI of 87,
	 * mShareText reads: city sentence, " (AQI:87)", the point string, the update time in brackets,
	 * then " - " and the link. Without AQI JSON or an "aqi" key both are cleared, though the tap
	 * listener is still attached.
	 */
	private void setupSubMenu_share(View view) {
		view.findViewById(R.id.act_share_txt).setOnClickListener(this);
		final TextView txtView = (TextView)view.findViewById(R.id.act_share_txt);
		JSONObject json = model.settings().getAQI();
		String shareText = "";

		if (json!=null) {
			if (json.has("aqi")) {
				String aqit ="";
				try {
					aqit = json.getString("aqi");
				} catch(Exception e) {}
				int fgc = WidgetColors.fgColor(aqit);
				int bgc = WidgetColors.bgColor(aqit);

				String sp = Util.space();

				shareText = i18n.getCityAqiIs_Text(getActivity(), model.settings());
				SpannableStringBuilder ssb = new SpannableStringBuilder(shareText);

				mShareText = shareText;
				mShareText += " ("+getString(R.string.AQI)+":"+aqit+")"+getString(R.string.point);

				SpannableString spaqi = new SpannableString(aqit);
				spaqi.setSpan(new ForegroundColorSpan(fgc), 0, aqit.length(),
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				spaqi.setSpan(new BackgroundColorSpan(bgc), 0, aqit.length(),
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE); 

				ssb.append(" ("+getString(R.string.AQI)+":");
				ssb.append(spaqi);
				ssb.append(")");

				mShareText += sp+"("+i18n.getUpdateTimeLongString(json)+")";
				Spanned spd = Html.fromHtml("<i>"+getString(R.string.act_share)+"</i> '");

				SpannableStringBuilder tv = new SpannableStringBuilder(spd);
				tv.append(ssb).append("'");

				// A canonical city name gives a city-specific link; otherwise the site's home link
				// is used.
				if (model.canonicalUrlName()!=null) {
					String url = "http://airquality.example/city/"+model.canonicalUrlName()+"/'";
					tv.append(Html.fromHtml("<br><small>"+url+"</small>"));
					mShareText += " - "+"http://airquality.example/city/"+model.canonicalUrlName()+"/";
				} else {
					tv.append(" - airquality.example'");
					mShareText += " - "+"http://airquality.example";
				}

				txtView.setText(tv);
			} else {
				mShareText = "";
				txtView.setText("");
			}
		} else {
			mShareText = "";
			txtView.setText("");
		}
	}

	/**
	 * A stored update time of 0 means none, so the label keeps its old text. Otherwise it shows a
	 * relative time with at least minute resolution, switching to an absolute date beyond a week.
	 */
	private void setupSubMenu_updateTimeInfo(View view) {
		long timestamp = model.settings().getUpdateTime();
		if (timestamp!=0) {	
			TextView updt = (TextView) view.findViewById(R.id.historicDataUpdateTime);
			String rtstr = DateUtils.getRelativeDateTimeString(getActivity(), timestamp, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
			updt.setText("("+getString(R.string.updated_xxx_ago)+Util.space()+rtstr+")");
		}
	}

	/**
	 * Current AQI info and update time are drawn before the graph; an exception in any step skips
	 * the steps after it, including the graph.
	 */
	private void setupSubMenu_pollutantGraphs(View view) {
		if (model.settings()!=null) {
			XLog.nope();
			try {	
				setupSubMenu_currentAqiInfo(view);
				setupSubMenu_updateTimeInfo(view);
				
				GraphView graph = new GraphView(model, view, getResources().getDisplayMetrics());
				graph.init();
				graph.render();				
			} catch(Exception e) {
				XLog.nope();
				e.printStackTrace();
			}
		} 
	}


	private void setupSubMenu_AdMob(View view) {
		try {
			// A plain ad request is sent only when the settings allow ads.
			if (model.settings().hasAds()) {
				AdView adview = (AdView)view.findViewById(R.id.adView);
				AdRequest re = new AdRequest();
				adview.loadAd(re);  
			}
		} catch (Exception e) {
			XLog.nope();
		}
	}

	/**
	 * The attribution HTML from the settings has its placeholders filled before loading. DEVINFOX
	 * must be replaced before DEVINFO, since DEVINFO is a prefix of it and would otherwise leave a
	 * stray X.
	 */
	private void setupSubMenu_cityDataAttribution(View view) {
		try {
			WebView attr = (WebView)view.findViewById(R.id.currentCityAttribution);	
			if (!model.settings().hasCityDataAttribution()) {
				attr.setVisibility(View.GONE);
			} else {
				attr.setVisibility(View.VISIBLE);
				String cityAttributionInHTML = model.settings().getCityDataAttribution();
				cityAttributionInHTML = cityAttributionInHTML.replaceAll("LANG",Util.getUrlEncodedLang());
				cityAttributionInHTML = cityAttributionInHTML.replaceAll("DEVINFOX",Util.getUrlExtraInfo(getActivity()));
				cityAttributionInHTML = cityAttributionInHTML.replaceAll("DEVINFO",Util.getUrlExtraInfoWithDevId(getActivity()));
				attr.loadDataWithBaseURL(null, cityAttributionInHTML, "text/html", "utf-8", null);
			}
		} catch(Exception e) {
			
		}
	}

	/**
	 * Same placeholder filling and ordering as the attribution panel, for the extra city
	 * information.
	 */
	private void setupSubMenu_cityExtraInformation(View view) {
		try {
			WebView info = (WebView)view.findViewById(R.id.currentCityInformation);	
			if (!model.settings().hasExtraCityInfo()) {
				info.setVisibility(View.GONE);
			} else {
				info.setVisibility(View.VISIBLE);
				String cityExtraInfoInHTML = model.settings().getExtraCityInfo();
				cityExtraInfoInHTML = cityExtraInfoInHTML.replaceAll("LANG",Util.getUrlEncodedLang());
				cityExtraInfoInHTML = cityExtraInfoInHTML.replaceAll("DEVINFOX",Util.getUrlExtraInfo(getActivity()));
				cityExtraInfoInHTML = cityExtraInfoInHTML.replaceAll("DEVINFO",Util.getUrlExtraInfoWithDevId(getActivity()));
				info.loadDataWithBaseURL(null, cityExtraInfoInHTML, "text/html", "utf-8", null);
			} 
		} catch (Exception e) {}
	}


	@Override
	public void onClick(View v) {
		XLog.nope();
		if (v.getId()==R.id.act_share_txt) {
			Intent i1 = new Intent(getActivity(), CityShareActivity.class);
			i1.putExtra("url", model.settings().getWebWidgetURL());
			i1.putExtra("txt", mShareText);
			startActivityForResult(i1, 0);
		}	 
		XLog.nope();
	}


	@Override
	public String getFragmentName() {
		return "PollutantGraph";
	}	
}
