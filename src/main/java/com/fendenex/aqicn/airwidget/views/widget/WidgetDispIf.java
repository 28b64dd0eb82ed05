/*
 * Declares the renderer contract that WidgetDisp uses for one widget size. It covers the layout
 * and click-target IDs, plus steps that write the background, loading text and AQI data into a
 * RemoteViews supplied by the caller.
 */
package com.fendenex.aqicn.airwidget.views.widget;

import android.content.Context;
import android.widget.RemoteViews;

import com.fendenex.aqicn.airwidget.model.AqiSettings;

import org.json.JSONObject;

public interface WidgetDispIf
{
    public int getWgtDisplayLayout();
    public int getWgtClickLayout();
    public void setBkgTransparency(Context ctx, AqiSettings city, RemoteViews remoteViews);
    public void setLoadingStatus(Context ctx, AqiSettings city, RemoteViews remoteViews);
    public RemoteViews displayWidget(Context ctx, JSONObject aqiInfo, AqiSettings city, RemoteViews remoteViews,
            int widgetID);
}
