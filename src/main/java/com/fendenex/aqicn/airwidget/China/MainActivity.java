/*
 * Launcher entry point for the app's own air-quality view, whose settings are stored under the
 * fixed id widgetID rather than a real widget id. If AqiSettings already has settings for that id,
 * onCreate hands over to AppViewActivity with the stored city id and finishes. Otherwise it shows
 * a start screen whose button either stores the predefined city or opens CitySelectionActivity.
 * Both paths save the city with the large style (style 0), ask CityAirWidget to reload and open
 * ClickActivity.
 */
package com.fendenex.aqicn.airwidget.China;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.views.AppViewActivity;

public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Every method here uses this fixed id. It keys AqiSettings and is passed both as the widget
     * id extra and as the cityID extra.
     */
    public static int widgetID = 88888888;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception from this broadcast is swallowed, so it cannot stop startup.
        try {
            Intent HomeScreen = new Intent(Intent.ACTION_MAIN);
            HomeScreen.addCategory(Intent.CATEGORY_HOME);
            sendBroadcast(HomeScreen);
        } catch (Exception e) {
        }

        AqiSettings aqiS = AqiSettings.create(this, widgetID);

        // A null AqiSettings selects the first-run start screen instead of the app view.
        if( aqiS == null )
        {
            setContentView(R.layout.mainstart);
            Button btnStart = (Button)findViewById(R.id.info_done);
            btnStart.setOnClickListener(this);

            if (CityDefaultSelections.isCityPredefined()) {
                // With a predefined city the button shows the platform OK label instead of the
                // layout's text.
                btnStart.setText(android.R.string.ok);
            }


        } else {
            Intent intent = new Intent(this, AppViewActivity.class);
            intent.putExtra("cityID", widgetID);
            intent.putExtra("cityURL", aqiS.getCityID());

            // With NEW_TASK and CLEAR_TOP, an AppViewActivity already in the task is brought
            // forward and the activities above it are cleared.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            startActivity(intent);
            finish();
        }
    }

    private void updateLauncherIcon() {
    }

    @Override
    public void onClick( View v )
    {
        switch (v.getId()) {
            case R.id.info_done:
                if (CityDefaultSelections.isCityPredefined()) {
                    final int mWidgetID = MainActivity.widgetID;

                    // Saves the predefined city in the same way onActivityResult saves a picked
                    // one. This activity is not finished here.
                    AqiSettings.setCity(this, mWidgetID, "China", "China", CityDefaultSelections.cityNativeName());
                    AqiSettings.setWidgetStyle(this, mWidgetID, 0); // "large" style

                    CityAirWidget.sendRefreshEvent(this, mWidgetID, CityAirWidget.RELOAD);

                    // Make sure we pass back the original appWidgetId
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID);
                    setResult(RESULT_OK, resultValue);

                    XLog.nope();

                    Intent intent = new Intent(this, ClickActivity.class);
                    intent.putExtra("cityID", MainActivity.widgetID);
                    startActivity(intent);
                } else {
                    startConfigure();
                }
                break;
        }
    }

    private void startConfigure() {
        Intent initialIntent = new Intent(this, CitySelectionActivity.class);
        initialIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, MainActivity.widgetID);
        initialIntent.putExtra("fromConfigureActivity", true);

        // Handled in onActivityResult, which checks neither the request code nor the result code.
        startActivityForResult(initialIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        XLog.nope();

        // Without data nothing is saved and ClickActivity is not opened, but the activity still
        // finishes.
        if (data != null) {
            int mWidgetID = MainActivity.widgetID;

            if (data.hasExtra("cityID")) {
                String city = data.getStringExtra("cityID");

                AqiSettings.setCity(this, mWidgetID, city, data.getStringExtra("cityNameEn"), data.getStringExtra("cityNameNa"));
            }
            else if (data.hasExtra("selectNearestStation")) {
                AqiSettings.setNearestCity(this, mWidgetID);
            }

            // The cityKey extra is stored whichever city branch ran, or when neither did.
            if (data.hasExtra("cityKey")) {
                String city = data.getStringExtra("cityKey");
                AqiSettings.setCityKey(this, mWidgetID, city);
                XLog.nope();
            }

            AqiSettings.setWidgetStyle(this, mWidgetID, 0); // "large" style

            CityAirWidget.sendRefreshEvent(this, mWidgetID, CityAirWidget.RELOAD);

            Intent intent = new Intent(this, ClickActivity.class);
            intent.putExtra("cityID", MainActivity.widgetID);
            startActivity(intent);
        }

        finish();
        XLog.nope();
    }
}
