/*
 * Posts a status bar notification for a news article. Tapping it opens the article screen, with
 * the main screen and the news list beneath it in the back stack. The constructor only stores the
 * text and link, and nothing is shown until createNotification is called.
 */
package com.calralix.airquality.news;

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

public class NewsNotification {		
	/**
	 * Used both as the notification id and as the ACTION extra the article screen checks to log
	 * notification clicks.
	 */
	public static final int NOTIFICATION_BAR_ID = 200;
	
	Context context;
	UserPreferences pref;
	String title;
	String content;
	String url;	
	
	public NewsNotification(Context context, String title, String content, String url) {		
		this.context = context;		
		this.title = title;
		this.content = content;
		this.url = url;
		
		pref = ((MainApplication) context.getApplicationContext()).userpref;		
	}
			
	public void createNotification() {	  	
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
							    .setSmallIcon(R.drawable.calralix_square)							    
							    .setContentTitle(title)
							    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
							    .setContentText(content)		    
							    .setAutoCancel(true)
							    .setLights(Color.RED, 1000, 300);
		
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(context, NewsArticleActivity.class);
	   
		resultIntent.putExtra("ACTION", NOTIFICATION_BAR_ID);		
		resultIntent.putExtra("URL", url);
		resultIntent.putExtra("TITLE", title);
	 
		Intent intent_article_content = new Intent(context, NewsContentPageActivity.class);
		Intent intent_main_content = new Intent(context,
			       MainContentActivity.class);
			      
		// Intents are stacked main, list, article, so pressing Back from the article returns to
		// the list and then to the main screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(intent_main_content);		
		stackBuilder.addNextIntent(intent_article_content);  		
		stackBuilder.addNextIntent(resultIntent);		     
		
		// Request code 0 with FLAG_UPDATE_CURRENT means a newer notification overwrites the extras
		// of the pending one, and FLAG_ONE_SHOT lets it fire only once.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		Notification notification = builder.build();
		// Set after build, this replaces the notification's defaults with vibration only; the red
		// light blinks 1000 ms on, 300 ms off.
		notification.defaults = Notification.DEFAULT_VIBRATE;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
		// The fixed id makes each new news notification replace the previous one rather than
		// stack.
		manager.notify(NOTIFICATION_BAR_ID, notification);
	}	
}
