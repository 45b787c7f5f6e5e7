/*
 * Checks in the background whether the news feed has changed. It builds the feed request from the
 * user's location, personalised choices and identifier, then downloads the body. It compares the
 * body's MD5 digest with that of the cached copy and rewrites the cache when they differ. Back on
 * the main thread, the optional listener learns whether the cache was updated.
 */
package com.calralix.airquality.news;

import android.content.Context;
import android.os.AsyncTask;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.MyHttpClient;
import com.calralix.airquality.utilities.UserLocation;
import com.calralix.airquality.utilities.UserPreferences;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class NewsContentAsyncTask extends AsyncTask<Void, Void, Void> {
	public static interface OnFinishListener {
		public void onFinish(boolean content_updated);
	}
	
	OnFinishListener listener;
	
	Context context;
	UserPreferences pref;
	HttpClient http_client;
	NewsCache cache;
	/**
	 * Stays false unless a new, different body was cached; network errors and non-200 responses
	 * leave it false.
	 */
	boolean content_updated = false;
	
	public NewsContentAsyncTask(Context context) {
		this.context = context;
		
		pref = ((MainApplication) context.getApplicationContext()).userpref;
		
		http_client = MyHttpClient.getNewHttpClient();
		cache = new NewsCache(context);
		
		// Both the connect and the socket read timeouts are 10000 ms, i.e. 10 seconds.
		HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(http_client.getParams(), 10000);
	}
	
	public void setOnFinishListener(OnFinishListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {		
		super.onPreExecute();	
	}
	
	@Override
	protected Void doInBackground(Void... params) {
			
		double lat = 0;
		double lng = 0;
		
		UserLocation loc = pref.getUserLocation();
		
		if (loc != null) {
			lat = loc.lat;
			lng = loc.lng;
		}
		
		String p = "";
		int[] choices = pref.getPersonalisedChoices();
			
		for (int i = 0; i < choices.length; i++) {
			if (i > 0) {
				p += ",";
			}
			p += Integer.toString(choices[i]);
		}
															
		StringBuilder sb_url = new StringBuilder();
		
		sb_url.append("https://news.feedhost.example/feed/?feed=json");				
		sb_url.append("&channel=" + "15");
		sb_url.append("&lat=" + Double.toString(lat));
		sb_url.append("&lng=" + Double.toString(lng));
		sb_url.append("&pp=" + p);
		sb_url.append("&platform=" + "android");
		sb_url.append("&uuid=" + pref.getUUID());
		sb_url.append("&version=" + "1.6");
						
		String url = sb_url.toString();
		
		String response = "";
		
		try {						
			HttpGet request = new HttpGet(url);
			request.addHeader("Accept-Language","zh-cn,zh");
			request.addHeader("charset","utf-8");
			HttpResponse http_response = http_client.execute(request);
			HttpEntity entity = http_response.getEntity();			
			response = EntityUtils.toString(entity, "UTF-8");						
			// The body is read before the status check, but a non-200 reply returns before
			// hashing, so an error page never replaces the cache.
			if (http_response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			
			String hash_new = Helper.getMD5Digest(response);
			// A missing cache reads back as an empty string and is hashed like any other content.
			String hash_old = Helper.getMD5Digest(cache.getNewsContentPage());
			
			if (hash_new.compareTo(hash_old) != 0) {
				cache.cacheNewsContentPage(response);
				content_updated = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return null;
	}

	@Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        
        // Runs on the main thread after doInBackground, whether or not the download succeeded;
        // without a listener the result is dropped.
        if (listener != null) {
        	listener.onFinish(content_updated);
        }
    }
}
