/*
 * Shows air quality stations on an osmdroid map inside a pager fragment. onCreateView inflates the
 * map, restores the zoom and scroll saved by onPause, attaches an icon overlay and builds
 * MapMarkers from the widget's stored "nearest" stations. Each scroll or zoom, debounced by 100
 * ms, asks MapMarkers to load stations for the visible box, but only while the fragment is shown;
 * otherwise the request waits for onFragmentNavigation. Loaded data comes back through
 * onMapMarkerLoaded, which adds markers and may start an ad or show an HTML message.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.views.map.MapMarkers;
import com.fendenex.aqicn.airwidget.views.map.MapSortedOverlay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

public class MapViewFragment extends RefreshableFragment {
	// ===========================================================
	// Constants
	// ===========================================================

	public final static String PREFS_NAME = "com.fendenex.aqicn.osm.prefs";
	/**
	 * Keys under PREFS_NAME that hold the map's last scroll offset and zoom level, written in
	 * onPause and read in setupMapView.
	 */
	public final static String PREFS_SCROLL_X = "scrollX";
	public final static String PREFS_SCROLL_Y = "scrollY";
	public final static String PREFS_ZOOM_LEVEL = "zoomLevel";

	private MapMarkers mMarkers = null;
	private SharedPreferences mPrefs = null;
	private MapView mMapView = null;
	private View mView = null;
	private MapSortedOverlay mMapIconOverlay = null;
	/**
	 * mFragmentShown mirrors pager visibility from onFragmentNavigation; mPendingMarkerUpdate
	 * records that a marker update was skipped while hidden and must run once shown.
	 */
	private boolean mFragmentShown = false;
	private boolean mPendingMarkerUpdate = false;
	private AppModel model = null;
	/**
	 * Guards setupAdMob so that an ad is requested at most once per fragment instance, whether the
	 * settings or the loaded data trigger it.
	 */
	private boolean mAdMobInitialized = false;

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Factory method to create a new map fragment
	 * 
	 * @param widgetID
	 *            Widget the fragment belongs to
	 * @param position
	 *            Position to set the fragment in the pager
	 * @return A new instance of MapViewFragment
	 */
	public static final MapViewFragment newInstance(int widgetID, int position) {

		MapViewFragment f = new MapViewFragment();
		Bundle b = new Bundle(1);
		b.putInt("widgetID", widgetID);
		b.putInt("position", position);

		f.setArguments(b);

		return f;
	}

	/** Empty constructor as per the Fragment documentation */
	public MapViewFragment() {
		model = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built from the widget id in the arguments, so the fragment must be created through
		// newInstance, or getArguments() returns null.
		model = new AppModel(getActivity(), getArguments().getInt("widgetID"));
		setPosition(getArguments().getInt("position"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout container
		View rootView = inflater.inflate(R.layout.fragment_map_view, container,
				false);
		mView = rootView;
		mMapView = (MapView) rootView.findViewById(R.id.mapview);

		// Setup the map
		setupMapView();

		// Runs after setupMapView because MapMarkers receives mMapView and the overlay created
		// there; false keeps the restored viewport instead of zooming to the stations.
		addMarkers(false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		// We need to store the current state
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putInt(PREFS_SCROLL_X, mMapView.getScrollX());
		edit.putInt(PREFS_SCROLL_Y, mMapView.getScrollY());
		edit.putInt(PREFS_ZOOM_LEVEL, mMapView.getZoomLevel());
		edit.commit();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void setupMapView() {
		XLog.nope();
		try {
			// Setup map
			Context context = getActivity();
			mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			// Set Mapnik as default map
			mMapView.setTileSource(TileSourceFactory.MAPNIK);

			// MapView displays a zoom control on the map
			mMapView.setBuiltInZoomControls(true);
			mMapView.setMultiTouchControls(true);

			// Center map with previous position
			mMapView.getController().setZoom(mPrefs.getInt(PREFS_ZOOM_LEVEL, 1));
			mMapView.scrollTo(mPrefs.getInt(PREFS_SCROLL_X, 0),
					mPrefs.getInt(PREFS_SCROLL_Y, 0));

			// Add the Icon overlay
			mMapIconOverlay = new MapSortedOverlay(context);
			mMapView.getOverlays().add(mMapIconOverlay);

			// Call the default options menu of this fragment
			setHasOptionsMenu(true);

			// Setup all other events
			setupEventListener();
			
			// When the settings enable map ads they are requested here; otherwise only loaded data
			// carrying an "ad" entry requests them.
			if (model.settings().hasMapAds()) {
				setupAdMob(mView);
			}
			
			// An empty message hides the ad text view until loaded data supplies one.
			setupAdText(mView, "");
		} catch (Exception e) {
			XLog.nope();
		}

		XLog.nope();
	}

	private void setupAdMob(View view) {
		// Admob setup, done only once
		try {
			if (mAdMobInitialized) {
				XLog.nope();
			} else {
				mAdMobInitialized = true;
				XLog.nope();
				AdView adview = (AdView) view.findViewById(R.id.adMapView);
				AdRequest adRequest = new AdRequest();
				adview.loadAd(adRequest);
			}
		} catch (Exception e) {
			XLog.nope();
		}
	}

	private void setupAdText(View view, String info) {
		// Shows the ad text, or hides it when empty
		try {
			WebView extraInfo = (WebView) view
					.findViewById(R.id.mapview_adtext);
			if (info.length()==0) {
				extraInfo.setVisibility(View.GONE);
			} else {
				extraInfo.setVisibility(View.VISIBLE);
				// DEVINFOX is replaced before DEVINFO because DEVINFO is its prefix; in the other
				// order "DEVINFOX" would become the device-id text followed by a stray X.
				extraInfo.loadDataWithBaseURL(null, info.replaceAll("LANG",
						Util.getUrlEncodedLang()).replaceAll("DEVINFOX",
						Util.getUrlExtraInfo(getActivity())).replaceAll(
						"DEVINFO", Util.getUrlExtraInfoWithDevId(getActivity())),
						"text/html", "utf-8", null);
			}
		} catch (Exception e) {
			XLog.nope();
		}
	}

	private void setMapBoundingBox(final BoundingBoxE6 bounds) {

		// A zero height means the map has not been laid out yet, and zoomToBoundingBox needs the
		// view's size to choose a zoom.
		int height = mMapView.getScreenRect(null).height();
		if (height > 0) {
			XLog.nope();
			mMapView.zoomToBoundingBox(bounds);
			mMapView.invalidate();
			updateMarkers();
		} else {
			// The map is not laid out yet: zoom once it is
			final ViewTreeObserver vto1 = mMapView.getViewTreeObserver();
			// The listener runs on the next layout pass, zooms once and then removes itself, so
			// later layouts do not reset the viewport; the removal method was renamed at Jelly
			// Bean, which is why the version is checked.
			vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					XLog.nope();
					try {
						mMapView.zoomToBoundingBox(bounds);
						mMapView.invalidate();
						updateMarkers();
					} catch (Exception e) {
						XLog.nope();
					}
					ViewTreeObserver vto2 = mMapView.getViewTreeObserver();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						vto2.removeGlobalOnLayoutListener(this);
					} else {
						vto2.removeOnGlobalLayoutListener(this);
					}
				}
			});
		}
	}

	/**
	 * With reload true the map zooms to the markers' bounds, which in turn requests markers for
	 * the new view. A null stored AQI or a missing "nearest" array leaves mMarkers as it was, or
	 * creates an empty set if there was none.
	 */
	public void addMarkers(boolean reload) {
		XLog.nope();
		if (this.model == null) {
			// No model
			XLog.nope();
			return;
		} else {
			try {
				if (this.model.settings().getAQI() != null) {
					JSONArray nearest = this.model.settings().getAQI()
							.getJSONArray("nearest");					
					mMarkers = new MapMarkers(this.model, this.mMapView, this.mMapIconOverlay, nearest);
					if (reload) {
						this.setMapBoundingBox(mMarkers.getBounds());
					}
				} else {
					XLog.nope();
				}
			} catch (Exception e) {
				XLog.nope();
				e.printStackTrace();
			}
			// Without data or its "nearest" list the map starts empty; scrolling and zooming
			// still load the stations in view.
			if (mMarkers == null)
				mMarkers = new MapMarkers(this.model, this.mMapView, this.mMapIconOverlay, new JSONArray());
		}
	}
	
	@Override
	public void onMapMarkerLoaded(String data) {
		try {
			TextView infoText = (TextView) mView
					.findViewById(R.id.mapview_infotext);
			if (infoText != null) {
				infoText.setVisibility(View.INVISIBLE);
			}
			if (data != null) {
				XLog.nope();
				JSONObject obj = new JSONObject(data);
				mMarkers.addMarkers(obj);
				if (obj.has("ad")) {
					this.setupAdMob(mView);
				}
				if (obj.has("msg")) { 
					this.setupAdText(mView,obj.getString("msg"));
				}
			}
		} catch (Exception e) {
			XLog.nope();
			e.printStackTrace();
		}
		mMapView.invalidate();
	}

	private void updateMarkers() {
		// A hidden fragment only flags the update, and onFragmentNavigation replays it, so a map
		// moved or zoomed while off-screen still loads stations once it is shown.
		if (!this.mFragmentShown) {
			// Update later, when the fragment is shown
			XLog.nope();
			this.mPendingMarkerUpdate = true;
		} else {
			this.mPendingMarkerUpdate = false;
			TextView infoText = (TextView) mView
					.findViewById(R.id.mapview_infotext);
			if (infoText != null) {
				infoText.setText(R.string.loading_data);
				infoText.setVisibility(View.VISIBLE);
			}
			// Requests stations for the visible bounding box at the current zoom;
			// onMapMarkerLoaded hides the loading text shown above.
			this.mMarkers.updateMarkers(this.model.activity(),
					mMapView.getBoundingBox(), mMapView.getZoomLevel());
		}
	}
	
	@Override
	public void onFragmentNavigation(boolean shown) {
		this.mFragmentShown = shown;
		XLog.nope();
		if (shown && this.mPendingMarkerUpdate) {
			this.updateMarkers();
		}
	}
	
	private void setupEventListener() {
		// DelayedMapListener waits 100 ms after the last event, so a drag or pinch causes one
		// update rather than one per step.
		mMapView.setMapListener(new DelayedMapListener(
				new MapListener() {

					@Override
					public boolean onZoom(ZoomEvent e) {
						updateMarkers();
						return true;
					}

					@Override
					public boolean onScroll(ScrollEvent e) {
						updateMarkers();
						return true;
					}

				}, 100));
	}
	
	@Override
	public void onRefreshFragment(boolean onStart) {
		// Only a resume reloads settings and rebuilds the markers, zooming to the stations; at
		// start the markers were already added by onCreateView.
		if (!onStart) { // On resume
			XLog.nope();
			this.model.reloadSettings();
			this.addMarkers(true);
		}
	}
	
	@Override
	public String getFragmentName() {
		return "MapView";
	}

}
