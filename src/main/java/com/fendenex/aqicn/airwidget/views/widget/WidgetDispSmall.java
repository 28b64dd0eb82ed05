/*
 * Renders the small widget layout, which has an AQI value box and one text line but no city name
 * line. It follows the same three-state logic as the large renderer: no data, an error message, or
 * AQI data. It returns null on any exception, so WidgetDisp skips the update. Colours are set only
 * above API level 7, and when Util.isMsPhone is true the text line is coloured to match the AQI
 * box.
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

public class WidgetDispSmall implements  WidgetDispIf
{
    public int getWgtBackgroundID()
    {
        return R.id.widgetview_small;
    }
    
    @Override
    public int getWgtDisplayLayout()
    {
        return Util.isMsPhone() ? R.layout.wgt_small_ms : R.layout.wgt_small;
    }

    @Override
    public int getWgtClickLayout()
    {
        return R.id.layout_data_small;
    }

    @Override
    public void setBkgTransparency(Context ctx, AqiSettings city, RemoteViews remoteViews)
    {
        // Any exception leaves the background unchanged.
        try
        {
            // Integer arithmetic turns 0 to 100 percent transparency into alpha 255 down to 0. For
            // example, 25 gives 255 - 63 = 192, which is 0xC0000000 after the shift.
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
        XLog.nope();
        remoteViews.setTextViewText(R.id.widget_apiview_small, "AQI");
        remoteViews.setTextViewText(R.id.widget_textview_small, ctx.getString(R.string.loading_data));
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            remoteViews.setTextColor(R.id.widget_apiview_small, Color.WHITE);
            remoteViews.setInt(R.id.widget_apiview_small, "setBackgroundColor", 0xFF808080);
            // On that layout the text line also gets the grey loading colours.
            if (Util.isMsPhone())
            {
                remoteViews.setTextColor(R.id.widget_textview_small, Color.WHITE);
                remoteViews.setInt(R.id.widget_textview_small, "setBackgroundColor", 0xFF808080);
            }
        }
    }
    
    @Override
    public RemoteViews displayWidget(Context ctx, JSONObject aqiInfo, AqiSettings city, RemoteViews remoteViews,
            int widgetID)
    {
        try
        {
            // With no JSON at all, the widget shows a grey AQI box and the no-internet message.
            if (aqiInfo == null)
            {
                XLog.nope();
                remoteViews.setTextViewText(R.id.widget_apiview_small, "AQI");
                remoteViews.setTextViewText(R.id.widget_textview_small, ctx.getString(R.string.no_internet));
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
                {
                    remoteViews.setTextColor(R.id.widget_apiview_small, Color.WHITE);
                    remoteViews.setInt(R.id.widget_apiview_small, "setBackgroundColor", 0xFF808080);
                    if (Util.isMsPhone())
                    {
                        remoteViews.setTextColor(R.id.widget_textview_small, Color.WHITE);
                        remoteViews.setInt(R.id.widget_textview_small, "setBackgroundColor", 0xFF808080);
                    }
                }
            }
            else if (aqiInfo.has("error"))
            {
                // An error key shows its HTML message and clears the AQI box without touching the
                // colours.
                String info = aqiInfo.getString("error");
                XLog.nope();
                remoteViews.setTextViewText(R.id.widget_apiview_small, "");
                remoteViews.setTextViewText(R.id.widget_textview_small, Html.fromHtml(info));
            }
            else
            {
                String aqit = aqiInfo.getString("aqi");
                int aqiv = -1;
                // If parsing fails, aqiv stays -1, and that value is handed to WidgetColors for
                // both colours.
                try{aqiv=Integer.parseInt(aqit);}catch(Exception e){}
                remoteViews.setTextViewText(R.id.widget_apiview_small, aqit);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
                {
                    remoteViews.setTextColor(R.id.widget_apiview_small, WidgetColors.fgColor(aqiv));
                    remoteViews.setInt(R.id.widget_apiview_small, "setBackgroundColor", WidgetColors.bgColor(aqiv));
                    // On that layout the text line shares the AQI box's foreground and background
                    // colours.
                    if (Util.isMsPhone())
                    {
                        remoteViews.setTextColor(R.id.widget_textview_small, WidgetColors.fgColor(aqiv));
                        remoteViews.setInt(R.id.widget_textview_small, "setBackgroundColor", WidgetColors.bgColor(aqiv));
                    }
                }
                // The subinfo text comes from the small-widget variant of the i18n helper.
                remoteViews.setTextViewText(R.id.widget_textview_small, Html.fromHtml(i18n.getSmallWidgetSubinfo(ctx, city, aqiInfo)));
            }
        }
        catch (Exception e)
        {
            XLog.nope();
            remoteViews.setTextViewText(R.id.widget_textview_small, "oops, data error " + e);
            // Null tells WidgetDisp not to push this RemoteViews, so the error text stays only in
            // the object.
            remoteViews = null;
        }
        return remoteViews;
    }

}
