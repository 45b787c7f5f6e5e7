/*
 * Keeps string-valued user tags in a private shared-preferences file; PushPM25InfoReceiver
 * compares these tags with the filters in pushed notifications. The constructor seeds a fixed set
 * of keys once, guarded by the INITIALISED flag, so values changed later through setValue survive
 * restarts. A read of an unknown key returns an empty string.
 */
package com.calralix.airquality.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TagStore {
	Context context;
	
	public static final String SHARED_PREF_NAME = "PM25.Tags";
	public static final String INITIALISED = "INITIALISED";
	public static final String SHARING = "sharing";
	public static final String TAOBAO = "taobao";
	public static final String RED_POCKET = "red_pocket";
	public static final String READ_NEWS = "read_news";
	public static final String ACTIVATION_DATE = "activation_date";
	public static final String VERSION = "version";
	public static final String CHANNEL = "channel";
	public static final String WECHAT_LOGIN = "wechat_login";
	public static final String ACCUMULATOR = "accumulator";
	public static final String VOTING = "voting";
	
	SharedPreferences settings;
	
	public TagStore(Context context) {
	    this.context = context;
	    settings = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	    initialise();
	}
	
	/**
	 * Runs its body only while INITIALISED is false. Most tags start at "0", and the activation
	 * date is today formatted as yyyy-MM-dd in the default locale. commit writes synchronously, so
	 * the seeds are stored before the constructor returns.
	 */
	public void initialise() {
		boolean initialised = settings.getBoolean(INITIALISED, false);
		if (!initialised) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Date date = new Date();
			SharedPreferences.Editor  editor = settings.edit();
			editor.putString(SHARING, "0");
			editor.putString(TAOBAO, "0");
			editor.putString(RED_POCKET, "0");
			editor.putString(READ_NEWS, "0");
			editor.putString(ACTIVATION_DATE, dateFormat.format(date));
			editor.putString(VERSION, "1.6");
			editor.putString(CHANNEL, "15");
			editor.putString(WECHAT_LOGIN, "0");
			editor.putString(ACCUMULATOR, "0");
			editor.putString(VOTING, "0");
			editor.putBoolean(INITIALISED, true);
			editor.commit();
		}
	}

	/**
	 * Overwrites any existing value, seeded ones included, and commits synchronously.
	 */
	public void setValue(String key, String value) {
		SharedPreferences.Editor  editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Returns an empty string for a missing key, so filter comparisons never receive null.
	 */
	public String getValue(String key) {
		return settings.getString(key, "");
	}
}
