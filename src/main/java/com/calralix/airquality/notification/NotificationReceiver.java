/*
 * Redraws the ongoing PM2.5 panel from the saved data whenever this broadcast arrives, but only if
 * preferences say it was showing, so a hidden panel stays hidden.
 */
package com.calralix.airquality.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calralix.airquality.utilities.UserPreferences;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UserPreferences pref = new UserPreferences(context);

        if (pref.isNotificationVisible()) {
            NotificationPanel panel = new NotificationPanel(context);
            panel.setupOngoingNotification();
        }
    }
}
