/*
 * Hosts a two-page store screen whose red pocket and activities tabs follow a ViewPager, with
 * buttons for sharing and for an external shop page. onCreate reads the city and a share sentence
 * from the intent extras. It then sets up the tabs, highlights tab 0, wires the buttons and builds
 * the pager. The share button opens ShareItemsActivity when preferences report share items. A
 * local broadcast receiver, registered from onCreate to onDestroy, refreshes the red pocket
 * fragment when SHARE_ACTION_DONE arrives. switchTab keeps the tab styling and the page statistics
 * in step with the selected page.
 */
package com.calralix.airquality.prize;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.ShareSentence;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.ImageClickOnTouchListener;
import com.calralix.airquality.utilities.UserPreferences;
import com.baidu.mobstat.StatService;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

public class StoreActivity extends FragmentActivity {
	UserPreferences pref;
	Resources res;
	
	String city_id;
	ShareSentence sentence;
	
	TextView tab_redpocket;
	TextView tab_activities;
	ViewPager pager;
	StorePageAdapter adapter;
	/**
	 * -1 until switchTab first runs, then the index of the last selected tab (0 or 1).
	 */
	int prev_page = -1;
	
	ImageView button_back;
	ImageView button_share;
	ImageView button_taobao;
	
	/**
	 * Kept here rather than only in the pager so the broadcast receiver can call refresh on the
	 * live red pocket fragment.
	 */
	StoreRedPocketFragment fragment_redpocket;
	StoreActivitiesFragment fragment_activities;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_store);
        
        pref = ((MainApplication)getApplicationContext()).userpref;
        res = getResources();
        
        // All four extras are read without null checks, so the intent must provide a Bundle.
        // getInt gives 0 when ICON is absent.
        sentence = new ShareSentence();
        // Read the arguments
		Bundle data = getIntent().getExtras();
		city_id = data.getString("CITY_ID");
		
		sentence.id = data.getString("SENTENCE_ID");
		sentence.text = data.getString("SENTENCE_TEXT");
		sentence.share_text = data.getString("SENTENCE_SHARE");
		sentence.pm25_icon = data.getInt("ICON");
				
		button_back = (ImageView)findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}	
        });
        
        // Must come before switchTab, which colours the tab views found here.
        setupTabs();
        
        // Runs before the pager exists, so the statistics start for the first page while prev_page
        // is still -1.
        switchTab(0);
        
        setupButtons();
        
        setupViewPager();
        
        // WXEntryActivity sends SHARE_ACTION_DONE while this screen waits behind WeChat, so the
        // receiver stays registered from here until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("SHARE_ACTION_DONE"));
    }
    
    private void setupViewPager() {
    	// Setup the ViewPager
        pager = (ViewPager)findViewById(R.id.view_pager);

        // Setup the adapter of the ViewPager
        adapter = new StorePageAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);		
        // A limit of 2 keeps both pages alive, so the red pocket fragment is not torn down while
        // the activities tab is shown.
        pager.setOffscreenPageLimit(2);

        // Define action when page changes
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int page) {
				switchTab(page);
			}	
        });
    }
    
    private void setupButtons() {
    	button_share = (ImageView)findViewById(R.id.button_store_share);
    	button_taobao = (ImageView)findViewById(R.id.button_taobao);
    	
    	button_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When no share items are available the tap does nothing.
				if (pref.isShareItemsAvailable()) {
					StatService.onEvent(StoreActivity.this, "CLICK_ON_RED_POCKET_SHARE", "0");
					invokeShareItemsDialog();
				}
			}	
        });
    	button_share.setOnTouchListener(new ImageClickOnTouchListener());
    	
    	button_taobao.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MainApplication)getApplicationContext()).tag_store.setValue("taobao", "1");
				// Opens the shop page in whatever app handles ACTION_VIEW, after marking the
				// "taobao" tag in the application's tag store.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://shop.m.taobao.com/shop/shopIndex.htm?shop_id=10000000"));
				startActivity(intent);
				
				StatService.onEvent(StoreActivity.this, "CLICK_ON_TAOBAO_STORE", "0");
			}	
        });
    	button_taobao.setOnTouchListener(new ImageClickOnTouchListener());
    }
    
    private void setupTabs() {
    	tab_redpocket = (TextView)findViewById(R.id.tab_redpocket);
        tab_activities = (TextView)findViewById(R.id.tab_activities);
        // Setup tab behaviors
        tab_redpocket.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pager.setCurrentItem(0);
			}
        });
        tab_activities.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pager.setCurrentItem(1);
			}
        });
    }
    
    /**
     * Styles the chosen tab as selected and the other as unselected, then moves page timing to the
     * new page. Any value other than 0 counts as tab 1.
     */
    private void switchTab(int tab) {
    	if (tab == 0) {
    		tab_redpocket.setTextColor(res.getColor(R.color.app_pink));
			tab_activities.setTextColor(res.getColor(R.color.white));
			tab_redpocket.setBackgroundResource(R.drawable.store_tab_left_selected_bg);
			tab_activities.setBackgroundResource(R.drawable.store_tab_right_unselected_bg);
			
			// On the first call no store page timing has started yet, so only the red pocket page
			// is started.
			if (prev_page == -1) {
				StatService.onPageStart(this, "RedPocketPage");
			} else {
				StatService.onPageStart(this, "RedPocketPage");
				StatService.onPageEnd(this, "StoreActivityPage");
			}
			prev_page = 0;
    	}
    	else {
    		tab_redpocket.setTextColor(res.getColor(R.color.white));
			tab_activities.setTextColor(res.getColor(R.color.app_pink));
			tab_redpocket.setBackgroundResource(R.drawable.store_tab_left_unselected_bg);
			tab_activities.setBackgroundResource(R.drawable.store_tab_right_selected_bg);
			
			// Ends red pocket timing without checking prev_page, so this runs the same way on
			// every switch to tab 1.
			StatService.onPageEnd(this, "RedPocketPage");
			StatService.onPageStart(this, "StoreActivityPage");
			
			prev_page = 1;
    	}
    }
    
    /**
     * Each page's fragment is created lazily and kept in the activity fields, so getItem returns
     * the same instance each time for that position.
     */
    public class StorePageAdapter extends FragmentStatePagerAdapter {
		public StorePageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			Fragment fragment;
			if (pos == 0) {
				if (fragment_redpocket == null) {
					fragment_redpocket = new StoreRedPocketFragment();
				}
				fragment = fragment_redpocket;
			}
			else {
				if (fragment_activities == null) {
					fragment_activities = new StoreActivitiesFragment();
				}
				fragment = fragment_activities;
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
			// Fixed at two pages, matching the two tabs; any position other than 0 maps to the
			// activities fragment.
			return 2;
		}
	}
    
    /**
     * Passes only the city id; ShareItemsActivity reads its list from preferences itself.
     */
    private void invokeShareItemsDialog() {
    	Intent intent = new Intent(this, ShareItemsActivity.class);
    	intent.putExtra("CITY_ID", city_id);
    	startActivity(intent);
    }
    
    /**
     * Builds a timeline webpage share from the share text and URL in preferences, filling either
     * from a built-in default when empty. It also stores the city, sentence and scene on
     * MainApplication before sending.
     */
    private void invokeShareToWeChatDialog() {
    	// If WeChat is not installed
		if (!Helper.isWeChatInstalled(this)) {
			Toast.makeText(this, R.string.share_wechat_na, Toast.LENGTH_LONG).show();
		}
		else {
			// Store the data
			((MainApplication)getApplicationContext()).share_city = city_id;
			((MainApplication)getApplicationContext()).share_sentence = sentence;
			((MainApplication)getApplicationContext()).share_type = SendMessageToWX.Req.WXSceneTimeline;
			
	    	String share_text = pref.getShareText();
	    	String share_url = pref.getShareURL();
	    				
			// length() is called directly, so getShareText and getShareURL must not return null.
			if (share_text.length() == 0) {
				share_text = "推荐小伙伴下载，抢走丰富礼品。唯一PM 2.5预报app – 爱呼吸";
			}
			if (share_url.length() == 0) {
				share_url = "http://dl.downloads.example/prize.html";
			}
			// Uses the same referrer scheme as ShareItemsActivity: "&" when the URL already has a
			// query, "?" otherwise.
			if (share_url.contains("?")) {
				share_url += "&referrer=" + pref.getUUID() + "&link=1";
			}
			else {
				share_url += "?referrer=" + pref.getUUID() + "&link=1";
			}			

			// inScaled false decodes the drawable at its stored pixel size, with no density
			// scaling, before it becomes the thumbnail.
			BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	        options.inScaled = false;
	        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.red_pocket_share, options);
		    
		    WXWebpageObject webpage = new WXWebpageObject();
		    webpage.webpageUrl = share_url;
		    WXMediaMessage msg = new WXMediaMessage();
		    msg.mediaObject = webpage;
		    msg.setThumbImage(bmp);
		    msg.title = share_text;
		    
		    SendMessageToWX.Req req = new SendMessageToWX.Req();
		    // The "webpage" prefix plus a millisecond timestamp gives each request its own
		    // transaction string.
		    req.transaction = "webpage" + String.valueOf(System.currentTimeMillis());
		    req.message = msg;
		    req.scene = SendMessageToWX.Req.WXSceneTimeline;
		    ((MainApplication)getApplicationContext()).wechat_api.sendReq(req);
		}    	
    }
    
    @Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Balances the registration in onCreate, so no broadcast reaches this activity after it is
		// destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
    
    private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The fragment is created only when the pager first asks for page 0, so a broadcast
			// that arrives before that refreshes nothing.
			if (fragment_redpocket != null) {
				fragment_redpocket.refresh();
			}			
		}
	};
}
