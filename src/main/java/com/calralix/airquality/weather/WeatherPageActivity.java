/*
 * Shows a weather screen for one city from Intent extras: a city name, a weather JSON string, and
 * an AQI level that picks the background. onCreate reads data.weather and, when it is not empty,
 * builds a list whose first row is the current conditions and whose later rows come from its
 * forecast array, then gives the list to a WeatherAdapter. onResume and onPause report the start
 * and end of the page to StatService and UsageTracker under one page name.
 */
package com.calralix.airquality.weather;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calralix.airquality.BackClickListener;
import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.utilities.WeatherUtils;
import com.velvovik.usagetracker.UsageTracker;
import com.baidu.mobstat.StatService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherPageActivity extends Activity {

	ListView listView;
	WeatherAdapter adapter;
	ArrayList<WeatherItem> forecastList;
	String cityName;
	String weatherJson;
	int aqiLevel;

	/**
	 * The prefix picks day_ or night_ keys for weather and wind, while tempmin and tempmax are
	 * read without it. On a JSONException the blank item from the no-argument constructor is
	 * returned, so a list row is still added.
	 */
	private WeatherItem parseForecast(JSONObject obj, String key_prefix) {

		WeatherItem item = new WeatherItem();

		try {

			// The timestamp is a JSON string; a non-numeric value throws NumberFormatException,
			// which this catch does not handle.
			int timestamp = Integer.valueOf(obj.getString("timestamp"));
					
			item = new WeatherItem(WeatherUtils.formatTimestamp(timestamp, this),
					obj.getString(key_prefix + "weather"), getResources().getString(
							R.string.weather_temp,obj.getString("tempmin"),obj.getString("tempmax"))
					, obj.getString(key_prefix + "wind_force"), obj.getString(key_prefix
							+ "wind_direction"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return item;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather_page);

		Bundle data = this.getIntent().getExtras();
		cityName = data.getString("CITY_NAME");
		weatherJson = data.getString("WEATHER_DATA");
		// Bundle.getInt returns 0 when AQI_LEVEL is absent, which then picks the background.
		aqiLevel = data.getInt("AQI_LEVEL");

		View weather_color_bar = findViewById(R.id.weather_page_backgound);
		weather_color_bar.setBackgroundResource(WeatherUtils.getBackgroundResource(aqiLevel));

		TextView tv_city_entry = (TextView) findViewById(R.id.tv_city_name);
		tv_city_entry.setText(cityName);

		((MainApplication)getApplicationContext()).tag_store.setValue("weather", "1");	
		
		((ImageView) findViewById(R.id.imageView2)).setOnClickListener(
				new BackClickListener(this));

		try {
			JSONObject json = new JSONObject(weatherJson);

			JSONObject info = json.getJSONObject("data");
			JSONObject weather_condition = info.getJSONObject("weather");

			// An empty weather object skips the list, leaving the ListView without an adapter.
			if (weather_condition.length() != 0) {

				JSONArray weather_info = weather_condition
						.getJSONArray("forecast");

				int timestamp = Integer.valueOf(weather_condition
						.getString("timestamp"));

				// One prefix from the current timestamp is used for every row, so forecast rows
				// are read with the same day_ or night_ keys as the current row.
				boolean isDaytime = WeatherUtils.isDaytime(timestamp);
				String key_prefix = "night_";
				if (isDaytime)
					key_prefix = "day_";

				// In order to join the basic weather info with weather list
				forecastList = new ArrayList<WeatherItem>(); 
				// The weather object itself goes through parseForecast as row 0, so it needs the
				// same timestamp, temperature, weather and wind keys as a forecast entry.
				forecastList.add(parseForecast(weather_condition, key_prefix));

				for (int i = 0; i < weather_info.length(); i++) {
					JSONObject w_info = (JSONObject) weather_info.get(i);
					forecastList.add(parseForecast(w_info, key_prefix));
				}

				listView = (ListView) findViewById(R.id.lv_history_record);
				adapter = new WeatherAdapter(this,
						R.layout.weather_forecast_item, forecastList);
				listView.setAdapter(adapter);

			} // end if

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The page name must match the one in onResume so both services can pair the start and
		// end.
		StatService.onPageEnd(this, "WeatherDetailPage");
		UsageTracker.onPageEnd(this,"WeatherDetailPage");
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "WeatherDetailPage");
		UsageTracker.onPageStart(this,"WeatherDetailPage");
	}

}
