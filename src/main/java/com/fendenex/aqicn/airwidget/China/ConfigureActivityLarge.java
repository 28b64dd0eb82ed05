package com.fendenex.aqicn.airwidget.China;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AqiSettings;

/**
 * Widget configuration. Stores a city for the widget ID and returns RESULT_OK with that ID, so the
 * widget host places the widget.
 */
public class ConfigureActivityLarge extends Activity {

	private final String CITY = "China";
	private int mWidgetID;


	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		XLog.nope();

		// Read the widget ID from the intent
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			XLog.nope();
			if(CityDefaultSelections.isCityPredefined()){
				// a city is predefined: set it and return
				// so that we avoid to display the whole list of cities
				AqiSettings.setCity(this, mWidgetID, CITY, CITY, CityDefaultSelections.cityNativeName());
				// Style 0 is applied to every widget configured here.
				AqiSettings.setWidgetStyle(this, mWidgetID, 0);
				CityAirWidget.sendRefreshEvent(this, mWidgetID, CityAirWidget.RELOAD);

				// Now that the widget data has been set, return RESULT_OK to let the
				// widget manager place the widget.
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID);
				setResult(RESULT_OK, resultValue);
				XLog.nope();
				// Finish the activity to avoid a lurking transparent application
				finish();
				return;
			}
			// Start the selection cities activity
			Intent i1 = new Intent(this, CitySelectionActivity.class);
			i1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID);
			i1.putExtra("fromConfigureActivity", true);
			startActivityForResult(i1, 0);
		}else{
			XLog.nope();
		}
		// Set in advance, so leaving without a choice makes the host drop the widget. A later
		// RESULT_OK replaces it. The predefined-city branch returns before this line.
		setResult(RESULT_CANCELED);
		XLog.nope();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		XLog.nope();
		// No data means the user left the selection without choosing, so the activity finishes
		// with RESULT_CANCELED.
		if(data==null)
			// Finish the activity to avoid a lurking transparent application
			finish();
		else{
			// cityID wins over selectNearestStation. With neither extra, only the style and
			// refresh happen, and OK is still returned.
			if(data.hasExtra("cityID")){
				String cityID = data.getStringExtra("cityID");
				AqiSettings.setCity(this, mWidgetID, cityID, data.getStringExtra("cityNameEn"), data.getStringExtra("cityNameNa"));
			}else if(data.hasExtra("selectNearestStation")){
				AqiSettings.setNearestCity(this, mWidgetID);
			}
			AqiSettings.setWidgetStyle(this, mWidgetID, 0);
			
			CityAirWidget.sendRefreshEvent(ConfigureActivityLarge.this, mWidgetID,
					CityAirWidget.RELOAD);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID);
			setResult(RESULT_OK, resultValue);

			finish();
		}
		XLog.nope();
	}

}
