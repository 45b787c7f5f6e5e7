/* Stand-in for the Baidu location SDK (not served by any registry): the request settings a LocationClient reads.
 * openGps decides whether the GPS provider is asked before the network one, isNeedAddress whether the geocoder is asked,
 * scanSpan (ms, >= 1000) whether fixes repeat. Coordinates are reported as Android gives them; the coordinate type and
 * product name are only kept. */
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	String coorType;
	String prodName;
	boolean needAddress;
	int scanSpan;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	public void setCoorType(String type) {
		coorType = type;
	}

	public void setProdName(String name) {
		prodName = name;
	}

	public void setIsNeedAddress(boolean need) {
		needAddress = need;
	}

	public void setScanSpan(int millis) {
		scanSpan = millis;
	}
}
