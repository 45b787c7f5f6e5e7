package com.calralix.airquality.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AQIDataSimple$PredItem {
	final AQIDataSimple owner;
	public String session;
	public int level;
	public String desc;

	// flag selects the "day" key for daily items instead of "session"
	public AQIDataSimple$PredItem(AQIDataSimple owner, JSONObject item, boolean flag) throws JSONException {
		this.owner = owner;
		// level and desc are required in both modes, and a missing key throws JSONException to the
		// caller.
		level = item.getInt("level");
		desc = item.getString("desc");
		if (flag)
			session = item.getString("day");
		else
			session = item.getString("session");
	}
}
