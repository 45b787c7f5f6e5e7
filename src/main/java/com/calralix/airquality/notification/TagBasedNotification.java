/*
 * Posts a one-off text notification with a title and an expandable body, which opens
 * MainContentActivity when tapped and then dismisses itself. It uses id 300, distinct from the
 * ongoing panel's id, so it never replaces the PM2.5 panel, though each new tag-based message
 * replaces the previous one.
 */
package com.calralix.airquality.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.MainContentActivity;
import com.calralix.airquality.R;
import com.calralix.airquality.utilities.UserPreferences;

public class TagBasedNotification {
    Context context;
    public static final int NOTIFICATION_BAR_ID = 300;
    UserPreferences pref;
    String title;
    String content;

    public TagBasedNotification(Context context, String title, String content) {
        this.context = context;
        this.title = title;
        this.content = content;
        this.pref = ((MainApplication) context.getApplicationContext()).userpref;
    }

    public void createNotification() {
        // The content appears both as the collapsed text and as the expanded big-text body.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context)
        .setSmallIcon(R.drawable.calralix_square)
        .setContentTitle(title)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
        .setContentText(content)
        .setAutoCancel(true)
        .setLights(Color.RED, 1000, 300);

        Intent intent_main_content = new Intent(context,
                MainContentActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent_main_content);
        PendingIntent resultPendingIntent = stackBuilder
                .getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentIntent(resultPendingIntent);

        Notification notification = mBuilder.build();
        // Assigned after build, so vibration becomes the only default and replaces any defaults
        // the builder stored.
        notification.defaults = Notification.DEFAULT_VIBRATE;

        NotificationManager mNM = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.notify(NOTIFICATION_BAR_ID, notification);
    }
}
