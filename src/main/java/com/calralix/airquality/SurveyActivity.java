/*
 * Shows a survey web page with JavaScript enabled. The user's location, personalisation choices
 * and UUID, plus fixed channel, platform and version values, are passed as query parameters. A
 * frame-animation spinner appears when a link is followed inside the WebView and hides whenever a
 * page finishes. The back image acts as the system back key.
 */
package com.calralix.airquality;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.calralix.airquality.utilities.UserLocation;
import com.calralix.airquality.utilities.UserPreferences;
import com.baidu.mobstat.StatService;

public class SurveyActivity extends Activity {
	AnimationDrawable animationDrawable;
	ImageView loading_spin;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_survey);
		
		ImageView button_back = (ImageView)findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		loading_spin = (ImageView)findViewById(R.id.loading_spin);
		loading_spin.setBackgroundResource(R.anim.loading_data);
		animationDrawable = (AnimationDrawable)loading_spin.getBackground();
		loading_spin.post(new Runnable() {
		     @Override
		     public void run() {
		    	 animationDrawable.start();
		     }
		});
		
		WebView web_view = (WebView)findViewById(R.id.web_view);
		WebSettings settings = web_view.getSettings();
		settings.setJavaScriptEnabled(true);
		
		web_view.setWebViewClient(new WebViewClient() {
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loading_spin.setVisibility(View.VISIBLE);
		        // Returning the default lets this WebView load the link itself; the spinner is
		        // only a visual cue.
		        return super.shouldOverrideUrlLoading(view, url);
		    }
			
			@Override
			public void onPageFinished(WebView view, String url) {
				loading_spin.setVisibility(View.GONE);
			}
			
			@TargetApi(Build.VERSION_CODES.FROYO)
			@Override
			public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
				// Any SSL error cancels the load rather than continuing it.
				h.cancel();
			}
		});
	    
		UserPreferences pref = ((MainApplication)getApplicationContext()).userpref;
		String url = "https://survey.sharehub.example:21443/survey.php";
		UserLocation loc = pref.getUserLocation();
		// Without a stored location, both coordinates are sent as 0.0.
		double lat = 0.0, lng = 0.0;
		if (loc != null) {
			lat = loc.lat;
			lng = loc.lng;
		}
		
		String p = "";
		int[] choices = pref.getPersonalisedChoices();
		// Choices are joined with commas, e.g. {1,1,1,1,0} gives pp=1,1,1,1,0.
		for (int i = 0; i < choices.length; i++) {
			if (i > 0) p += ",";
			p += Integer.toString(choices[i]);
		}
		url += "?channel=15&lat=" + Double.toString(lat) + "&lng=" + Double.toString(lng) + "&pp=" + p 
				+ "&platform=android&uuid=" + pref.getUUID() + "&version=1.6";
		
		web_view.loadUrl(url);
	}
	
	@Override
	public void onResume() {
    	super.onResume();
    	// Page timing uses the label "GoodShopsPage", started here and ended in onPause.
    	StatService.onPageStart(this, "GoodShopsPage");
    }
    
    @Override
	public void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "GoodShopsPage");
    }   
}
