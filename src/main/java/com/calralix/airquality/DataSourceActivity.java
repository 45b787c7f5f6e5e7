package com.calralix.airquality;

import android.app.Activity;
import android.os.Bundle;

/**
 * Explains where the PM2.5 readings and forecasts come from.
 */
public class DataSourceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_source);
		findViewById(R.id.button_back).setOnClickListener(new BackClickListener(this));
	}
}
