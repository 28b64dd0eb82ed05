/*
 * Renders a bitmap bar chart of hourly values and builds its input map from JSON. The public gen
 * scales every size by 2 and works out how many columns fit. The private gen then makes two passes
 * over the map: the first finds the value range over the hours that fit, and the second draws each
 * bar, its rotated value label and its hour label. getValues turns a JSON array or object into the
 * hour-to-value map that gen reads.
 */
package com.fendenex.aqicn.airwidget.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.fendenex.aqicn.airwidget.common.XLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AirQualityGraph {
	/**
	 * Worked example, w=240 and fontSize=10: colwidth = max(10, 18) = 18 and nDisplay = 240/18 =
	 * 13 (integer division happens before floor). All sizes then reach the private gen doubled, so
	 * the bitmap is 480 by 2h.
	 */
	public static Bitmap gen(Map<Integer, Integer> graph, int w, int h, int fontSize, int starth, String polName, String polID) {
		final float s = 2;

		int colwidth = Math.max(w / 24, 18);
		int botMargin = fontSize;
		int topMargin = 2 * fontSize; // room for polluant name text at top

		int nDisplay = (int) Math.floor(w / colwidth);

		return gen(graph, s, (int)(w * s), (int)(h * s), (int)(colwidth * s), (int)(fontSize * s), (int)(botMargin * s), (int)(topMargin * s), nDisplay, starth, polName, polID);
	}

    private static Bitmap gen(Map<Integer, Integer> graph, float s, int w, int h, int colwidth, int fontSize, int bottomMargin, int topMargin, int nDisplay,
			int timeBias, String polluantName, String polID) {
		Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(picture);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// get minimum and maximum values
		float minv = 0, maxv = 0;
		boolean vset = false;

		Iterator<Map.Entry<Integer, Integer>> itr = graph.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<Integer, Integer> pairs = itr.next();

			int value = pairs.getValue();
			int hour = pairs.getKey();

			// This is the same hour filter as the drawing pass, so values that are never drawn
			// don't widen the scale.
			if (hour <= nDisplay + 1) {
				if (vset == false || maxv < value)
					maxv = value;
				if (vset == false || minv > value)
					minv = value;

				vset = true;
			}

		}

		// stretch the value range slightly beyond the extreme values so
		// that the smallest bar still has some height
		if (minv > 0)
			minv = 9 * minv / 10;
		else if (maxv < 0) // if both minv and maxv are negatives, fix maxv
			// instead
			maxv = 9 * maxv / 10;

		// if minv = maxv then one of them must be zero
		if (maxv == minv)
			maxv = minv + 1;

		// vmixed is true when the range crosses zero or is all negative, and bars then grow from a
		// zero line at height fraction v0. For example, minv=-10 and maxv=30 give v0 = 10/40 =
		// 0.25.
		boolean vmixed = (minv < 0 && maxv > 0) || (maxv < 0); // if true, bars
																// are drawn from
																// a zero line
		float minh = colwidth; // min height for a bar

		float ww = colwidth - 2; // width of each box
		if (maxv < 0)
			topMargin *= 1.5; // small correction

		// minh is held back from the drawable height so that even the lowest value keeps a visible
		// bar.
		float ah = h - bottomMargin - topMargin - minh; // actual height to
														// draw boxes

		float v0 = -minv / (maxv - minv);

		Typeface font = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

		// draw each box
		itr = graph.entrySet().iterator();
		while (itr.hasNext()) {
			try {
				Map.Entry<Integer, Integer> pairs = itr.next();

				int value = pairs.getValue();
				int hour = pairs.getKey();

				if (hour <= nDisplay + 1) {
					int dt = hour;
					// Hour 0 takes the rightmost column and each later hour moves one column left.
					// With scaled w=480 and colwidth=36, hour 0 sits at x=444 and hour 2 at x=372.
					float x = w - colwidth - dt * colwidth;

					int bg = AirQualityColors.bgColor(polID, value);
					paint.setColor(bg);

					float vt;
					// With an all-negative range, bars hang down from the top at y=minh.
					if (maxv < 0) {
						vt = (value - minv) / (maxv - minv);
						float y = topMargin + ah - v0 * ah;
						RectF rect = new RectF(x, minh, x + ww, minh + y + (v0 - vt)
								* ah);
						canvas.drawRect(rect, paint);
					} else if (vmixed) {
						vt = (value - minv) / (maxv - minv);

						// A value above the zero line draws upward from it, and one below draws
						// downward, each offset by half of minh.
						if (vt > v0) {
							float y = topMargin + ah - vt * ah;
							RectF rect = new RectF(x, y, x + ww, y + minh / 2 + (vt - v0)
									* ah);
							canvas.drawRect(rect, paint);
						} else {
							float y = topMargin + ah - v0 * ah;
							RectF rect = new RectF(x, y + minh / 2, x + ww, y + minh
									+ (v0 - vt) * ah);
							canvas.drawRect(rect, paint);
						}
					} else {
						// Positive range example: minv 40 is stretched to 36 and maxv is 120, so
						// value 120 gives val=1 and its bar reaches up to topMargin.
						float val = (value - minv) / (maxv - minv);

						RectF rect = new RectF(x, topMargin + ah - val * ah, x + ww, h
								- bottomMargin);
						canvas.drawRect(rect, paint);
					}

					Rect bounds = new Rect();
					String api = "" + value;
					paint.setTextSize(fontSize);
					paint.getTextBounds(api, 0, api.length(), bounds);

					int fg = AirQualityColors.fgColor(polID, value);
					// bg2 keeps alpha opaque and inverts the RGB of fg, so black text gets a white
					// outline.
					int bg2 = 0xff000000 | (~fg) & 0xffffff;

					paint.setColor(fg);
					paint.setTypeface(Typeface
							.defaultFromStyle(Typeface.BOLD));

					float y = (float) h - bottomMargin - 8; // default, draw aqi index
															// just above bottom

					// if mixed color, draw text just after color transition
					if (vmixed)
						y = topMargin + minh / 2 + ah - v0 * ah;

					if (maxv < 0) // if max value < 0 then draw near the top
						y = topMargin + minh + 8;

					// The canvas is rotated -90 degrees about the label anchor so the number reads
					// along the bar. save/restore keep that rotation off the hour labels drawn
					// next.
					canvas.save();
					int px = (int) ((ww - fontSize) / 2 + x + fontSize);
					int py = (int) y;
					canvas.rotate(-90, px, py);

					paint.setTypeface(Typeface.DEFAULT);
					paint.setColor(bg2);
					paint.setStyle(Style.STROKE);
					paint.setStrokeJoin(Join.ROUND);
					paint.setStrokeMiter(10);
                    paint.setStrokeWidth(4);
					// A wide stroke is drawn in the inverted color first and then filled in fg,
					// which gives outlined text that stays readable over any bar color.
					canvas.drawText(api, px, py, paint);

					paint.setColor(fg);
					paint.setStrokeWidth(1);
					paint.setStyle(Style.FILL);
					canvas.drawText(api, px, py, paint);
					canvas.restore();

					// draw time
					dt = timeBias - dt;
					while (dt < 0)
						dt += 24;

					String stime = "" + dt;

					paint.setShadowLayer(0, 0, 0, 0);

					paint.setColor(0xFFBBBBBB);
					paint.setTextSize(fontSize);
					paint.getTextBounds(stime, 0, stime.length(), bounds);

                    paint.setTypeface(font);
					// The baseline is y=h, so the label sits in the bottom margin, centered under
					// the bar.
					canvas.drawText(stime, (ww - bounds.width()) / 2 + x - bounds.left, h, paint);
				}
			} catch (Exception e) {
			}
		}

		int nameSize = (int)(fontSize * 1.3);

		paint.setTypeface(font);
		paint.setTextSize(nameSize);
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(1);
		paint.setStyle(Style.FILL);
		// The polluant name is drawn top-left with its baseline at nameSize, inside the 2*fontSize
		// top margin.
		canvas.drawText(polluantName, 0, nameSize, paint);

		return picture;
	}

    /**
     * @param json Json object
     * @param p the key name of a json object/array
     * @return a map
     */
    public static Map<Integer, Integer> getValues(JSONObject json, String p) {
		// Returns an empty map when key p is absent. If an array element fails to parse, the outer
		// catch returns the entries already put.
		Map<Integer, Integer> values = new LinkedHashMap<Integer, Integer>();

		if (json.has(p)) {
			try {
				// optJSONArray tells the array form, where the index is the hour, apart from the
				// object form, whose keys are hour strings.
				if (json.optJSONArray(p) != null) {
					JSONArray graph = json.getJSONArray(p);

					for (int i = 0; i < graph.length(); ++i) {
						int v = graph.getInt(i);
						values.put(i, v);
					}
				} else {
					JSONObject graph = json.getJSONObject(p);

					Iterator i = graph.keys();
					while (i.hasNext()) {
						String k = i.next().toString();

						try {
							int v = graph.getInt(k);

							// Keys or values that aren't integers throw here, and only that entry
							// is skipped.
							int t = Integer.parseInt(k);
							
							values.put(t, v);
						} catch (Exception e) {
							// field is not an integer
						}
					}
					
		            // sort entries by value
					List<Map.Entry<Integer, Integer>> list = new LinkedList<Map.Entry<Integer, Integer>>( values.entrySet() );
                    // Entries are ordered ascending by value, and the LinkedHashMap below keeps
                    // that order for callers that iterate it.
                    Collections.sort( list, new Comparator<Map.Entry<Integer, Integer>>()
                    {
                        public int compare( Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2 )
                        {
                            return (o1.getValue()  - o2.getValue());
                        }
                    } );

		            // copy data to a sorted map
		            Map<Integer, Integer> dateSorted = new LinkedHashMap<Integer, Integer>();
                    for (Map.Entry<Integer, Integer> entry : list)
                    {
						dateSorted.put(entry.getKey(), entry.getValue());
					}
		            
		            values = dateSorted;
				}
			} catch (Exception e) {
                XLog.nope();
            }
		}
		return values;
	}
}
