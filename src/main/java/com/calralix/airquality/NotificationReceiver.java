/*
 * Reposts the ongoing notification from saved data when a broadcast arrives, but only while
 * preferences say it is visible, so a hidden notification stays hidden.
 */
package com.calralix.airquality;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calralix.airquality.notification.NotificationPanel;

public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		UserPreferences pref = new UserPreferences(context);
		if(pref.isNotificationVisible()){
			NotificationPanel panel = new NotificationPanel(context);
			panel.setupOngoingNotification();
		}
	}

}
