/*
 * Opens a web page of health advice built from the intake results passed in the launching intent
 * plus stored user data. onCreate reads five doubles from the intent extras, wires the back button
 * and a looping spinner, and sets a WebView client that shows the spinner when a link is followed
 * and hides it when a page finishes. The stored location, chosen activity options, city tag and
 * user id are added to the query string before the page loads. onResume and onPause report page
 * start and end to the statistics service under one page name.
 */
package com.calralix.airquality.intake;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.net.http.SslError;
import android.os.Bundle;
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

public class HealthAdviceActivity extends Activity {

	ImageView button_share, loading_spin;
	AnimationDrawable animationDrawable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intake_health_advice);
		
		// get intake calculation results
		Bundle data = getIntent().getExtras();
		double outdoor = data.getDouble("OUTDOOR");
		double mask = data.getDouble("MASK");
		double purifier = data.getDouble("PURIFIER");
		double total = data.getDouble("TOTAL");
		double average = data.getDouble("AVERAGE");
		
		// button back 
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// spinner 
		loading_spin = (ImageView) findViewById(R.id.loading_spin);
		loading_spin.setBackgroundResource(R.anim.loading_data);
		animationDrawable = (AnimationDrawable) loading_spin.getBackground();
		// Starting is posted to the view's queue so it runs after the view is laid out rather than
		// inside onCreate.
		loading_spin.post(new Runnable() {
			@Override
			public void run() { animationDrawable.start(); }
		});
		
		// web
		WebView web_view = (WebView) findViewById(R.id.web_view);
		WebSettings settings = web_view.getSettings();
		settings.setJavaScriptEnabled(true);
		web_view.setWebViewClient(new WebViewClient() {
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
		        // show spinner when loading new page 
				loading_spin.setVisibility(View.VISIBLE);
				// Returning the base result lets the WebView load the link itself, with the
				// spinner showing until onPageFinished.
				return super.shouldOverrideUrlLoading(view, url);
		    }
			@Override
		    public void onPageFinished(WebView view, String url) 
		    {
		        // hide spinner when end of page is reached 
				loading_spin.setVisibility(View.GONE);
		    }
			@Override 
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
			{
				// Any certificate error cancels the load instead of proceeding.
				handler.cancel();
			}
		});

		// get user data
    	UserPreferences pref = ((MainApplication)getApplicationContext()).userpref;
    	
    	// get user location for health advice url 
    	UserLocation loc = pref.getUserLocation();
    	double lat = 0;
    	double lng = 0;
    	// Without a stored location, both coordinates are sent as 0.0.
    	if ( loc != null ) { lat = loc.lat; lng = loc.lng; } 
	    
	    // activity level personalized tips  
	    String p = "";
	    // Choices are joined with commas, e.g. {1,3} becomes "1,3"; no choices send an empty pp
	    // value.
	    int [] choices = pref.getPersonalisedChoices(); 
	    for (int i=0; choices != null && i<choices.length; i++) {
	    	if (i>0) p += ",";
	    	p += Integer.toString(choices[i]);
	    }
	    
	    // city
	    String city_id = pref.getLocationTag();
	    
	    // health advice url
	    String uuid = pref.getUUID();
		// Doubles are formatted with Double.toString, so 12.5 is sent as 12.5 and zero as 0.0.
		String url = "https://advice.example:21443/index.php" 
			+ "?avg="		+ Double.toString(average) 
			+ "&channel="	+ "15" 
			+ "&city="		+ city_id 
			+ "&lat="		+ Double.toString(lat) 
			+ "&lng="		+ Double.toString(lng) 
			+ "&mask="		+ Double.toString(mask)
			+ "&outdoor="	+ Double.toString(outdoor)
			+ "&pp="		+ p 
			+ "&platform="	+ "android"
			+ "&purifier="	+ Double.toString(purifier)
			+ "&total="		+ Double.toString(total)
			+ "&uuid="		+ uuid
			+ "&version="	+ "1.6"; 
		web_view.loadUrl(url);
	}
	 
	@Override
	public void onResume() {
		super.onResume();
		// The page name must match the one in onPause so the statistics service pairs start and
		// end.
		StatService.onPageStart(this,"IntakeHealthAdvicePage");
	}
	 
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this,"IntakeHealthAdvicePage");
	}
}
