/*
 * Persists a city list, a list of group names, an ordered list of selected city ids and a primary
 * city id in one private SharedPreferences file. Each list is stored as a single string with its
 * items joined by "@@" and is split on that marker when read, so an item that itself contains "@@"
 * comes back as two items. getSelectedCityList combines two stored keys: it keeps the cities from
 * the city list whose id appears in the stored sequence. Every write commits synchronously.
 */
package com.calralix.airquality.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.calralix.airquality.City;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class CitiesStore {
	
	public static final String SHARED_PREF_NAME = "PM25.Cities";
	private static final String CITY_LIST = "CITY_LIST";
	private static final String CITY_SEQUENCE = "CITY_SEQUENCE";
	private static final String CITY_PRIMARY = "CITY_PRIMARY";
	private static final String CITY_GROUPS = "CITY_GROUPS";
	/**
	 * Joins the items of every stored list; String.split treats it as a regular expression, which
	 * here matches literally because "@" has no special meaning.
	 */
	private static final String CITY_SEPARATOR = "@@";
	SharedPreferences settings;
	Context context;

	public CitiesStore(Context c) {
		context = c;
		settings = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}
	
	public void updateCityList(ArrayList<City> cities) {
		String list_str = "";
		for (int i=0; i<cities.size(); i++) {
			if (i>0) {
				list_str += CITY_SEPARATOR;
			}
			list_str += cities.get(i).toString();
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CITY_LIST, list_str);
		editor.commit();
	}
	
	public ArrayList<City> getCityList() {
		ArrayList<City> cities = new ArrayList<City>();
		String list_str = settings.getString(CITY_LIST, "");
		if (list_str.length()>0) {
			String[] city_strs = list_str.split(CITY_SEPARATOR);
			for (String s : city_strs) {
				// Each stored entry is rebuilt with City.parseString, the counterpart of the
				// toString() written by updateCityList.
				City c = City.parseString(s);
				cities.add(c);
			}
			return cities;
		}
		return cities;
	}
	
	public ArrayList<City> getSelectedCityList() {
		Set<String> selected = new HashSet<String>();
		String cstr = settings.getString(CITY_SEQUENCE, "");
		if (cstr.length()>0) {
			for (String s : cstr.split(CITY_SEPARATOR)) {
				selected.add(s);
			}
		}
		ArrayList<City> cities = new ArrayList<City>();
		String list_str = settings.getString(CITY_LIST, "");
		if (list_str.length()>0) {
			String[] city_strs = list_str.split(CITY_SEPARATOR);
			for (String s : city_strs) {
				City c = City.parseString(s);
				if (selected.contains(c.id)) {
					cities.add(c);
				}
			}
			return cities;
		}
		return cities;
	}
	
	public void updateGroups(ArrayList<String> groups) {
		String str = "";
		for (int i=0; i<groups.size(); i++) {
			if (i>0) {
				str += CITY_SEPARATOR;
			}
			str += groups.get(i);
		}		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CITY_GROUPS, str);
		editor.commit();
	}
	
	public ArrayList<String> getGroups() {
		ArrayList<String> groups = new ArrayList<String>();
		String str = settings.getString(CITY_GROUPS, "");
		if (str.length()==0) {
			return groups;
		}
		String group_strs[] = str.split(CITY_SEPARATOR);
		for (String s : group_strs) {
			groups.add(s);
		}
		return groups;
	}
	
	public void setPrimaryCity(String c) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CITY_PRIMARY, c);
		editor.commit();
	}
	
	public String getPrimaryCity() {
		// "" when no primary city has been set.
		return settings.getString(CITY_PRIMARY, "");
	}
	
	/**
	 * A repeated id makes the method return before editing, so the stored sequence stays as it
	 * was: ["a", "b", "a"] writes nothing. An empty list stores "".
	 */
	public void updateCitySequence(ArrayList<String> city_ids) {
		Set<String> set = new HashSet<String>();
		String cstr = "";
		for (int i=0; i<city_ids.size(); i++) {
			if (i>0) {
				cstr += CITY_SEPARATOR;
			}
			String cid = city_ids.get(i);
			if (set.contains(cid)) {
				return;
			}
			cstr += cid;
			set.add(cid);
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CITY_SEQUENCE, cstr);
		editor.commit();
	}
	
	public ArrayList<String> getCitySequence() {
		ArrayList<String> city_ids = new ArrayList<String>();
		String cstr = settings.getString(CITY_SEQUENCE, "");
		if (cstr.length()==0) {
			return city_ids;
		}
		String parts[] = cstr.split(CITY_SEPARATOR);
		for (int i=0; i<parts.length; i++) {
			city_ids.add(parts[i]);
		}
		return city_ids;
	}
}
