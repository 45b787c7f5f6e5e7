/*
 * Builds and removes the ongoing status-bar notification that shows a city's PM2.5 reading.
 * updateNotificationData copies values from a server JSON object into a NotificationData saved in
 * UserPreferences. setupOngoingNotification later reads that saved data, chooses a layout and
 * icons by level, and posts under one fixed id, so each post replaces the last. Posting and hiding
 * both record a visibility flag in preferences.
 */
package com.calralix.airquality;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class NotificationPanel {
	/**
	 * A single fixed id lets notify() replace the previous notification and cancel() remove it.
	 */
	public static final int NOTIFICATION_BAR_ID = 100; 
	UserPreferences pref;
	Context context;
	
	public NotificationPanel(Context c){
		context = c;
		pref = new UserPreferences(context);
	}
	
	public void hideOngoingNotification(){
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_BAR_ID);
		pref.setNotificationVisible(false);
	}
	
	public void setupOngoingNotification(){
		NotificationData d = pref.getNotificationData();
		// With no saved data nothing is posted and the visibility flag is left unchanged.
		if(d != null){
			int notifyID = NOTIFICATION_BAR_ID;
			
			// Levels outside 1-6 fall back to the level 1 layout and icons.
			int layout = getLayoutForNotification(d.pm25_level_now);
			int icon = Helper.getCircularPM25Icon(d.pm25_level_now);
			int icon_extra_1 = Helper.getCircularPM25Icon(d.pm25_level_pred_1);
			
			String text = context.getResources().getString(R.string.notify_pm25_avg, d.time_string);
			
			RemoteViews remote_views = new RemoteViews(context.getPackageName(), layout);
			remote_views.setTextViewText(R.id.city_name, d.city_name);
			remote_views.setTextViewText(R.id.desc, d.pm25_desc);
			remote_views.setTextViewText(R.id.pm25_value, d.pm25_value);
			remote_views.setTextViewText(R.id.pm25_text, text);
			remote_views.setTextViewText(R.id.text_tomorrow, d.pm25_text_pred_1);
			remote_views.setImageViewResource(R.id.notification_icon, icon);
			remote_views.setImageViewResource(R.id.pm25_icon_tomorrow, icon_extra_1);
			
			// setOngoing keeps the notification from being dismissed by a swipe.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(icon)
					.setContent(remote_views)
					.setOngoing(true);
			
			Intent resultIntent = new Intent(context, MainContentActivity.class);
			resultIntent.putExtra("NOTIFY_CITY_ID", d.city_id);
			resultIntent.putExtra("NOTIFY_VIEW_PANEL", 1);
	        
	        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	        // Adding the parent stack makes Back from MainContentActivity lead to its declared
	        // parent rather than out of the app.
	        stackBuilder.addParentStack(MainContentActivity.class);
	        stackBuilder.addNextIntent(resultIntent);
	        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent, so a new city id
	        // reaches MainContentActivity.
	        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	        builder.setContentIntent(resultPendingIntent);
	        
			Notification notification = builder.build();
			// contentIntent is also set directly on the built notification, next to the builder
			// call.
			notification.contentIntent = resultPendingIntent;
			// custom content views need to be set directly on pre-Honeycomb devices
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				notification.contentView = remote_views;
			}
			
			NotificationManager notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notifyID, notification);
			
			pref.setNotificationVisible(true);
		}
	}

	/**
	 * Expects obj.city as a string and obj.current.extras as an array of at least two objects.
	 * Element 0 supplies display_name, pm25_avg_level, desc and pm25_avg, and element 1 supplies
	 * the first forecast's level and name. A missing key or a short array throws, the exception is
	 * caught, and the previously saved data stays as it was.
	 */
	public void updateNotificationData(String cityid, JsonObject obj){
		try{
			JsonArray extras = obj.getAsJsonObject("current").getAsJsonArray("extras");
			
			NotificationData d = new NotificationData();
			d.city_id = cityid;
			d.city_name = obj.get("city").getAsString();
			d.time_string = extras.get(0).getAsJsonObject().get("display_name").getAsString();
			d.pm25_level_now = extras.get(0).getAsJsonObject().get("pm25_avg_level").getAsInt();
			d.pm25_desc = extras.get(0).getAsJsonObject().get("desc").getAsString();
			// The cast truncates rather than rounds, so 57.8 is shown as "57".
			d.pm25_value = Integer.toString((int)extras.get(0).getAsJsonObject().get("pm25_avg").getAsDouble());
			d.pm25_level_pred_1 = extras.get(1).getAsJsonObject().get("pm25_avg_level").getAsInt();
			d.pm25_text_pred_1 = extras.get(1).getAsJsonObject().get("display_name").getAsString();
			
			pref.setNotificationData(d);
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private int getLayoutForNotification(int level){
		int layout = R.layout.notif_lv1_layout;
		
		switch(level){
		case 1:
			layout = R.layout.notif_lv1_layout;
			break;
		case 2:
			layout = R.layout.notif_lv2_layout;
			break;
		case 3:
			layout = R.layout.notif_lv3_layout;
			break;
		case 4:
			layout = R.layout.notif_lv4_layout;
			break;
		case 5:
			layout = R.layout.notif_lv5_layout;
			break;
		case 6:
			layout = R.layout.notif_lv6_layout;
			break;
		default:
			break;
		}
		return layout;
	}
}
