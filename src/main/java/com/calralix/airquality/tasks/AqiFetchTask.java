/*
 * Takes the city id as the first execute() argument, builds a signed query and reads the whole
 * response on the background thread. The response and its fetch time are written into DataCache.
 * onPostExecute runs on the UI thread and calls the listener only when the body is not null.
 */
package com.calralix.airquality.tasks;

import android.os.AsyncTask;

import com.calralix.airquality.utilities.DataCache;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.UserPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;

/**
 * Fetches a city's AQIDataSimple JSON, caches it under the city id plus CACHE_SUFFIX (apart from
 * the city page's own cache) and hands it to the listener. A failed fetch tells nobody.
 */
public class AqiFetchTask extends AsyncTask<String, Void, String> {

	public static final String CACHE_SUFFIX = ".simple";

	private UserPreferences pref;
	private DataCache cache;
	private AqiDataListener listener;

	public AqiFetchTask(UserPreferences pref, DataCache cache, AqiDataListener listener) {
		this.pref = pref;
		this.cache = cache;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... cityId) {
		String timestamp = Long.toString(new Date().getTime() / 1000);
		// The parameters are in a fixed order, and the token is computed over this exact path and
		// query, so adding or reordering parameters changes the digest.
		String request_url = "/v1.6/app/data/city/" + cityId[0] + "/simple?api_ts=" + timestamp + "&channel=" + "15" + "&key=" + "YOUR_API_KEY"
				+ "&platform=" + "android" + "&uuid=" + pref.getUUID() + "&version=" + "1.6";
		// The token is the MD5 digest of the path and query plus a salt, and it is appended last
		// as the token parameter.
		String magic = Helper.getMD5Digest(request_url + "YOUR_API_SALT");
		try {
			InputStream is = new URL(pref.getServer() + request_url + "&token=" + magic).openConnection().getInputStream();
			BufferedReader breader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String content = "";
			String line;
			// readLine drops the line breaks, so the lines are joined without them; a JSON body
			// parses the same either way.
			while ((line = breader.readLine()) != null) {
				content += line;
			}
			breader.close();
			// The fetch time is recorded before the content, and both use the suffixed key.
			cache.setLastDataFetchTime(cityId[0] + CACHE_SUFFIX);
			cache.cacheCityInfo(cityId[0] + CACHE_SUFFIX, content);
			return content;
		} catch (Exception e) {
			e.printStackTrace();
			// Any network or read failure yields null, which onPostExecute treats as nothing to
			// deliver.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String json) {
		if (json != null) {
			listener.onAQIDataReceived(json);
		}
	}
}
