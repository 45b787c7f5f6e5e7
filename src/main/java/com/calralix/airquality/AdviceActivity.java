package com.calralix.airquality;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.calralix.airquality.utilities.Helper;
import com.baidu.mobstat.StatService;

/**
 * Health advice for one PM2.5 level of a city at a given time (extras CITY_NAME, TIME_STRING,
 * PM25_LEVEL).
 */
public class AdviceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advice);

		Bundle data = getIntent().getExtras();
		int level = data.getInt("PM25_LEVEL");
		// Like the level icons, anything outside 1 to 6 is shown as level 1.
		if (level < 1 || level > 6) level = 1;

		((TextView) findViewById(R.id.advice_title)).setText(data.getString("CITY_NAME") + " " + data.getString("TIME_STRING"));
		((ImageView) findViewById(R.id.advice_icon)).setImageResource(Helper.getCircularPM25Icon(level));
		((TextView) findViewById(R.id.advice_level)).setText(getResources().getStringArray(R.array.pm25_levels)[level - 1]);
		((TextView) findViewById(R.id.advice_text)).setText(getResources().getStringArray(R.array.health_advice)[level - 1]);
		findViewById(R.id.button_back).setOnClickListener(new BackClickListener(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "HealthAdvicePage");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "HealthAdvicePage");
	}
}
