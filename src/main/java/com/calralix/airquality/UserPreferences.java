/*
 * Keeps the app's small settings, counters and timestamps in one private SharedPreferences file,
 * and turns stored timestamps into refresh decisions. Each set*Time method stamps the current
 * local time as "yyyy-MM-dd HH:mm:ss", and its matching should* or getMinutes* method parses that
 * text back and compares whole elapsed hours or minutes with a fixed threshold. Every write ends
 * with commit, so the value is on disk before the call returns. Lists are flattened to
 * comma-joined text, notification data to Gson JSON and the location to UserLocation's string
 * form, while the city list itself is delegated to PM25SQLiteHelper.
 */
package com.calralix.airquality;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class UserPreferences {
	
	private static final String LAST_VIEWED_PANEL = "LAST_VIEWED_PANEL";
	
	private static final String LAST_VIEWED_CITY = "LAST_VIEWED_CITY";
	
	private static final String DATA_LAST_UPDATE_TIME = "LAST_UPDATE_TIME"; 
	
	private static final String PAUSE_TIME = "PAUSE_TIME";
	
	private static final String SHARE_COUNTER = "SHARE_COUNTER";
	
	private static final String CACHED_DATA = "CACHED_DATA";
	
	private static final String PRIZE_ENABLED = "PRIZE_ENABLED";
	private static final String PRIZE_RESET_TIME = "PRIZE_RESET_TIME";
	private static final String PRIZE_WON = "PRIZE_WON";
	private static final String PRIZE_REGISTER_URL = "PRIZE_REGISTER_URL";
	private static final String PRIZE_WINNER_URL = "PRIZE_WINNER_URL";
	private static final String PRIZE_REGISTERED = "PRIZE_REGISTERED";
	
	private static final String PRIZE_INFO_LAST_UPDATE_TIME = "PRIZE_INFO_LAST_UPDATE_TIME";
	private static final String PRIZE_AWARDS_LAST_UPDATE_TIME = "PRIZE_AWARDS_LAST_UPDATE_TIME";
	private static final String TERMS_LAST_UPDATE_TIME = "TERMS_LAST_UPDATE_TIME";
	
	private static final String USER_LOCATION = "USER_LOCATION";
	private static final String LOCATION_UPDATED_TIME = "LOCATION_UPDATED_TIME";
	private static final String LOCATION_TAG = "LOCATION_TAG";
	
	private static final String USER_CHOICES = "USER_CHOICES";
	private static final String CITY_SEQUENCE = "CITY_SEQUENCE";
	private static final String USER_UUID = "USER_UUID";
	
	private static final String NOTIFICATION_DATA = "NOTIFICATION_DATA";
	private static final String NOTIFICATION_VISIBLE = "NOTIFICATION_VISIBLE";
	
	private static final String APK_UPDATE_CHECK_TIME = "CHECK_APK_UPDATE_PERIOD";
	private static final String APK_FORCE_UPDATE = "APK_FORCE_UPDATE";
	private static final String APK_NEW_VERSION = "APK_NEW_VERSION";
	private static final String APK_SDK_VERSION = "APK_SDK_VERSION";
	private static final String APK_UPDATE_URL = "APK_UPDATE_URL";
	
	/**
	 * Name of the file every instance opens; changing it would leave all earlier stored values
	 * unread.
	 */
	public static final String SHARED_PREF_NAME = "PM25";
	
	/**
	 * Opened once in the constructor; every getter and setter below goes through this one handle.
	 */
	SharedPreferences settings;
	/**
	 * Used only by getCityList and updateCityList, which need it to build a PM25SQLiteHelper.
	 */
	Context context; 
	
	/**
	 * Public keys; setServer always writes both together, so SERVER_LAST_SET records the day
	 * SERVER last changed.
	 */
	public static final String SERVER = "SERVER";
	public static final String SERVER_LAST_SET = "SERVER_LAST_SET";
	
	public UserPreferences(Context context) {
		this.context = context;
		settings = this.context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Records the stamp that shouldCheckAppUpdate measures against.
	 */
	public void setCheckAppUpdateTime() {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date now = new Date();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(APK_UPDATE_CHECK_TIME, date_format.format(now));
		editor.commit();
	}
	
	/**
	 * Starts at true and only a successful parse with under 24 elapsed hours turns it false, so a
	 * missing or unreadable stamp both mean "check now".
	 */
	public boolean shouldCheckAppUpdate() {
		String last_updated = settings.getString(APK_UPDATE_CHECK_TIME, "");
		boolean ret_val = true;
		
		if (last_updated.length() == 0)
			ret_val = true;
		else {
			// A ParseException here skips the assignment, leaving ret_val true.
			try {
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date date = date_format.parse(last_updated);
				Date now = new Date();
				// Long division truncates to whole hours: 23 h 59 min gives 23, so no check yet. A
				// stamp in the future, after a clock change, gives a negative value and also
				// returns false.
				int hours = (int) ((now.getTime() - date.getTime()) / (1000 * 60 * 60));
				
				if (hours >= 24)
					ret_val = true;
				else
					ret_val = false;
			}
			catch (Exception ex) {}
		}
		return ret_val;
	}
	
	public void setForceUpdateVersion(String force_update_version) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(APK_FORCE_UPDATE, force_update_version);
		editor.commit();
	}
	
	/**
	 * All three must hold. A stored new version other than "1.0" (absent means "1.0", so never
	 * forced), a forced version after "1.0", and a device release at or above the stored
	 * minimum. The last two are compared as version numbers.
	 */
	public boolean hasForceUpdate() {
		// Defaults make an empty store harmless: the forced version "0.0" and new version "1.0"
		// keep the first two conditions from holding.
		String force_update_version = settings.getString(APK_FORCE_UPDATE, "0.0");
		String sdk_version = settings.getString(APK_SDK_VERSION, "0.0");
		String new_version = settings.getString(APK_NEW_VERSION, "1.0");
		
		// The first test is plain string equality, so "1.00" counts as different from "1.0".
		if (new_version.compareTo("1.0") != 0 && 
			com.calralix.airquality.utilities.UserPreferences.compareVersions("1.0", force_update_version) < 0 &&
			com.calralix.airquality.utilities.UserPreferences.compareVersions(Build.VERSION.RELEASE, sdk_version) >= 0)
			return true;
		else
			return false;
	}

	public void setAPKNewVersion(String new_version) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(APK_NEW_VERSION, new_version);
		editor.commit();
	}
	
	/**
	 * Returns "" when unset, unlike the "1.0" default that hasForceUpdate reads for the same key.
	 */
	public String getAPKNewVersion() {
		return settings.getString(APK_NEW_VERSION, "");
	}

	public void setNewAPKSDKVersion(String sdk_version) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(APK_SDK_VERSION, sdk_version);
		editor.commit();
	}
	
	public void setAPKUpdateURL(String url) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(APK_UPDATE_URL, url);
		editor.commit();
	}
	
	public String getAPKUpdateURL() {
		return settings.getString(APK_UPDATE_URL, "");
	}

	
	public boolean isCachedDataAvailable() {
		return settings.getBoolean(CACHED_DATA, false);
	}
	
	public void setCachedDataAvailable(boolean available) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(CACHED_DATA, available);
		editor.commit();
	}
	
	/**
	 * Generated lazily on the first call and stored, so later calls return the same value until
	 * the preferences file is cleared.
	 */
	public String getUUID() {
		String uuid = settings.getString(USER_UUID, "");
		if (uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(USER_UUID, uuid);
			editor.commit();
		}
		return uuid;
	}

	public void setPrizeInfoUpdatedTime() {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date now = new Date();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PRIZE_INFO_LAST_UPDATE_TIME, date_format.format(now));
		editor.commit();
	}

	/**
	 * Writes a stamp one calendar day back, so the next shouldUpdatePrizeInfo call passes its
	 * 2-hour threshold and returns true.
	 */
	public void resetPrizeInfoUpdatedTime() {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PRIZE_INFO_LAST_UPDATE_TIME, date_format.format(cal.getTime()));
		editor.commit();
	}
	
	
	public void setPrizeAwardsUpdatedTime() {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date now = new Date();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PRIZE_AWARDS_LAST_UPDATE_TIME, date_format.format(now));
		editor.commit();
	}
	
	public void setTermsUpdatedTime() {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date now = new Date();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(TERMS_LAST_UPDATE_TIME, date_format.format(now));
		editor.commit();
	}
	
	/**
	 * Same pattern as shouldCheckAppUpdate but with a 2-hour threshold; a missing or unparseable
	 * stamp returns true.
	 */
	public boolean shouldUpdatePrizeInfo() {
		String last_updated = settings.getString(PRIZE_INFO_LAST_UPDATE_TIME, "");
		boolean ret_val = true; 
		
		if (last_updated.length() == 0)
			ret_val = true;
		else {
			try { 
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date date = date_format.parse(last_updated);
				Date now = new Date();
				
				int hours = (int) ((now.getTime() - date.getTime()) / (1000 * 60 * 60));
				
				if (hours >= 2)
					ret_val = true;
				else
					ret_val = false;
			}
			catch (Exception ex) {
				
			}
		}
		return ret_val;
	}
	
	/**
	 * 24-hour threshold against setPrizeAwardsUpdatedTime; a missing or unparseable stamp returns
	 * true.
	 */
	public boolean shouldUpdatePrizeAwards() {
		String last_updated = settings.getString(PRIZE_AWARDS_LAST_UPDATE_TIME, "");
		boolean ret_val = true; 
				
		if (last_updated.length() == 0)
			ret_val = true;
		else {
			try { 
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date date = date_format.parse(last_updated);
				Date now = new Date();
				int hours = (int) ((now.getTime() - date.getTime()) / (1000 * 60 * 60));
				if (hours >= 24)
					ret_val = true;
				else
					ret_val = false;
			}
			catch (Exception ex) {}
		}
		return ret_val;
	}
	
	
	/**
	 * 24-hour threshold against setTermsUpdatedTime; a missing or unparseable stamp returns true.
	 */
	public boolean shouldUpdateTerms() {
		String last_updated = settings.getString(TERMS_LAST_UPDATE_TIME, "");
		boolean ret_val = true; 
				
		if (last_updated.length() == 0)
			ret_val = true;
		else {
			try { 
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date date = date_format.parse(last_updated);
				Date now = new Date();
				int hours = (int) ((now.getTime() - date.getTime()) / (1000 * 60 * 60));
				if (hours >= 24)
					ret_val = true;
				else
					ret_val = false;
			}
			catch (Exception ex) {}
		}
		return ret_val;
	}
	
	
	/**
	 * Falls back to the same address that resetServerSelection restores.
	 */
	public String getServer() {
		return settings.getString(SERVER, "https://api.pm-service.example:15443/v1");
		
	}
	
	/**
	 * Stores only the date, so resetServerSelection measures from midnight of the day the server
	 * was set.
	 */
	public void setServer(String server) {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date now = new Date();
		String now_str = date_format.format(now);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SERVER, server);
		editor.putString(SERVER_LAST_SET, now_str);
		editor.commit();
	}
	
	/**
	 * Restores the default server once SERVER_LAST_SET is old enough. Set on day D, parsed as D
	 * 00:00: at D+1 00:30 the hours are 24, not over 24, so no reset; at D+1 01:00 they are 25 and
	 * it resets.
	 */
	public void resetServerSelection() {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date now = new Date();
		String last_set_str = settings.getString(SERVER_LAST_SET, "");
		Date last_set;
		
		try {
			last_set = date_format.parse(last_set_str);
			long time_diff = now.getTime() - last_set.getTime();
			// Integer division at each step, so only whole hours count and the test needs at least
			// 25 of them.
			if (time_diff / 1000 / 60 / 60 > 24) {
				setServer("https://api.pm-service.example:15443/v1");
			}
		} catch (Exception e) {
			// A missing key arrives as "", which fails to parse and ends up here, so the first
			// call with nothing stored also selects the default and stamps today's date.
			e.printStackTrace();
			setServer("https://api.pm-service.example:15443/v1");
		}
	}
	
	public void setPauseTime() {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date now = new Date();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PAUSE_TIME, date_format.format(now));
		editor.commit();
	}
	
	/**
	 * 999 is the result when nothing is stored or the stamp cannot be parsed, which callers see as
	 * "a long time".
	 */
	public int getMinutesSincePaused() {
		int min = 999;
		String paused_time_str = settings.getString(PAUSE_TIME, "");
		if (paused_time_str.length() == 0)
			min = 999;
		else {
			try { 
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date pause_time = date_format.parse(paused_time_str);
				Date now = new Date();
				// For example, paused at 10:00:00 and read at 10:07:59 gives 479 s and 7 whole
				// minutes.
				min = (int)((now.getTime() - pause_time.getTime()) / 1000 / 60);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return min;
	}
	
	public void setLastViewedCity(String city_id) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LAST_VIEWED_CITY, city_id);
		editor.commit();
	}
	
	public String getLastViewedCity() {
		String city_id = settings.getString(LAST_VIEWED_CITY, "");
		return city_id;
	}

	/**
	 * Stored as a plain int; getLastViewedPanel returns 0 when nothing was saved.
	 */
	public void setLastViewedPanel(int panel) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(LAST_VIEWED_PANEL, panel);
		editor.commit();	
	}
	
	public int getLastViewedPanel() {
		int panel = settings.getInt(LAST_VIEWED_PANEL, 0);
		return panel;
	}
	
	
	public void setDataLastUpdateTime() {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date now = new Date();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(DATA_LAST_UPDATE_TIME, date_format.format(now));
		editor.commit();
	}
	
	/**
	 * Same 999 sentinel as getMinutesSincePaused for a missing or unparseable stamp.
	 */
	public int getMinutesSinceLastUpdate() {
		int minutes = 999;
		String datetime = settings.getString(DATA_LAST_UPDATE_TIME, "");
		
		if (datetime.length() == 0)
			minutes = 999;
		else {
			try {
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date date = date_format.parse(datetime);
				Date now = new Date();
				minutes = (int)((now.getTime() - date.getTime()) / (1000 * 60));
			} catch (Exception e) {}
			
		}
		return minutes;
	}	

	public int getShareCounter() {
		int count = settings.getInt(SHARE_COUNTER, 0);
		return count;
	}
	
	public void resetShareCounter() {
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SHARE_COUNTER, 0);
		editor.commit();
	}
	
	/**
	 * Reads the count and then writes count + 1 through a separate editor, so two calls that
	 * overlap can both write the same value.
	 */
	public void incrementShareCounter() {
		int count = getShareCounter();
		count++;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SHARE_COUNTER, count);
		editor.commit();
	}
	
	/**
	 * Stores the whole prize state in one commit. The registered flag is derived: any prize_won
	 * above 0 marks it unregistered, so a new win waits for setPrizeRegistered(true); 0 or less
	 * marks it registered.
	 */
	public void setPrizeStatus(boolean enabled, String reset_time, int prize_won, String prize_register_url, String winner_url) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PRIZE_ENABLED, enabled);
		editor.putString(PRIZE_RESET_TIME, reset_time);
		editor.putInt(PRIZE_WON, prize_won);
		editor.putString(PRIZE_REGISTER_URL, prize_register_url);
		editor.putString(PRIZE_WINNER_URL, winner_url);
		if (prize_won > 0)
			editor.putBoolean(PRIZE_REGISTERED, false);
		else
			editor.putBoolean(PRIZE_REGISTERED, true);
		editor.commit();
	}
	
	public String getPrizeResetTime() {
		String reset_time = settings.getString(PRIZE_RESET_TIME, "");
		return reset_time;
	}
	
	public boolean prizeEnabled() {
		boolean enabled = settings.getBoolean(PRIZE_ENABLED, false);
		return enabled;
	}
	
	public String getRegisterURL() {
		String url = settings.getString(PRIZE_REGISTER_URL, "");
		return url;
	}
	
	public String getWinnerURL() {
		String url = settings.getString(PRIZE_WINNER_URL, "");
		return url;
	}

	
	public int prizeWon() {
		int won = settings.getInt(PRIZE_WON, 0);
		return won;
	}

	/**
	 * Defaults to true, so a store with no prize state reports nothing pending.
	 */
	public boolean hasPrizeRegistered() {
		return settings.getBoolean(PRIZE_REGISTERED, true);
	}
	
	public void setPrizeRegistered(boolean registered) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PRIZE_REGISTERED, registered);
		editor.commit();
	}
	
	/**
	 * Calls toString on the argument, so location must not be null; getUserLocation reads the text
	 * back through UserLocation.parseString.
	 */
	public void setUserLocation(UserLocation location) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USER_LOCATION, location.toString());
		editor.commit();
	}

	/**
	 * Returns null when nothing was stored; otherwise the stored text goes to
	 * UserLocation.parseString as is.
	 */
	public UserLocation getUserLocation() {
		String location_str = settings.getString(USER_LOCATION, "");
		
		if (location_str.length() == 0) 
			return null;
		else 
			return UserLocation.parseString(location_str);
	}
	
	public void setLocationUpdatedTime() {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date now = new Date();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LOCATION_UPDATED_TIME, date_format.format(now));
		editor.commit();
	}
	
	public String getLocationTag() {
		return settings.getString(LOCATION_TAG, "");
	}
	
	public void setLocationTag(String tag) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LOCATION_TAG, tag);
		editor.commit();
	}
	
	/**
	 * Stamped by setLocationUpdatedTime; returns true after 24 whole hours, or when the stamp is
	 * missing or unparseable.
	 */
	public boolean shouldUpdateLocation() {
		String last_updated = settings.getString(LOCATION_UPDATED_TIME, "");
		boolean ret_val = true; 
		
		if (last_updated.length() == 0)
			ret_val = true;
		else {
			try { 
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date date = date_format.parse(last_updated);
				Date now = new Date();
				
				int hours = (int) ((now.getTime() - date.getTime()) / (1000 * 60 * 60));
				
				if (hours >= 24)
					ret_val = true;
				else
					ret_val = false;
			}
			catch (Exception ex) {
				
			}
		}
		return ret_val;
	}

	/**
	 * Returns null when nothing is stored. Each comma-separated piece goes through
	 * Integer.parseInt, so text that is not a number throws NumberFormatException.
	 */
	public int[] getPersonalisedChoices() {
		int[] choices = null;
		String choices_str = settings.getString(USER_CHOICES, "");
		if (choices_str.length() == 0) {
			choices = null;
		}
		else {
			String[] splits = choices_str.split(",");
			choices = new int[splits.length];
			for (int i = 0; i < splits.length; i++) 
				choices[i] = Integer.parseInt(splits[i]);
		}
		return choices;
	}

	/**
	 * choices must not be null. {3, 1, 4} is stored as "3,1,4"; an empty array stores "", which
	 * getPersonalisedChoices reads back as null, not as an empty array.
	 */
	public void setPersonalisedChoices(int[] choices) {
		SharedPreferences.Editor editor = settings.edit();
		
		String choices_str = "";
		for (int i = 0; i < choices.length; i++) {
			if (i > 0)
				choices_str += ",";
			choices_str += Integer.toString(choices[i]);
		}
		editor.putString(USER_CHOICES, choices_str);
		editor.commit();
		
	}
	
	public boolean isNotificationVisible() {
		boolean visible = settings.getBoolean(NOTIFICATION_VISIBLE, true);
		return visible;
	}
	
	public void setNotificationVisible(boolean visible) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(NOTIFICATION_VISIBLE, visible);
		editor.commit();
	}
	
	/**
	 * Serialised to JSON with Gson, so the stored text follows the fields of NotificationData.
	 */
	public void setNotificationData(NotificationData notification_data) {
		Gson gson = new Gson();
		String json = gson.toJson(notification_data);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(NOTIFICATION_DATA, json);
		editor.commit();
	}
	
	/**
	 * Returns null when no JSON is stored, otherwise a fresh object built from it.
	 */
	public NotificationData getNotificationData() {
		String json = settings.getString(NOTIFICATION_DATA, "");
		if (json.length() == 0)
			return null;
		else {
			Gson gson = new Gson();
			NotificationData notification_data = gson.fromJson(json, NotificationData.class);
			return notification_data;
		}
	}
	
	/**
	 * Opens a new PM25SQLiteHelper on each call; the city list is kept in the database, not in
	 * these preferences.
	 */
	public ArrayList<City> getCityList(boolean selected_only) {
		PM25SQLiteHelper sql_helper = new PM25SQLiteHelper(context);
		ArrayList<City> cities = sql_helper.getCityList(selected_only);
		return cities;
	}

	/**
	 * Writes through a new helper, so the change is seen by later getCityList calls.
	 */
	public void updateCityList(ArrayList<City> cities) {
		PM25SQLiteHelper sql_helper = new PM25SQLiteHelper(context);
		sql_helper.updateCityList(cities);
	}
	
	/**
	 * Joins the IDs with commas in list order; an ID that itself contains a comma would come back
	 * as two entries.
	 */
	public void storeCitySequence(ArrayList<String> cities) {
		String cstr = "";
		for (int i = 0; i < cities.size(); i++)  {
			if (i > 0)
				cstr += ",";
			cstr += cities.get(i);
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CITY_SEQUENCE, cstr);
		editor.commit();
	}

	/**
	 * Returns an empty list, not null, when nothing is stored. String.split drops trailing empty
	 * pieces, so a stored "a,b," reads back as two entries.
	 */
	public ArrayList<String> getCitySequence() {
		ArrayList<String> cities = new ArrayList<String>();

		String cstr = settings.getString(CITY_SEQUENCE, "");
		if (cstr.length() != 0) {
			String[] parts = cstr.split(",");
			for (int i = 0; i < parts.length; i++) {
				cities.add(parts[i]);
			}
		}
		return cities;
	}
}
