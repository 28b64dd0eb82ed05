/*
 * Paints horizontal bars for wind speed and gust from a ForecastRecord, with the two values as
 * rounded-up text on top. setWindInfo only stores the record, and onDraw reads it on its next
 * pass. Any exception while drawing, including the one from no record having been set, is caught
 * and the rest of the drawing is skipped.
 */
package com.fendenex.aqicn.airwidget.views.wgtviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.ForecastRecord;

public class WindSpeedView extends View
{
    private int mTextWidth = 100;
    ForecastRecord mForecast = null;
                
    public WindSpeedView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void setWindInfo(ForecastRecord r)
    {
        mForecast = r;
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        try
        {
            int cw = canvas.getClipBounds().width() - 20;
            int ch = canvas.getClipBounds().height();
            int ch2 = canvas.getHeight();
            
            // Bar lengths scale ws and wg against mw over the clip width less 20 px. For example,
            // a width of 220 with ws 5, wg 10 and mw 20 gives w1 50 and w2 100.
            int w1 = (int)(cw * mForecast.ws() / mForecast.mw());
            int w2 = (int)(cw * mForecast.wg() / mForecast.mw());

            XLog.nope();

            Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            myPaint.setStyle(Paint.Style.FILL);

            // The lighter gust bar is drawn first, so the speed bar then covers its start.
            myPaint.setColor(0xFFCCCCFF);
            canvas.drawRect(new Rect(0,0,w2,ch2 ), myPaint);
            
            myPaint.setColor(0xFF8080FF);
            canvas.drawRect(new Rect(0,0,w1,ch2), myPaint);
            
            Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Text is half the clip height, with its baseline at 70% of that height and 10 px from
            // the left.
            int fontSize = ch * 5/10;
            mTextPaint.setTextSize(fontSize);
            int y = ch * 7/10;

            int x = 10;
            
            // Draw a shadow first, then the text on top
            mTextPaint.setColor(0xffAAAAFF);
            // Ceiling rounding, e.g. 4.2 shows as 5.
            int ws = (int)Math.ceil(mForecast.ws());
            int wg = (int)Math.ceil(mForecast.wg());
            canvas.drawText("" + ws + " / " + wg, x + 1, y + 1, mTextPaint);

            mTextPaint.setColor(Color.BLACK);
            canvas.drawText("" + ws + " / " + wg, x, y, mTextPaint);
        }
        catch (Exception e)
        {
            
        }
    }
}
