/*
 * Handles push command results and messages from the push SDK. After a successful registration, it
 * subscribes to the topic named by the stored location tag. Each message is parsed as JSON with
 * current and next-period PM2.5 data for a city. If that city matches the stored location tag, the
 * values are saved as notification data in preferences, and the ongoing notification is rebuilt
 * when it is visible.
 */
package com.calralix.airquality;

import android.content.Context;

import com.calralix.airquality.notification.NotificationPanel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class PushPM25InfoReceiver extends PushMessageReceiver {
	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		// Missing arguments become null instead of throwing on the index.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
		// A Registration command with no first argument triggers a fresh registerPush call. A
		// successful register result then leads to the topic subscription below.
		if (command.compareTo("Registration") == 0 && cmdArg1 == null) {
			MiPushClient.registerPush(context, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
		} else if ("register".equals(command)) {
			if (message.getResultCode() == ErrorCode.SUCCESS) {
				UserPreferences pref = new UserPreferences(context);
				String city = pref.getLocationTag();
				// An empty location tag means no city is set, so nothing is subscribed.
				if (city.length() > 0) {
					MiPushClient.subscribe(context, pref.getLocationTag(), null);
				}
			}
		} else if ("set-alias".equals(command)) {
			
		} else if ("unset-alias".equals(command)) {

		} else if (MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command)) {
			
		} else if (MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command)) {
			
		} else if ("accept-time".equals(command)) {

		}
	}

	@Override
	public void onReceiveMessage(Context context, MiPushMessage message) {
		UserPreferences pref = new UserPreferences(context);
		
		String current_city_id = pref.getLocationTag();
		// With no city set, messages are ignored before any parsing.
		if (current_city_id.length() == 0) return;
		
		String user_content = message.getContent();
		
		try {
			// Expected shape: data[0] holds pm25_avg, pm25_avg_level, desc and display_name for
			// now, data[1] holds pm25_avg_level and display_name for the next period, and city
			// holds code and display_name. Bad JSON, a missing field or a short array throws and
			// is caught below, leaving the stored data unchanged.
			JsonObject content = new JsonParser().parse(user_content).getAsJsonObject();
			JsonArray data = content.get("data").getAsJsonArray();
			
			JsonObject data_0 = data.get(0).getAsJsonObject();
			// The average is truncated, not rounded: 57.8 becomes 57 and is later stored as the
			// string "57".
			int pm25_avg = (int) data_0.get("pm25_avg").getAsDouble();
			int pm25_avg_level = data_0.get("pm25_avg_level").getAsInt();
			String desc = data_0.get("desc").getAsString();
			String time_string = data_0.get("display_name").getAsString();
			
			JsonObject data_1 = data.get(1).getAsJsonObject();
			int pm25_avg_level_pred_1 = data_1.get("pm25_avg_level").getAsInt();
			String time_string_pred_1 = data_1.get("display_name").getAsString();
			
			JsonObject city = content.get("city").getAsJsonObject();
			String city_id = city.get("code").getAsString();
			String city_name = city.get("display_name").getAsString();
			
			// Messages for any other city are parsed but dropped.
			if (city_id.compareTo(current_city_id) == 0) {
				//Time to notify user of the update!
				NotificationData data_container = new NotificationData();
				data_container.city_id = city_id;
				data_container.city_name = city_name;
				data_container.time_string = time_string;
				data_container.pm25_level_now = pm25_avg_level;
				data_container.pm25_desc = desc;
				data_container.pm25_value = Integer.toString(pm25_avg);
				data_container.pm25_level_pred_1 = pm25_avg_level_pred_1;
				data_container.pm25_text_pred_1 = time_string_pred_1;
				
				pref.setNotificationData(data_container);
				
				// The data is saved in either case; the notification is rebuilt only when
				// preferences say it is visible.
				if (pref.isNotificationVisible()) {
					new NotificationPanel(context).setupOngoingNotification();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
