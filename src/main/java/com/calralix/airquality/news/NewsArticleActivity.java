/*
 * Shows one news article in an embedded web view, opened from the news list or from a news
 * notification. The link and title arrive as intent extras. Before loading, the link gets the
 * user's location, personalised choices and identifier appended, while the share dialog receives
 * the unmodified link and title. A spinner runs while pages load, and page-view timing goes to the
 * stats service between resume and pause.
 */
package com.calralix.airquality.news;

import android.graphics.drawable.AnimationDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.utilities.UserLocation;
import com.calralix.airquality.utilities.UserPreferences;
import com.baidu.mobstat.StatService;

public class NewsArticleActivity extends FragmentActivity {
	ImageView button_share;
	ImageView loading_spin;
	String title;
	String article_link;	
	AnimationDrawable animationDrawable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_article);
		
		Bundle data = getIntent().getExtras();
		// The notification's intent sets ACTION and the list page's intent does not, so a launch
		// from the list reads 0 here and logs no click event.
		int action = data.getInt("ACTION", 0);
		
		if (action == NewsNotification.NOTIFICATION_BAR_ID) {
			StatService.onEvent(this, "CLICK_ON_NEWS_NOTIFICATION", "0");
		}		
						
		title = data.getString("TITLE");
		article_link = data.getString("URL");
		
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {			
				onBackPressed();
			}			
		});
		
		loading_spin = (ImageView) findViewById(R.id.loading_spin);
		loading_spin.setBackgroundResource(R.anim.loading_data);	
		animationDrawable = (AnimationDrawable) loading_spin.getBackground();
		// Starting the frame animation is posted so it runs after the view is attached; started
		// straight from onCreate it can stay on its first frame.
		loading_spin.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable.start();
			}
		});	
		
		button_share = (ImageView) findViewById(R.id.button_share);
		button_share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShareArticleDialog dialog = ShareArticleDialog.newInstance();
				dialog.setUrlAndTitle(article_link, title);
				dialog.show(getSupportFragmentManager(), "SHARE_ARTICLE");								
			}
		});
		
		WebView web_view = (WebView) findViewById(R.id.web_view);
		WebSettings settings = web_view.getSettings();		
		settings.setJavaScriptEnabled(true);
				
		web_view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning the default result lets the web view load the link itself; the spinner
				// shows for each followed link until onPageFinished hides it.
				loading_spin.setVisibility(View.VISIBLE);
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {				
				loading_spin.setVisibility(View.GONE);
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// invalid certificates are rejected
				super.onReceivedSslError(view, handler, error);
			}
		});
		
		UserPreferences pref = ((MainApplication) getApplicationContext()).userpref;
		
		// With no stored location both coordinates stay 0 and are sent as lat=0.0 and lng=0.0.
		double lat = 0;
		double lng = 0;
		
		UserLocation loc = pref.getUserLocation();
		
		if (loc != null) {
			lat = loc.lat;
			lng = loc.lng;
		}
		
		String p = "";
		int[] choices = pref.getPersonalisedChoices();
			
		// Joins the choices with commas, e.g. {3, 7, 12} becomes "3,7,12"; an empty array leaves
		// pp empty.
		for (int i = 0; i < choices.length; i++) {
			if (i > 0) {
				p += ",";
			}
			p += Integer.toString(choices[i]);
		}
								
		String url = article_link;
		// A link with no query gets "?channel=15" and one that already has "?" gets "&channel=15",
		// so the later "&" parameters always follow a valid separator.
		url += (url.contains("?") ? "&" : "?") + "channel=" + "15";
		url += "&lat=" + Double.toString(lat);
		url += "&lng=" + Double.toString(lng);
		url += "&pp=" + p;
		url += "&platform=" + "android";
		url += "&uuid=" + pref.getUUID();
		url += "&version=" + "1.6";		
		
		web_view.loadUrl(url);
	}
	
	@Override
	public void onResume() {	    		
		super.onResume();		
		StatService.onPageStart(this, "NewsArticle");
	}	
	
	@Override
	public void onPause() {
		super.onPause();		
		StatService.onPageEnd(this, "NewsArticle");		
	}
}
