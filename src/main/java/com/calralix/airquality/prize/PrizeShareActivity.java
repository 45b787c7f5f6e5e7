/*
 * Prize-sharing popup that shows the user's share count, a prize info page in a WebView, a button
 * that shares a link to WeChat Moments, and a winner-list button placed over the awards panel.
 * onCreate reads the city and share sentence from the launching Intent. It then either downloads
 * the prize page through GetPageTask or loads the copy cached in CACHE_FILE under the app's
 * external files directory. Both paths end with the WebView loading that file, so the page is
 * always shown from disk. Before sending the request, sharing stores the city, sentence and scene
 * on the application object.
 */
package com.calralix.airquality.prize;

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

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.ShareSentence;
import com.calralix.airquality.WebActivity;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.MyHttpClient;
import com.calralix.airquality.utilities.UserPreferences;
import com.baidu.mobstat.StatService;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class PrizeShareActivity extends Activity {
	/**
	 * Name of the cached page inside getExternalFilesDir(null); GetPageTask writes it, and
	 * onCreate and GetPageTask.onPostExecute read it.
	 */
	public static final String CACHE_FILE = "prize.html";
	
	ImageView button_prize_close;
	TextView button_prize_share;
	WebView prize_webview;
	PrizeCounterRelativeLayout panel;
	ImageView button_awards;
	TextView prize_current_count;
	
	ImageView loading_spin;
	AnimationDrawable animationDrawable;
	
	UserPreferences pref;
	String city_id;
	String city_name;	
	ShareSentence sentence;
	String time;
	
	@Override
    public void onCreate(Bundle save_instance_state) {
		super.onCreate(save_instance_state);
		setContentView(R.layout.activity_prize_share);
		
		pref = ((MainApplication) getApplicationContext()).userpref;
		sentence = new ShareSentence();
		// The launching Intent must carry extras, or getExtras() returns null and onCreate throws.
		// A missing key only gives a null string, or 0 for ICON.
		city_id = getIntent().getExtras().getString("CITY_ID");
		city_name = getIntent().getExtras().getString("CITY_NAME");
		sentence.id = getIntent().getExtras().getString("SENTENCE_ID");
		sentence.text = getIntent().getExtras().getString("SENTENCE_TEXT");
		sentence.share_text = getIntent().getExtras().getString("SENTENCE_SHARE");
		sentence.pm25_icon = getIntent().getExtras().getInt("ICON");
		time = getIntent().getExtras().getString("TIME");
		
		button_prize_close = (ImageView) findViewById(R.id.button_prize_close);
		button_prize_close.setOnClickListener(new View.OnClickListener() {
    		@Override
            public void onClick(View view) {
				onBackPressed();
            }
    	});
		
		button_prize_share = (TextView) findViewById(R.id.button_prize_share);
		prize_current_count = (TextView) findViewById(R.id.prize_current_count);
		// The counter is read once at creation and is not refreshed while the activity is open.
		prize_current_count.setText(Integer.toString(pref.getShareCounter()));
		
		// The panel's size sets the winner-list button's place (an 800x160 design, button 264x72
		// at left 512, top 72).
		panel = (PrizeCounterRelativeLayout) findViewById(R.id.prize_awards_panel);
		panel.setSizeChangeListener(new PrizeCounterRelativeLayout.SizeChangeListener() {
			@Override
			public void sizeChanged(int w, int h, int oldw, int oldh) {
				// The button placed for the previous size makes way for this one.
				if (button_awards != null)
					panel.removeView(button_awards);
				// Width scales by 264/800 and height by 72/160 of the panel, so a 1600x320 panel
				// gives a 528x144 button.
				ImageView button = button_awards = new ImageView(PrizeShareActivity.this);
				int button_w = (int) (w * 1.0 / 800 * 264);
				int button_h = (int) (h * 1.0 / 160 * 72);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(button_w, button_h);
				// Both margins come from the button width: an 800-wide panel gives a 264-wide
				// button, so left 512 and top 72.
				lp.setMargins(button_w * 512 / 264, button_w * 72 / 264, 0, 0);
				button.setBackgroundResource(R.drawable.prize_awards_button_bg);
				panel.addView(button, lp);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PrizeShareActivity.this, WebActivity.class);
						intent.putExtra("TITLE", getResources().getString(R.string.prize_awardees));
						// The UUID is appended with "?", so the stored winner URL is expected to
						// carry no query of its own.
						intent.putExtra("URL", pref.getWinnerURL() + "?uuid=" + pref.getUUID());
						intent.putExtra("BAIDU_PAGE_NAME", "WinnerList");
						startActivity(intent);
					}
				});
			}
		});
		
		button_prize_share.setOnClickListener(new View.OnClickListener() {
    			@Override
                public void onClick(View view) {
    				// Track Share action and the channel been used
    				StatService.onEvent(PrizeShareActivity.this, "CLICK_ON_PRIZE_SHARE", "0");
    				StatService.onEvent(PrizeShareActivity.this, "SHARE_WECHAT_MOMENTS", "0");
    				// The activity finishes right after handing off the share, whether or not
    				// WeChat is installed; the toast for a missing app stays on screen after it.
    				PrizeShareActivity.this.invokeShareToWeChatDialog();
    				PrizeShareActivity.this.finish();
                }
        });
		
		loading_spin = (ImageView) findViewById(R.id.loading_spin);
		loading_spin.setBackgroundResource(R.anim.loading_data);
	    animationDrawable = (AnimationDrawable) loading_spin.getBackground();  
	    loading_spin.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable.start();    
			}
		});         
	    
	    prize_webview = (WebView) findViewById(R.id.prize_webview);	
	    prize_webview.setWebViewClient(new WebViewClient(){
	    	@Override
	        public void onPageFinished(WebView view, String url) {
	    		// Only the spinner is hidden here; nothing shows it again on later page loads.
	    		loading_spin.setVisibility(View.GONE);
	        }
	    	
	    	@Override
	        public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
	            h.cancel();
	        }
	    });
	    
	    // shouldUpdatePrizeInfo chooses between a fresh download and the cached file; on the
	    // download path the page loads only after the task finishes.
	    if(pref.shouldUpdatePrizeInfo()) {
	    	new GetPageTask().execute();
	    }else {
	    	File root = getExternalFilesDir(null);
	    	File page = new File(root, CACHE_FILE);
	    	prize_webview.loadUrl("file://" + page.getAbsolutePath());
	    }
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, R.anim.zoom_out);
	}
	
	// Create a text message and a webpage to share
	private void invokeShareToWeChatDialog() {
		// Without WeChat installed the user gets a toast and nothing is sent.
		if(!Helper.isWeChatInstalled(this)) {
			Toast.makeText(this, R.string.share_wechat_na, Toast.LENGTH_LONG).show();
		}else{
			((MainApplication) getApplicationContext()).share_city = city_id;
			((MainApplication) getApplicationContext()).share_sentence = sentence;
			((MainApplication) getApplicationContext()).share_type = SendMessageToWX.Req.WXSceneTimeline;
			// An empty stored text or URL falls back to the built-in defaults below.
			String share_text = pref.getShareText();
        	String share_url = pref.getShareURL();
        	if(share_text.length() == 0)
        		share_text = "\u63a8\u8350\u5c0f\u4f19\u4f34\u4e0b\u8f7d\uff0c\u62a2\u8d70\u4e30\u5bcc\u793c\u54c1\u3002\u552f\u4e00PM 2.5\u9884\u62a5app \u2013 \u7231\u547c\u5438";
        	if(share_url.length() == 0)
        		share_url = "http://downloads.example/prize.html";
        	
        	// The referrer UUID joins an existing query with "&" or starts one with "?": p.html
        	// becomes p.html?referrer=<uuid>, while p?a=1 becomes p?a=1&referrer=<uuid>.
        	if(share_url.contains("?"))
        		share_url = share_url + "&referrer=" + pref.getUUID();
        	else
        		share_url = share_url + "?referrer=" + pref.getUUID();
        	
        	// Create an object for WXWebpageObject
        	BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    		// inScaled false decodes the icon at its stored pixel size instead of scaling it for
    		// screen density, and ARGB_8888 keeps full colour for the thumbnail.
    		options.inScaled = false;
    		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.share_icon, options);
    		
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = share_url;
			
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = webpage;
			msg.setThumbImage(bmp);
			msg.title = share_text;
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds makes the transaction tag differ between requests.
			req.transaction = "webpage" + String.valueOf(System.currentTimeMillis());
			req.message = msg;
			// WXSceneTimeline posts to Moments rather than to a chat; the same scene is also saved
			// as share_type above.
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			
			((MainApplication) getApplicationContext()).wechat_api.sendReq(req);
		}
	}
	
	/**
	 * Downloads the prize page into CACHE_FILE and records the update time only on success. A
	 * failed request, or an error status, leaves the previous file in place.
	 */
	private class GetPageTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			File root = getExternalFilesDir(null);
			File page = new File(root, CACHE_FILE);
			
			try {
				String url = pref.getPrizeServer() + "/main/prize_info?uuid=" + pref.getUUID();
				HttpGet request = new HttpGet(url);
				// Accept-Language asks the server for the Chinese-language page.
				request.addHeader("Accept-Language", "zh-cn,zh");
				request.addHeader("charset", "utf-8");
	    		
				HttpClient http_client = MyHttpClient.getNewHttpClient();
				HttpResponse http_response = http_client.execute(request);
				// Any status other than 200 becomes an IOException, so like a network error it
				// skips the file write and the timestamp update.
				if (http_response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					throw new IOException(http_response.getStatusLine().toString());
				String content = EntityUtils.toString(http_response.getEntity(), "UTF-8");
				
				// Opening the stream truncates the old cache, so the old page survives any failure
				// before this point but not a failed write.
				FileOutputStream os = new FileOutputStream(page);
				try {
					os.write(content.getBytes());
				} finally {
					os.close();
				}
				
				// Recorded only after the stream is closed without error, so the timestamp marks a
				// complete write.
				pref.setPrizeInfoUpdatedTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread whether or not the download succeeded, so the WebView loads
			// the cached file, or without one the user is told the data is unavailable.
			super.onPostExecute(result);
			
			File root = getExternalFilesDir(null);
			File page = new File(root, CACHE_FILE);
			if (page.exists()) {
		    	prize_webview.loadUrl("file://" + page.getAbsolutePath());
			} else {
				// With no page at all onPageFinished never runs, so the spinner is hidden here
				// instead.
				loading_spin.setVisibility(View.GONE);
				Toast.makeText(PrizeShareActivity.this, R.string.data_error, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This screen is tracked under the page name PrizePopUp.
		StatService.onPageStart(this, "PrizePopUp");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "PrizePopUp");
	}
}
