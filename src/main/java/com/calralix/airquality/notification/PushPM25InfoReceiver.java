/*
 * Handles push-service callbacks: command results drive registration and topic subscription, and
 * message payloads are routed by a substring test on their raw content. A payload can update the
 * server domains in preferences, post a news notification, or post a notification filtered by the
 * stored tags. Any other payload is treated as PM2.5 data: it refreshes the saved record and
 * redraws the ongoing panel when its city matches the user's location tag. Each JSON branch
 * catches and logs its own exceptions, so a malformed payload is dropped without affecting later
 * messages.
 */
package com.calralix.airquality.notification;

import android.content.Context;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.news.NewsNotification;
import com.calralix.airquality.utilities.UserPreferences;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushPM25InfoReceiver extends PushMessageReceiver {

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // First command argument, or null when there are none; after a successful register result
        // it is stored as the registration id.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
                .get(0) : null);

        // A registration command that comes with no argument starts a fresh registration request.
        if (command.compareTo("Registration") == 0
                && cmdArg1 == null) {
            MiPushClient.registerPush(context, "YOUR_XIAOMI_APP_ID",
                    "YOUR_XIAOMI_APP_KEY");
        } else if ("register".equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {
                UserPreferences pref = ((MainApplication) context
                        .getApplicationContext()).userpref;
                pref.setXiaomiRegId(cmdArg1);

                // Subscribe all users
                MiPushClient.subscribe(context, "all", null);

                // Subscribe to the topic of the current location
                String city = pref.getLocationTag();
                // An empty location tag means no city is set, so no city topic is subscribed.
                if (city.length() > 0) {
                    MiPushClient.subscribe(context, pref.getLocationTag(), null);
                }
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {

            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {

            }
        } else if (MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {

            }
        } else if (MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {

            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == ErrorCode.SUCCESS) {

            }
        }
    }

    @Override
    public void onReceiveMessage(Context context, MiPushMessage mi_message) {
        UserPreferences pref = new UserPreferences(context);
        String message = mi_message.getContent();

        // Payloads are routed by substring on the whole content, checked in this order. A payload
        // containing several markers takes the first branch that matches, for example news text
        // that happens to mention UPDATE_DOMAIN.
        if (message.contains("UPDATE_DOMAIN")) {
            // AQ server
            try {
                JSONObject jsonObj = new JSONObject(message);
                String primary_domain = jsonObj
                        .getString("primary_aq_domain");
                String secondary_domain = jsonObj
                        .getString("secondary_aq_domain");
                String prize_domain = jsonObj.getString("primary_prize_domain");
                // All three domain keys are required; if any one is missing, the exception is
                // logged and none of the domains changes.
                pref.setServers(primary_domain, secondary_domain, prize_domain);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (message.contains("NEWS_ARTICLE")) {
            try {
                JSONObject jsonObj = new JSONObject(message);
                String title = jsonObj.getString("title");
                String content = jsonObj.getString("content");
                String url = jsonObj.getString("url");

                NewsNotification nn = new NewsNotification(context, title,
                        content, url);
                nn.createNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (message.contains("NOTIFICATIONS")) {
            try {
                TagStore tstore = ((MainApplication) context
                        .getApplicationContext()).tag_store;
                JSONObject jsonObj = new JSONObject(message);
                String title = jsonObj.getString("title");
                String content = jsonObj.getString("content");
                JSONArray filters = jsonObj.getJSONArray("filters");
                boolean to_be_sent = true;
                // Every filter must match its stored tag. For example, filters [{name: read_news,
                // value: "1"}] send only when the stored read_news is "1". An empty filters array
                // sends to everyone. A tag that was never stored reads as an empty string, so it
                // fails any non-empty value.
                for (int i = 0; i < filters.length(); ++i) {
                    String name = filters.getJSONObject(i).getString("name");
                    String value = filters.getJSONObject(i).getString("value");
                    if (value.compareTo(tstore.getValue(name)) != 0)
                        to_be_sent = false;
                }
                if (to_be_sent) {
                    TagBasedNotification nn = new TagBasedNotification(context,
                            title, content);
                    nn.createNotification();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            /* if the info is for current city, update notification data */
            String current_city_id = pref.getLocationTag();
            if (current_city_id.length() != 0) {
                try {
                    JSONObject jsonObj = new JSONObject(message);
                    JSONArray data = jsonObj.getJSONArray("data");

                    // Entry 0 is the current period and entry 1 the next. Fewer than two entries
                    // throws before anything is saved. The average is truncated to an int, so 42.7
                    // becomes 42.
                    JSONObject data_entry_i_0 = data.getJSONObject(0);
                    int pm25_avg_i_0 = (int) data_entry_i_0
                            .getDouble("pm25_avg");
                    int pm25_avg_level_i_0 = data_entry_i_0
                            .getInt("pm25_avg_level");
                    String desc_i_0 = data_entry_i_0.getString("desc");
                    String display_name_i_0 = data_entry_i_0
                            .getString("display_name");

                    JSONObject data_entry_i_1 = data.getJSONObject(1);
                    int pm25_avg_level_i_1 = data_entry_i_1
                            .getInt("pm25_avg_level");
                    String display_name_i_1 = data_entry_i_1
                            .getString("display_name");

                    JSONObject city = jsonObj.getJSONObject("city");
                    String city_id = city.getString("code");
                    String city_name = city.getString("display_name");

                    // Updates for other cities are parsed and then discarded, so only the user's
                    // current city overwrites the saved record.
                    if (city_id.compareTo(current_city_id) == 0) {
                        NotificationData notify_data = new NotificationData();
                        notify_data.city_id = city_id;
                        notify_data.city_name = city_name;
                        notify_data.time_string = display_name_i_0;
                        notify_data.pm25_level_now = pm25_avg_level_i_0;
                        notify_data.pm25_desc = desc_i_0;
                        notify_data.pm25_value = Integer.toString(pm25_avg_i_0);

                        notify_data.pm25_level_pred_1 = pm25_avg_level_i_1;
                        notify_data.pm25_text_pred_1 = display_name_i_1;
                        // Saved even while the panel is hidden, so showing it later displays the
                        // newest data.
                        pref.setNotificationData(notify_data);

                        if (pref.isNotificationVisible()) {
                            /* refresh the notification bar */
                            NotificationPanel panel = new NotificationPanel(
                                    context);
                            panel.setupOngoingNotification();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
