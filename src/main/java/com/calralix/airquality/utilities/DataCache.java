/*
 * Keeps per-city response bodies as text files in the app's external files directory, and records
 * in a separate SharedPreferences file when each city's data was last fetched. A file is named
 * after its key plus ".txt", with ".vote" or ".map" inserted before the extension for voting and
 * map data, so the three kinds for one city id go to different files. The readers return "" when a
 * file is missing or cannot be read. shouldLoadCache tells a caller whether the recorded time is
 * recent enough to use the file instead of fetching again. Fetch times and files are kept apart,
 * so clearing the times leaves the files in place.
 */
package com.calralix.airquality.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class DataCache {

	public static final String SHARED_PREF_NAME = "PM25.Cache";
	SharedPreferences settings;
	Context context;

	public static final String EXT = ".txt";

	public DataCache(Context c) {
		context = c;
		settings = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Clears every key in this preferences file, that is, all cities' fetch times. After that
	 * shouldLoadCache returns false for every city until its time is set again, while the cached
	 * files stay on disk.
	 */
	public void resetFetchTime() {
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

	public void setLastDataFetchTime(String city_id) {
		SharedPreferences.Editor editor = settings.edit();
		// Local time at second precision under "<id>.TIME"; the pattern must match the one
		// shouldLoadCache parses.
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date now = new Date();
		editor.putString(city_id+".TIME", date_format.format(now));
		editor.commit();
	}

	// The cache is used if the last fetch was less than 30 minutes ago.
	public boolean shouldLoadCache(String city_id) {
		String last = settings.getString(city_id + ".TIME", "");
		if (last.length() != 0) {
			try {
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date date = date_format.parse(last);
				Date now = new Date();
				// Whole minutes since the stored time, truncated. 29 min 59 s gives 29 and counts
				// as fresh, while 30 min gives 30 and does not. A stored time later than now gives
				// a negative value, which also counts as fresh.
				long past = (now.getTime() - date.getTime()) / DateUtils.MINUTE_IN_MILLIS;
				if (past < 30) {
					return true;
				}
				return false;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * The whole body, lines joined by newlines; "" for an empty file.
	 */
	private static String readAll(BufferedReader breader) throws java.io.IOException {
		StringBuilder sb = new StringBuilder();
		String line;
		// readLine strips line terminators, so "\r\n" endings come back as "\n" and a trailing
		// newline is dropped.
		while ((line = breader.readLine()) != null) {
			if (sb.length() > 0) sb.append("\n");
			sb.append(line);
		}
		return sb.toString();
	}

	public void cacheCityInfo(String city_id, JSONObject json) {
		// FileOutputStream truncates any existing file for this id. Failures are only printed, so
		// the caller cannot tell whether the write happened.
		String filename = city_id + EXT;
		String json_str = json.toString();
		File file = new File(context.getExternalFilesDir(null), filename);
		try {
			FileOutputStream os = new FileOutputStream(file);
			try {
				// getBytes() uses the platform default charset, while the readers decode as UTF-8.
				os.write(json_str.getBytes());
			} finally {
				// Closing in finally releases the stream even when the write throws.
				os.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * False when the file could not be written.
	 */
	public boolean cacheCityInfo(String city_id, String json_str) {
		String filename = city_id + EXT;
		File file = new File(context.getExternalFilesDir(null), filename);
		try {
			FileOutputStream os = new FileOutputStream(file);
			try {
				os.write(json_str.getBytes());
			} finally {
				os.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public String getCachedCityInfo(String city_id) {
		String filename = city_id + EXT;
		File file = new File(context.getExternalFilesDir(null), filename);
		// A missing file and an unreadable one both give "", so callers cannot tell absent data
		// from a read error.
		if (file.exists() == true) {
			try {
				BufferedReader breader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
				try {
					return readAll(breader);
				} finally {
					breader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		return "";
	}
	
	// The body cached under a key of its own (e.g. "<id>.simple"), or "" as above.
	public String getCachedData(String key) {
		return getCachedCityInfo(key);
	}

	public void cacheCityVotingData(String city_id, String json_str) {
		// Voting data for an id goes to "<id>.vote.txt", next to the plain "<id>.txt".
		String filename = city_id + ".vote" + EXT;
		File file = new File(context.getExternalFilesDir(null), filename);
		try {
			FileOutputStream os = new FileOutputStream(file);
			try {
				os.write(json_str.getBytes());
			} finally {
				os.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getCityVotingData(String city_id) {
		String filename = city_id + ".vote" + EXT;
		File file = new File(context.getExternalFilesDir(null), filename);
		if (file.exists() == true) {
			try {
				BufferedReader breader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
				try {
					return readAll(breader);
				} finally {
					breader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		return "";
	}

	public void cacheCityMapsData(String city_id, String json_str) {
		// Map data goes to "<id>.map.txt"; as with the other writers, errors are only printed.
		String filename = city_id + ".map" + EXT;
		File file = new File(context.getExternalFilesDir(null), filename);
		try {
			FileOutputStream os = new FileOutputStream(file);
			try {
				os.write(json_str.getBytes());
			} finally {
				os.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getCityMapsData(String city_id) {
		String filename = city_id + ".map" + EXT;
		File file = new File(context.getExternalFilesDir(null), filename);
		if (file.exists() == true) {
			try {
				BufferedReader breader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
				try {
					return readAll(breader);
				} finally {
					breader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		return "";
	}
	
}
