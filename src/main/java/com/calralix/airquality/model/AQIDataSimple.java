/*
 * Parses an air-quality JSON string whose fields all sit under a "data" object: the city code, an
 * integer timestamp, one current reading, and two lists of PredItem entries, one from "sessions"
 * and one from "daily". Current and PredItem each read their own JSON object and keep a reference
 * to the AQIDataSimple passed in. A JSONException is caught and logged in the constructor, so on
 * malformed input the fields parsed before the failure keep their values and the rest stay null or
 * 0.
 */
package com.calralix.airquality.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AQIDataSimple {
	public String city_code;
	public int timestamp;
	public Current current;
	public ArrayList daily;
	public ArrayList session;
	private static final String TAG = AQIDataSimple.class.getSimpleName();

	public AQIDataSimple(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			JSONObject info = json.getJSONObject("data");
			city_code = info.getJSONObject("city").getString("code");
			timestamp = info.getInt("timestamp");

			current = new Current(this, info.getJSONObject("current"));

			// Sessions are parsed before daily, so a bad session entry leaves daily null while
			// session holds the entries read so far.
			session = new ArrayList();
			JSONArray session_info = info.getJSONArray("sessions");
			for (int i = 0; i < session_info.length(); i++) {
				JSONObject entry = session_info.getJSONObject(i);
				session.add(new PredItem(this, entry, false));
			}

			daily = new ArrayList();
			JSONArray daily_info = info.getJSONArray("daily");
			for (int i = 0; i < daily_info.length(); i++) {
				JSONObject entry = daily_info.getJSONObject(i);
				daily.add(new PredItem(this, entry, true));
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "Failed to create AQI Data Simple object");
		}
	}

	public static class Current {
		final AQIDataSimple owner;
		public String aqi;
		public String primary;
		public String date;
		public String desc;
		public int level;

		/**
		 * Any of the five keys being missing throws, which ends the whole parse in the outer
		 * constructor and leaves the sessions and daily lists null.
		 */
		public Current(AQIDataSimple owner, JSONObject current) throws JSONException {
			this.owner = owner;
			date = current.getString("date");
			aqi = current.getString("aqi");
			primary = current.getString("primary");
			desc = current.getString("desc");
			level = current.getInt("level");
		}

	}

	public static class PredItem {
		final AQIDataSimple owner;
		public String session;
		public int level;
		public String desc;

		// isDaily selects the "day" key for daily items instead of "session"
		public PredItem(AQIDataSimple owner, JSONObject item, boolean isDaily) throws JSONException {
			this.owner = owner;
			level = item.getInt("level");
			desc = item.getString("desc");
			// Both lists keep their label in the same session field, so code reading either list
			// reads the label the same way.
			if (isDaily)
				session = item.getString("day");
			else
				session = item.getString("session");
		}
	}
}
