/*
 * Renders each CityRecord as a list row, choosing its two text lines, an optional icon and a
 * colored AQI badge by the record's entry type. Rows inflate mDefaultLayout unless a view is
 * recycled. Both lines go through Html.fromHtml, so they may carry markup such as the <small> date
 * suffix. Util.useEnglish sets the name order: English first in a Latin environment, otherwise the
 * native name first when there is one.
 */
package com.fendenex.aqicn.airwidget.China;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.graphics.WidgetColors;
import com.fendenex.aqicn.airwidget.model.CityRecord;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class CitySelectionAdapter extends ArrayAdapter<CityRecord>{
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * The same list is passed to super; a position at or past its size returns the view with its
	 * text left as it was.
	 */
	private ArrayList<CityRecord> mCities;
	private int mDefaultLayout;


	public CitySelectionAdapter(Context context,int textViewResourceId, ArrayList<CityRecord> cities, boolean pinyin) {
		super(context, textViewResourceId, cities);
		mInflater = LayoutInflater.from(context);
		mCities = cities;
		mContext = context;
		mDefaultLayout = R.layout.list_cityitem;

	}

	/**
	 * Affects only rows inflated after the call; recycled views keep their layout.
	 */
	public void setDefaultLayout(int layout){
		mDefaultLayout = layout;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if( convertView == null) {
			int layout = mDefaultLayout;
			v = mInflater.inflate(layout, parent, false);
		} else
			v = convertView;


		// The badge and icon are hidden first because views are recycled, and each entry type
		// shows again only what it needs.
		TextView aqi = (TextView) v.findViewById(R.id.cityAQI);
		if(aqi != null)
			aqi.setVisibility(View.GONE);
		ImageView icon = (ImageView)v.findViewById(R.id.cityItemIcon);
		if(icon != null)
			icon.setVisibility(View.GONE);


		CityRecord city = null;
		if( position  < mCities.size() ) {
			city = mCities.get(position);
		}
		if( city != null ) {
			boolean latinEnv = Util.useEnglish();
			String t1="";
			String t2="";

			CityRecord.entryType type = city.getType();
			if(type ==CityRecord.entryType.tSeparator){
				t1 = city.en();
				t2 = city.cn();
			}else if (type==CityRecord.entryType.tLoading){
				// Always inflates the loading layout, even when a recycled view was given, and the
				// text lines are then filled in that new view.
				v = mInflater.inflate(R.layout.cityloadingitem, parent, false);
				t1 = city.en();
			} 
			else if(type==CityRecord.entryType.tInfo){
				t1 = city.en();
				t2 = city.cn();
			}else if(type==CityRecord.entryType.tCity){
				String n1 = city.en(); // English name
				String n2 = city.cn();

				// Stored names for the English name are used as given, in their stored order.
				Pair<String,String> info = CityNames.get(mContext, n1);
				if(info != null){
					t1 = info.first;
                    t2 = info.second;
				}else{
                    // no stored names for this city: use the names of the record
					t1 = (latinEnv || n2.compareTo("")==0) ?n1:n2; 
					t2 = (latinEnv || n2.compareTo("")==0) ?n2:n1; 
				}
							
			}else if(type == CityRecord.entryType.tAutolocate){
				if(icon != null)
					icon.setVisibility(View.VISIBLE);
				t1 = city.en();
				t2 = city.pol();
			}else{
				// Station records, which are the remaining types, carry a pollutant code in pol.
				// "global" appends the overall_aqi label to t1; known codes are swapped for their
				// localized labels and appended to t2 after " - ".
				String pol = city.pol();
				if(pol.compareTo("global")==0){
					t1 = (latinEnv || city.cn().compareTo("")==0) ?city.en():city.cn();
					t2 = (latinEnv || city.cn().compareTo("")==0) ?city.cn():city.en();
					t1 += Util.space()+mContext.getString(R.string.overall_aqi);
				}else{
					if(pol.compareTo("PM10MEP")==0)
						pol = mContext.getString(R.string.PM10MEP);
					if(pol.compareTo("PM25MEP")==0)
						pol = mContext.getString(R.string.PM25MEP);
					if(pol.compareTo("PM25US")==0)
						pol = mContext.getString(R.string.PM25US);
					if(pol.compareTo("PM25SNG")==0)
						pol = mContext.getString(R.string.PM25SNG);
					
					t1 = (latinEnv || city.cn().compareTo("")==0)?city.en():city.cn();
					t2 = (latinEnv || city.cn().compareTo("")==0)?city.cn():city.en(); 
					t2 += " - "+pol;
				}

				try{
					// ts is read as seconds since the epoch and multiplied by 1000 for
					// milliseconds, so ts 1000 becomes 1,000,000 ms; a non-numeric ts adds no
					// date.
					long timestamp = Long.parseLong(city.ts());
					Date date = new Date (timestamp * 1000);
					DateFormat formatter =	DateFormat.getDateInstance(DateFormat.SHORT);
					formatter.setTimeZone(TimeZone.getTimeZone("UTC"));  
					String sdate = DateFormat.getDateTimeInstance().format(date);
					t2 += "<small> - "+sdate+"</small>";
				}catch(Exception e){}


				// The badge shows the raw aqi string, colored by WidgetColors; a non-numeric value
				// is colored as -1, and an empty value only sets a fixed background color.
				if(city.aqi().length()!=0){
					if( aqi != null) aqi.setVisibility(View.VISIBLE);
					int d;
					try{
						d = Integer.parseInt(city.aqi());
					}catch(Exception e){d=-1;}
					int fgcolor = WidgetColors.fgColor(d);
					int bgcolor = WidgetColors.bgColor(d);
					String saqi = city.aqi();
					SpannableString span = new SpannableString(saqi);
					span.setSpan(new ForegroundColorSpan(fgcolor), 0,  saqi.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					// Above ECLAIR_MR1 the badge view's background is set; on older versions the
					// background color goes into the text span instead.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {

						if( aqi != null) 
							aqi.setBackgroundColor(bgcolor);
					} else{
						span.setSpan(new BackgroundColorSpan(bgcolor), 0,  saqi.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}
					if( aqi != null) 
						aqi.setText(span);
				}else{
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						if( aqi != null) 
							aqi.setBackgroundColor(0x88FF88);
					}
				}
			}

			TextView text1 = (TextView) v.findViewById(android.R.id.text1);
			text1.setTextColor(mContext.getResources().getColorStateList(R.color.black));

			if(t1!=null && text1 != null)
				text1.setText(Html.fromHtml(t1));
			
			TextView text2 = (TextView) v.findViewById(android.R.id.text2);
			text2.setTextColor(mContext.getResources().getColorStateList(R.color.grey));
			if(text2 != null)
				text2.setText(Html.fromHtml(t2));

			
		}
		return v;


	}
}
