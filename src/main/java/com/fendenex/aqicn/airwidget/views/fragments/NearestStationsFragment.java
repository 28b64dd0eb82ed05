/*
 * Lists the stations in the widget's stored "nearest" array and lets the user pick one as the
 * widget's city. setupView turns each JSON entry into a CityRecord with its names, pollutant and
 * AQI value and passes the list to a CitySelectionAdapter. It runs on view creation and on every
 * refresh after the settings reload. A tap stores the chosen entry's "u", "nlo" and "nna" fields,
 * plus "k" when present, in AqiSettings, then reloads the model and goes back to the first page
 * with fresh AQI data.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fendenex.aqicn.airwidget.China.CitySelectionAdapter;
import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.model.CityRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearestStationsFragment extends RefreshableFragment implements
		AdapterView.OnItemClickListener {
	// ===========================================================
	// Constants
	// ===========================================================

	private View mView = null;
	private boolean mSettingsUpdated = false;
	private AppModel model = null;

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Factory method to create a new nearest stations fragment
	 * 
	 * @param widgetID
	 *            Widget the fragment belongs to
	 * @return A new instance of NearestStationsFragment
	 */
	public static final NearestStationsFragment newInstance(int widgetID) {
		NearestStationsFragment f = new NearestStationsFragment();
		Bundle b = new Bundle(1);
		b.putInt("widgetID", widgetID);

		f.setArguments(b);

		return f;
	}

	/** Empty constructor as per the Fragment documentation */
	public NearestStationsFragment() {
		this.model = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the arguments set by newInstance.
		this.model = new AppModel(getActivity(), getArguments()
				.getInt("widgetID"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout container
		View rootView = inflater.inflate(R.layout.fragment_nearest_stations,
				container, false);
		this.mView = rootView;

		this.setupView();

		return rootView;
	}

	@Override
	public void onRefreshFragment(boolean onStart) {
		XLog.nope();
		// Runs on both start and resume, unlike the map fragment, so the list always reflects
		// freshly reloaded settings.
		this.model.reloadSettings();
		this.setupView();
	}

	private void setupView() {
		if (this.model != null) {

			ArrayList<CityRecord> nearStations = new ArrayList<CityRecord>();

			// A malformed entry throws and ends the loop, but the entries parsed before it are
			// kept because the list is shown after the catch; with no stored AQI the list is
			// empty.
			try {
				if (this.model.settings().getAQI() != null) {
					JSONArray nearest = this.model.settings().getAQI()
							.getJSONArray("nearest");
					for (int idx = 0; idx < nearest.length(); idx++) {
						JSONObject obj = nearest.getJSONObject(idx);
						String en = obj.getString("nlo");
						String cn = obj.getString("nna");
						String pol = obj.getString("pol");

						CityRecord city = CityRecord.createStation(obj, en,
								cn, pol);
						city.setAQI(obj.getString("v"), obj.getString("t"));

						nearStations.add(city);
					}
				}
			} catch (Exception e) {
				XLog.nope();
			}

			initListAdapter(nearStations);
		}
	}

	private void initListAdapter(ArrayList<CityRecord> list) {
		CitySelectionAdapter stationsAdapter = new CitySelectionAdapter(
				this.model.activity(), android.R.layout.simple_list_item_2,
				list, true);
		stationsAdapter.setDefaultLayout(R.layout.list_cityitem);
		ListView listView = (ListView) mView.findViewById(R.id.citylist);
		listView.setOnItemClickListener(this);
		listView.setAdapter(stationsAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		try {
			XLog.nope();
			JSONArray nearest = this.model.settings().getAQI()
					.getJSONArray("nearest");
			JSONObject obj;
			// Uses the row id as the index into the stored "nearest" array, so it relies on the
			// adapter's ids following the order in which setupView read the entries.
			obj = nearest.getJSONObject((int) id);
			AqiSettings.setCity(this.getActivity(), this.model.id(),
					obj.getString("u"), obj.getString("nlo"),
					obj.getString("nna"));
			// A failure while storing the key is caught on its own, so the city stored above is
			// still applied and reloaded.
			try {
				if (obj.has("k")) {
					AqiSettings.setCityKey(this.getActivity(), this.model.id(),
							obj.getString("k"));
				}
			} catch (Exception e) {
				XLog.nope();
			}
			XLog.nope();
			// Settings are reloaded before the foreground AQI reload so that it uses the newly
			// stored city.
			this.model.reloadSettings();
			XLog.nope();
			this.model.reloadAqiForegroundAndGotoFirstPage();
		} catch (Exception e) {
			XLog.nope();
		}
	}

	@Override
	public String getFragmentName() {
		return "NearestStations";
	}

}
