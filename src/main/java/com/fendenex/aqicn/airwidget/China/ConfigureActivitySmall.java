/*
 * Sets up a newly placed home-screen widget in its small style (style 1). When
 * CityDefaultSelections reports a predefined city, onCreate stores that city for the widget, asks
 * CityAirWidget to reload and returns RESULT_OK at once. Otherwise it opens CitySelectionActivity,
 * and onActivityResult applies the pick in the same way. The widget id read in onCreate is kept in
 * mWidgetID so that the later callback writes settings for the same widget.
 */
package com.fendenex.aqicn.airwidget.China;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AqiSettings;

public class ConfigureActivitySmall extends Activity {
    private final String CITY = "China";

    /**
     * Set only in onCreate. It stays 0 when the launching intent has no extras, and is
     * INVALID_APPWIDGET_ID when the extras lack the id.
     */
    private int mWidgetID;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        XLog.nope();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            XLog.nope();

            if (CityDefaultSelections.isCityPredefined()) {
                AqiSettings.setCity(this, mWidgetID, CITY, CITY, CityDefaultSelections.cityNativeName());
                AqiSettings.setWidgetStyle(this, mWidgetID, 1); // "small" style

                CityAirWidget.sendRefreshEvent(this, mWidgetID, CityAirWidget.RELOAD);

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID);
                setResult(RESULT_OK, resultValue);

                XLog.nope();
                finish();
                // Returning here skips the setResult(RESULT_CANCELED) below, which would otherwise
                // replace the OK result just set.
                return;
            } else {
                Intent initialIntent = new Intent(this, CitySelectionActivity.class);
                initialIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID);
                initialIntent.putExtra("fromConfigureActivity", true);

                // The pick arrives in onActivityResult, which checks neither the request code 0
                // nor the result code.
                startActivityForResult(initialIntent, 0);
            }
        } else {
            XLog.nope();
        }

        // Stays cancelled until a city has been selected
        setResult(RESULT_CANCELED);

        XLog.nope();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        XLog.nope();

        // With null data nothing is stored and the RESULT_CANCELED set in onCreate stays in place.
        // The activity still finishes.
        if (data != null) {
            if (data.hasExtra("cityID")) {
                String city = data.getStringExtra("cityID");

                // If neither cityID nor selectNearestStation is present, no city is stored, but
                // the style, the reload and the OK result below still apply.
                AqiSettings.setCity(this, mWidgetID, city, data.getStringExtra("cityNameEn"), data.getStringExtra("cityNameNa"));
            }
            else if (data.hasExtra("selectNearestStation")) {
                AqiSettings.setNearestCity(this, mWidgetID);
            }

            AqiSettings.setWidgetStyle(this, mWidgetID, 1); // "small" style

            CityAirWidget.sendRefreshEvent(this, mWidgetID, CityAirWidget.RELOAD);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID);
            setResult(RESULT_OK, resultValue);
        }

        finish();

        XLog.nope();
    }
}
