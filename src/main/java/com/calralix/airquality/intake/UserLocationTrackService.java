/*
 * Takes one location fix per run, stops, and reschedules itself through AlarmManager.
 * onStartCommand builds a location client. The first non-null report stores the fix through
 * IntakeStore when it has a city and then calls stopSelf. onDestroy sets an alarm to start the
 * service again after PERIOD and stops the client.
 */
package com.calralix.airquality.intake;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class UserLocationTrackService extends Service {

	/**
	 * Fifteen minutes in milliseconds, counted from the end of one run to the next start.
	 */
	public final static int PERIOD = 15 * 60 * 1000;
	
	public LocationClient location_client;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("TRACKING", "Service started");
		setupLocationDetection();		
		// The system does not restart the service if it is killed; the alarm set in onDestroy
		// starts the next run.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		
		// schedule the next tracking run
		Intent intent = new Intent(this, UserLocationTrackService.class);
		// Reusing request code 0 with the same intent gives an equal PendingIntent, so this alarm
		// replaces any pending one.
		alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PERIOD, 
				  PendingIntent.getService(this, 0, intent, 0));
		
		Log.d("TRACKING", "Service destroyed");
		
		if(this.location_client != null) {
			this.location_client.stop();
		}
		
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void setupLocationDetection() {
		this.location_client = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// Coordinates come back in the library's bd09ll system, and the stored latitude and
		// longitude use it.
		option.setCoorType("bd09ll");
		option.setProdName("PM2.5");
		option.setIsNeedAddress(true);
		// Fixes are requested every 1000 ms, but the service stops after the first non-null report.
		// A report without a city is a failed fix and is not stored.
		option.setScanSpan(1000);
		this.location_client.setLocOption(option);
		this.location_client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if(location != null) {
					
					long time = System.currentTimeMillis();
					double lat = location.getLatitude();
					double lng = location.getLongitude();
					
					Log.d("TRACKING", Double.toString(lat) + "," + Double.toString(lng));
					
					IntakeStore store = new IntakeStore(UserLocationTrackService.this);
					if (location.getCity() != null) store.storeLocationData(time, lat, lng);
					
					// this is the last thing to do
					stopSelf();
				}
			}
		});
		
		this.location_client.start();
	}
	
}
