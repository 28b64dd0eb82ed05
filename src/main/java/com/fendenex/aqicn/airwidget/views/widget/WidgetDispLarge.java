/*
 * Renders the large widget layout: an AQI value box, a city name line and a subinfo text line.
 * setLoadingStatus and displayWidget write text and colours into the RemoteViews they are given.
 * displayWidget picks one of three states from the JSON (missing, error or data) and returns null
 * when rendering throws, which makes WidgetDisp skip the update. Colour calls are made only above
 * API level 7 (ECLAIR_MR1).
 */
package com.fendenex.aqicn.airwidget.views.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.widget.RemoteViews;

import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.common.i18n;
import com.fendenex.aqicn.airwidget.graphics.WidgetColors;
import com.fendenex.aqicn.airwidget.model.AqiSettings;

import org.json.JSONObject;

public class WidgetDispLarge implements  WidgetDispIf
{
    public int getWgtBackgroundID()
    {
        return R.id.widgetview;
    }

    @Override
    public int getWgtDisplayLayout()
    {
        // The view IDs set below are used with either layout file.
        return Util.isMsPhone() ? R.layout.wgt_large_ms : R.layout.wgt_large;
    }

    @Override
    public int getWgtClickLayout()
    {
        return R.id.layout_data;
    }

    @Override
    public void setBkgTransparency(Context ctx, AqiSettings city, RemoteViews remoteViews)
    {
        // Any exception, such as one from a null city, leaves the background as it was.
        try
        {
            // Integer arithmetic maps percent transparency to an alpha byte: 0 gives 255, 50 gives
            // 255 - 127 = 128, and 100 gives 0. Shifted into the top byte, this makes a black
            // background of that opacity.
            int alpha = 0xFF - city.transparency() * 0xFF/100;
            GradientDrawable bkgDrawable = (GradientDrawable)ctx.getResources().getDrawable(R.drawable.rounded_corner_box);
            bkgDrawable.setColor(Color.RED);
            remoteViews.setInt(getWgtBackgroundID(), "setBackgroundColor", alpha << 24);
        }
        catch(Exception e)
        {
            
        }
    }
    
    @Override
    public void setLoadingStatus(Context ctx, AqiSettings city, RemoteViews remoteViews)
    {
        remoteViews.setTextViewText(R.id.widget_apiview, "AQI");
        remoteViews.setTextViewText(R.id.widget_cityname, city.getCityName() + " AQI");
        remoteViews.setTextViewText(R.id.widget_textview, ctx.getString(R.string.loading_data));
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            remoteViews.setTextColor(R.id.widget_apiview, Color.WHITE);
            remoteViews.setInt(R.id.widget_apiview, "setBackgroundColor", 0xFF808080);
        }
    }
    
    @Override
    public RemoteViews displayWidget(Context ctx, JSONObject aqiInfo, AqiSettings city, RemoteViews remoteViews,
            int widgetID)
    {
        try
        {
            // A null JSON means no data arrived, so the widget shows a grey AQI box and the
            // no-internet message.
            if (aqiInfo == null)
            {
                XLog.nope();
                remoteViews.setTextViewText(R.id.widget_apiview, "AQI");
                remoteViews.setTextViewText(R.id.widget_cityname, Html.fromHtml(i18n.getCityAqiAbbreviation(ctx, city)));
                remoteViews.setTextViewText(R.id.widget_textview, ctx.getString(R.string.no_internet));
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
                {
                    remoteViews.setTextColor(R.id.widget_apiview, Color.WHITE);
                    remoteViews.setInt(R.id.widget_apiview, "setBackgroundColor", 0xFF808080);
                }
            }
            else if (aqiInfo.has("error"))
            {
                // A JSON with an error key shows its message as HTML and blanks the AQI box,
                // leaving the city line and colours as they were.
                String info = aqiInfo.getString("error");
                XLog.nope();
                remoteViews.setTextViewText(R.id.widget_apiview, "");
                remoteViews.setTextViewText(R.id.widget_textview, Html.fromHtml(info));
            }
            else
            {
                String aqit = aqiInfo.getString("aqi");
                int aqiv = -1;
                // A non-numeric aqi, e.g. "-", is still shown as text, but its colours are looked
                // up with -1.
                try{aqiv=Integer.parseInt(aqit);}catch(Exception e){}
                remoteViews.setTextViewText(R.id.widget_apiview, aqit);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
                {
                    remoteViews.setTextColor(R.id.widget_apiview, WidgetColors.fgColor(aqiv));
                    remoteViews.setInt(R.id.widget_apiview, "setBackgroundColor", WidgetColors.bgColor(aqiv));
                }
                remoteViews.setTextViewText(R.id.widget_textview, Html.fromHtml(i18n.getLargeWidgetSubinfo(ctx, city, aqiInfo)));
                remoteViews.setTextViewText(R.id.widget_cityname, Html.fromHtml(i18n.getCityAqiAbbreviation(ctx, city)));
                XLog.nope();
            }
        }
        catch (Exception e)
        {
            XLog.nope();
            e.printStackTrace();
            remoteViews.setTextViewText(R.id.widget_textview, "oops, data error " + e);
            // Returning null makes WidgetDisp skip updateAppWidget, so that call does not push the
            // error text set above.
            remoteViews = null;
        }
        return remoteViews;
    }

}
