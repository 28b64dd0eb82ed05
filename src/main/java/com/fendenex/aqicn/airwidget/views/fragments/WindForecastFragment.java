/*
 * Shows the wind forecast for one widget as a list. onCreate builds an AppModel from the widget ID
 * in the fragment arguments. setupView runs when the view is created and again on each refresh
 * after settings are reloaded. It parses the stored forecast string into ForecastRecord objects
 * and hands them to a WindForecastAdapter on the citylist ListView. After parsing, every record is
 * given the largest gust seen as a shared maximum.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.common.i18n;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.model.ForecastRecord;
import com.fendenex.aqicn.airwidget.views.adapters.WindForecastAdapter;

import java.util.ArrayList;

public class WindForecastFragment extends RefreshableFragment {

  private AppModel model = null;
  private View mView;
  private boolean mSettingsUpdated = false;

  public WindForecastFragment() {
    model = null;
  }

  /**
   * Returns a new instance of this fragment for the given widget ID.
   */
  public static final WindForecastFragment newInstance(int widgetID) {
    WindForecastFragment fragment = new WindForecastFragment();
    Bundle bundle = new Bundle(1);
    bundle.putInt("widgetID", widgetID);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This only works for fragments built through newInstance, since a plain construction has no
    // arguments bundle.
    model = new AppModel(getActivity(), this.getArguments().getInt("widgetID"));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_wind_forecast, container, false);

    mView = rootView;
    setupView();

    return rootView;
  }

  @Override
  public void onRefreshFragment(boolean onStart) {
    XLog.nope();
    // reload settings first
    model.reloadSettings();
    setupView();
  }

  private void setupView() {
    if (model != null) {
      ArrayList<ForecastRecord> forecastList = new ArrayList<ForecastRecord>();
      try {
        boolean useCelcius = model.settings().useCelcius();
        String forecast = model.settings().getWeatherForecast();
        // A null forecast leaves the list empty, and the empty list still goes to the adapter,
        // which clears the display.
        if (forecast != null) {

          // Records are separated by ';' and fields by ','. The fields are time, speed, gust,
          // direction and an optional temperature; speed, gust and temperature are stored in
          // tenths.
          String[] recordArray = forecast.split(";");
          long put = 0;
          // Starting at 1.0 keeps the shared maximum at 1 or more, even when every gust is calm.
          float maxWind = 1.0f;
          for (String record : recordArray) {
            String[] elements = record.split(",");
            long time = Long.parseLong(elements[0]);
            // For example, a raw value of 253 becomes 25.3.
            float windSpeed = Float.parseFloat(elements[1]) / 10.0f;
            float windGust = Float.parseFloat(elements[2]) / 10.0f;
            float windDirection = Float.parseFloat(elements[3]);
            float temperature;
            if (elements.length > 4) {
              // we have weather too
              temperature = Float.parseFloat(elements[4]) / 10.0f;
            } else {
              // -273 marks a record with no temperature. It is still converted like any other
              // value when Fahrenheit is selected.
              temperature = -273;
            }
            if (!useCelcius) {
              temperature = i18n.convertToFahrenheit(temperature);
            }
            if (maxWind < windGust)
              maxWind = windGust;
            // Each stored time is the running sum of the raw times so far. Raw times 100 and 20
            // become 100 and 120, and put ends at 120.
            ForecastRecord forecastRecord = ForecastRecord.create(time + put, windSpeed, windGust, windDirection, temperature, useCelcius);
            forecastList.add(forecastRecord);
            put += time;
          }
          // force the max wind speed to be the shared one
          XLog.nope();
          for (ForecastRecord forecastRecord : forecastList) {
            forecastRecord.setMaxWind(maxWind);
          }
        }
      } catch (Exception e) {
        XLog.nope();
      }

      initListAdapter(forecastList);
    }
  }


  /// Init list adapter with data content
  private void initListAdapter(ArrayList<ForecastRecord> list) {

    WindForecastAdapter arrayAdapter = new WindForecastAdapter(model.activity(),
        android.R.layout.simple_list_item_2,
        list, true);
    // Rows are drawn with the forecast item layout rather than the simple two-line layout passed
    // to the constructor.
    arrayAdapter.setDefaultLayout(R.layout.list_windforecastitem);

    // init list adapter
    ListView lv1 = (ListView) mView.findViewById(R.id.citylist);
    lv1.setAdapter(arrayAdapter);
  }


  @Override
  public String getFragmentName() {
    return "WindForecast";
  }

}
