/*
 * Runs off the main thread: downloads the signed city list, has DefaultDataStore parse and store
 * it, then reads the parsed cities back from the shared CitiesStore. Callers set the listener and
 * the first-launch flag before execute(), because doInBackground reads the flag and onPostExecute
 * reads the listener. The outcome passes from the worker thread to the UI thread through the
 * successful field. That field stays false on any exception or when the store rejects the text.
 */
package com.calralix.airquality;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calralix.airquality.utilities.CitiesStore;
import com.calralix.airquality.utilities.DefaultDataStore;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.MyHttpClient;
import com.calralix.airquality.utilities.UserLocation;
import com.calralix.airquality.utilities.UserPreferences;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the city list and its groups into the city store. On a first launch it also picks the
 * followed cities: the one nearest to the user first, then the default ones, and moves the push
 * topic to the nearest city.
 */
public class ATGetCityList extends AsyncTask<Void, Void, Void> {
	public interface OnFinishListener {
		void onSuccessful();
		void onFailed();
	}

	Context context;
	HttpClient http_client;
	UserPreferences pref;
	CitiesStore cstore;
	boolean successful = false;
	boolean is_first_launch = false;
	OnFinishListener listener;

	public ATGetCityList(Context context) {
		this.context = context;
		// These are the application-wide preferences and city store, so the sequence written here
		// is the one the other screens read.
		pref = ((MainApplication) context.getApplicationContext()).userpref;
		cstore = ((MainApplication) context.getApplicationContext()).cstore;
		http_client = MyHttpClient.getNewHttpClient();
		// Connect and read timeouts are both 10000 ms, so a stalled server fails the task after
		// about ten seconds at either step.
		HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(http_client.getParams(), 10000);
	}

	public void setOnFinishListener(OnFinishListener listener) {
		this.listener = listener;
	}

	public void setIsFirstLaunch(boolean is_first_launch) {
		this.is_first_launch = is_first_launch;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The location is read before the request; when it is null, no nearest city is chosen and
		// only default cities are followed.
		UserLocation loc = pref.getUserLocation();
		try {
			HttpGet request = new HttpGet(Helper.getSignedURL(pref, "/v1.6/app/data/cities"));
			request.setHeader("charset", "utf-8");
			HttpResponse http_response = http_client.execute(request);
			String text = EntityUtils.toString(http_response.getEntity(), "UTF-8");
			// A false return means the text was not accepted; returning here leaves successful
			// false, so the listener gets onFailed.
			if (!new DefaultDataStore(context).setCityList(text)) {
				return null;
			}
			ArrayList<City> cities = cstore.getCityList();

			if (is_first_launch) {
				ArrayList<String> sequence = new ArrayList<String>();
				if (loc != null) {
					String city_id = Helper.getNearestCityID(cities, loc);
					sequence.add(city_id);
					String prev_city_id = pref.getLocationTag();
					// The push topic changes only when the nearest city differs from the saved
					// tag; an empty saved tag means there is nothing to unsubscribe from.
					if (prev_city_id.compareTo(city_id) != 0) {
						if (prev_city_id.length() > 0) {
							MiPushClient.unsubscribe(context.getApplicationContext(), prev_city_id, null);
						}
						pref.setLocationTag(city_id);
						MiPushClient.subscribe(context.getApplicationContext(), city_id, null);
					}
				}
				for (City c : cities) {
					// Defaults are added in city-list order up to five entries, skipping the
					// nearest city so it is not listed twice; e.g. nearest B with defaults A, B,
					// C, D, E, F gives B, A, C, D, E.
					if (c.is_default == 1 && !sequence.contains(c.id) && sequence.size() < 5) {
						sequence.add(c.id);
					}
				}
				cstore.updateCitySequence(sequence);
			}
			successful = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("AIR", "City list fetched: " + successful);
		return null;
	}

	@Override
	protected void onPostExecute(Void params) {
		// Runs on the UI thread; without a listener the result is only logged.
		if (listener != null) {
			if (successful)
				listener.onSuccessful();
			else
				listener.onFailed();
		}
	}
}
