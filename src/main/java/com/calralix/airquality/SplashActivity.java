/*
 * Runs the startup screen. On a first launch it stores default personalisation choices, then
 * starts location detection and, after it, a prize-status fetch and a city-list fetch before
 * moving on. Without a network it goes straight to MainContentActivity. Otherwise a background
 * thread polls three volatile finish flags every 200 ms and moves on once all are set and at least
 * 3 s have passed, or after 30 s, when it cancels both tasks. The tasks are only started from
 * performActionAfterLocationDetection, after the location step has set its flag.
 */
package com.calralix.airquality;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.calralix.airquality.config.ConfigFile;
import com.calralix.airquality.prize.ATGetPrizeStatus;
import com.calralix.airquality.utilities.CitiesStore;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.UserLocation;
import com.calralix.airquality.utilities.UserPreferences;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mobstat.StatService;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.velvovik.usagetracker.UsageTracker;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class SplashActivity extends Activity {
	ImageView app_splash_icon;
	AnimationDrawable animationDrawable;
	ATGetPrizeStatus prize_task;
	ATGetCityList citylist_task;
	public LocationClient location_client;
	UserPreferences pref;
	CitiesStore cstore;
	/**
	 * Counts every location callback, valid or not, and is used to give up after repeated invalid
	 * results.
	 */
	int location_trials = 0;
	ImageView app_store_image;
	/**
	 * True when no personalisation choices were saved yet. It decides the follow-up activity and
	 * whether the city list is fetched.
	 */
	boolean is_first_launch = false;
	// Set by the task and location callbacks and read by the splash thread.
	volatile boolean finish_prize = false;
	volatile boolean finish_citylist = false;
	volatile boolean finish_location = false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		pref = ((MainApplication)getApplicationContext()).userpref;
		cstore = ((MainApplication)getApplicationContext()).cstore;

		setupAppStoreImage();
		setupLoadingAnimation();
		
		// A null result is what marks a first launch. The array written below makes every later
		// launch see saved choices.
		int[] saved_choices = pref.getPersonalisedChoices();
		if (saved_choices == null) {
			is_first_launch = true;
			// Five slots with the first four set to 1. The last keeps Java's default 0, giving
			// 1,1,1,1,0.
			int[] choices = new int[5];
			choices[0] = 1;
			choices[1] = 1;
			choices[2] = 1;
			choices[3] = 1;
			pref.setPersonalisedChoices(choices);
		}
		else {
			is_first_launch = false;
		}
		
		boolean network = Helper.isNetworkAvailable(this);
		// Without a network, no task or location request is started and the splash closes at once.
		if (!network) {
			Intent intent = new Intent(SplashActivity.this, MainContentActivity.class);
			startActivity(intent);
			finish();
		}
		else {
			setupLocationDetection();
			setupPrizeTask();
			setupCityListTask();
			
			if (is_first_launch) {
				// On a first launch, location is always requested, regardless of when it was last
				// updated.
				location_client.start();
				
				Thread first_launch_thread = new Thread() {
					public void run() {
						try {
							int wait_time = 0;
							// it should wait at least 3s before jumping to the next activity
							while (wait_time < 3000 || !finish_prize || !finish_citylist || !finish_location) {
								sleep(200);
								wait_time += 200;
								// If either task did not finish after 30s, ignore them!
								if (wait_time >= 30000) {
									if (prize_task != null) prize_task.cancel(true);
									if (citylist_task != null) citylist_task.cancel(true);
									break;
								}
							}
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
						
						Intent intent = new Intent();
						// An empty city store adds DATA_LOADED=true to the intent. The class set
						// here is replaced by one of the branches below, but the extra stays.
						if (cstore.getCitySequence().size() == 0) {
							intent.setClass(SplashActivity.this, MainContentActivity.class);
							intent.putExtra("DATA_LOADED", true);
						}
						if (pref.shouldShowPersonalise()) {
							intent.setClass(SplashActivity.this, PersonalisationActivity.class);
						}
						else {
							// Skipping the personalisation screen stores the default choices in
							// place of the first-launch array.
							pref.setPersonalisedChoices(ConfigFile.DEFAULT_PERSONALISATION);
							intent.setClass(SplashActivity.this, MainContentActivity.class);
						}
					
						startActivity(intent);
						finish();
					}
				};
				first_launch_thread.start();
			}
			else {
				// Later launches refresh location only when the preferences say an update is due.
				// Otherwise the location step is completed at once, which sets its flag and starts
				// the tasks.
				if (pref.shouldUpdateLocation())
					location_client.start();
				else
					performActionAfterLocationDetection();
				
	
				Thread splash_thread = new Thread() {
					public void run() {
						try {
							int wait_time = 0;
							// it should wait at least 3s before jumping to the next activity
							while (wait_time < 3000 || !finish_prize || !finish_citylist || !finish_location) {
								sleep(200);
								wait_time += 200;
								// If either task did not finish after 30s, ignore them!
								if (wait_time >= 30000) {
									if (prize_task != null) prize_task.cancel(true);
									if (citylist_task != null) citylist_task.cancel(true);
									break;
								}
							}
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
						
						//Launch MainContentActivity
						Intent intent = new Intent();
						intent.setClass(SplashActivity.this, MainContentActivity.class);
					
						startActivity(intent);
						finish();
					}
				};
				splash_thread.start();
			}
		}
	}
	
	/**
	 * Both callbacks set the finish flag, so the splash thread stops waiting on this fetch whether
	 * it succeeds or fails. On success only the update time is recorded; on failure a fixed
	 * fallback prize status is stored.
	 */
	private void setupPrizeTask() {
		prize_task = new ATGetPrizeStatus(this);
		prize_task.setOnFinishListener(new ATGetPrizeStatus.OnFinishListener() {
			@Override
			public void onSuccessful() {
				finish_prize = true;
				pref.setPrizeStatusLastUpdateTime();
				Log.d("TASK", "Prize Info Fetched");
			}

			@Override
			public void onFailed() {
				finish_prize = true;
				pref.setPrizeStatus(true, "", 0, "", "");
			}
		});
	}
	
	private void setupCityListTask() {
		citylist_task = new ATGetCityList(this);
		citylist_task.setOnFinishListener(new ATGetCityList.OnFinishListener() {
			@Override
			public void onSuccessful() {
				finish_citylist = true;
				Log.d("TASK", "City List Fetched");
			}

			@Override
			public void onFailed() {
				finish_citylist = true;
			}
		});
		
		// The city store always holds at least the bundled list, so the task picks the followed
		// cities on a first launch, the only time it runs from here.
		citylist_task.setIsFirstLaunch(is_first_launch);
	}
	
	private void setupAppStoreImage() {
		app_store_image = (ImageView)findViewById(R.id.app_store_image);
		String channel_id = "15";
		// With channel_id fixed at "15", none of the three comparisons match, so the store image
		// is hidden.
		if (channel_id.compareTo("06") == 0) {
			app_store_image.setImageResource(R.drawable.anzhi_logo);
		}
		else if (channel_id.compareTo("18") == 0) {
			app_store_image.setImageResource(R.drawable.lenovo_store_icon);
		}
		else if (channel_id.compareTo("12") == 0) {
			app_store_image.setImageResource(R.drawable.pp_icons);
		}
		else {
			app_store_image.setVisibility(View.GONE);
		}
	}
	
	private void setupLoadingAnimation() {
		app_splash_icon = (ImageView)findViewById(R.id.app_splash_icon);
		app_splash_icon.setBackgroundResource(R.anim.loading_main);
		animationDrawable = (AnimationDrawable)app_splash_icon.getBackground();
		// Starting is posted to the view's queue so the animation begins after the view is
		// attached; an AnimationDrawable started directly in onCreate may not run.
		app_splash_icon.post(new Runnable() {
		     @Override
		     public void run() {
		    	 animationDrawable.start();
		     }
		});
	}
	
	/**
	 * Requests fixes every 2000 ms with GPS and address data. The listener keeps being called
	 * until performActionAfterLocationDetection stops the client.
	 */
	private void setupLocationDetection() {
		location_client = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setProdName("PM2.5");
		option.setIsNeedAddress(true);
		option.setScanSpan(2000);
		location_client.setLocOption(option);
		location_client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				location_trials++;
				boolean is_location_valid = true;
				if (location == null) is_location_valid = false;
				else if (location.getCity() == null) is_location_valid = false;
				// An invalid fix, null or without a city, is ignored until the count passes 5.
				// Once six callbacks have come in without a valid fix, the default location is
				// stored and detection is completed anyway.
				if (!is_location_valid) {
					if (location_trials > 5) {
						pref.setUserLocation(UserLocation.getDefault());
						pref.setLocationUpdatedTime();
						performActionAfterLocationDetection();
					}
				}
				else {
					UserLocation userloc = new UserLocation();
					userloc.lat = location.getLatitude();
					userloc.lng = location.getLongitude();
					userloc.city = location.getCity();
					userloc.province = location.getProvince();
					userloc.address = location.getAddrStr();
					pref.setUserLocation(userloc);
					pref.setLocationUpdatedTime();
					UsageTracker.setLocation(getApplicationContext(), userloc.lat, userloc.lng);
					// The push topic follows the nearest city. When it differs from the stored
					// tag, the old topic is dropped if there is one and the new one is subscribed;
					// e.g. a stored "" only leads to a subscribe. With an empty city list, no
					// topic changes.
					ArrayList<City> cities = cstore.getCityList();
					if (cities.size() > 0) {
						String prev_city_id = pref.getLocationTag();
						String city_id = Helper.getNearestCityID(cities, userloc);
						if (prev_city_id.compareTo(city_id) != 0) {
							if (prev_city_id.length() > 0) {
								MiPushClient.unsubscribe(getApplicationContext(), prev_city_id, null);
							}
							pref.setLocationTag(city_id);
							MiPushClient.subscribe(getApplicationContext(), city_id, null);
						}
					}
					performActionAfterLocationDetection();
				}
			}
		});
	}
	
	/**
	 * Stops further location callbacks and marks location done. It then starts the prize fetch
	 * only when its refresh is due, and the city-list fetch only on a first launch, setting the
	 * flag of any skipped task at once. Each started task gets a new cached thread pool.
	 */
	private void performActionAfterLocationDetection() {
		if (location_client.isStarted())
			location_client.stop();
		finish_location = true;
		
		if (pref.shouldUpdatePrizeStatus())
			prize_task.executeOnExecutor(Executors.newCachedThreadPool());
		else
			finish_prize = true;
		
		if (is_first_launch)
			citylist_task.executeOnExecutor(Executors.newCachedThreadPool());
		else
			finish_citylist = true;
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	StatService.onPageStart(this, "SplashScreen");
    }
    
    @Override
	public void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "SplashScreen");
        // Stopping here means a splash left before a fix arrives never gets finish_location set,
        // so the splash thread waits out its 30 s cap.
        if (location_client != null)
        	location_client.stop();
    }   
}
