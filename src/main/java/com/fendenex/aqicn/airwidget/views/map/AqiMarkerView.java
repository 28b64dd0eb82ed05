/*
 * Draws one AqiMarker on an osmdroid map as a colored speech-bubble bitmap with its reading
 * centered inside, plus a slanted translucent shadow. Showing the info window starts an HTTP
 * request whose reply fills the title and snippet, and clicking the open window calls the select
 * listener. All sizes come from scale(), which depends on screen width and zoom, so both bitmap
 * caches include the zoom level in their key and build a bitmap once per zoom. Views sort
 * ascending by aqiv, which MapSortedOverlay relies on for its drawing order.
 */
package com.fendenex.aqicn.airwidget.views.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.common.AsyncHttpLoader;
import com.fendenex.aqicn.airwidget.common.AsyncHttpSessionLoader;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.graphics.AirQualityColors;
import com.fendenex.aqicn.airwidget.common.Conf;

import java.util.HashMap;

import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.MarkerInfoWindow;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public class AqiMarkerView extends Marker implements Comparable {
    public interface OnMarkerSelectListener {
        public boolean onMarkerSelect(Object object);
    }

    /**
     * Base pixel sizes for a 1280-pixel-wide screen; each use multiplies them by scale().
     */
    static class Dimensions {
        static final double width = 220.0;
        static final double height = 120.0;
        static final double fontSize = 80.0;
        static final double notchWidth = 30.0;
        static final double tailHeight = 38.0;
    }

    /**
     * 0 until the first scale() call reads the display; if that lookup fails it stays 0 and
     * scale() uses a factor of 1.
     */
    private int mScreenWidth = 0;
    private MapView mMapView = null;
    private AqiMarker mAqiMarker = null;
    private OnMarkerSelectListener mMarkerSelectListener = null;
    private Object mMarkerSelectObject = null;
    /**
     * Per-view caches; icons are keyed by reading bucket and zoom, shadows by zoom alone.
     */
    private HashMap<Integer, Bitmap> mMarkerIcons = new HashMap<Integer, Bitmap>();
    private HashMap<Integer, Bitmap> mMarkerShadows = new HashMap<Integer, Bitmap>();

    public AqiMarkerView(MapView mapView, AqiMarker aqiMarker, ResourceProxy resourceProxy) {
        super(mapView, resourceProxy);
        mAqiMarker = aqiMarker;
        mMapView = mapView;
        final Context context = mapView.getContext();
        final String packageName = context.getPackageName();
        int defaultLayoutResId = context.getResources().getIdentifier("map_bubble", "layout", packageName);
        mInfoWindow = mDefaultInfoWindow = new MarkerInfoWindow(defaultLayoutResId, mapView);
    }

    /**
     * Only this constructor sets the anchor: bottom-center of the bubble body (height() excludes
     * the tail), so the tail hangs below the geographic point.
     */
    public AqiMarkerView(MapView mapView, AqiMarker aqiMarker) {
        this(mapView, aqiMarker, new DefaultResourceProxyImpl(mapView.getContext()));
        setAnchor(0.5f, 1.0f);
    }

    public AqiMarker getAqiMarker() {
        return mAqiMarker;
    }

    @Override
    public void showInfoWindow() {
        if (mInfoWindow != null) {
            InfoWindow.closeAllInfoWindowsOn(mMapView);
            Bitmap background = getIcon(mAqiMarker.aqiv);
            int w = background.getWidth();
            int h = background.getHeight();
            int offsetX = (int) (mIWAnchorU * w) - (int) (mAnchorU * w);
            int offsetY = (int) (mIWAnchorV * h) - (int) (mAnchorV * h);
            final Context ctx = this.mMapView.getContext();
            setTitle(ctx.getString(R.string.loading_data));
            setSnippet("");
            mInfoWindow.open(this, mPosition, offsetX, offsetY);

            AsyncHttpSessionLoader dataLoader = new AsyncHttpSessionLoader(new AsyncHttpLoader.AsyncHttpLoaderListener() {
                @Override
                public void onHttpLoaded(String json, Object obj) {
                    try {
                        JSONObject data = new JSONObject(json);
                        // Applied before the title is built, so the marker's fields change even if
                        // "n", "v" or "snippet" is missing and the error title is shown.
                        mAqiMarker.update(data);
                        // Name and value are HTML-escaped with the value in bold; the snippet is
                        // passed on unescaped.
                        String aqiString = TextUtils.htmlEncode(data.getString("n")) + ": <b>" + TextUtils.htmlEncode(data.getString("v")) + "</b>";
                        setTitle(aqiString);
                        setSnippet(data.getString("snippet"));
                        mInfoWindow.refreshView();
                    } catch (Exception e) {
                        XLog.nope();
                        setSnippet("-:(");
                        setTitle(ctx.getString(R.string.autoloc_title_error));
                        mInfoWindow.refreshView();
                    }
                }

                @Override
                public void onHttpError(Object obj) {
                    XLog.nope();
                    setSnippet("-:(");
                    setTitle(ctx.getString(R.string.autoloc_title_error));
                    mInfoWindow.refreshView();
                }
            });
            String url = Conf.MARKER_INFO + mAqiMarker.idx;
            dataLoader.get(mMapView.getContext(), url);
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Projection pj = mapView.getProjection();
        pj.toPixels(mPosition, mPositionPixels);
        float rotationOnScreen = (mFlat ? -mBearing : (mapView
                .getMapOrientation() - mBearing));
        int width = width();
        int height = height();
        int x = mPositionPixels.x - (int) (mAnchorU * width);
        int y = mPositionPixels.y - (int) (mAnchorV * height);
        // draw the marker on canvas, if at least partly visible :
        if (x >= -width && y >= -height && x <= canvas.getWidth() && y <= canvas.getHeight()) {
            if (shadow) {
                Bitmap background = getShadow(mAqiMarker.aqiv);
                canvas.drawBitmap(background, x, y, null);
            } else {
                Bitmap background = getIcon(mAqiMarker.aqiv);
                canvas.drawBitmap(background, x, y, null);
                drawAqiValue(canvas, x, y, rotationOnScreen);
            }
        }
    }

    @Override
    public boolean hitTest(MotionEvent event, MapView mapView) {
        Projection pj = mapView.getProjection();
        pj.toPixels(mPosition, mPositionPixels);
        final Rect screenRect = pj.getIntrinsicScreenRect();
        int x = -mPositionPixels.x + screenRect.left + (int) event.getX();
        int y = -mPositionPixels.y + screenRect.top + (int) event.getY();
        int w = width();
        int h = height();
        Rect rect = new Rect(0, 0, width(), height());
        rect.offset(-(int) (mAnchorU * w), -(int) (mAnchorV * h));
        return rect.contains(x, y);
    }

    public void setOnSelectListener(OnMarkerSelectListener markerSelectListener, Object markerSelectObject) {
        mMarkerSelectListener = markerSelectListener;
        mMarkerSelectObject = markerSelectObject;
    }

    @Override
    public void OnInfoWindowClick(Marker marker) {
        mInfoWindow.close();
        if (mMarkerSelectListener != null) {
            mMarkerSelectListener.onMarkerSelect(mMarkerSelectObject);
        }
    }

    @Override
    public int compareTo(Object another) {
        AqiMarkerView another_ = (AqiMarkerView) another;
        return mAqiMarker.aqiv - another_.mAqiMarker.aqiv;
    }

    /**
     * The screen factor is width/1280, and the zoom is clamped to 5..10 and mapped linearly.
     * Example: 1080 pixels wide at zoom 8 gives 0.84375 * (0.1 + 0.45*3/5) = 0.84375 * 0.37 ≈
     * 0.312, so width() = (int)(220*0.312) = 68.
     */
    double scale() {
        if (mScreenWidth == 0) {
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) mMapView.getContext().getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);
                mScreenWidth = metrics.widthPixels;
            } catch (Exception e) {
            }
            XLog.nope();
        }
        double s = (mScreenWidth != 0) ? (mScreenWidth * 1.0 / 1280.0) : 1.0;
        int z = mMapView.getZoomLevel();
        z = (z < 10) ? z : 10;
        z = (z > 5) ? z : 5;
        return s * (0.1 + 0.45 * (z - 5) / (10 - 5));  // 0.55 @ z=10, 0.1 @ z=5
    }

    /**
     * Recomputed on every call, so it always follows the current zoom.
     */
    int width() {
        return (int) (Dimensions.width * scale());
    }

    int height() {
        return (int) (Dimensions.height * scale());
    }

    /**
     * The text is centered horizontally by removing bounds.left from the offset: w=68, text width
     * 40 and left 2 give x+12. The baseline is set at y plus half of (text height + body height),
     * which centers the glyphs in the body and ignores the tail. The color comes from the raw
     * aqiv, while the fill uses the bucket value.
     */
    private void drawAqiValue(Canvas canvas, int x, int y, float rotationOnScreen) {
        int aqicolor = AirQualityColors.fgColor("pm25", mAqiMarker.aqiv);
        String saqi = mAqiMarker.aqi;
        int w = (int) (Dimensions.width * scale());
        int h = (int) (Dimensions.height * scale());
        int fontSize = (int) (Dimensions.fontSize * scale());
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(fontSize);
        Rect bounds = new Rect();
        textPaint.getTextBounds(saqi, 0, saqi.length(), bounds);
        textPaint.setColor(aqicolor);
        textPaint.setStrokeWidth(1);
        textPaint.setStyle(Paint.Style.FILL);
        canvas.drawText(saqi, x + (w - bounds.width()) / 2 - bounds.left, y + (bounds.height() + h) / 2, textPaint);
    }

    private Bitmap getIcon(int aqi) {
        int aqiRounded;
        // Seven buckets, so one bitmap serves a whole range: 87 becomes 99, 300 becomes 301, and 0
        // or -1 become -1.
        if (aqi <= 0)
            aqiRounded = -1;
        else if (aqi < 50)
            aqiRounded = 50 - 1;
        else if (aqi < 100)
            aqiRounded = 100 - 1;
        else if (aqi < 150)
            aqiRounded = 150 - 1;
        else if (aqi < 200)
            aqiRounded = 200 - 1;
        else if (aqi < 300)
            aqiRounded = 300 - 1;
        else
            aqiRounded = 300 + 1;
        int zoomLevel = mMapView.getZoomLevel();
        // The zoom is capped at 99, so aqiRounded*100 + zoom never overlaps between buckets:
        // bucket 99 at zoom 12 gives key 9912.
        zoomLevel = (zoomLevel < 100) ? zoomLevel : 99;
        int key = aqiRounded * 100 + zoomLevel;
        Bitmap result;
        if (mMarkerIcons.containsKey(key)) {
            result = mMarkerIcons.get(key);
        } else {
            int w = (int) (Dimensions.width * scale());
            int h = (int) (Dimensions.height * scale());
            int xh = (int) (Dimensions.tailHeight * scale());
            int nw = (int) (Dimensions.notchWidth * scale());
            // Taller than the body by xh so the tail fits in the bitmap.
            result = Bitmap.createBitmap(w, h + xh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            int index = 0;
            int bgcolor = AirQualityColors.bgColor("pm25", aqiRounded);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // Outline of a rectangle with a tail nw wide at the bottom center, its tip xh below;
            // the path starts at the origin because there is no moveTo. It is filled with the
            // bucket color, then stroked 3 pixels black.
            Point pointList[] = new Point[7];
            pointList[index++] = new Point(0, 0);
            pointList[index++] = new Point(0, h);
            pointList[index++] = new Point(w / 2 - nw / 2, h);
            pointList[index++] = new Point(w / 2, h + xh);
            pointList[index++] = new Point(w / 2 + nw / 2, h);
            pointList[index++] = new Point(w, h);
            pointList[index++] = new Point(w, 0);
            Path mPath = new Path();
            mPath.setFillType(Path.FillType.EVEN_ODD);
            for (Point p : pointList) {
                mPath.lineTo(p.x, p.y);
            }
            mPath.close();
            paint.setColor(bgcolor);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(mPath, paint);
            paint.setStrokeWidth(3);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(mPath, paint);
            mMarkerIcons.put(key, result);
        }
        return result;
    }

    /**
     * The shadow is the same for every reading, so it is cached by zoom only, and it is drawn at
     * the same top-left as the icon.
     */
    private Bitmap getShadow(int aqi) {
        int zoomLevel = mMapView.getZoomLevel();
        zoomLevel = (zoomLevel < 100) ? zoomLevel : 99;
        int key = zoomLevel;
        Bitmap result;
        if (mMarkerShadows.containsKey(key)) {
            result = mMarkerShadows.get(key);
        } else {
            int w = (int) (Dimensions.width * scale());
            int h = (int) (Dimensions.height * scale());
            int xh = (int) (Dimensions.tailHeight * scale());
            int nw = (int) (Dimensions.notchWidth * scale());
            // 50 pixels wider to hold the rightward shear of up to 30 pixels.
            result = Bitmap.createBitmap(w + 50, h + xh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            int index = 0;
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            Point pointList[] = new Point[7];
            pointList[index++] = new Point(0, 0);
            pointList[index++] = new Point(0, h);
            pointList[index++] = new Point(w / 2 - nw / 2, h);
            pointList[index++] = new Point(w / 2, h + xh);
            pointList[index++] = new Point(w / 2 + nw / 2, h);
            pointList[index++] = new Point(w, h);
            pointList[index++] = new Point(w, 0);
            Path mPath = new Path();
            mPath.setFillType(Path.FillType.EVEN_ODD);
            // Each vertex is sheared right by up to 30 pixels, in proportion to its height above
            // the bitmap bottom, and squashed to two thirds of that height. With h+xh=50, (0,0)
            // moves to (30,16), while the tail tip (w/2,50) stays put.
            for (int i = 0; i < pointList.length; i++) {
                Point p = pointList[i];
                int x = p.x;
                int y = p.y;
                int offset = 30 * (h + xh - y) / (h + xh);
                x += offset;
                y = (int) (h + xh - (h + xh - y) * 0.666);
                mPath.lineTo(x, y);
            }
            mPath.close();
            // TRANSPARENT has zero RGB, so after setAlpha(80) the fill is translucent black.
            paint.setColor(Color.TRANSPARENT);
            paint.setAlpha(80);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(mPath, paint);
            mMarkerShadows.put(key, result);
        }
        return result;
    }
}
