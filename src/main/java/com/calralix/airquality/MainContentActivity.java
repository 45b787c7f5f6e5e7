/*
 * Shows the user's selected cities as pages in a horizontal pager, ordered by the stored city
 * sequence, and restores the last viewed city and panel from preferences. Header buttons, a
 * drop-down menu and a bottom bar open other screens, mostly for the city on screen. A full-screen
 * loading overlay is shown and hidden by local "LOADING" broadcasts, and a hide for the primary
 * city also refreshes the ongoing notification. The shared state is `cities`, `current_page` and
 * `viewing_panel`: click handlers and lifecycle methods read it, `onPause` saves it to
 * preferences, and `refreshCityPager` reads it back after a reload. When the network is available,
 * `onCreate` also starts the update check, campaign, news and share-items tasks.
 */
package com.calralix.airquality;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calralix.airquality.intake.IntakeCalculatorActivity;
import com.calralix.airquality.news.NewsContentAsyncTask;
import com.calralix.airquality.news.NewsContentPageActivity;
import com.calralix.airquality.notification.NotificationPanel;
import com.calralix.airquality.prize.ATGetShareItems;
import com.calralix.airquality.prize.ShareItemsActivity;
import com.calralix.airquality.prize.StoreActivity;
import com.calralix.airquality.update.UpdateChecker;
import com.calralix.airquality.utilities.CitiesStore;
import com.calralix.airquality.utilities.DataCache;
import com.calralix.airquality.utilities.ExtendedViewPager;
import com.calralix.airquality.utilities.FadePageTransformer;
import com.calralix.airquality.utilities.GenericPostAsyncTask;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.ShareScreenHelper;
import com.calralix.airquality.utilities.UserPreferences;
import com.baidu.mobstat.StatService;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class MainContentActivity extends FragmentActivity {
	/**
	 * Request codes for the menu's `startActivityForResult` calls; `onActivityResult` reloads data
	 * for either code, but only on `RESULT_OK`.
	 */
	public static final int SET_PERSONALISE = 10;
	public static final int SET_CITIES = 11;
	
	ExtendedViewPager view_pager;	
	CityPagerAdapter pager_adapter;
	// view indicator, indicating position of each view of view_pager
	TitlePageIndicator pager_indicator;

	LinearLayout main_content;
	RelativeLayout loading_screen;
	ImageView loading_spin;
	AnimationDrawable animationDrawable;
	
	/**
	 * Index of the panel shown inside each city page: 0 is named CURRENT in statistics, 1 FUTURE
	 * and any other value MAP. Page changes apply it to the newly selected city, so moving between
	 * cities keeps the same kind of panel.
	 */
	public int viewing_panel;
	
	ImageView news_icon;

	ImageView button_screen;
	ImageView button_share;
	ImageView button_refresh;
	ImageView button_overflow;

	// main menu pop up window
	PopupWindow main_menu;
	// main menu notification text
	TextView menu_notification_text;
	
	View popup_view;
	
	/**
	 * Index into `cities` of the page on screen; handlers and `onPause` call
	 * `cities.get(current_page)`, so they expect `cities` to hold at least one entry.
	 */
	int current_page;
	
	/**
	 * Stays true until the first `onPause`, so the `onResume` that follows `onCreate` skips the
	 * reload check and the statistics page start.
	 */
	boolean fresh_launch;
	
	/**
	 * The same list object is handed to each new pager adapter, and `refreshData` clears and
	 * refills it in place rather than replacing it.
	 */
	ArrayList<City> cities;
	
	UserPreferences pref;
	CitiesStore cstore;
	
	NotificationPanel npanel;
	
	DataCache cache;
	
	LinearLayout bottom_redpocket;
	LinearLayout bottom_share;
	LinearLayout bottom_intake;
	
	// true while the news task is running
	boolean fetching_news;
	
	////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_content);
		
		// get user preferences
		pref = ((MainApplication)getApplicationContext()).userpref;
		cstore = ((MainApplication)getApplicationContext()).cstore;
		npanel = new NotificationPanel(this);
		cache = new DataCache(this);
		cities = cstore.getSelectedCityList();

		fresh_launch = true;
		viewing_panel = 0;
		current_page = 0;
		
		fetching_news = false;
		
		// Must come after `pref` is read above, since the report depends on preferences.
		performReportLaunch();
		
		setupNewsSection();
		setupLoadingScreen();
		setupHeaderBarButtons();
		setupPopUpMenu();
		
		setupBottomBar();

		// For each id in the sequence, the first selected city with that id is appended. Sequence
		// ids with no selected city are skipped, and selected cities missing from the sequence are
		// left out. Example: sequence [b, a, c] and selected [a, b] give [b, a].
		ArrayList<City> selected_cities = cstore.getSelectedCityList();
		ArrayList<String> city_sequence = cstore.getCitySequence();
		cities = new ArrayList<City>();
		
		// sort selected cities according to city sequence
		for(int i = 0; i < city_sequence.size(); i++){
			String c = city_sequence.get(i);
			for(int j = 0; j < selected_cities.size(); j++){
				if(selected_cities.get(j).id.compareTo(c) == 0){
					cities.add(selected_cities.get(j));
					break;
				}
			}
		}
		
		// Broadcasts carry SHOW, and hide broadcasts also carry CITY_ID. Registered once here, as
		// onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("LOADING"));
		
		// Opened from the ongoing notification: show its city and panel.
		if(getIntent().hasExtra("NOTIFY_CITY_ID")){
			// Written before `refreshCityPager` below, which reads these two preferences to choose
			// the first page and panel.
			pref.setLastViewedCity(getIntent().getStringExtra("NOTIFY_CITY_ID"));
			pref.setLastViewedPanel(getIntent().getIntExtra("NOTIFY_VIEW_PANEL", 0));
		}
		
		refreshCityPager();
		
		// Offline, only the toast is shown and none of the background tasks start.
		if(!Helper.isNetworkAvailable(this)){
			Toast.makeText(this, R.string.data_error, Toast.LENGTH_LONG).show();
		}
		else{
			if(pref.shouldCheckAppUpdate()){
				UpdateChecker checker = new UpdateChecker(this);
				checker.checkForUpdate();
			}

			CampaignAsyncTask campaign = new CampaignAsyncTask(this);
			// On finish the listener opens `CampaignActivity` with the returned image and link
			// lists as extras.
			campaign.setOnFinishListener(new CampaignAsyncTask.OnFinishListener() {
				@Override
				public void OnFinish(ArrayList<String> images, ArrayList<String> links) {
					Intent intent = new Intent(MainContentActivity.this, CampaignActivity.class);
					intent.putExtra("IMAGES", images);
					intent.putExtra("LINKS", links);
					startActivity(intent);
				}
			});
			campaign.execute();
			
			NewsContentAsyncTask news_task = new NewsContentAsyncTask(this);
			news_task.setOnFinishListener(new NewsContentAsyncTask.OnFinishListener() {
				@Override
				public void onFinish(boolean content_updated) {
					fetching_news = false;
					if(content_updated){
						news_icon.setImageResource(R.drawable.app_news_new);
					}
				}
			});
			// Set before the task starts; the listener clears it, and swaps in the "new" icon only
			// when content was updated.
			fetching_news = true;
			// Runs on its own cached thread pool instead of `AsyncTask`'s default serial executor,
			// so it does not queue behind the campaign task.
			news_task.executeOnExecutor(Executors.newCachedThreadPool());
			
			ATGetShareItems items_task = new ATGetShareItems(this);
			items_task.executeOnExecutor(Executors.newCachedThreadPool());
		}
	}
	
	private void setupBottomBar(){
		bottom_redpocket = (LinearLayout)findViewById(R.id.bottom_redpocket);
		bottom_share = (LinearLayout)findViewById(R.id.bottom_share);
		bottom_intake = (LinearLayout)findViewById(R.id.bottom_intake);
		
		bottom_redpocket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoRedPocketPage();
			}
		});
		
		bottom_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing unless preferences report share items as available; otherwise it
				// logs an event and opens the share list for the city on screen.
				if(pref.isShareItemsAvailable()){
					StatService.onEvent(MainContentActivity.this, "CLICK_ON_RED_POCKET_SHARE", "0");
					Intent intent = new Intent(MainContentActivity.this, ShareItemsActivity.class);
					intent.putExtra("CITY_ID", cities.get(current_page).id);
					startActivity(intent);	
				}
			}
		});
		
		bottom_intake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainContentActivity.this, IntakeCalculatorActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Sets the "red_pocket" tag to "1", then opens the store for the city on screen, passing its
	 * id and name with empty sentence extras.
	 */
	private void gotoRedPocketPage(){
		((MainApplication)getApplicationContext()).tag_store.setValue("red_pocket", "1");
		City city = cities.get(current_page);
		Intent intent = new Intent(this, StoreActivity.class);
		intent.putExtra("CITY_ID", city.id);
		intent.putExtra("CITY_NAME", city.name);

		intent.putExtra("SENTENCE_ID", "");
		intent.putExtra("SENTENCE_TEXT", "");
		intent.putExtra("SENTENCE_SHARE", "");
		startActivity(intent);
	}
	
	/**
	 * POSTs the device uuid to the prize server's /main/report_launch, but only when preferences
	 * say this start counts as a launch. No progress bar is shown. Only a successful post records
	 * the launch time; a failure leaves it unchanged.
	 */
	private void performReportLaunch(){
		if(pref.shouldCountAsAppLaunch()){
			ArrayList<String> params = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			
			params.add("uuid");
			values.add(pref.getUUID());
			
			final String url_string = pref.getPrizeServer() + "/main/report_launch";

			GenericPostAsyncTask task = new GenericPostAsyncTask(this, url_string, params, values);
			task.disableProgressBar();
			task.setOnFinishListener(new GenericPostAsyncTask.OnFinishListener() {
				@Override
				public void onSuccessful() {
					pref.setLastAppLaunchTime();
				}
				@Override
				public void onFailed() {
				}
			});
			task.execute();
		}
	}
	
	private void setupNewsSection(){
		LinearLayout title_button = (LinearLayout)findViewById(R.id.title_button);
		title_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainContentActivity.this, NewsContentPageActivity.class);
				startActivity(intent);
			}
		});
		news_icon = (ImageView)findViewById(R.id.news_icon);
		// Starts as the plain icon; the news task listener in `onCreate` switches it to
		// app_news_new.
		news_icon.setImageResource(R.drawable.app_news);
	}
	
	/**
	 * Reloads the selection in the same order as `onCreate`, stamps the data update time and
	 * rebuilds the pager. It is called from the refresh button, from `onResume` after a pause of
	 * two minutes or more, and from `onActivityResult`.
	 */
	private void refreshData(){
		ArrayList<City> selected_cities = cstore.getSelectedCityList();
		ArrayList<String> city_sequence = cstore.getCitySequence();
		cities.clear();
		
		// sort selected cities according to city sequence
		for(int i = 0; i < city_sequence.size(); i++){
			String c = city_sequence.get(i);
			for(int j = 0; j < selected_cities.size(); j++){
				if(selected_cities.get(j).id.compareTo(c) == 0){
					cities.add(selected_cities.get(j));
					break;
				}
			}
		}
		
		pref.setDataLastUpdateTime();
		
		refreshCityPager();
	}
	
	/**
	 * Each call builds a fresh adapter through `setupViewPager`, then selects the last viewed
	 * city, falling back to index 0 when its id is not found. Example: with cities [b, a] and last
	 * viewed a, page 1 is shown. It also restores the panel, publishes the city name for sharing,
	 * sets the primary city from the location tag and may launch the tutorial.
	 */
	private void refreshCityPager(){
		setupViewPager();
		pager_adapter.notifyDataSetChanged();
		pager_indicator.notifyDataSetChanged();
		
		String city_id = pref.getLastViewedCity();
		int cindex = 0;
		for(int i = 0; i < cities.size(); i++){
			if(cities.get(i).id.compareTo(city_id) == 0){
				cindex = i;
				break;
			}
		}
		// Assigned directly rather than left to the page-change listener, which does not fire when
		// the requested index equals the pager's current one.
		current_page = cindex;
		view_pager.setCurrentItem(cindex);
		
		viewing_panel = pref.getLastViewedPanel();
		
		((MainApplication)getApplicationContext()).share_city = cities.get(cindex).name;
		
		String current_tag = pref.getLocationTag();
		cstore.setPrimaryCity(current_tag);
		
		if(pref.showTutorial()){	
			Intent intent = new Intent(this, TutorialActivity.class);
			startActivity(intent);
		}
	}

	private void setupLoadingScreen(){
		loading_screen = (RelativeLayout)findViewById(R.id.loading_screen);
		// Returning true consumes every touch while the overlay is visible, so the content
		// underneath cannot be used during loading.
		loading_screen.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		main_content = (LinearLayout)findViewById(R.id.main_content);
		
		loading_spin = (ImageView)findViewById(R.id.loading_spin);
		// The animation is set as the background, then read back as an `AnimationDrawable`. `show`
		// and `hide` post start and stop to the spinner's message queue, so they run after the
		// view is attached rather than during `onCreate`.
		loading_spin.setBackgroundResource(R.anim.loading_data);
		animationDrawable = (AnimationDrawable)loading_spin.getBackground();
	}
	
	public void showLoadingScreen(){
		loading_spin.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable.start();
			}
		});

		loading_screen.setVisibility(View.VISIBLE);
	}
	
	public void hideLoadingScreen(){
		loading_spin.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable.stop();
			}
		});
		loading_screen.setVisibility(View.GONE);
	}
	
	/**
	 * Looks the views up again on each call and attaches a new adapter over `cities`. The
	 * page-change listener that tracks `current_page` and statistics is also set here, so every
	 * rebuild replaces it.
	 */
	private void setupViewPager(){
		// Instantiate a ViewPager and a PagerAdapter.
        view_pager = (ExtendedViewPager)findViewById(R.id.view_pager);
        pager_adapter = new CityPagerAdapter(getSupportFragmentManager(), cities);
        pager_indicator = (TitlePageIndicator)findViewById(R.id.view_pager_indicator);
        
        // apply a fading transition to the page
        view_pager.setPageTransformer(true, new FadePageTransformer());
        
        view_pager.setAdapter(pager_adapter);
		// Keeps up to five pages on each side of the current one alive; only those pages can
		// return a fragment from `getFragment`, which the listener and `FakeLoadingTask` check for
		// null.
		view_pager.setOffscreenPageLimit(5);

        pager_indicator.setViewPager(view_pager);
        
        // Set on the indicator after `setViewPager`, because the indicator then receives the
        // pager's page changes and passes them on.
        pager_indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float offset, int offset_pixels) {}

			@Override
			public void onPageSelected(int page) {
				current_page = page;
				((MainApplication)getApplicationContext()).share_city = cities.get(current_page).name;
				
				// The panel is applied only when the fragment and its vertical pager already
				// exist; otherwise the page keeps its own panel.
				if(pager_adapter.getFragment(page) != null && pager_adapter.getFragment(page).vertical_pager != null){
					pager_adapter.getFragment(page).vertical_pager.setCurrentItem(viewing_panel);
				}
					
				// stop running baidu statistics page view
				String prev_page_name = ((MainApplication)getApplicationContext()).ba_previous_page;
				// Ends the page recorded under `ba_previous_page` (kept on the application object)
				// before starting the new one, so start and end events stay paired across page
				// changes, `onPause` and `onResume`.
				if(prev_page_name.length() > 0){
					StatService.onPageEnd(MainContentActivity.this, prev_page_name);
				}
				
				String current_page_name = "";
				if(viewing_panel == 0){
					// record statistics, current weather page
					current_page_name = "AQData_"+cities.get(current_page).id+"_CURRENT";
				}
				else if(viewing_panel == 1){
					// record statistics, future weather page
					current_page_name = "AQData_"+cities.get(current_page).id+"_FUTURE";
				}
				else{
					// Example: city id x with panel 1 gives "AQData_x_FUTURE"; any panel other
					// than 0 or 1 gives "AQData_x_MAP".
					current_page_name = "AQData_"+cities.get(current_page).id+"_MAP";
				}
				StatService.onPageStart(MainContentActivity.this, current_page_name);
				((MainApplication)getApplicationContext()).ba_previous_page = current_page_name;
			}
		});
	}
	
	private void setupHeaderBarButtons(){
		button_screen = (ImageView)findViewById(R.id.button_screen);
		button_share = (ImageView)findViewById(R.id.button_share);
		button_refresh = (ImageView)findViewById(R.id.button_refresh);
		button_overflow = (ImageView)findViewById(R.id.button_overflow);
		
		button_screen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares a screenshot of the city on screen, including the current panel index so
				// the helper knows which panel is showing.
				ShareScreenHelper helper = new ShareScreenHelper(MainContentActivity.this, cities.get(current_page).id, 
						cities.get(current_page).name, viewing_panel);
				helper.shareApp();
			}
		});
		
		button_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareAppDialog dialog = ShareAppDialog.newInstance();
				dialog.show(getSupportFragmentManager(), "SHARE_APP");
				
			}
		});
		
		button_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(MainContentActivity.this, "CLICK_REFRESH_BUTTON", "0");
				
				// Offline shows a toast. More than 30 minutes since the last update reloads for
				// real. Otherwise `FakeLoadingTask` only shows the overlay briefly. Example: 31
				// minutes reloads, while exactly 30 does not.
				if(!Helper.isNetworkAvailable(getApplicationContext())){
					Toast.makeText(MainContentActivity.this, R.string.data_error, Toast.LENGTH_LONG).show();
				}
				
				else if(pref.getMinutesSinceLastUpdate() > 30){
					// Saved first because `refreshData` rebuilds the pager through
					// `refreshCityPager`, which returns to the city and panel stored in
					// preferences.
					pref.setLastViewedCity(cities.get(current_page).id);
					pref.setLastViewedPanel(viewing_panel);
					
					refreshData();
				}
				else{
					new FakeLoadingTask().execute();
				}
			}
		});
		
		button_overflow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopUpMenu(v);
			}
		});
	}
	
	private void setupPopUpMenu(){
		// Inflated once with no parent; the same view and `PopupWindow` are reused each time the
		// overflow button is pressed.
		popup_view = getLayoutInflater().inflate(R.layout.menu_main, null);
		
		LinearLayout menu_city = (LinearLayout)popup_view.findViewById(R.id.menu_city);
		menu_city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainContentActivity.this, CitySelectionActivity.class);
				startActivityForResult(intent, SET_CITIES);

				main_menu.dismiss();
			}
		});
		
		LinearLayout menu_personalisation = (LinearLayout)popup_view.findViewById(R.id.menu_personalisation);
		menu_personalisation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainContentActivity.this, PersonalisationActivity.class);
				intent.putExtra("ACTION", PersonalisationActivity.FOR_RESULT);
				startActivityForResult(intent, SET_PERSONALISE);

				main_menu.dismiss();
			}
		});
		
		LinearLayout menu_notification = (LinearLayout)popup_view.findViewById(R.id.menu_notification);
		menu_notification_text = (TextView)popup_view.findViewById(R.id.menu_notification_text);
		// The label names the action the next tap will perform, and the click handler below flips
		// it together with the notification.
		if(pref.isNotificationVisible())
			menu_notification_text.setText(R.string.menu_notification_hide);
		else menu_notification_text.setText(R.string.menu_notification_show);
	
		menu_notification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(pref.isNotificationVisible()){
					npanel.hideOngoingNotification();
					menu_notification_text.setText(R.string.menu_notification_show);
					
					StatService.onEvent(MainContentActivity.this, "NOTIFICATION_SWITCH_OFF", "0");
				}
				else{
					npanel.setupOngoingNotification();
					menu_notification_text.setText(R.string.menu_notification_hide);
					
					StatService.onEvent(MainContentActivity.this, "NOTIFICATION_SWITCH_ON", "0");
				}
				
				main_menu.dismiss();
			}
		});
		
		LinearLayout menu_about = (LinearLayout)popup_view.findViewById(R.id.menu_about);
		menu_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainContentActivity.this, AboutActivity.class);
				startActivity(intent);
				
				main_menu.dismiss();
			}
		});
		
		LinearLayout menu_feedback = (LinearLayout)popup_view.findViewById(R.id.menu_feedback);
		menu_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainContentActivity.this, FeedBackActivity.class);
				startActivity(intent);
				
				main_menu.dismiss();
			}
		});

		LinearLayout menu_qrcode = (LinearLayout)popup_view.findViewById(R.id.menu_qrcode);
		menu_qrcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainContentActivity.this, QRCodeActivity.class);
				startActivity(intent);
				
				main_menu.dismiss();
			}
		});
		
		// The last argument makes the popup focusable. A background drawable, here with a null
		// bitmap so nothing is drawn, lets older Android versions dismiss the popup on outside
		// touches.
		main_menu = new PopupWindow(popup_view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		main_menu.setTouchable(true);
		main_menu.setOutsideTouchable(true);
		main_menu.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
	}
	
	private void showPopUpMenu(View anchor_view){
		main_menu.showAsDropDown(anchor_view);
	}
	
	////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onResume() {
		super.onResume();
		
		// do not perform sync when this activity is first initialized
		if(!fresh_launch){
			// Reloads when the app was paused for two minutes or more. Example: 1 minute keeps the
			// current data, while 2 minutes calls `refreshData`.
			int minutes = pref.getMinutesSincePaused();
			if(minutes >= 2){
				refreshData();
			}
				
			String current_page_name = "";
			if(viewing_panel == 0)
				current_page_name = "AQData_"+cities.get(current_page).id+"_CURRENT";
			else if(viewing_panel == 1)
				current_page_name = "AQData_"+cities.get(current_page).id+"_FUTURE";
			else current_page_name = "AQData_"+cities.get(current_page).id+"_MAP";	
			
			// Reopens the statistics page that `onPause` closed, using the same naming as the
			// page-change listener.
			StatService.onPageStart(MainContentActivity.this, current_page_name);
			((MainApplication)getApplicationContext()).ba_previous_page = current_page_name;
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		pref.setPauseTime();
		
		pref.setLastViewedCity(cities.get(current_page).id);
		pref.setLastViewedPanel(viewing_panel);
		
		String prev_page_name = ((MainApplication)getApplicationContext()).ba_previous_page;
		if(prev_page_name.length() > 0){
			StatService.onPageEnd(MainContentActivity.this, prev_page_name);
			((MainApplication)getApplicationContext()).ba_previous_page = "";
		}
		// Cleared here so that every later `onResume` runs the reload check.
		fresh_launch = false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both request codes lead to the same reload; cancelled results leave the pager unchanged.
		if(resultCode == RESULT_OK && requestCode == SET_PERSONALISE){
			refreshData();
		}
		else if(resultCode == RESULT_OK && requestCode == SET_CITIES){
			refreshData();
		}
	}

	// receive data loading result broadcast
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing SHOW extra counts as false, so the overlay is hidden.
			boolean show = intent.getBooleanExtra("SHOW", false);
			if(show)
				showLoadingScreen();
			else{
				hideLoadingScreen();
				
				// if it is the primary city, update the notification bar
				String pcity = cstore.getPrimaryCity();
				String cid = intent.getStringExtra("CITY_ID");
				
				if(cid.compareTo(pcity) == 0){
					// Pushes the cached data for the primary city to the notification, but
					// redisplays the ongoing notification only when the user has it switched on.
					npanel.updateNotificationData(cid, cache.getCachedCityInfo(cid));
					if(pref.isNotificationVisible()){
						npanel.setupOngoingNotification();
					}
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Unregistered before `super.onDestroy()`, pairing the single registration in `onCreate`.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	////////////////////////////////////////////////////////////////////////////
	
	private class FakeLoadingTask extends AsyncTask<Void, Void, Void> {
	
		@Override
		protected void onPreExecute() {
			showLoadingScreen();
		}
		
		@Override
		protected Void doInBackground(Void... unused) {
			// Sleeps in ten 100 ms steps (i goes 0, 100, … 1000), about one second in total; an
			// interruption ends the wait early.
			int i = 0;
			while(i < 1000){
				try{ Thread.sleep(100);	i += 100; }
				catch (Exception e) { e.printStackTrace(); break; }
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
	        // Runs on the UI thread, so it can hide the overlay and touch the fragments directly.
	        hideLoadingScreen();
	        
	        for(int i = 0; i < cities.size(); i++){
	        	// Only stamps a new update time on each loaded page's current-data panel; no data
	        	// is fetched.
	        	CityInfoFragment city_frag = pager_adapter.getFragment(i);
	        	// Pages outside the offscreen limit, or without data yet, have no panels and are skipped.
	        	if(city_frag == null || city_frag.pager_adapter == null)
	        		continue;
	        	
	        	FragmentCurrent fc = city_frag.pager_adapter.getFragmentCurrent();
	        	if(fc != null){
	        		fc.setUpdateTime();
	        	}
	        }
	    }
	}
	
	
}
