/*
 * Sends one set of intake results to the configured server as a signed GET request on a background
 * thread. setParameters must be called before execute, because doInBackground reads the fields it
 * sets. The query is hashed with MD5 and a secret suffix into a token. The response body is read
 * and discarded, and any failure is only printed.
 */
package com.calralix.airquality.intake;

import android.content.Context;
import android.os.AsyncTask;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.MyHttpClient;
import com.calralix.airquality.utilities.UserLocation;
import com.calralix.airquality.utilities.UserPreferences;

import java.net.URLEncoder;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class ReportUserIntakeTask extends AsyncTask<Void, Void, Void> {

	HttpClient http_client;
	Context context;
	UserPreferences pref;
	
	String city_id;
	String wechat_id;
	CalculationResults results;
	
	public ReportUserIntakeTask(Context context) {
		this.context = context;
		// The application context must be a MainApplication, because preferences come from its
		// userpref field.
		this.pref = ((MainApplication)context.getApplicationContext()).userpref;
		
		// initialize http client
		http_client = MyHttpClient.getNewHttpClient();
		// The connect timeout and the read timeout are both 10 seconds.
		HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(http_client.getParams(), 10000);
	}
	
	public void setParameters(String city_id, String wechat_id, CalculationResults results) {
		this.city_id = city_id;
		this.wechat_id = wechat_id;
		this.results = results;
	}
	
	@Override
	protected void onPreExecute() {

	}

	
	@Override
	protected Void doInBackground(Void... params) {
		
		try {
			// get user location
			UserLocation loc = pref.getUserLocation();
			// Without a stored location, the report sends 0,0.
			double lat = 0;
			double lng = 0;
			if(loc != null){
				lat = loc.lat;
				lng = loc.lng;
			}
			
			String timestamp = Long.toString(new Date().getTime() / 1000);
			String server = pref.getServer();
			
			String request_url = String.format("/v1.6/app/acc/%s/intake", pref.getUUID());
			// Only wechat_id is URL-encoded. outdoor is cut to a whole number, so 2.7 is sent as
			// 2.
			request_url += "?api_ts=" + timestamp + 
						 "&average=" + Double.toString(results.U) +
						 "&channel=" + "15" +
						 "&city=" + city_id +
						 "&key=" + "YOUR_API_KEY" +
						 "&lat=" + Double.toString(lat) +
						 "&lng=" + Double.toString(lng) +
						 "&mask=" + Double.toString(results.mask) +
						 "&outdoor=" + Integer.toString((int)results.outdoor) +
						 "&platform=" + "android" +
						 "&purifier=" + Double.toString(results.purifier) +
						 "&total=" + Double.toString(results.S) +
						 "&uuid=" + pref.getUUID() +
						 "&version=" + "1.6" +
						 "&wechat_id=" + encode(wechat_id);
			
			// sign the request with the app secret
			String magic = Helper.getMD5Digest(request_url + "YOUR_APP_SECRET");
			// The token is computed over the path and query before the server prefix is added, so
			// the server part is not covered by the digest.
			String url = server + request_url + "&token=" + magic;
			
			HttpGet request = new HttpGet(url);
			request.addHeader("Accept-Language", "zh-cn,zh");
			request.addHeader("charset", "utf-8");
		
			HttpResponse http_response = http_client.execute(request);
			HttpEntity entity = http_response.getEntity();
			// The body is read to consume the entity; its content is not used.
			EntityUtils.toString(entity, "UTF-8");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
	}

	private String encode(String str) {
		// If encoding fails, the original string is returned unchanged.
		try {
			str = URLEncoder.encode(str, "utf-8");
		}
		catch(Exception e) {}
		return str;
	}
	
}
