/*
 * Seeds the app with bundled data read from the assets: a one-line JSON city list, or a one-line
 * data body for one city. The city list goes to the CitiesStore held by MainApplication, and the
 * city data goes to a DataCache. setCityList parses the whole document before writing anything, so
 * a parse failure leaves the stored cities and groups untouched.
 */
package com.calralix.airquality.utilities;

import android.content.Context;
import android.content.res.AssetManager;

import com.calralix.airquality.City;
import com.calralix.airquality.MainApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultDataStore {

	Context context;

	public DefaultDataStore(Context c) {
		context = c;
	}

	public boolean setDefaultCityList() {
		AssetManager am = context.getAssets();
		try {
			InputStream input = am.open("default_cities.txt");
			BufferedReader breader = new BufferedReader(new InputStreamReader(input, "UTF8"));
			// Only the first line is read, so the JSON must be on one line. An empty asset gives
			// null, which makes parsing fail and the method return false.
			String text = breader.readLine();
			breader.close();
			return setCityList(text);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stores the cities and groups of a list in the default_cities.txt shape, as the server also
	 * sends it. Any missing field or bad JSON stores nothing and returns false.
	 */
	public boolean setCityList(String text) {
		CitiesStore cstore = ((MainApplication)context.getApplicationContext()).cstore;
		ArrayList<City> cities = new ArrayList<City>();
		ArrayList<String> groups = new ArrayList<String>();
		try {
			JSONObject response = new JSONObject(text);
			JSONArray data = response.getJSONArray("data");
			for (int j=0; j<data.length(); j++) {
				JSONObject group_json = data.getJSONObject(j);
				String group = group_json.getString("group");
				groups.add(group);
				JSONArray gcities = group_json.getJSONArray("cities");
				for (int k=0; k<gcities.length(); k++) {
					JSONObject city_json = gcities.getJSONObject(k);
					City c = new City();
					c.id = city_json.getString("id");
					c.name = city_json.getString("name");
					// Any value other than "true", including "false", gives 0; a missing field
					// throws and rejects the whole list.
					if (city_json.getString("default").compareTo("true")==0) {
						c.is_default = 1;
					}
					else {
						c.is_default = 0;
					}
					if (city_json.getString("available").compareTo("true")==0) {
						c.available = 1;
					}
					else {
						c.available = 0;
					}
					// Every city starts out selected.
					c.selected = 1;
					c.group = group;
					// Coordinates are ordered [longitude, latitude]: for [10.5, 20.25], lng = 10.5
					// and lat = 20.25.
					JSONArray center = city_json.getJSONObject("center").getJSONArray("coordinates");
					c.lat = center.getDouble(1);
					c.lng = center.getDouble(0);
					cities.add(c);
				}
			}
			// Reached only after every group parsed. Cities and groups are saved in two separate
			// commits.
			cstore.updateCityList(cities);
			cstore.updateGroups(groups);
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Reads the asset "default_<city>.txt" and caches its first line under the same id. It returns
	 * false when the asset is missing or the write fails. No fetch time is recorded, so
	 * shouldLoadCache stays false for that city.
	 */
	public boolean setDefaultPM25Data(String city) {
		AssetManager am = context.getAssets();
		try {
			InputStream input = am.open("default_"+city+".txt");
			BufferedReader breader = new BufferedReader(new InputStreamReader(input, "UTF8"));
			String text = breader.readLine();
			breader.close();
			DataCache cache = new DataCache(context);
			return cache.cacheCityInfo(city, text);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
