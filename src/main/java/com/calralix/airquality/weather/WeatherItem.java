package com.calralix.airquality.weather;

/**
 * One row of the weather list: a day's time label, weather, temperature range and wind.
 */
public class WeatherItem {
	public String time = "";
	public String weather = "";
	public String temp = "";
	public String windForce = "";
	public String windDir = "";

	public WeatherItem() {
	}

	public WeatherItem(String time, String weather, String temp, String windForce, String windDir) {
		this.time = time;
		this.weather = weather;
		this.temp = temp;
		this.windForce = windForce;
		this.windDir = windDir;
	}
}
