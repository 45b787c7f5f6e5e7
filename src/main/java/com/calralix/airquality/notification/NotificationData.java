/*
 * Holds the air-quality snapshot shown in the ongoing notification and converts it to and from a
 * JSON string. The snapshot covers the city, the current PM2.5 value, level and description, and
 * the next-period forecasts. toString writes each field under a key equal to its name, and
 * parseString reads those same keys back, so the two methods must change together. The other
 * notification classes fill the package-private fields directly, then pass the object to the
 * preferences through setNotificationData.
 */
package com.calralix.airquality.notification;

import org.json.JSONObject;

public class NotificationData {
    String city_id;
    String city_name;
    String time_string;
    String pm25_desc;
    String pm25_value;
    /**
     * Copied from the server's pm25_avg_level; NotificationPanel maps 1 to 6 onto matching layouts
     * and any other value onto the level-1 layout.
     */
    int pm25_level_now;
    String pm25_text_pred_1;
    String pm25_text_pred_2;
    int pm25_level_pred_1;
    int pm25_level_pred_2;

    public NotificationData() {

    }

    /**
     * A JSON failure is only logged and yields an empty string rather than an exception.
     */
    public String toString() {
        String string = "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("city_id", city_id);
            obj.put("city_name", city_name);
            obj.put("time_string", time_string);
            obj.put("pm25_desc", pm25_desc);
            obj.put("pm25_value", pm25_value);
            obj.put("pm25_level_now", pm25_level_now);
            obj.put("pm25_text_pred_1", pm25_text_pred_1);
            obj.put("pm25_text_pred_2", pm25_text_pred_2);
            obj.put("pm25_level_pred_1", pm25_level_pred_1);
            obj.put("pm25_level_pred_2", pm25_level_pred_2);
            string = obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    /**
     * Returns null when the string is not valid JSON or a required key is missing. Only the second
     * forecast's text and level are optional, defaulting to an empty string and 0, so a record
     * written without a second forecast still parses.
     */
    public static NotificationData parseString(String string) {
        NotificationData data = null;
        try {
            JSONObject obj = new JSONObject(string);
            data = new NotificationData();
            data.city_id = obj.getString("city_id");
            data.city_name = obj.getString("city_name");
            data.time_string = obj.getString("time_string");
            data.pm25_desc = obj.getString("pm25_desc");
            data.pm25_value = obj.getString("pm25_value");
            data.pm25_level_now = obj.getInt("pm25_level_now");
            data.pm25_text_pred_1 = obj.getString("pm25_text_pred_1");
            data.pm25_text_pred_2 = obj.optString("pm25_text_pred_2", "");
            data.pm25_level_pred_1 = obj.getInt("pm25_level_pred_1");
            data.pm25_level_pred_2 = obj.optInt("pm25_level_pred_2", 0);
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }
}
