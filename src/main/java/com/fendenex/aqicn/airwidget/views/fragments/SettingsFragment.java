/*
 * Builds and drives the settings page for one widget, whose ID arrives in the fragment arguments.
 * An AppModel created in onCreate holds the stored settings. setupView copies those settings into
 * the labels, toggles, threshold box and transparency bar, and shows or hides whole rows depending
 * on the widget view, the city's native name and auto-location. User input comes back through
 * onClick, the threshold watcher and the seek-bar listener, which write into model.settings() and
 * then redraw this page or other views as needed. Picking a city runs a separate activity, and
 * onActivityResult stores that choice and reloads the air-quality data.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fendenex.aqicn.airwidget.China.CitySelectionActivity;
import com.fendenex.aqicn.airwidget.China.InfoActivity;
import com.fendenex.aqicn.airwidget.China.MainActivity;
import com.fendenex.aqicn.airwidget.China.R;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.common.Conf;

import org.json.JSONObject;

public class SettingsFragment extends RefreshableFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

  /**
   * Stays null until onCreate runs, and setupView does nothing while it is null.
   */
  private AppModel model = null;
  private View mView;
  private boolean mSettingsUpdated = false;
  /**
   * Kept so that setupView can detach the watcher it added on an earlier pass before it attaches a
   * new one.
   */
  private TextWatcher mThresholdWatcher = null;

  public SettingsFragment() {
    model = null;
  }

  /**
   * Returns a new instance of this fragment for the given widget ID.
   */
  public static final SettingsFragment newInstance(int widgetID) {
    SettingsFragment fragment = new SettingsFragment();
    Bundle bundle = new Bundle(1);
    // onCreate reads this key back, so a fragment made with the plain constructor has no arguments
    // and fails there.
    bundle.putInt("widgetID", widgetID);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    model = new AppModel(getActivity(), this.getArguments().getInt("widgetID"));
    // The shared cache can be older than the stored settings, which the restored threshold box
    // would otherwise write back.
    model.reloadSettings();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_aqi_settings, container, false);

    mView = rootView;
    rootView.findViewById(R.id.act_viewgraph).setOnClickListener(this);
    rootView.findViewById(R.id.act_viewmap).setOnClickListener(this);
    rootView.findViewById(R.id.act_selectcity).setOnClickListener(this);
    rootView.findViewById(R.id.act_about).setOnClickListener(this);
    rootView.findViewById(R.id.act_contact).setOnClickListener(this);
    rootView.findViewById(R.id.act_reload).setOnClickListener(this);
    rootView.findViewById(R.id.act_shareapp).setOnClickListener(this);
    rootView.findViewById(R.id.act_rate).setOnClickListener(this);
    // onCreate has already run by now, so the model exists and setupView fills in the controls.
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
      int stringId;
      // metrics selection
      TextView tv = (TextView) mView.findViewById(R.id.setting_metrics);
      if (model.settings().useCelcius()) {
        stringId = R.string.display_unit_celcius;
      } else {
        stringId = R.string.display_unit_fahrenheit;
      }
      tv.setText(getString(stringId));
      tv.setOnClickListener(this);
      // pinyin selection
      TextView tv2 = (TextView) mView.findViewById(R.id.setting_pinyin);
      // The pinyin row only appears for cities that have a native-script name.
      if (model.settings().hasNativeName()){
        mView.findViewById(R.id.pinyinSettingLayout).setVisibility(View.VISIBLE);
        String mode;
        if (model.settings().usePinyin()){
          mode = getString(R.string.display_city_hanzi);
        } else {
          mode = getString(R.string.display_city_pinyin);
        }
        tv2.setText(mode);
        tv2.setOnClickListener(this);
      } else {
        mView.findViewById(R.id.pinyinSettingLayout).setVisibility(View.GONE);
      }

      // auto locate
      ToggleButton tb = (ToggleButton) mView.findViewById(R.id.act_toggleAutolocate);
      tb.setOnClickListener(this);
      // setChecked does not fire the click listener, so restoring the state here writes nothing
      // back.
      tb.setChecked(model.settings().useAutolocate());

      // The notification and transparency rows apply only when the model is a widget view.
      if (model.isWidgetView()) {
        mView.findViewById(R.id.notificationSettingLayout).setVisibility(View.VISIBLE);

        // notification on / off
        ToggleButton tbNotification = (ToggleButton) mView.findViewById(R.id.act_toggleNotification);
        tbNotification.setOnClickListener(this);
        boolean tState = model.settings().useNotification();
        tbNotification.setChecked(tState);
        XLog.nope();
        // The threshold box shows only while notifications are on. The notification toggle in
        // onClick updates this same visibility.
        mView.findViewById(R.id.notificationThresholdLayout).setVisibility(tState ? View.VISIBLE : View.GONE);
        final EditText editor = ((EditText) mView.findViewById(R.id.notificationThresholdEditbox));
        // Setting the text runs any watcher still attached from an earlier pass. That watcher
        // finds the value equal to the stored one and writes nothing.
        editor.setText("" + model.settings().notificationThreshold());
        // Each refresh replaces the watcher it added before, so one watcher stays.
        editor.removeTextChangedListener(mThresholdWatcher);
        editor.addTextChangedListener(mThresholdWatcher = new TextWatcher() {

          @Override
          public void afterTextChanged(Editable arg0) {
            // Each edit that parses is stored, so typing 150 into an empty box stores 1, then 15,
            // then 150. Text that does not parse, such as an empty box, is ignored and leaves the
            // stored threshold unchanged.
            try {
              String str = ((EditText) mView.findViewById(R.id.notificationThresholdEditbox)).getText().toString();
              int threshold = Integer.parseInt(str);
              if (model.settings().notificationThreshold() != threshold) {
                model.settings().setNotificationThreshold(threshold);
                XLog.nope();
              }
            } catch (Exception e) {
            }
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count,
                                        int after) {
          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before,
                                    int count) {
          }


        });

      } else {
        mView.findViewById(R.id.notificationSettingLayout).setVisibility(View.GONE);
      }

      // transparency level
      if (!Util.isMsPhone() && model.isWidgetView()) {
        mView.findViewById(R.id.transparencySettingLayout).setVisibility(View.VISIBLE);
        SeekBar seekBar = ((SeekBar) mView.findViewById(R.id.transparencyBar));
        seekBar.setProgress(model.settings().transparency());
        seekBar.setOnSeekBarChangeListener(this);
      } else {
        mView.findViewById(R.id.transparencySettingLayout).setVisibility(View.GONE);
      }

      setupGeolocView(mView);
    }
  }

  private void setupGeolocView(View view) {
    TextView geolocTextView = (TextView) view.findViewById(R.id.act_geolocinfo);
    View geolocExplainView = view.findViewById(R.id.act_geolocexplain);
    // getAQI may return null, and the geoinfo lookup below checks for that.
    JSONObject aqi = model.settings().getAQI();
    String geoInfo = "";
    // With auto-locate off, geoInfo stays empty, so the explanation view is shown instead of a
    // location.
    if (model.settings().useAutolocate()) {
      if (aqi != null && aqi.has("geoinfo")) {
        try {
          geoInfo = aqi.getString("geoinfo");
        } catch (Exception e) {
        }
      }

      try {
        // geolocation status: 2 = no provider, 1 = timeout, 3 = resolving name
        int id = model.settings().getGeoInfoErrorStringID();
        // A known status code replaces the resolved place text with a message. Any other code
        // keeps whatever geoinfo held.
        if (id == 2) {
          geoInfo = getString(R.string.geoloc_error_noprovider);
        } else if (id == 1) {
          geoInfo = getString(R.string.geoloc_error_timeout);
        } else if (id == 3) {
          geoInfo = getString(R.string.geoloc_resolution_ongoing);
        }
      } catch (Exception e) {}
    }

    // An empty string and "-" both count as no location. Otherwise the text is rendered as HTML
    // and shown in place of the explanation.
    if (geoInfo.length() != 0 && geoInfo.compareTo("-") != 0) {
      geolocTextView.setText(Html.fromHtml(geoInfo));
      geolocTextView.setVisibility(View.VISIBLE);
      geolocExplainView.setVisibility(View.GONE);
    } else {
      geolocTextView.setVisibility(View.GONE);
      geolocExplainView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Only user drags are saved. The setProgress call in setupView fires this listener with
    // fromUser false, so refreshing the view does not write the stored value back.
    if (fromUser) {
      XLog.nope();
      model.settings().setTransparency(seekBar.getProgress());
      mSettingsUpdated = true;
    }

  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onClick(View v) {

    XLog.nope();
    // This one handler serves every listener registered here. That includes the unit and pinyin
    // labels and the toggles that setupView wires up.
    switch (v.getId()) {
      case R.id.act_viewgraph:
        // The model's URL name is URL-encoded into the query string.
        model.launchBrowser("http://airindex.example/?city=" + Util.urlEncode(model.urlname()));
        break;
      case R.id.act_viewmap:
        model.launchBrowser("http://airindex.example/?map&city=" + Util.urlEncode(model.urlname()));
        break;
      case R.id.act_selectcity:
        Intent citySelectionIntent = new Intent(getActivity(), CitySelectionActivity.class);
        citySelectionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, model.id());
        citySelectionIntent.putExtra("pinyin", model.settings().usePinyin());
        // The result comes back in onActivityResult, which checks the extras but not the request
        // code.
        startActivityForResult(citySelectionIntent, 0);
        break;
      case R.id.act_about:
        Intent intent = new Intent(getActivity(), InfoActivity.class);
        startActivity(intent);
        // The host activity is closed unless the model's ID equals MainActivity.widgetID.
        if (model.id() != MainActivity.widgetID)
          getActivity().finish();
        break;
      case R.id.act_contact:
        model.launchBrowser(Conf.MORE_INFO_FEEDBACK);
        break;
      case R.id.act_reload:
        model.reloadAqiForegroundAndGotoFirstPage();
        break;
      case R.id.setting_metrics:
        model.settings().toggleTemperatureUnit();
        // The page is redrawn with the new unit first, then the widget and other views are
        // refreshed.
        setupView();
        v.invalidate();
        model.refreshWidgetView();
        model.refreshAllViews();
        break;
      case R.id.setting_pinyin:
        model.settings().togglePinyinUsage();
        setupView();
        v.invalidate();
        model.refreshWidgetView();
        model.refreshAllViews();
        break;
      case R.id.act_toggleAutolocate:
        // By the time onClick runs, the click has already flipped the toggle, so isChecked gives
        // the new state.
        ToggleButton toggle = (ToggleButton) getActivity().findViewById(R.id.act_toggleAutolocate);
        boolean tState = toggle.isChecked();
        model.settings().setAutolocate(tState);
        setupView();
        if (tState) // we just activate
          model.reloadAqiSilent();
        model.refreshAllViews();
        break;
      case R.id.act_toggleNotification:
        toggle = (ToggleButton) getActivity().findViewById(R.id.act_toggleNotification);
        tState = toggle.isChecked();
        model.settings().setNotification(tState);
        // Only the threshold row's visibility changes here. The rest of the page is not rebuilt.
        mView.findViewById(R.id.notificationThresholdLayout).setVisibility(tState ? View.VISIBLE : View.GONE);
        XLog.nope();
        break;

      case R.id.act_shareapp:
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, model.activity().getString(R.string.act_share_gettheapp));
        sendIntent.putExtra(Intent.EXTRA_TEXT, Conf.MORE_INFO_SMARTAPP);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, model.activity().getString(R.string.act_share)));
        break;
      case R.id.act_rate:
        try {
          // If no app handles the market scheme, startActivity throws ActivityNotFoundException
          // and a toast is shown instead.
          Uri uri = Uri.parse("market://details?id=" + model.activity().getPackageName());
          Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(model.activity(), "Couldn't launch the market", 2000).show();
        }
        break;
      default:
        XLog.nope();
    }
    XLog.nope();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    XLog.nope();
    // A cancelled picker, or a result without cityID, leaves all settings untouched.
    if (data == null || !data.hasExtra("cityID")) {
      // does nothing if no city has actually been selected
      XLog.nope();
      return;
    }
    String cityID = data.getStringExtra("cityID");
    XLog.nope();

    // The city is written straight to storage for this widget ID. The city key is stored only when
    // the picker supplied one.
    AqiSettings.setCity(getActivity(), model.id(),
        cityID,
        data.getStringExtra("cityNameEn"),
        data.getStringExtra("cityNameNa"));
    if (data.hasExtra("cityKey")) {
      String key = data.getStringExtra("cityKey");
      XLog.nope();
      AqiSettings.setCityKey(getActivity(), model.id(), key);
    } else {
      XLog.nope();
    }

    XLog.nope();
    // The city was written outside the model, so the settings are reloaded before the data reload
    // that follows.
    model.reloadSettings();
    XLog.nope();
    model.reloadAqiForegroundAndGotoFirstPage();

    XLog.nope();
  }

  @Override
  public String getFragmentName() {
    return "Settings";
  }

}
