package com.calralix.airquality.utilities;

import android.content.Context;
import android.text.format.DateUtils;

import com.calralix.airquality.City;
import com.calralix.airquality.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Static helpers of the photo and weather pages. Levels are the AQI levels 1 to 6 (0 = no data).
 */
public class WeatherUtils {

	public static boolean isNetworkAvailable(Context context) {
		return Helper.isNetworkAvailable(context);
	}

	// The city nearest to the user, or to the default location when none is stored.
	public static String findCityId(ArrayList<City> cities, UserLocation location) {
		return Helper.getNearestCityID(cities, location == null ? UserLocation.getDefault() : location);
	}

	public static int getAqiIcon(int level) {
		switch (level) {
			default:
				return R.drawable.aqi_primary_0;
			case 1:
				return R.drawable.aqi_primary_1;
			case 2:
				return R.drawable.aqi_primary_2;
			case 3:
				return R.drawable.aqi_primary_3;
			case 4:
				return R.drawable.aqi_primary_4;
			case 5:
				return R.drawable.aqi_primary_5;
			case 6:
				return R.drawable.aqi_primary_6;
		}
	}

	// The sky as it looks at the level: clear at 1, ever hazier up to 6.
	public static int getWeatherIcon(int level) {
		switch (level) {
			default:
				return R.drawable.weather_lv1;
			case 2:
				return R.drawable.weather_lv2;
			case 3:
				return R.drawable.weather_lv3;
			case 4:
				return R.drawable.weather_lv4;
			case 5:
				return R.drawable.weather_lv5;
			case 6:
				return R.drawable.weather_lv6;
		}
	}

	// Seconds since the epoch as a short local date with its weekday.
	public static String formatTimestamp(int seconds, Context context) {
		return DateUtils.formatDateTime(context, seconds * 1000L,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL);
	}

	// The weather page's header takes the level's dark colour, which keeps its white title readable.
	public static int getBackgroundResource(int level) {
		switch (level) {
			default:
				return R.color.weather_header_lv0;
			case 1:
				return R.color.weather_header_lv1;
			case 2:
				return R.color.weather_header_lv2;
			case 3:
				return R.color.weather_header_lv3;
			case 4:
				return R.color.weather_header_lv4;
			case 5:
				return R.color.weather_header_lv5;
			case 6:
				return R.color.weather_header_lv6;
		}
	}

	// Local time from 06:00 to 17:59 counts as day.
	public static boolean isDaytime(int seconds) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(seconds * 1000L);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		return hour >= 6 && hour < 18;
	}
}
