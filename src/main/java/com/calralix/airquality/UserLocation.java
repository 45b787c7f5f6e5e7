/*
 * Holds a location's coordinates, city, province and address, and converts it to and from a single
 * "##"-separated string.
 */
package com.calralix.airquality;

public class UserLocation {
	public double lat;
	public double lng;
	public String city;
	public String province;
	public String address;
	
	/**
	 * Writes lat, lng, city, province and address in that order; a field that itself contains "##"
	 * would shift the fields when parsed back.
	 */
	public String toString() {
		String str = "";
		str += Double.toString(lat) + "##";
		str += Double.toString(lng) + "##";
		str += city + "##";
		str += province + "##";
		str += address;
		return str;
	}

	/**
	 * Inverse of toString. It throws if fewer than five parts are present or if lat or lng is not
	 * a number.
	 */
	public static final UserLocation parseString(String str) {
		UserLocation l = new UserLocation();
		// The -1 limit keeps an empty address as the fifth part.
		String[] token = str.split("##", -1);
		l.lat = Double.parseDouble(token[0]);
		l.lng = Double.parseDouble(token[1]);
		l.city = token[2];
		l.province = token[3];
		l.address = token[4];
		return l;
	}
}
