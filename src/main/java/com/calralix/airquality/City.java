/*
 * Holds one city's identity, position and flags, and converts its core fields to and from a
 * "##"-separated string. Only seven fields make the round trip; is_primary, selected and data
 * return to their defaults.
 */
package com.calralix.airquality;

import org.json.JSONObject;

public class City {
	public String id;
	public String name;
	public double lat;
	public double lng;
	public int available;
	public String group;
	public int is_primary = 0;
	public int is_default;
	public int selected = 0;
	
	public JSONObject data = null;
	
	@Override
	public String toString() {
		// The field order is id, name, lat, lng, group, available, is_default, for example
		// "101##A##39.9##116.4##B##1##0".
		String str = "";
		
		str += id + "##";
		str += name + "##";
		str += Double.toString(lat) + "##";
		str += Double.toString(lng) + "##";
		str += group + "##";
		str += Integer.toString(available) + "##";
		str += Integer.toString(is_default);
		
		return str;
	}
	
	public static City parseString(String str) {
		City city = new City();
		// Expects that same order; no field may contain "##", and fewer than seven parts throws.
		String[] sp = str.split("##");
		
		city.id = sp[0];
		city.name = sp[1];
		city.lat = Double.parseDouble(sp[2]);
		city.lng = Double.parseDouble(sp[3]);
		city.group = sp[4];
		city.available = Integer.parseInt(sp[5]);
		city.is_default = Integer.parseInt(sp[6]);
		
		return city;
	}
}
