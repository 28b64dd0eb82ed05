/*
 * Drives one home-screen widget instance. It loads that widget's AqiSettings, picks the large or
 * small renderer by widget style, and fills a RemoteViews for the chosen layout. reloadAqi starts
 * UpdateService for a fresh fetch and shows a loading state meanwhile, then attaches the click
 * broadcast. refreshAqi attaches the click broadcast and renders the AQI already held in the
 * settings. Each entry point builds a new WidgetDisp, so no state survives between calls, and
 * changes reach the screen only through AppWidgetManager.updateAppWidget.
 */
package com.fendenex.aqicn.airwidget.views.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.fendenex.aqicn.airwidget.China.CityAirWidget;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.services.UpdateService;

public class WidgetDisp
{
    /**
     * Reload modes travel to UpdateService as integers. toInteger and fromInteger map tSilent to
     * 0, tForeground to 1 and tGoToMainView to 2.
     */
    public enum reloadMode
    {
        tSilent,
        tForeground,
        tGoToMainView;
        
        public static int toInteger(reloadMode x)
        {
            int rv = 0;
            switch(x)
            {
            case tForeground:
                rv = 1;
                break; 
            case tGoToMainView:
                rv = 2;
                break; 
            }
            return rv;
        }
        
        public static reloadMode fromInteger(int x)
        {
            // Any unknown integer, e.g. 7, falls back to tSilent.
            reloadMode rv = reloadMode.tSilent;
            switch(x)
            {
            case 1:
                rv = reloadMode.tForeground;
                break; 
            case 2:
                rv = reloadMode.tGoToMainView;
                break; 
            }
            return rv;
        }
    };
    
    WidgetDispIf wgt;
    Context ctx;
    int widgetID;
    AqiSettings settings;
    RemoteViews rview;
    
    public static void reloadAqi(Context context, int widgetID, reloadMode mode)
    {
        XLog.nope();
        WidgetDisp d = new WidgetDisp(context, widgetID);
        // The click intent is attached only when settings exist for this widget.
        if (d.loadAndDisplay(mode))
            d.setWidgetClickIntent();
        XLog.nope();
    }

    public static void refreshAqi(Context context, int widgetID)
    {
        WidgetDisp d = new WidgetDisp(context, widgetID);
        d.setWidgetClickIntent();
        d.doDisplay();
    }

    private WidgetDisp(Context _ctx, int id)
    {
        widgetID = id;
        ctx = _ctx;
        settings = AqiSettings.create(ctx, widgetID);
        // Style 0 is the large widget, anything else the small one
        int wgtType = (settings != null) ? settings.getWidgetStyle() : 0;
        wgt = (wgtType == 0) ? new WidgetDispLarge() : new WidgetDispSmall();
        rview = new RemoteViews(ctx.getPackageName(), wgt.getWgtDisplayLayout());
    }

    private void setWidgetClickIntent()
    {
        try
        {
            Intent clickIntent = new Intent(ctx, CityAirWidget.class);
            clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            clickIntent.setAction(CityAirWidget.USER_CLICK_INTENT);
            clickIntent.putExtra("widgetID", widgetID);
            // A per-widget data URI and request code keep each widget's PendingIntent separate, so
            // each widget's click carries its own widgetID extra.
            Uri data = Uri.withAppendedPath(Uri.parse("aqicn://widget/id/"), String.valueOf(widgetID));
            clickIntent.setData(data);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, widgetID, clickIntent, 0);
            rview.setOnClickPendingIntent(wgt.getWgtClickLayout(), pendingIntent);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
            // This push publishes the click handler together with whatever the RemoteViews already
            // holds. If anything fails, the exception is swallowed and the widget stays unchanged.
            appWidgetManager.updateAppWidget(widgetID, rview);
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Returns false when no settings exist. A null view from displayWidget leaves the widget as it
     * was.
     */
    private boolean doDisplay()
    {
        boolean rv = false;
        // Settings are read fresh here instead of using the constructor's copy.
        AqiSettings settings = AqiSettings.create(ctx, widgetID);
        if (settings == null)
        {
            XLog.nope();
        }
        else
        {
            rv = true;
            // Transparency is applied before the content so that both land in the same update.
            wgt.setBkgTransparency(ctx, settings, rview);
            RemoteViews view = wgt.displayWidget(ctx, settings.getAQI(), settings, rview, widgetID);
            if (view != null)
            {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
                appWidgetManager.updateAppWidget(widgetID, view);
            }
        }
        
        return rv;
    }
    
    private boolean loadAndDisplay(reloadMode mode)
    {
        boolean rv = false;

        AqiSettings settings = AqiSettings.create(ctx, widgetID);
        if (settings == null)
        {
            XLog.nope();
        }
        else
        {
            rv = true;
            Intent myIntent = new Intent(ctx, UpdateService.class);
            // The service is told which widget to fetch through the cityID extra, which carries
            // the widget ID.
            myIntent.putExtra("cityID", widgetID);
            myIntent.putExtra("reloadMode", reloadMode.toInteger(mode));
            ctx.startService(myIntent);

        	XLog.nope();
        	XLog.nope();

            // Pushes the loading status while the service loads.
            wgt.setLoadingStatus(ctx, settings, rview);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
            appWidgetManager.updateAppWidget(widgetID, rview);
        }
        return rv;
    }
}
