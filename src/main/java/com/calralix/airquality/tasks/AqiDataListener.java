package com.calralix.airquality.tasks;

/**
 * Told the AQIDataSimple JSON that AqiFetchTask fetched.
 */
public interface AqiDataListener {
	void onAQIDataReceived(String json);
}
