/*
 * Builds and manages the persistent status-bar panel that shows the current PM2.5 reading for a
 * city. updateNotificationData parses a server response into a NotificationData and saves it in
 * the user preferences. setupOngoingNotification later reads that saved record, picks a layout by
 * pollution level, fills a RemoteViews and posts it under a fixed id. The text color is found once
 * per instance by inflating a platform-styled probe notification and reading its title color, then
 * cached. Showing and hiding also update the visible flag in preferences, which the receivers
 * check before they redraw.
 */
package com.calralix.airquality.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.MainContentActivity;
import com.calralix.airquality.R;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.UserPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationPanel {
    Context context;
    /**
     * A fixed id, so each post replaces the previous panel and cancel removes it;
     * TagBasedNotification uses a different id, so the two never collide.
     */
    public static final int NOTIFICATION_BAR_ID = 100;
    UserPreferences pref;
    /**
     * Null until extractColors runs, and set to a color after it, so the setTextColor calls never
     * unbox null.
     */
    private Integer notification_text_color = null;

    public NotificationPanel(Context context) {
        this.context = context;
        // The application context must be a MainApplication, otherwise this cast throws.
        this.pref = ((MainApplication) context.getApplicationContext()).userpref;
    }

    public void hideOngoingNotification() {
        NotificationManager mNM = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(NOTIFICATION_BAR_ID);
        // Cleared so that NotificationReceiver and push updates do not bring the panel back.
        pref.setNotificationVisible(false);
    }

    public void setupOngoingNotification() {
        NotificationData notify_data = pref.getNotificationData();

        // When no saved record is available, nothing is posted and the visible flag keeps its old
        // value.
        if (notify_data != null) {

            int notification_layout = getLayoutForNotification(notify_data.pm25_level_now);
            int pm25_drawable_icon = Helper
                    .getCircularPM25Icon(notify_data.pm25_level_now);
            int pm25_drawable_icon_tomorrow = Helper
                    .getCircularPM25Icon(notify_data.pm25_level_pred_1);

            String description_text = context.getResources()
                    .getString(R.string.notify_pm25_avg, notify_data.time_string);

            RemoteViews remote_views = new RemoteViews(context.getPackageName(),
                    notification_layout);
            remote_views.setTextViewText(R.id.city_name, notify_data.city_name);
            remote_views.setTextViewText(R.id.desc, notify_data.pm25_desc);
            remote_views.setTextViewText(R.id.pm25_value,
                    notify_data.pm25_value);
            remote_views.setTextViewText(R.id.pm25_text, description_text);
            remote_views.setTextViewText(R.id.text_tomorrow,
                    notify_data.pm25_text_pred_1);

            // Must run before the setTextColor calls below, because it is what fills
            // notification_text_color.
            extractColors();

            remote_views.setTextColor(R.id.city_name, notification_text_color);
            remote_views.setTextColor(R.id.desc, notification_text_color);
            remote_views.setTextColor(R.id.pm25_text, notification_text_color);
            remote_views.setTextColor(R.id.text_tomorrow,
                    notification_text_color);
            remote_views.setTextColor(R.id.text_dayafter,
                    notification_text_color);

            remote_views.setImageViewResource(R.id.notification_icon,
                    pm25_drawable_icon);
            remote_views.setImageViewResource(R.id.pm25_icon_tomorrow,
                    pm25_drawable_icon_tomorrow);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    context).setSmallIcon(pm25_drawable_icon)
                    .setContent(remote_views).setOngoing(true);

            // The extras carry the city id and a panel flag for MainContentActivity.
            Intent resultIntent = new Intent(context, MainContentActivity.class);
            resultIntent.putExtra("NOTIFY_CITY_ID", notify_data.city_id);
            resultIntent
                    .putExtra("NOTIFY_VIEW_PANEL", 1);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Puts MainContentActivity's declared parent activities behind it in the back stack opened
            // from the notification.
            stackBuilder.addParentStack(MainContentActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent whose extras
            // are overwritten with the latest city id on each refresh.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                    0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            Notification notification = mBuilder.build();
            notification.contentIntent = resultPendingIntent;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                notification.contentView = remote_views;
            }

            NotificationManager mNM = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.notify(NOTIFICATION_BAR_ID, notification);

            // Set only after a successful post, so the flag reflects a panel that was actually
            // shown.
            pref.setNotificationVisible(true);
        }
    }

    /**
     * Expects data, then the city_id key, then an object holding city and current.extras, where
     * extras is an array of periods. Element 0 supplies the current label, level, description and
     * average, and element 1 supplies the next period's level and label. A missing key or an array
     * shorter than two throws, is logged, and leaves the saved record unchanged. This method only
     * saves; call setupOngoingNotification afterwards to redraw.
     */
    public void updateNotificationData(String city_id, String json_data) {
        try {
            JSONObject obj = (new JSONObject(json_data)).getJSONObject("data")
                    .getJSONObject(city_id);
            String city_name = obj.getString("city");
            JSONObject webpage_ext_data = obj.getJSONObject("current");
            JSONArray webpage_data = webpage_ext_data.getJSONArray("extras");

            NotificationData notify_data = new NotificationData();
            notify_data.city_id = city_id;
            notify_data.city_name = city_name;
            notify_data.time_string = webpage_data.getJSONObject(0).getString(
                    "display_name");
            notify_data.pm25_level_now = webpage_data.getJSONObject(0).getInt(
                    "pm25_avg_level");
            notify_data.pm25_desc = webpage_data.getJSONObject(0).getString(
                    "desc");
            // The cast truncates rather than rounds, so an average of 87.9 is shown as "87".
            notify_data.pm25_value = Integer.toString((int) webpage_data
                    .getJSONObject(0).getDouble("pm25_avg"));

            notify_data.pm25_level_pred_1 = webpage_data.getJSONObject(1)
                    .getInt("pm25_avg_level");
            notify_data.pm25_text_pred_1 = webpage_data.getJSONObject(1)
                    .getString("display_name");
            pref.setNotificationData(notify_data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Levels 1 to 6 select their own layouts; 0, negative values or values above 6 match no case
     * and keep the level-1 default.
     */
    private int getLayoutForNotification(int level) {
        int id = R.layout.notif_lv1_layout;

        switch (level) {

        case 1:
            id = R.layout.notif_lv1_layout;
            break;
        case 2:
            id = R.layout.notif_lv2_layout;
            break;
        case 3:
            id = R.layout.notif_lv3_layout;
            break;
        case 4:
            id = R.layout.notif_lv4_layout;
            break;
        case 5:
            id = R.layout.notif_lv5_layout;
            break;
        case 6:
            id = R.layout.notif_lv6_layout;
            break;
        }
        return id;
    }

    /**
     * Marker title given to the probe notification in extractColors, then matched in recurseGroup
     * to locate the title TextView.
     */
    private final String COLOR_SEARCH_RECURSE_TIP = "SOME_SAMPLE_TEXT";

    /**
     * Depth-first walk over the inflated tree. Each TextView whose text equals the marker
     * overwrites the cached color with its default color, so when there are several matches the
     * last one visited wins. Other TextViews are skipped, and nested groups are searched
     * recursively.
     */
    private void recurseGroup(ViewGroup gp) {
        final int count = gp.getChildCount();
        for (int i = 0; i < count; ++i) {
            if (gp.getChildAt(i) instanceof TextView) {
                final TextView text = (TextView) gp.getChildAt(i);
                final String szText = text.getText().toString();

                if (COLOR_SEARCH_RECURSE_TIP.equals(szText)) {
                    notification_text_color = text.getTextColors()
                            .getDefaultColor();
                } else {
                    continue;
                }
            } else if (gp.getChildAt(i) instanceof ViewGroup) {
                recurseGroup((ViewGroup) gp.getChildAt(i));
            }
        }
    }

    /**
     * Inflates the content view of a notification styled by the platform to read its default title
     * color. This happens only while no color is cached. If inflation throws or finds no sample
     * text, black is used.
     */
    private void extractColors() {
        if (notification_text_color == null) {
            try {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                        context).setOngoing(true).setContentTitle(
                        COLOR_SEARCH_RECURSE_TIP);
                final Notification n = mBuilder.build();

                final LinearLayout group = new LinearLayout(context);
                // Inflates the builder's standard content view into a throwaway LinearLayout so
                // that the platform's title style is resolved. If the built notification has no
                // contentView, the call throws and the catch falls back to black.
                final ViewGroup content_view = (ViewGroup) n.contentView.apply(
                        context, group);
                recurseGroup(content_view);
                // Detaches the probe views once the color has been read.
                group.removeAllViews();
                if (notification_text_color == null) {
                    notification_text_color = Color.BLACK;
                }
            } catch (Exception e) {
                notification_text_color = Color.BLACK;
            }
        }
    }
}
