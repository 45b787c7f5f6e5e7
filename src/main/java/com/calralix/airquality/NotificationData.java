/*
 * Values shown by the ongoing notification, saved to and read from UserPreferences.
 */
package com.calralix.airquality;

public class NotificationData {
	String city_id;
	String city_name;
	String time_string;
	int pm25_level_now;
	String pm25_desc;
	String pm25_value;
	int pm25_level_pred_1;
	String pm25_text_pred_1;
	int pm25_level_pred_2;
	String pm25_text_pred_2;
}
