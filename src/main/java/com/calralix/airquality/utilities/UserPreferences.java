/*
 * Keeps the app's per-user settings, flags and timestamps in one private SharedPreferences file,
 * and passes a few city-list calls on to an SQLite helper. Each setter opens an editor, writes one
 * or more keys and commits at once. Each getter reads its key with a fixed default. Many features
 * pair a setter that stamps the current local time as text with a should-style check. The check
 * parses that text back, compares the elapsed whole hours or minutes to a limit, and treats a
 * missing or unparsable stamp as due. The forced-update test compares dotted version numbers part
 * by part through compareVersions.
 */
package com.calralix.airquality.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.calralix.airquality.City;
import com.calralix.airquality.notification.NotificationData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class UserPreferences {
	/**
	 * Name of the single preference file that holds every key below. Changing it starts from an
	 * empty file.
	 */
	public static final String SHARED_PREF_NAME = "PM25";
	private static final String USER_UUID = "USER_UUID";
	private static final String APP_VERSION = "APP_VERSION";
	private static final String PAUSE_TIME = "PAUSE_TIME";
	private static final String LAST_VIEWED_CITY = "LAST_VIEWED_CITY";
	private static final String LAST_VIEWED_PANEL = "LAST_VIEWED_PANEL";
	private static final String DATA_LAST_UPDATE_TIME = "LAST_UPDATE_TIME";
	/**
	 * The stored key text differs from the constant's name, as it also does for
	 * DATA_LAST_UPDATE_TIME and APK_UPDATE_CHECK_TIME. Changing the string orphans values already
	 * saved under the old text.
	 */
	private static final String LAST_LAUNCH_TIME = "RED_POCKET_LAUNCH_INTERVAL";
	private static final String PRIZE_INFO_LAST_UPDATE_TIME = "PRIZE_INFO_LAST_UPDATE_TIME";
	private static final String PRIZE_AWARDS_LAST_UPDATE_TIME = "PRIZE_AWARDS_LAST_UPDATE_TIME";
	private static final String PRIZE_ENABLED = "PRIZE_ENABLED";
	private static final String PRIZE_RESET_TIME = "PRIZE_RESET_TIME";
	private static final String PRIZE_WON = "PRIZE_WON";
	private static final String PRIZE_REGISTER_URL =  "PRIZE_REGISTER_URL";
	private static final String PRIZE_WINNER_URL = "PRIZE_WINNER_URL";
	private static final String PRIZE_REGISTERED = "PRIZE_REGISTERED";
	private static final String PRIZE_STATUS_LAST_UPDATE_TIME = "PRIZE_STATUS_LAST_UPDATE_TIME";
	private static final String FRIEND_INSTALL_COUNTER = "FRIEND_INSTALL_COUNTER";
	private static final String TERMS_LAST_UPDATE_TIME = "TERMS_LAST_UPDATE_TIME";
	public static final String SERVER_PRIMARY = "SERVER_PRIMARY";
	public static final String SERVER_SECONDARY = "SERVER_SECONDARY";
	public static final String SERVER_PRIZE = "SERVER_PRIZE";
	public static final String SERVER_LAST_SET = "SERVER_LAST_SET";

	private static final String SHARE_COUNTER = "SHARE_COUNTER";
	private static final String SHARE_TEXT = "SHARE_TEXT";
	private static final String SHARE_URL = "SHARE_URL";
	public static final String LAST_CAMPAIGN_SHOW_DATE = "LAST_CAMPAIGN_SHOW_DATE";
	public static final String LAST_CAMPAIGN_UUID = "LAST_CAMPAIGN_UUID";
	public static final String SHOW_TUTORIAL = "SHOW_TUTORIAL";
	public static final String SHOW_PHOTO_TUTORIAL = "SHOW_PHOTO_TUTORIAL";
	public static final String SHOW_PERSONALISE = "SHOW_PERSONALISE";
	public static final String SERVER = "SERVER";
	private static final String APK_UPDATE_CHECK_TIME = "CHECK_APK_UPDATE_PERIOD";
	private static final String APK_NEW_VERSION = "APK_NEW_VERSION";
	private static final String APK_UPDATE_URL = "APK_UPDATE_URL";
	private static final String APK_SDK_VERSION = "APK_SDK_VERSION";
	private static final String APK_FORCE_UPDATE = "APK_FORCE_UPDATE";
	private static final String USER_CHOICES = "USER_CHOICES";
	private static final String CACHED_DATA = "CACHED_DATA";
	private static final String LOCATION_TAG = "LOCATION_TAG";
	private static final String LOCATION_UPDATED_TIME = "LOCATION_UPDATED_TIME";
	private static final String USER_LOCATION = "USER_LOCATION";
	private static final String SHARE_ITEMS = "SHARE_ITEMS";
	private static final String NOTIFICATION_VISIBLE = "NOTIFICATION_VISIBLE";
	private static final String CITY_LIST_HASH = "CITY_LIST_HASH";
	private static final String CITY_LIST_UPDATED = "CITY_LIST_UPDATED";
	private static final String NOTIFICATION_DATA = "NOTIFICATION_DATA";
	private static final String CITY_SEQUENCE = "CITY_SEQUENCE";
	private static final String WECHAT_LOGIN_DONE = "WECHAT_LOGIN_DONE";
	private static final String WECHAT_SEX = "WECHAT_SEX";
	private static final String WECHAT_NAME = "WECHAT_NAME";
	private static final String WECHAT_UNION_ID = "WECHAT_UNION_ID";
	private static final String XIAOMI_REG_ID = "XIAOMI_REG_ID";
	
	/**
	 * Opened once in the constructor and shared by every method. Each write uses its own Editor
	 * and commit(), which is synchronous and returns only after the write is done.
	 */
	SharedPreferences settings;
	/**
	 * Used for the package lookup in isUpgradedToNewVersion and to build the SQLite helper in the
	 * city-list methods.
	 */
	Context context;
	
	public UserPreferences(Context context) {
		this.context = context;
		// MODE_PRIVATE limits the file to this app. Every instance built here reads and writes the
		// same file, so values set through one instance are seen by the others.
		settings = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}
	
	public boolean isWeChatLoginDone() {
		return settings.getBoolean(WECHAT_LOGIN_DONE, false);
	}
	
	/**
	 * Only ever stores true. No method in this class clears this flag.
	 */
	public void setWeChatLoginDone() {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(WECHAT_LOGIN_DONE, true);
		editor.commit();
	}
	
	/**
	 * Writes the name, the sex code and the id in one commit, so the three keys change together.
	 * Only the id has a getter in this class.
	 */
	public void setWeChatProfile(String name, int sex, String uid) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(WECHAT_NAME, name);
		editor.putInt(WECHAT_SEX, sex);
		editor.putString(WECHAT_UNION_ID, uid);
		editor.commit();
	}
	
	public String getWeChatID() {
		// An empty string means no id has been stored yet.
		return settings.getString(WECHAT_UNION_ID, "");
	}
	
	public void setXiaomiRegId(String reg_id) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(XIAOMI_REG_ID, reg_id);
		editor.commit();
	}
	
	public String getXiaomiRegId() {
		return settings.getString(XIAOMI_REG_ID, "");
	}
	
	public boolean isUpgradedToNewVersion() {
		// Starts true, so a first run with nothing stored and any failure in the package lookup
		// both count as an upgrade.
		boolean upgraded = true;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = pInfo.versionName;
			String p_version = settings.getString(APP_VERSION, "");
			// Plain text equality, so any change of versionName counts as upgraded, a downgrade
			// included. Example: stored "2.1" and current "2.1" gives false; stored "" gives true.
			if (p_version.compareTo(version) == 0) {
				upgraded = false;
			}
			// The current version is saved on every successful call, so a second call right after
			// an upgrade returns false. Only the first result of a session reports the upgrade.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(APP_VERSION, version);
			editor.commit();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return upgraded;
	}
	
	public void setShareItems(String share_items) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SHARE_ITEMS, share_items);
		editor.commit();
	}
	
	public JSONArray getShareItems() {
		String jstr = settings.getString(SHARE_ITEMS, "");
		// Stays null both when nothing is stored and when the stored text is not a valid JSON
		// array, so callers must check for null.
		JSONArray array = null;
		if (jstr.length() > 0) {
			try {
				array = new JSONArray(jstr);
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}

	/**
	 * Checks only that some text is stored, not that it parses. getShareItems can still return
	 * null while this returns true.
	 */
	public boolean isShareItemsAvailable() {
		String jstr = settings.getString(SHARE_ITEMS, "");
		return jstr.length() > 0;
	}
	
	public void setLastAppLaunchTime() {
		SharedPreferences.Editor editor = settings.edit();
		// Stored as local wall-clock text with no time zone. shouldCountAsAppLaunch parses it with
		// the same pattern in the default zone.
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date now = new Date();
		editor.putString(LAST_LAUNCH_TIME, date_format.format(now));
		editor.commit();
	}
	
	/**
	 * Does not record the launch itself. The stamp is written only by setLastAppLaunchTime.
	 */
	public boolean shouldCountAsAppLaunch() {
		boolean launch_count = true;
		String last_launch_time = settings.getString(LAST_LAUNCH_TIME, "");
		if (last_launch_time.length() != 0) {
			try {
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date date = date_format.parse(last_launch_time);
				Date now = new Date();
				// Whole minutes, truncated. A launch 14 min 59 s ago gives 14, which is under 15,
				// so it is not counted. A clock set backwards gives a negative diff, which also
				// stops the count.
				int diff = (int)((now.getTime() - date.getTime())/60000);
				if (diff < 15) {
					launch_count = false;
				}
			} catch (Exception e) {
				
			}
		}
		return launch_count;
	}
	
	public void setShareTextAndURL(String share_text, String share_url) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SHARE_TEXT, share_text);
		editor.putString(SHARE_URL, share_url);
		editor.commit();
	}
	
	public String getShareText() {
		return settings.getString(SHARE_TEXT, "");
	}
	
	public String getShareURL() {
		return settings.getString(SHARE_URL, "");
	}
	
	public void setLastCampaignUUID(String uuid) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LAST_CAMPAIGN_UUID, uuid);
		editor.commit();
	}
	
	public String getLastCampaignUUID() {
		// "0" is returned when no campaign id has been stored.
		return settings.getString(LAST_CAMPAIGN_UUID, "0");
	}
	
	public void setLastCampaignShowDate() {
		// Day precision only. The time of day is dropped so hasCampaignShownToday can match by
		// plain text.
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date now = new Date();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LAST_CAMPAIGN_SHOW_DATE, date_format.format(now));
		editor.commit();
	}
	
	public boolean hasCampaignShownToday() {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date now = new Date();
		String now_str = date_format.format(now);
		String last_date = settings.getString(LAST_CAMPAIGN_SHOW_DATE, "");
		// Equal text means the same local calendar day. The empty default never matches a
		// formatted date, so before the first show this returns false.
		return now_str.compareTo(last_date) == 0;
	}
	
	/**
	 * Read-and-clear: returns true only on the first call, and every call stores false. Calling it
	 * just to check the flag uses up the one true result.
	 */
	public boolean showTutorial() {
		boolean x = settings.getBoolean(SHOW_TUTORIAL, true);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(SHOW_TUTORIAL, false);
		editor.commit();
		return x;
	}
	
	/**
	 * Same read-and-clear pattern as showTutorial, on its own key.
	 */
	public boolean showPhotoTutorial() {
		boolean x = settings.getBoolean(SHOW_PHOTO_TUTORIAL, true);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(SHOW_PHOTO_TUTORIAL, false);
		editor.commit();
		return x;
	}
	
	public void setShowPersonalise(boolean show) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(SHOW_PERSONALISE, show);
		editor.commit();
	}
	
	/**
	 * Defaults to false, unlike the tutorial flags, and reading does not clear it.
	 */
	public boolean shouldShowPersonalise() {
		return settings.getBoolean(SHOW_PERSONALISE, false);
	}
	
	public void setCheckAppUpdateTime() {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date current_time = new Date();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(APK_UPDATE_CHECK_TIME, date_format.format(current_time));
		editor.commit();
	}
	
	/**
	 * 24-hour limit in whole hours. A stamp 23 h 59 min old gives 23 < 24, so false; at 24 h 0 min
	 * it gives true. A missing or unparsable stamp gives true.
	 */
	public boolean shouldCheckAppUpdate() {
		boolean check_update = true;
		
		String last_updated = settings.getString(APK_UPDATE_CHECK_TIME, "");
		if (last_updated.length() != 0) {
			try {
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date date = date_format.parse(last_updated);
				Date now = new Date();
				int diff = (int)((now.getTime() - date.getTime())/3600000);
				if (diff < 24) {
					check_update = false;
				}
			} catch (Exception e) {
				
			}
		}
		return check_update;
	}
	
	public void setForceUpdateVersion(String version) {
		SharedPreferences.Editor editor =settings.edit();
		editor.putString(APK_FORCE_UPDATE, version);
		editor.commit();
	}
	
	public boolean hasForceUpdate() {
		// With no forced version stored the test reads "0.0". With no minimum release stored it
		// reads "0.0", which every release passes. With no new version stored it reads "1.6",
		// which makes the first test false.
		String force_update_version = settings.getString(APK_FORCE_UPDATE, "0.0");
		String apk_sdk_version = settings.getString(APK_SDK_VERSION, "0.0");
		// The first test compares text, not numbers, so a stored new version of exactly "1.6", or
		// none at all, disables the forced update. Example: new "1.8", forced "1.7", minimum "4.0"
		// and release "15". "1.8" differs from "1.6", 1.6 < 1.7, and 15 >= 4, so the result is
		// true.
		String current_version = settings.getString(APK_NEW_VERSION, "1.6");
		// All three must hold. The forced version and the device release are compared as
		// version numbers, the release against the stored minimum.
		return ((current_version.compareTo("1.6") != 0) && (compareVersions("1.6", force_update_version) < 0) && (compareVersions(Build.VERSION.RELEASE, apk_sdk_version) >= 0));
	}
	
	/**
	 * Compares dotted version numbers part by part, so "15" comes after "4.0" and "1.10" after
	 * "1.6". A missing or non-numeric part counts as 0.
	 */
	public static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		// Runs to the length of the longer array. Indexing past the shorter one throws inside the
		// try and leaves 0 there. Trace "1.6" against "1.6.0": 1 == 1, 6 == 6, then 0 == 0, so the
		// result is 0.
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = 0, q = 0;
			try { p = Integer.parseInt(x[i]); } catch (Exception e) {}
			try { q = Integer.parseInt(y[i]); } catch (Exception e) {}
			// Returns the difference of the first unequal parts, not -1/0/1, so callers should
			// test only the sign. Example: "1.10" against "1.6" returns 10 - 6 = 4.
			if (p != q) return p - q;
		}
		return 0;
	}
	
	public void setAPKNewVersion(String version) {
		SharedPreferences.Editor editor =settings.edit();
		editor.putString(APK_NEW_VERSION, version);
		editor.commit();
	}
	
	public String getAPKNewVersion() {
		// Defaults to "" here, while hasForceUpdate reads the same key with a default of "1.6".
		return settings.getString(APK_NEW_VERSION, "");
	}
	
	/**
	 * Minimum device release for the forced update. hasForceUpdate compares it with
	 * Build.VERSION.RELEASE.
	 */
	public void setNewAPKSDKVersion(String version) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(APK_SDK_VERSION, version);
		editor.commit();
	}
	
	public void setAPKUpdateURL(String update_url) {
		SharedPreferences.Editor editor =settings.edit();
		editor.putString(APK_UPDATE_URL, update_url);
		editor.commit();
	}
	
	public String getAPKUpdateURL() {
		return settings.getString(APK_UPDATE_URL, "");
	}
	
	public boolean isCachedDataAvailable() {
		// Defaults to false until setCachedDataAvailable(true) is called.
		return settings.getBoolean(CACHED_DATA, false);
	}
	
	public void setCachedDataAvailable(boolean available) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(CACHED_DATA, available);
		editor.commit();
	}
	
	public String getUUID() {
		String uuid = settings.getString(USER_UUID, "");
		// The UUID is made on the first call and stored, so later calls return the same value as
		// long as the preference file keeps it.
		if (uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(USER_UUID, uuid);
			editor.commit();
			return uuid;
		}
		return uuid;
	}
	
	public void setFriendInstallCounter(int friend_counter) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(FRIEND_INSTALL_COUNTER, friend_counter);
		editor.commit();
	}
	
	public int getFriendInstallCounter() {
		// 0 when nothing is stored.
		int counter = settings.getInt(FRIEND_INSTALL_COUNTER, 0);
		return counter;
	}
	
	public void setPrizeInfoUpdatedTime() {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date now = new Date();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PRIZE_INFO_LAST_UPDATE_TIME, date_format.format(now));
		editor.commit();
	}

	/**
	 * Back-dates the stamp by one day instead of clearing it. shouldUpdatePrizeInfo then sees
	 * about 24 whole hours, past its 2-hour limit, and returns true.
	 */
	public void resetPrizeInfoUpdatedTime() {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Calendar cal = Calendar.getInstance();
		// Adding -1 to DAY_OF_MONTH rolls over months and years, so the 1st becomes the last day
		// of the month before.
		cal.add(Calendar.DAY_OF_MONTH, -1);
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
	 * 2-hour limit. A stamp 1 h 59 min old truncates to 1 < 2, so false. A missing or unparsable
	 * stamp gives true.
	 */
	public boolean shouldUpdatePrizeInfo() {
		boolean update_required = true;
		String last_updated = settings.getString(PRIZE_INFO_LAST_UPDATE_TIME, "");
		if (last_updated.length() != 0) {
			try {
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date date = date_format.parse(last_updated);
				Date now = new Date();
				int diff = (int)((now.getTime() - date.getTime())/3600000);
				if (diff < 2) {
					update_required = false;
				}
			} catch (Exception e) {
				
			}
		}
		return update_required;
	}
	
	/**
	 * Same pattern with a 24-hour limit, on the awards stamp.
	 */
	public boolean shouldUpdatePrizeAwards() {
		boolean update_required = true;
		String last_updated = settings.getString(PRIZE_AWARDS_LAST_UPDATE_TIME, "");
		if (last_updated.length() != 0) {
			try {
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date date = date_format.parse(last_updated);
				Date now = new Date();
				int diff = (int)((now.getTime() - date.getTime())/3600000);
				if (diff < 24) {
					update_required = false;
				}
			} catch (Exception e) {
				
			}
		}
		return update_required;
	}
	
	/**
	 * Same 24-hour pattern, on the terms stamp written by setTermsUpdatedTime.
	 */
	public boolean shouldUpdateTerms() {
		boolean update_required = true;
		String last_updated = settings.getString(TERMS_LAST_UPDATE_TIME, "");
		if (last_updated.length() != 0) {
			try {
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date date = date_format.parse(last_updated);
				Date now = new Date();
				int diff = (int)((now.getTime() - date.getTime())/3600000);
				if (diff < 24) {
					update_required = false;
				}
			} catch (Exception e) {
				
			}
		}
		return update_required;
	}
	
	public void setServers(String primary, String secondary, String prize) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SERVER_PRIMARY, primary);
		editor.putString(SERVER_SECONDARY, secondary);
		editor.putString(SERVER_PRIZE, prize);
		// setServer commits SERVER and today's date through its own editor before this editor
		// commits the three addresses. The keys differ, so neither commit overwrites the other,
		// but the two writes land in separate commits.
		setServer(primary);
		editor.commit();
	}
	
	public String getPrimaryServer() {
		// This built-in default is returned until setServers stores an address. getServer falls
		// back to the same value.
		return settings.getString(SERVER_PRIMARY, "https://app.aqi-service.example:15443");
	}
	
	public String getSecondaryServer() {
		// Built-in default, returned until setServers stores a secondary address.
		return settings.getString(SERVER_SECONDARY, "https://203.0.113.10:15443");
	}
	
	public String getPrizeServer() {
		return settings.getString(SERVER_PRIZE, "https://prize.aqi-service.example:16443");
	}
	
	public String getServer() {
		return settings.getString(SERVER, "https://app.aqi-service.example:15443");
	}
	
	public void setServer(String server) {
		// Stamps only the date, so resetServerSelection measures the age from that day's local
		// midnight.
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date now = new Date();
		String now_str = date_format.format(now);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SERVER, server);
		editor.putString(SERVER_LAST_SET, now_str);
		editor.commit();
	}
	
	public void resetServerSelection() {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date now = new Date();
		// A missing date makes parse throw. The catch then resets to the primary, so the first
		// call with no date stored selects the primary.
		String last_set_str = settings.getString(SERVER_LAST_SET, "");
		try {
			Date last_set = date_format.parse(last_set_str);
			long diff = now.getTime() - last_set.getTime();
			// Strictly more than 24 whole hours since that midnight. Set yesterday and checked
			// today at 10:00 gives 34 > 24, so it resets. Checked today at 00:30 gives 24.5 h,
			// which truncates to 24, not > 24, so the choice is kept.
			if (diff / 1000 / 60 / 60 > 24) {
				// getPrimaryServer returns the built-in default if setServers never stored one.
				setServer(getPrimaryServer());
			}
		} catch (Exception e) {
			e.printStackTrace();
			setServer(getPrimaryServer());
		}
	}
	
	public void setPauseTime() {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date now = new Date();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PAUSE_TIME, date_format.format(now));
		editor.commit();
	}
	
	public int getMinutesSincePaused() {
		// 999 stands for unknown. It is returned when no pause was stamped or the stamp fails to
		// parse. Example: a stamp 90 s old gives 1.
		int minutes_since_paused = 999;
		String paused_time_str = settings.getString(PAUSE_TIME, "");
		if (paused_time_str.length() != 0) {
			try {
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date pause_time = date_format.parse(paused_time_str);
				Date now = new Date();
				minutes_since_paused = (int)((now.getTime() - pause_time.getTime())/1000/60);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return minutes_since_paused;
	}
	
	public void setLastViewedCity(String city) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LAST_VIEWED_CITY, city);
		editor.commit();
	}
	
	public String getLastViewedCity() {
		String city = settings.getString(LAST_VIEWED_CITY, "");
		return city;
	}
	
	public void setLastViewedPanel(int panel) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(LAST_VIEWED_PANEL, panel);
		editor.commit();
	}
	
	public int getLastViewedPanel() {
		return settings.getInt(LAST_VIEWED_PANEL, 0);
	}
	
	public void setDataLastUpdateTime() {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date now = new Date();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(DATA_LAST_UPDATE_TIME, date_format.format(now));
		editor.commit();
	}
	
	public int getMinutesSinceLastUpdate() {
		// Same 999 value for unknown as getMinutesSincePaused, applied to the data-update stamp.
		int m = 999;
		String s = settings.getString(DATA_LAST_UPDATE_TIME, "");
		if (s.length() != 0) {
			try {
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date date = date_format.parse(s);
				Date now = new Date();
				// Whole minutes, truncated. A clock set backwards can make this negative.
				m = (int)((now.getTime() - date.getTime())/60000);
			} catch (Exception e) {
				
			}
		}
		return m;
	}
	
	public int getShareCounter() {
		return settings.getInt(SHARE_COUNTER, 0);
	}
	
	public void resetShareCounter() {
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SHARE_COUNTER, 0);
		editor.commit();
	}
	
	/**
	 * Counts from 0 when nothing is stored. checkResetPrizeCounter sets the counter back to 0
	 * through resetShareCounter.
	 */
	public void incrementShareCounter() {
		int c = getShareCounter();
		c++;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SHARE_COUNTER, c);
		editor.commit();
	}
	
	public void setPrizeStatus(boolean enabled, String reset_time, int prize_won, String register_url, String winner_url) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PRIZE_ENABLED, enabled);
		// reset_time must use the "yyyy-MM-dd HH:mm:ss" pattern. Otherwise checkResetPrizeCounter
		// cannot parse it.
		editor.putString(PRIZE_RESET_TIME, reset_time);
		editor.putInt(PRIZE_WON, prize_won);
		editor.putString(PRIZE_REGISTER_URL, register_url);
		editor.putString(PRIZE_WINNER_URL, winner_url);
		// The registered flag becomes false exactly when prize_won is positive. hasPrizeRegistered
		// then reports false until setPrizeRegistered(true) is called. A status with 0 prizes
		// marks it registered again.
		if (prize_won > 0) {
			editor.putBoolean(PRIZE_REGISTERED, false);
		} else {
			editor.putBoolean(PRIZE_REGISTERED, true);
		}
		editor.commit();
	}
	
	public void setPrizeStatusLastUpdateTime() {
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date now = new Date();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PRIZE_STATUS_LAST_UPDATE_TIME, date_format.format(now));
		editor.commit();
	}
	
	/**
	 * 2-hour limit on the status stamp. A stamp 1 h 59 min old gives false; a missing or
	 * unparsable stamp gives true.
	 */
	public boolean shouldUpdatePrizeStatus() {
		boolean update_required = true;
		String last_updated = settings.getString(PRIZE_STATUS_LAST_UPDATE_TIME, "");
		if (last_updated.length() != 0) {
			try {
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date date = date_format.parse(last_updated);
				Date now = new Date();
				int diff = (int)((now.getTime() - date.getTime())/3600000);
				if (diff < 2) {
					update_required = false;
				}
			} catch (Exception e) {
				
			}
		}
		return update_required;
	}
	
	public boolean checkResetPrizeCounter() {
		boolean status_reset = false;
		SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date now = new Date();
		String reset_time_str = settings.getString(PRIZE_RESET_TIME, "");
		// With no reset time stored, the period counts as over: the share counter is zeroed and
		// true is returned.
		if (reset_time_str.length() == 0) {
			resetShareCounter();
			status_reset = true;
		} else {
			try {
				Date reset_time = date_format.parse(reset_time_str);
				// Compared in epoch milliseconds, with the stored text read as local time in the
				// default zone. A time exactly equal to now does not reset.
				if (now.getTime() > reset_time.getTime()) {
					resetShareCounter();
					status_reset = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An unparsable reset time also returns true but leaves the share counter
				// unchanged.
				status_reset = true;
			}
		}
		return status_reset;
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
	
	public boolean hasPrizeRegistered() {
		// Defaults to true, so a device with no prize status stored reads as registered.
		boolean registered = settings.getBoolean(PRIZE_REGISTERED, true);
		return registered;
	}
	
	public void setPrizeRegistered(boolean registered) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PRIZE_REGISTERED, registered);
		editor.commit();
	}
	
	public void setUserLocation(UserLocation location) {
		SharedPreferences.Editor editor = settings.edit();
		// Stored as the object's toString text and rebuilt with UserLocation.parseString. The two
		// must stay inverse for a round trip to work.
		editor.putString(USER_LOCATION, location.toString());
		editor.commit();
	}
	
	public UserLocation getUserLocation() {
		String location_str = settings.getString(USER_LOCATION, "");
		// Returns null when no location is stored.
		return location_str.length() == 0 ? null : UserLocation.parseString(location_str);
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
	
	public void setLocationTag(String location_tag) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LOCATION_TAG, location_tag);
		editor.commit();
	}
	
	public boolean shouldUpdateLocation() {
		boolean update_location = true;
		
		String last_updated = settings.getString(LOCATION_UPDATED_TIME, "");
		
		if (last_updated.length() != 0) {
			try {
				SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date date = date_format.parse(last_updated);
				Date now = new Date();
				// 12-hour limit. A stamp 11 h 59 min old truncates to 11 < 12, so false. A missing
				// or unparsable stamp gives true.
				int hours = (int)((now.getTime() - date.getTime()) / 3600000);
				if (hours < 12) {
					update_location = false;
				}
			} catch (Exception e) {
				
			}
		}
		return update_location;
	}
	
	public int[] getPersonalisedChoices() {
		String choices_str = settings.getString(USER_CHOICES, "");
		int[] choices = null;
		// Reads the comma list written by setPersonalisedChoices, so "3,1,4" becomes {3, 1, 4}.
		// With nothing stored it returns null.
		if (choices_str.length() == 0) {
			choices = null;
		} else {
			String[] c = choices_str.split(",");
			choices = new int[c.length];
			for (int i=0; i < c.length; i++) {
				// A part that is not an integer makes parseInt throw NumberFormatException, which
				// is not caught here.
				choices[i] = Integer.parseInt(c[i]);
			}
		}
		return choices;
	}
	
	public void setPersonalisedChoices(int[] choices) {
		SharedPreferences.Editor editor = settings.edit();
		// An empty array stores "", which getPersonalisedChoices reads back as null, not as an
		// empty array.
		String choices_str = "";
		for (int i=0; i < choices.length; i++) {
			if (i > 0) {
				choices_str += ",";
			}
			choices_str += Integer.toString(choices[i]);
		}
		editor.putString(USER_CHOICES, choices_str);
		editor.commit();
	}
	
	public boolean isNotificationVisible() {
		// Defaults to true until setNotificationVisible stores a value.
		return settings.getBoolean(NOTIFICATION_VISIBLE, true);
	}
	
	public void setNotificationVisible(boolean visible) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(NOTIFICATION_VISIBLE, visible);
		editor.commit();
	}
	
	public void setNotificationData(NotificationData n) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(NOTIFICATION_DATA, n.toString());
		editor.commit();
	}
	
	public NotificationData getNotificationData() {
		String n_str = settings.getString(NOTIFICATION_DATA, "");
		// Returns null when nothing is stored. Otherwise the text written from toString is passed
		// to NotificationData.parseString.
		return n_str.length() == 0 ? null : NotificationData.parseString(n_str);
	}
	
	public void setCityListHash(String hash) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CITY_LIST_HASH, hash);
		editor.commit();
	}
	
	public String getCityListHash() {
		return settings.getString(CITY_LIST_HASH, "");
	}
	
	public void setCityListUpdated(boolean updated) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(CITY_LIST_UPDATED, updated);
		editor.commit();
	}
	
	public boolean isCityListUpdate() {
		// Defaults to true, so with nothing stored the city list reads as updated.
		return settings.getBoolean(CITY_LIST_UPDATED, true);
	}
	
	public ArrayList<City> getCityList(boolean selected_only) {
	    // A new helper is opened on each call and closed before the list is returned.
	    PM25SQLiteHelper sql_helper = new PM25SQLiteHelper(context);
		ArrayList<City> city_list = sql_helper.getCityList(selected_only);
		sql_helper.close();
		return city_list;
	}
	
	public ArrayList<String> getGroups() {
	    PM25SQLiteHelper sql_helper = new PM25SQLiteHelper(context);
		ArrayList<String> groups = sql_helper.getGroups();
		sql_helper.close();
		return groups;
	}
	
	public void updateCityList(ArrayList<String> groups, ArrayList<City> city_list) {
		// Groups are written before cities, within one helper session that is closed after both.
		PM25SQLiteHelper sql_helper = new PM25SQLiteHelper(context);
		sql_helper.updateGroups(groups);
		sql_helper.updateCityList(city_list);
		sql_helper.close();
	}
	
	/**
	 * Joins the ids with commas. An id that contains a comma would be split into extra entries
	 * when getCitySequence reads it back.
	 */
	public void storeCitySequence(ArrayList<String> city_id_list) {
		String cstr = "";
		for (int i=0; i < city_id_list.size(); i++) {
			if (i > 0) {
				cstr += ",";
			}
			cstr += city_id_list.get(i);
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CITY_SEQUENCE, cstr);
		editor.commit();
	}
	
	public ArrayList<String> getCitySequence() {
		// Returns an empty list, never null, when nothing is stored. A stored empty list reads
		// back the same way.
		ArrayList<String> city_id_list = new ArrayList<String>();
		String cstr = settings.getString(CITY_SEQUENCE, "");
		if (cstr.length() != 0) {
			String[] city_ids = cstr.split(",");
			for (int i=0; i < city_ids.length; i++) {
				city_id_list.add(city_ids[i]);
			}
		}
		return city_id_list;
	}
	
}
