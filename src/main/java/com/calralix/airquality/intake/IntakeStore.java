/*
 * Keeps intake state in two places: a private SharedPreferences file with a last-data timestamp
 * and two JSON strings, and a CSV location log in the app's external files directory.
 * storeLocationData appends a "time,lat,lng" line and rewrites the log with only the newest 700
 * lines. getOutdoorHoursToday reads the log back, keeps entries since local midnight and sums the
 * gaps between consecutive fixes that moved, giving hours outdoors.
 */
package com.calralix.airquality.intake;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class IntakeStore {

	public static final String SHARED_PREF_NAME = "PM25.intake";
	public static final String LAST_DATA_TIMESTAMP = "LAST_DATA_TIMESTAMP";
	public static final String CITY_SCALE_DATA = "CITY_SCALE_DATA";
	public static final String CITY_HISTORICAL_DATA = "CITY_HISTORICAL_DATA";
	public static final String LOCATION_TRACKING_FILE = "locations.dat";
	public static final String INTAKE_HISTORY_FILE = "history.dat";
	
	SharedPreferences pref;
	Context context;
	
	public IntakeStore(Context context) {
		this.context = context;
		this.pref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}
	
	public void setLastDataTimestamp(long timestamp) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(LAST_DATA_TIMESTAMP, timestamp);
		editor.commit();
	}
	
	public boolean shouldFetchNewData() {
		long last_timestamp = pref.getLong(LAST_DATA_TIMESTAMP, 0);
		// This is the current time in whole seconds. With the default of 0 the first call returns
		// true, and later calls return true once more than 3600 seconds separate now from the
		// stored value.
		long now = (int)(System.currentTimeMillis() / 1000.0);
		return ((now - last_timestamp) > 3600);
	}
	
	public void setCityScaleData(String json) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(CITY_SCALE_DATA, json);
		editor.commit();
	}
	
	public String getCityScaleData() {
		// Returns an empty string when nothing has been stored.
		return pref.getString(CITY_SCALE_DATA, "");
	}
	
	public void setCityHistoricalData(String json) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(CITY_HISTORICAL_DATA, json);
		editor.commit();
	}
	
	public String getCityHistoricalData() {
		return pref.getString(CITY_HISTORICAL_DATA, "");
	}
	
	public void storeLocationData(long time, double lat, double lng) {
		// try store the location in a local file
		
		try {
			ArrayList<String> lines = new ArrayList<String>();
			
			File file = new File(context.getExternalFilesDir(null), LOCATION_TRACKING_FILE);
			if(file.exists()) {
				BufferedReader breader = new BufferedReader(
				        new InputStreamReader(new FileInputStream(file), "UTF8"));
				String str;
				while ((str = breader.readLine()) != null) {
				    // readLine strips the line break, so it is added back and each entry can be
				    // written out unchanged.
				    lines.add(str + "\n");
				}
				breader.close();
			}
			
			String str = Long.toString(time) + "," + Double.toString(lat) + "," + Double.toString(lng) + "\n";
			lines.add(str);
			
			Log.d("TRACKING", "Number of lines: " + Integer.toString(lines.size()));
			Log.d("TRACKING", str);
			
			// keep only 700 lines
			FileOutputStream os = new FileOutputStream(file);
			int start = 0;
			// With 701 lines, start becomes 1 and the oldest entry is dropped. At the 15-minute
			// tracking period, 700 entries cover a little over seven days.
			if(lines.size() > 700) {
				start = lines.size() - 700;
			}
			try {
				for(int i = start; i < lines.size(); i++) {
					os.write(lines.get(i).getBytes());
				}
			} finally {
				os.close();
			}
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public float getOutdoorHoursToday() {
		Calendar cal = Calendar.getInstance();
		int hour_now = cal.get(Calendar.HOUR_OF_DAY);
		// Setting the calendar to 00:00:00 today gives the cutoff; milliseconds keep their current
		// value.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		long midnight = cal.getTimeInMillis();
		
		try {
			ArrayList<String> lines = new ArrayList<String>();
			
			File file = new File(context.getExternalFilesDir(null), LOCATION_TRACKING_FILE);
			if(file.exists()) {
				BufferedReader breader = new BufferedReader(
				        new InputStreamReader(new FileInputStream(file), "UTF8"));
				String str;
				while ((str = breader.readLine()) != null) {
				    lines.add(str + "\n");
				}
				breader.close();
			}
			
			// parse and get location records of today
			ArrayList<Tracking> trackings = new ArrayList<Tracking>();
			
			// Walks backwards from the newest line and stops at the first entry before midnight,
			// which relies on the log being appended in time order.
			for(int i = lines.size() - 1; i >= 0; i --) {
				String l = lines.get(i);
				
				String[] parts = l.split(",");
				long timestamp = Long.parseLong(parts[0]);
				double lat = Double.parseDouble(parts[1]);
				double lng = Double.parseDouble(parts[2]);
				
				if(timestamp < midnight) {
					break;
				}
				
				Tracking t = new Tracking();
				t.timestamp = timestamp;
				t.lat = lat;
				t.lng = lng;
				trackings.add(t);
			}
			
			if(trackings.size() == 0) {
				// With no fixes today, the estimate is the hours since midnight, capped at 2; at
				// 01:30 this gives 1.
				return (float)Math.min(hour_now, 2);
			}
			
			// Tracking sorts newest first, so the gap below is the previous time minus the current
			// time and is positive.
			Collections.sort(trackings);
			
			// start calculating time outside
			int seconds_outdoor = 0;
			long prev_timestamp = trackings.get(0).timestamp;
			double prev_lat = trackings.get(0).lat;
			double prev_lng = trackings.get(0).lng;
			for(int i = 1; i < trackings.size(); i++) {
				Tracking t = trackings.get(i);
				int sec = (int)((prev_timestamp - t.timestamp) / 1000);
				Log.d("TRACKING", Integer.toString(sec) + " seconds.");
				
				// check location difference
				if(Math.abs(t.lat - prev_lat) + Math.abs(t.lng - prev_lng) >= 0.005f) {
					seconds_outdoor += sec;
				}
				
				// set previous values for the next iteration
				prev_timestamp = t.timestamp;
				prev_lat = t.lat;
				prev_lng = t.lng;
			}
			
			return (float)((seconds_outdoor / 3600.0));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// if anything goes wrong, fall back to at most two hours
		return (float)Math.min(hour_now, 2);
	}
	
}
