package com.calralix.airquality.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AQIDataSimple$Current {
	final AQIDataSimple owner;
	public String aqi;
	public String primary;
	public String date;
	public String desc;
	public int level;

	/**
	 * Every key is required, and a missing one throws JSONException to the AQIDataSimple
	 * constructor. aqi is kept as a String, not parsed.
	 */
	public AQIDataSimple$Current(AQIDataSimple owner, JSONObject current) throws JSONException {
		this.owner = owner;
		date = current.getString("date");
		aqi = current.getString("aqi");
		primary = current.getString("primary");
		desc = current.getString("desc");
		level = current.getInt("level");
	}

}
