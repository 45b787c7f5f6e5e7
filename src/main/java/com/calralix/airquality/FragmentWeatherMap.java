/*
 * Builds the weather panel for one city from the CITY_ID and CITY_NAME arguments. The panel is
 * filled first from the cached weather JSON. Then, if a network is available, a background task
 * fetches fresh JSON, caches it and refills the panel in onPostExecute. data_weather holds the
 * last JSON that was shown, and the click handler needs it before it opens the weather page. The
 * fade-in receiver is registered only between onResume and onPause.
 */
package com.calralix.airquality;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.calralix.airquality.utilities.DataCache;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.MyHttpClient;
import com.calralix.airquality.utilities.UserPreferences;
import com.calralix.airquality.utilities.WeatherUtils;
import com.calralix.airquality.weather.WeatherPageActivity;

import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Third panel of a city page: today's weather, from the cache at once and then from the server.
 * A tap opens the weather page with the forecast; the panel fades in when the city's pager
 * announces a page change ("<id>_START_ANIMATION").
 */
public class FragmentWeatherMap extends Fragment {
	String city_id, city_name;
	/**
	 * Raw JSON of the last response that showWeather parsed in full; it stays null until then.
	 */
	String data_weather;
	DataCache cache;
	UserPreferences pref;

	View weather_panel;
	TextView weather_now, weather_temp, weather_wind;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_weather_map, container, false);
		city_id = getArguments().getString("CITY_ID");
		city_name = getArguments().getString("CITY_NAME");
		cache = new DataCache(getActivity());
		pref = ((MainApplication) getActivity().getApplicationContext()).userpref;

		weather_panel = v.findViewById(R.id.weather_panel);
		weather_now = (TextView) v.findViewById(R.id.weather_now);
		weather_temp = (TextView) v.findViewById(R.id.weather_temp);
		weather_wind = (TextView) v.findViewById(R.id.weather_wind);
		((TextView) v.findViewById(R.id.weather_city)).setText(city_name);

		weather_panel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Until some JSON has been shown there is nothing to hand over, so the tap is
				// ignored.
				if (data_weather == null) return;
				Intent intent = new Intent(getActivity(), WeatherPageActivity.class);
				intent.putExtra("CITY_NAME", city_name);
				intent.putExtra("WEATHER_DATA", data_weather);
				// The AQI level is read from the cached city info at tap time, and is 0 when that
				// info is absent.
				intent.putExtra("AQI_LEVEL", getAqiLevel());
				startActivity(intent);
			}
		});

		// The cached text is shown first, so the panel is not blank while the fetch runs; a
		// missing or unparsable cache entry only logs an exception.
		showWeather(cache.getCityMapsData(city_id));
		if (Helper.isNetworkAvailable(getActivity())) {
			// The fetch runs on a newly made cached thread pool, so it does not queue behind other
			// AsyncTasks on the default serial executor.
			new FetchWeatherTask().executeOnExecutor(Executors.newCachedThreadPool());
		}
		return v;
	}

	/**
	 * Fills the panel from a weather response; anything else leaves it as it is.
	 */
	private void showWeather(String json) {
		try {
			// Expects data.weather inside the top-level object; a missing key throws and leaves
			// both the panel and data_weather as they were.
			JSONObject weather = new JSONObject(json).getJSONObject("data").getJSONObject("weather");
			// Day or night values, chosen as the weather page chooses them.
			String key_prefix = WeatherUtils.isDaytime(Integer.valueOf(weather.getString("timestamp"))) ? "day_" : "night_";
			weather_now.setText(weather.getString(key_prefix + "weather"));
			weather_temp.setText(getResources().getString(R.string.weather_temp, weather.getString("tempmin"), weather.getString("tempmax")));
			weather_wind.setText(weather.getString(key_prefix + "wind_direction") + " " + weather.getString(key_prefix + "wind_force"));
			// This is set only after every field has been read, so data_weather always holds JSON
			// that showWeather could display.
			data_weather = json;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The city's current AQI level from its cached data, or 0 when there is none.
	 */
	private int getAqiLevel() {
		try {
			// Reads data.<city_id>.current.aqi_level; any missing key or parse error ends in the
			// catch and yields 0.
			return new JSONObject(cache.getCachedCityInfo(city_id)).getJSONObject("data").getJSONObject(city_id)
					.getJSONObject("current").getInt("aqi_level");
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Downloads the signed weather response, caches it under the city id and returns it, or
	 * returns null on any failure.
	 */
	private class FetchWeatherTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				HttpGet request = new HttpGet(Helper.getSignedURL(pref, "/v1.6/app/data/city/" + city_id + "/weather"));
				String text = EntityUtils.toString(MyHttpClient.getNewHttpClient().execute(request).getEntity(), "UTF-8");
				// Parsed first, so only a well-formed answer replaces the cached one.
				String json = new JSONObject(text).toString();
				cache.cacheCityMapsData(city_id, json);
				return json;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String json) {
			// getActivity() is null once the fragment is detached, so a late result is dropped
			// without touching resources.
			if (json != null && getActivity() != null) showWeather(json);
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replays the fade-in each time the pager broadcasts this city's action.
			weather_panel.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The action name includes the city id, so each city's panel reacts only to its own pager.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter(city_id + "_START_ANIMATION"));
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so the receiver is registered only while the
		// fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		super.onPause();
	}
}
