/*
 * Shows the prize registration page in a WebView with JavaScript on, covering it with an animated
 * loading overlay while each page loads. When a loaded page's URL ends in the path segment
 * prize_register_success, the user is marked as registered in UserPreferences and the prize-info
 * update time is reset. Certificate errors cancel the load. The close button and Back both finish
 * with a zoom-out exit animation. Resume and pause mark the page for Baidu statistics.
 */
package com.calralix.airquality.prize;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.utilities.UserPreferences;
import com.baidu.mobstat.StatService;

public class PrizeRegisterActivity extends Activity {
	ImageView button_prize_close;
	RelativeLayout loading_screen;
	ImageView loading_spin;
	AnimationDrawable animationDrawable;
	WebView prize_webview;
	
	UserPreferences pref;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle save_instance_state) {
		super.onCreate(save_instance_state);
		setContentView(R.layout.activity_prize_register);
		
		pref = ((MainApplication) getApplicationContext()).userpref;
		
		button_prize_close = (ImageView) findViewById(R.id.button_prize_close);
		button_prize_close.setOnClickListener(new View.OnClickListener() {
    		@Override
            public void onClick(View view) {
				onBackPressed();
            }
    	});
		
		loading_screen = (RelativeLayout) findViewById(R.id.loading_screen);
		
		loading_spin = (ImageView) findViewById(R.id.loading_spin);
		loading_spin.setBackgroundResource(R.anim.loading_data);
	    animationDrawable = (AnimationDrawable) loading_spin.getBackground();  
	    // The animation is started from a posted Runnable so it runs once the view is attached;
	    // calling start directly in onCreate may not animate.
	    loading_spin.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable.start();    
			}
		});         
	    
	    prize_webview = (WebView) findViewById(R.id.prize_webview);
		
	    prize_webview.getSettings().setJavaScriptEnabled(true);
	    prize_webview.setWebViewClient(new WebViewClient(){
	    	@Override
	    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            super.onPageStarted(view, url, favicon);
	            // Every page load shows the overlay again, and onPageFinished hides it.
	            loading_screen.setVisibility(View.VISIBLE);
	    	}
	    	
	    	@Override
	        public void onPageFinished(WebView view, String url) {
	    		loading_screen.setVisibility(View.GONE);
	    		
	    		// Matching uses the last "/" piece, so ".../prize/prize_register_success" matches
	    		// but ".../prize_register_success?x=1" does not.
	    		String[] pieces = url.split("/");
	    		if(pieces.length > 0 && pieces[pieces.length - 1].compareTo("prize_register_success") == 0) {
	    			pref.setPrizeRegistered(true);
	    			pref.resetPrizeInfoUpdatedTime();
	    		}
	        }
	    	
	    	@Override
	        public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
	            h.cancel();
	        }
	    });
	    // The stored register URL must already contain a query string, since the UUID is appended
	    // with "&".
	    String url = pref.getRegisterURL() + "&uuid=" + pref.getUUID();
	    prize_webview.loadUrl(url);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		// Passing 0 means no enter animation for the activity beneath, so only the zoom-out exit
		// plays.
		overridePendingTransition(0, R.anim.zoom_out);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// onPageStart and onPageEnd use the same name, so together they time the period the page
		// is visible.
		StatService.onPageStart(this, "PrizeRegisterPage");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "PrizeRegisterPage");
	}
}
