/*
 * Shows the prize sharing panel: the user's share count, a prize page rendered from a cached HTML
 * file, a button that opens the winners list, and a share button that posts a link to the WeChat
 * timeline. Launch extras supply the city and the sentence to share. GetPageTask refetches the
 * HTML file in the app's external files directory when preferences say the prize info is due for
 * an update; otherwise the cached copy is loaded directly. Sharing stores the city and sentence on
 * the application object, sends the request through its share API and closes the activity.
 */
package com.calralix.airquality;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.calralix.airquality.prize.PrizeCounterRelativeLayout;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.MyHttpClient;
import com.calralix.airquality.utilities.UserPreferences;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class PrizeShareActivity extends Activity {
	UserPreferences pref;
	
	ShareSentence sentence;
	
	String city_id;
	String city_name;
	String time;
	
	ImageView button_prize_close;
	TextView button_prize_share;
	TextView prize_current_count;
	
	PrizeCounterRelativeLayout panel;
	ImageView button_awards;
	
	ImageView loading_spin;
	AnimationDrawable animationDrawable;
	
	WebView prize_webview;
	public static final String CACHE_FILE = "prize.html";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prize_share);
		
		final MainApplication my_app = ((MainApplication) getApplicationContext());
		pref = my_app.userpref;
		
		//Retrieve parameters
		sentence = new ShareSentence();
		
		// getExtras() is used without a check, so the launching intent must carry extras. ICON is
		// a drawable resource id that is later decoded into the share thumbnail.
		city_id = getIntent().getExtras().getString("CITY_ID");
		city_name = getIntent().getExtras().getString("CITY_NAME");
		sentence.id = getIntent().getExtras().getString("SENTENCE_ID");
		sentence.text = getIntent().getExtras().getString("SENTENCE_TEXT");
		sentence.share_text = getIntent().getExtras().getString("SENTENCE_SHARE");
		sentence.pm25_icon = getIntent().getExtras().getInt("ICON");
		time = getIntent().getExtras().getString("TIME");
		
		//Close button
		button_prize_close = (ImageView) findViewById(R.id.button_prize_close);
		button_prize_share = (TextView) findViewById(R.id.button_prize_share);
		
		button_prize_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		//Share button
		button_prize_share.setOnClickListener(new View.OnClickListener() {
			// Logs two stats events, hands off to the share API and finishes at once, so this
			// panel does not stay open while the share is handled.
			public void onClick(View v) {
				StatService.onEvent(PrizeShareActivity.this, "CLICK_ON_PRIZE_SHARE", "0");
				StatService.onEvent(PrizeShareActivity.this, "SHARE_WECHAT_MOMENTS", "0");
				
				invokeShareToWeChatDialog();
				
				PrizeShareActivity.this.finish();
			}
		});
		
		//Counter
		prize_current_count = (TextView) findViewById(R.id.prize_current_count);
		String count = Integer.toString(pref.getShareCounter());
		prize_current_count.setText(count);
		
		//Panel with prize awards button
		panel = (PrizeCounterRelativeLayout) findViewById(R.id.prize_awards_panel);
		// The awards button is built in the size callback rather than in onCreate because its size
		// and position are fractions of the panel's measured size, which is only known after
		// layout.
		panel.setSizeChangeListener(new PrizeCounterRelativeLayout.SizeChangeListener() {
		    @Override
		    public void sizeChanged(int w, int h, int oldw, int oldh) {
		    	// The button placed for the previous size makes way for this one.
		    	if (button_awards != null)
		    		panel.removeView(button_awards);
		    	ImageView button = button_awards = new ImageView(PrizeShareActivity.this);
		    	
		    	// The scale factors assume an 800 by 160 design panel, where the button is 264 by
		    	// 72 at left margin 512 and top margin 72. Both margins scale with the button
		    	// width, not the panel height. For w=1080 and h=216, this gives button_w=356,
		    	// button_h=97, margin_t=356*72/264=97 and margin_l=356*512/264=690, all truncated
		    	// by integer arithmetic.
		    	int button_w = (int) (w * 1.0 / 800 * 264);
		    	int button_h = (int) (h * 1.0 / 160 * 72);
		    	int margin_t = button_w * 72 / 264;
		    	int margin_l = button_w * 512 / 264;
		    	
		        RelativeLayout.LayoutParams lp = 
		            new RelativeLayout.LayoutParams(button_w, button_h);
		        lp.setMargins(margin_l, margin_t, 0, 0);
		        button.setBackgroundResource(R.drawable.prize_awards_button_bg);
		        button.setScaleType(ImageView.ScaleType.FIT_XY);
		        panel.addView(button, lp);
		        
		        //Handle click event
		        button.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			// Without a network, the winners page is not opened and a data error toast
		    			// is shown instead.
		    			boolean is_connected = Helper.isNetworkAvailable(PrizeShareActivity.this);
		    			if (is_connected == false) {
		    				String desc = PrizeShareActivity.this.getResources().getString(R.string.data_error);
		    				Toast.makeText(PrizeShareActivity.this, desc, Toast.LENGTH_LONG).show();
		    			} else {
		    				Intent intent = new Intent(PrizeShareActivity.this, WebActivity.class);
		        			intent.putExtra("TITLE", getResources().getString(R.string.prize_awardees));
		        			// The uuid is appended with ?, so the stored winner URL must not
		        			// already have a query string.
		        			intent.putExtra("URL", pref.getWinnerURL() + "?uuid=" + pref.getUUID());
		        			intent.putExtra("BAIDU_PAGE_NAME", "WinnerList");
		        			PrizeShareActivity.this.startActivity(intent);
		    			}
		    		}
		    	});
		    }
		});
		
		//Loading spinner
		loading_spin = (ImageView) findViewById(R.id.loading_spin);
		loading_spin.setBackgroundResource(R.anim.loading_data);
		animationDrawable = (AnimationDrawable) loading_spin.getBackground();

		// Started from a posted runnable so that it runs once the view is attached to its window.
		loading_spin.post(new Runnable() {
			public void run() {
				animationDrawable.start();
			}
		});
		
		//WebView
		prize_webview = (WebView) findViewById(R.id.prize_webview);
		prize_webview.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				// Only the spinner is hidden here. It is not shown again for later page loads in
				// this WebView.
				loading_spin.setVisibility(View.GONE);
			}
			
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}
		});
		
		// Both branches end with the WebView loading the same cache file; the fetch path loads it
		// in onPostExecute after the download.
		if (pref.shouldUpdatePrizeInfo()) {
			new GetPageTask().execute();
		} else {
			File file = new File(getExternalFilesDir(null), CACHE_FILE);
			prize_webview.loadUrl("file://" + file.getAbsolutePath());
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, R.anim.zoom_out);
	}
	
	private void invokeShareToWeChatDialog() {
		// Saving the city and sentence on the application object keeps them available after this
		// activity finishes, which happens right after this call.
		final MainApplication my_app = ((MainApplication) getApplicationContext());
		
		my_app.share_city = city_id;
		my_app.share_sentence = sentence;
		
		/* Prepate thumbnail */
		BitmapFactory.Options options = new BitmapFactory.Options();
		// ARGB_8888 with inScaled off decodes the icon at its stored pixel size instead of scaling
		// it for screen density.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inScaled = false;
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), sentence.pm25_icon, options);
		
		/* Prepare webpage entry */
		WXWebpageObject webpage = new WXWebpageObject();
	    // The sharing user's uuid is passed as the referrer parameter of the shared link.
	    webpage.webpageUrl = "http://dl.prizeapp.example/moments.html?referrer=" + pref.getUUID();
	    WXMediaMessage msg = new WXMediaMessage();
	    msg.mediaObject = webpage;
		
	    msg.setThumbImage(bmp);
	    msg.title = sentence.share_text;
	    
	    /* Prepare request */
	    SendMessageToWX.Req req = new SendMessageToWX.Req();
	    // The timestamp suffix gives each request its own transaction string, at millisecond
	    // resolution.
	    req.transaction = "webpage" + String.valueOf(System.currentTimeMillis());
	    req.message = msg;
	    // WXSceneTimeline posts to the timeline instead of a single chat.
	    req.scene = SendMessageToWX.Req.WXSceneTimeline;
	    
	    my_app.wechat_api.sendReq(req);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each page start here is paired with the page end in onPause, so time on this panel is
		// reported for each period it is visible.
		StatService.onPageStart(this, "PrizePopUp");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "PrizePopUp");	
	}
	
	/**
	 * Downloads the prize HTML into the cache file on a background thread, then loads that file
	 * into the WebView on the main thread.
	 */
	private class GetPageTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread. On any failure, an error status included, the exception is
			// only logged and the file and update time are left unchanged, so the next open fetches
			// again. onPostExecute loads whatever file is present, or says the data is unavailable.
			File file = new File(getExternalFilesDir(null), CACHE_FILE);
			
			try {
				String url =
						"https://prize.prizeapp.example:16443/main/prize_info?uuid=" + pref.getUUID();

				HttpGet request = new HttpGet(url);
				request.addHeader("Accept-Language", "zh-cn,zh");
				request.addHeader("charset", "utf-8");

				HttpClient http_client = MyHttpClient.getNewHttpClient();
				HttpResponse http_response = http_client.execute(request);
				// A non-200 status is turned into an IOException, so it takes the same catch path
				// as a network error and skips both the write and the timestamp.
				if (http_response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					throw new IOException(http_response.getStatusLine().toString());
				String content = EntityUtils.toString(http_response.getEntity(), "UTF-8");
				// The file is opened only after the whole body has been read, so a failure before
				// this point leaves the previous copy untouched. The update time is set only after
				// the write completes.
				FileOutputStream os = new FileOutputStream(file);
				try {
					os.write(content.getBytes());
				} finally {
					os.close();
				}
				
				pref.setPrizeInfoUpdatedTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			File file = new File(getExternalFilesDir(null), CACHE_FILE);
			// If no fetch has ever succeeded, there is no file, so the spinner is stopped and an
			// error toast is shown. After a failed refresh, a file left by an earlier fetch is
			// still shown.
			if (file.exists()) {
				prize_webview.loadUrl("file://" + file.getAbsolutePath());
			} else {
				loading_spin.setVisibility(View.GONE);
				Toast.makeText(PrizeShareActivity.this, R.string.data_error, Toast.LENGTH_LONG).show();
			}
		}
	}
}
