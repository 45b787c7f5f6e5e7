/* Stand-in for the Baidu location SDK (not served by any registry): one fix as reported by LocationClient. City, province and
 * address are null when Android's geocoder could not name the place, and all three are null (with 0,0 coordinates) when no
 * position was known at all. */
package com.baidu.location;

public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final String city;
	private final String province;
	private final String address;

	BDLocation(double latitude, double longitude, String city, String province, String address) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
		this.province = province;
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}

	public String getProvince() {
		return province;
	}

	public String getAddrStr() {
		return address;
	}
}
