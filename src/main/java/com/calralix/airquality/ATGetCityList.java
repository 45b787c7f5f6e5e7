package com.calralix.airquality;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calralix.airquality.utilities.CitiesStore;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.MyHttpClient;
import com.calralix.airquality.utilities.UserLocation;
import com.calralix.airquality.utilities.UserPreferences;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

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
		pref = ((MainApplication) context.getApplicationContext()).userpref;
		cstore = ((MainApplication) context.getApplicationContext()).cstore;
		http_client = MyHttpClient.getNewHttpClient();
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
		UserLocation loc = pref.getUserLocation();
		double lat = 0, lng = 0;
		if (loc != null) {
			lat = loc.lat;
			lng = loc.lng;
		}
		String timestamp = Long.toString(new Date().getTime() / 1000);
		String request_url = "/v1.6/app/data/cities?api_ts=" + timestamp + "&channel=" + "15" + "&key=" + "YOUR_API_KEY"
				+ "&lat=" + Double.toString(lat) + "&lng=" + Double.toString(lng)
				+ "&platform=" + "android" + "&uuid=" + pref.getUUID() + "&version=" + "1.6";
		String magic = Helper.getMD5Digest(request_url + "YOUR_API_SALT");
		try {
			HttpGet request = new HttpGet(pref.getServer() + request_url + "&token=" + magic);
			request.setHeader("charset", "utf-8");
			HttpResponse http_response = http_client.execute(request);
			String text = EntityUtils.toString(http_response.getEntity(), "UTF-8");

			// Same shape as the bundled default_cities.txt.
			ArrayList<City> cities = new ArrayList<City>();
			ArrayList<String> groups = new ArrayList<String>();
			JSONArray data = new JSONObject(text).getJSONArray("data");
			for (int j = 0; j < data.length(); j++) {
				JSONObject x = data.getJSONObject(j);
				String group = x.getString("group");
				groups.add(group);
				JSONArray gcities = x.getJSONArray("cities");
				for (int k = 0; k < gcities.length(); k++) {
					JSONObject y = gcities.getJSONObject(k);
					City c = new City();
					c.id = y.getString("id");
					c.name = y.getString("name");
					c.is_default = (y.getString("default").compareTo("true") == 0) ? 1 : 0;
					c.available = (y.getString("available").compareTo("true") == 0) ? 1 : 0;
					c.selected = 1;
					c.group = group;
					JSONArray center = y.getJSONObject("center").getJSONArray("coordinates");
					c.lat = center.getDouble(1);
					c.lng = center.getDouble(0);
					cities.add(c);
				}
			}
			if (cities.size() == 0) {
				return null;
			}
			cstore.updateCityList(cities);
			cstore.updateGroups(groups);

			if (is_first_launch) {
				ArrayList<String> sequence = new ArrayList<String>();
				if (loc != null) {
					String city_id = Helper.getNearestCityID(cities, loc);
					sequence.add(city_id);
					String prev_city_id = pref.getLocationTag();
					if (prev_city_id.compareTo(city_id) != 0) {
						if (prev_city_id.length() > 0) {
							MiPushClient.unsubscribe(context.getApplicationContext(), prev_city_id, null);
						}
						pref.setLocationTag(city_id);
						MiPushClient.subscribe(context.getApplicationContext(), city_id, null);
					}
				}
				for (City c : cities) {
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
		if (listener != null) {
			if (successful)
				listener.onSuccessful();
			else
				listener.onFailed();
		}
	}
}
