/*
 * Draws the station's history graphs into two image views: a stack of AQI pollutant graphs and a
 * stack of weather graphs. init sizes both views with tall placeholder bitmaps. render reads the
 * AQI JSON from the model's settings and starts background tasks that call genPollutantsGraph. The
 * weather task is started only from the pollutant task's completion callback, so the weather stack
 * is built after the AQI stack is shown.
 */
package com.fendenex.aqicn.airwidget.views.subviews;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.graphics.AirQualityGraph;
import com.fendenex.aqicn.airwidget.model.AppModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class GraphView {

	// Manages the history graphs for pollutants and meteo 
	
	private View view;
	private DisplayMetrics metrics;
	AppModel model;
	
	public GraphView(AppModel _model, View _view, DisplayMetrics _metrics) {
		this.model = _model;
		this.view = _view;
		this.metrics = _metrics;
	}
	
	/**
	 * The placeholders are one pixel wide but as tall as the final stacks. At density 2.0 a graph
	 * is (int)176.5 = 176 px, which gives 880 px for five AQI graphs and 528 px for three weather
	 * graphs.
	 */
	public void init() {
		try {
			ImageView graphicsAQI = (ImageView)view.findViewById(R.id.graphicsAQI);
			if (graphicsAQI==null) return;
			ImageView graphicsMET = (ImageView)view.findViewById(R.id.graphicsMET);
			if (graphicsMET==null) return;
			// reserve room for up to 5 AQI graphs and 3 meteo graphs
			float densityScale = metrics.density;
			int gh = (int) (densityScale * 88 + 0.5f);  // height of a single graph in pixels
			graphicsAQI.setImageBitmap(Bitmap.createBitmap(1, gh*5, Bitmap.Config.ARGB_8888));
			graphicsMET.setImageBitmap(Bitmap.createBitmap(1, gh*3, Bitmap.Config.ARGB_8888));
		} catch( OutOfMemoryError e ) {
			XLog.nope();
		} catch( Exception e ) {
			XLog.nope();
			e.printStackTrace();
		}  
	}
	
	public void render() {
		try {
			// called to refresh the graphics on the main activity
			final ImageView graphicsAQI = (ImageView)view.findViewById(R.id.graphicsAQI);
			if (graphicsAQI==null) return;		
			final ImageView graphicsMET = (ImageView)view.findViewById(R.id.graphicsMET);
			if (graphicsMET==null) return;
			
			JSONObject aqi = model.settings().getAQI();
			
			// With no data loaded, both views get a 1x1 bitmap so old graphs are cleared.
			if (aqi==null) {				
				graphicsAQI.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
				graphicsMET.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
				return;
			}
			
			final int w = metrics.widthPixels-25;  // graph width in pixels
			float densityScale = metrics.density;
			final int fontSize = (int) (densityScale * 10 + 0.5f);
			final int h = (int) (densityScale * 88 + 0.5f);  // graph height in pixels
			
			// the AQI graphs are rendered first, then the meteo graphs
		    class PollutantGraphRendering extends AsyncTask<GraphView,Void,Bitmap> {
		        @Override
		        protected Bitmap doInBackground(GraphView... graphViews) {
		            return GraphView.this.genPollutantsGraph(model, aqi, w, h, fontSize, true);
		        }

		        /**
		         * onPostExecute runs on the UI thread, so the image view can be updated here.
		         */
		        @Override
		        protected void  onPostExecute(Bitmap bmp) {
		            graphicsAQI.setImageBitmap(bmp);
		            graphicsAQI.invalidate();
		            XLog.nope();
				    class WeatherGraphRendering extends AsyncTask<GraphView,Void,Bitmap> {
				        @Override
				        protected Bitmap doInBackground(GraphView... graphViews) {
				            return GraphView.this.genPollutantsGraph(model, aqi, w, h, fontSize, false);
				        }

				        @Override
				        protected void  onPostExecute(Bitmap bmp) {
				            graphicsMET.setImageBitmap(bmp);
				            XLog.nope();
				        }
				    }
				    new WeatherGraphRendering().execute(new GraphView[0]);
		        }
		    }
		    new PollutantGraphRendering().execute(new GraphView[0]);
		} catch( OutOfMemoryError e ) {
			XLog.nope();
		} catch( Exception e ) {
			XLog.nope();
			XLog.nope();
			XLog.nope();
			XLog.nope();
			XLog.nope();
			e.printStackTrace();
		}  

	}
	
	/**
	 * Returns a bitmap w pixels wide with one graph for each series in aqi["historic"] whose kind
	 * matches showAQI: the six AQI keys, or t, w and h. An error on one series only drops that
	 * graph. An error while stacking returns a 1x1 bitmap instead.
	 */
	final Bitmap  genPollutantsGraph( AppModel model, JSONObject aqi, int w, int h, int fontSize, boolean showAQI ){
		Bitmap bmp;
		try {
			
			// The gap between stacked graphs is a tenth of a graph's height.
			int vs = h / 10;
			
			String[] pollutants = { "PM2.5", "PM10", "O3",  "no2", "so2", "co", "t", "w", "h" };
			int[] pollutantNames = { R.string.pm25_aqi, R.string.pm10_aqi, R.string.ozone_aqi, R.string.no2_aqi, R.string.so2_aqi, R.string.co_aqi, R.string.temp, R.string.wind, R.string.humidity };
			boolean[] pollutantisAQI = { true, true, true, true, true, true, false, false, false };
			
			// first build the vector of bitmaps for each graph
			ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
			
			for( int n=0; n<pollutants.length; ++n ) {
				String p = pollutants[n];
				// The series kind comes from the parallel pollutantisAQI flags, so the three
				// arrays must stay index-aligned.
				if (pollutantisAQI[n]!=showAQI) continue;
				try {
					JSONObject perl = aqi.getJSONObject("historic");
					String utime = aqi.getString("time");
					// The hour of this shifted time is passed to the graph generator. A
					// non-numeric "time" throws here and drops the series.
					Date d = new Date((Long.parseLong(utime) + 7200 - 3600) * 1000);
					int uhour = d.getHours();
					if( perl.has(p) ) {

						Bitmap bmp1 = AirQualityGraph.gen(
								AirQualityGraph.getValues( perl, p ),
								w, h, fontSize, uhour, model.activity().getString(pollutantNames[n]), p);
						// Shrink to the same height
						bmp1 = Bitmap.createScaledBitmap(bmp1, w, h, true);
						bitmaps.add(bmp1);
					}
				} catch( OutOfMemoryError e ) {
					XLog.nope();
					XLog.nope();
					XLog.nope();
					XLog.nope();
					XLog.nope();
					e.printStackTrace();
				} catch( Exception e ) {
					XLog.nope();
					XLog.nope();
					XLog.nope();
					XLog.nope();
					XLog.nope();
				}
			}
	
			int b = bitmaps.size();
			// For b graphs the height is b heights plus b-1 gaps. With h=176, vs=17 and b=3 this
			// gives 528+34=562. With b=0 the formula gives -17, and max raises it to 1.
			int H = Math.max(1, h*b + vs*(b-1));
			
			bmp = Bitmap.createBitmap(w, H, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			Paint p = new Paint();
			int y = 0;
			for (Iterator<Bitmap> i = bitmaps.iterator(); i.hasNext();) {
				Bitmap bsrc = i.next();
				canvas.drawBitmap(bsrc, 0, y, p);
				y += h + vs;
				// Each source bitmap is recycled once it is drawn into the stack, so it must not
				// be used afterwards.
				bsrc.recycle();
			}
		} catch( OutOfMemoryError e ) {
			XLog.nope();
			XLog.nope();
			XLog.nope();
			XLog.nope();
			XLog.nope();
			e.printStackTrace();
			bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}  catch( Exception e ) {
			XLog.nope();
			XLog.nope();
			XLog.nope();
			XLog.nope();
			XLog.nope();
			e.printStackTrace();
			bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		return bmp;
	}

	
}
