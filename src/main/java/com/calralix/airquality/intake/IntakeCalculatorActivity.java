/*
 * Hosts the intake calculator and history pages behind a WeChat login. onCreate starts the
 * location tracking service, registers for the login-done broadcast, and shows either the login
 * panel or the content panel depending on the stored login flag. A later login broadcast switches
 * the panels and builds the content the same way. The content path wires the share button, the two
 * tabs and a ViewPager whose selected page is kept in current_page. Sharing asks the current
 * page's fragment for a screenshot file and sends it as an image to the WeChat timeline.
 */
package com.calralix.airquality.intake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.ShareSentence;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.UserPreferences;
import com.calralix.airquality.wxapi.Util;
import com.baidu.mobstat.StatService;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

@SuppressWarnings("unused")
public class IntakeCalculatorActivity extends FragmentActivity {
	
	ViewPager pager;
	IntakePageAdapter adapter;	
	ImageView button_back;
	LinearLayout button_share;
	
	TextView tab_calculator_bar, tab_history_bar; 
	RelativeLayout tab_calculator, tab_history; 
	TextView button_login;
	
	LinearLayout login_panel, content_panel; 
	
	UserPreferences pref; 
	/**
	 * 0 is the calculator page and 1 the history page; only onPageSelected changes it, and the
	 * share button reads it.
	 */
	int current_page = 0; 
	
    private IWXAPI mWeixinAPI;    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_intake_calculator);
    	
    	pref = ((MainApplication)getApplicationContext()).userpref;
    	
    	// location tracking feeds the outdoor hours; until the first reboot nothing else starts it
    	startService(new Intent(this, UserLocationTrackService.class));
    	
    	// register WeChat login done broadcast once; it may arrive while the login app is in front
    	LocalBroadcastManager.getInstance(this).registerReceiver( receiver, new IntentFilter("WECHAT_LOGIN_DONE") );
    	
    	// back button
    	button_back = (ImageView) findViewById(R.id.button_back);
    	button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { onBackPressed(); }
		});
    	
    	// login panel 
    	login_panel = (LinearLayout) findViewById(R.id.login_panel);
    	content_panel = (LinearLayout) findViewById(R.id.content_panel);
    	
    	// determine display
    	if ( pref.isWeChatLoginDone() ) {
    		login_panel.setVisibility(View.GONE);
    		content_panel.setVisibility(View.VISIBLE);
    		// Calculator setup runs only on this branch or from the login receiver, so while login
    		// is pending the share button, tabs and pager stay unset.
    		setupIntakeCalculator();
    	}
    	else {
    		login_panel.setVisibility(View.VISIBLE);
    		content_panel.setVisibility(View.GONE);
    		setupWeChatLogin();
    	}
    }

    private void setupIntakeCalculator()
    {
    	// button: share
    	button_share = (LinearLayout) findViewById(R.id.button_share);
    	button_share.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				if (current_page==0) 
					StatService.onEvent(IntakeCalculatorActivity.this, "ACCUMULATOR_SHARE_CALCULATOR", "0");
				else
					StatService.onEvent(IntakeCalculatorActivity.this, "ACCUMULATOR_SHARE_HISTORY", "0");
				
				shareScreenCapture();
			}    		
    	});
    	
    	// setup two tabs, 1) intake calculator, 2) intake history 
    	setupTabBar(); 
    	
    	// setup pager 
    	setupPager();    	
    }
    
    private void setupWeChatLogin()
    {
    	// button: wechat login
    	button_login = (TextView) findViewById(R.id.button_login);
    	button_login.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) 
			{
				// Created on the first tap; later taps reuse it.
				if ( mWeixinAPI == null ) mWeixinAPI = WXAPIFactory.createWXAPI(IntakeCalculatorActivity.this, "YOUR_WECHAT_APP_ID", false );
				// Without the WeChat app installed, only a toast is shown and no request is sent.
				if ( !mWeixinAPI.isWXAppInstalled() )
					Toast.makeText(IntakeCalculatorActivity.this, R.string.wechat_login_na, Toast.LENGTH_LONG).show();
				else {
				  // Registration comes before sendReq; the request asks for the user info scope
				  // with a fixed state value.
				  mWeixinAPI.registerApp( "YOUR_WECHAT_APP_ID" );
				  SendAuth.Req req = new SendAuth.Req();
				  req.scope = "snsapi_userinfo";
				  req.state = "wechat_calralix_login";
				  mWeixinAPI.sendReq(req);
				}
			}    		
    	});
    }
    
    private void setupTabBar()
    {
    	tab_calculator = (RelativeLayout) findViewById(R.id.tab_calculator);
    	tab_history = (RelativeLayout) findViewById(R.id.tab_history);
    	tab_calculator_bar = (TextView) findViewById(R.id.tab_calculator_bar);
    	tab_history_bar = (TextView) findViewById(R.id.tab_history_bar);
    	
    	tab_calculator.setOnClickListener(new View.OnClickListener() {
			// Tab taps only move the pager; the tab bar follows through onPageSelected.
			public void onClick(View v) { pager.setCurrentItem(0);	}    		
    	});

    	tab_history.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				StatService.onEvent(IntakeCalculatorActivity.this, "SWITCH_TO_INTAKE_HISTORY", "0");
				pager.setCurrentItem(1); 
			}    		
    	});
    	
    	// default selection
    	switchTab(0);
    }

    private void setupPager()
    {
    	pager = (ViewPager) findViewById(R.id.pager);	
		adapter = new IntakePageAdapter( getSupportFragmentManager() ); 
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int page) 
			{
				// The tab highlight and current_page change together, so a share always uses the
				// page that is shown.
				switchTab(page); 
				current_page = page; 
			} 	
		});
    }
    
    private void switchTab(int tab)
    {
    	// Any tab other than 0 is drawn as the history tab.
    	if (tab==0) {
    		tab_calculator_bar.setVisibility(View.VISIBLE);
    		tab_history_bar.setVisibility(View.GONE);
    	}
    	else {
    		tab_calculator_bar.setVisibility(View.GONE);
    		tab_history_bar.setVisibility(View.VISIBLE);	
    	}
    }
    
	@Override
	public void onResume() { 
		StatService.onPageStart(this,"AccumulatorPage");
		
		super.onResume();	
	}
	
	@Override
	public void onDestroy() {
		// kill WeChat login done broadcast receiver 
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		// Unregistered only here, matching the single registration in onCreate, so the receiver
		// stays live while the activity is stopped.
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		StatService.onPageEnd(this,"AccumulatorPage");
		super.onPause();	
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent)
		{
			// hide login panel, show content panel 
			login_panel.setVisibility(View.GONE); 
			content_panel.setVisibility(View.VISIBLE);
			// show intake calculator screen 
			setupIntakeCalculator();
		}
	};	
	
	private class IntakePageAdapter extends FragmentStatePagerAdapter 
	{	
		public FragmentCalculator fragment_calculator;
		public FragmentHistory fragment_history;
		int num_pages = 2; 

		public IntakePageAdapter(FragmentManager fm) { super(fm); }
		
		@Override
		public Fragment getItem(int pos) 
		{
			// Each call builds a new fragment and stores it in the matching field, so each field
			// holds the latest instance the pager requested, or null before that page is first
			// created.
			Fragment fragment = null; 
			if (pos==0) {
				fragment_calculator = new FragmentCalculator();
				fragment = fragment_calculator; 
			}
			else {
				fragment_history = new FragmentHistory();
				fragment = fragment_history;
			}			
			return fragment; 
		}
		@Override 
		public int getItemPosition(Object object) {
	        // POSITION_NONE makes the pager rebuild every page whenever the adapter reports a data
	        // change.
	        return POSITION_NONE;
		}
		@Override
		public int getCount() { return num_pages; }
		
	}
	
	/**
	 * Picks the fragment by current_page. When that fragment was never created, image_path stays
	 * empty; when shareScreen fails, it is null; in either case nothing is shared.
	 */
	private void shareScreenCapture()
	{
		String image_path = ""; 
		if (current_page == 0) {
			if (adapter.fragment_calculator!=null) image_path = adapter.fragment_calculator.shareScreen();
		}
		else {
			if (adapter.fragment_history!=null) image_path = adapter.fragment_history.shareScreen();
		}
		if ( image_path != null && !image_path.isEmpty() ) invokeWeChatShareDialog(image_path);
	}
	
    private void invokeWeChatShareDialog(String file)
    {
    	if (!Helper.isWeChatInstalled(this) ) {
    		Toast.makeText(this, R.string.share_wechat_na, Toast.LENGTH_LONG).show();
    	}
    	else {
    		// The share city, sentence and scene are stored on the application object before the
    		// request is sent.
    		ShareSentence ss = new ShareSentence("SCREEN", "", "", 0); 
       		((MainApplication)getApplicationContext()).share_city = pref.getLocationTag();
       		((MainApplication)getApplicationContext()).share_sentence = ss;
       		((MainApplication)getApplicationContext()).share_type = SendMessageToWX.Req.WXSceneTimeline;
       		Bitmap bmp = BitmapFactory.decodeFile(file.replace("file://", ""));
       		
       		WXImageObject imgObj = new WXImageObject(bmp);
        	
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
        	
            // The thumbnail is one eighth of each side, so a 1080 by 1920 capture gives 135 by
            // 240; it is made before bmp is recycled.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth()/8, bmp.getHeight()/8, true);
            bmp.recycle();
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
        	
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("image");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
               
            ((MainApplication)(getApplicationContext())).wechat_api.sendReq(req);
        }
    }
	
    /**
     * Returns type followed by the current time in milliseconds, so image and 1234 give image1234;
     * a null type gives the time alone.
     */
    private String buildTransaction(final String type)
    {
    	return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
