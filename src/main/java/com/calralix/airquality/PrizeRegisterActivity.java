/*
 * Shows the prize registration web page in a WebView with JavaScript on, covering it with an
 * animated loading screen while each page loads. When a page whose last URL path segment is
 * prize_register_success finishes loading, preferences record that the prize is registered and the
 * prize info update time is reset. The close button and the back key both finish with a zoom-out
 * exit. Page views are reported to the stats service between onResume and onPause.
 */
package com.calralix.airquality;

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

import com.baidu.mobstat.StatService;
import com.calralix.airquality.utilities.UserPreferences;

public class PrizeRegisterActivity extends Activity {
	UserPreferences pref;
	
	WebView prize_webview;
	RelativeLayout loading_screen;
	ImageView loading_spin;
	AnimationDrawable animationDrawable;
	
	ImageView button_prize_close;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prize_register);
		
		final MainApplication my_app = ((MainApplication) getApplicationContext());
		pref = my_app.userpref;
		
		//Close button
		button_prize_close = (ImageView) findViewById(R.id.button_prize_close);
		button_prize_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		//Loading screen
		loading_screen = (RelativeLayout) findViewById(R.id.loading_screen);
				
		loading_spin = (ImageView) findViewById(R.id.loading_spin);
		loading_spin.setBackgroundResource(R.anim.loading_data);
		animationDrawable = (AnimationDrawable) loading_spin.getBackground();

		// The frame animation is started from a posted runnable so that it runs after the view is
		// attached to a window; starting it directly in onCreate may not animate.
		loading_spin.post(new Runnable() {
			public void run() {
				animationDrawable.start();
			}
		});
		
		//WebView
		prize_webview = (WebView) findViewById(R.id.prize_webview);
		prize_webview.getSettings().setJavaScriptEnabled(true);
		prize_webview.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				
				// Every page load shows the loading screen again. onPageFinished hides it.
				loading_screen.setVisibility(View.VISIBLE);
			}
			
			public void onPageFinished(WebView view, String url) {
				loading_screen.setVisibility(View.GONE);
				
				// String.split drops trailing empty strings, so both .../prize_register_success
				// and .../prize_register_success/ match. A query string after the segment does not
				// match.
				String[] parts = url.split("/");
				if (parts.length > 0 && parts[parts.length - 1].compareTo("prize_register_success") == 0) {
					pref.setPrizeRegistered(true);
					pref.resetPrizeInfoUpdatedTime();
				}
			}
			
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any SSL certificate error cancels the load instead of proceeding.
				handler.cancel();
			}
		});
		// The uuid is appended with &, so the stored register URL is expected to carry a query
		// string already.
		String url = pref.getRegisterURL() + "&uuid=" + pref.getUUID();
		prize_webview.loadUrl(url);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		// Passing 0 for enter and zoom_out for exit sets the animation of this finishing
		// transition, so it must come right after finish.
		overridePendingTransition(0, R.anim.zoom_out);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, "PrizeRegisterPage");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "PrizeRegisterPage");	
	}
}
