/*
 * Fetches the current promotion campaign in the background and hands its image URLs and click
 * links to a listener on the UI thread. doInBackground builds a signed GET request from the stored
 * server, location and UUID, and parses the JSON reply into two parallel lists. onPostExecute then
 * checks and updates the last-shown campaign in UserPreferences, so the same campaign is not
 * reported twice on one day. The listener must be set before the task runs, or nothing is
 * reported.
 */
package com.calralix.airquality;

import android.content.Context;
import android.os.AsyncTask;

import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.MyHttpClient;
import com.calralix.airquality.utilities.UserLocation;
import com.calralix.airquality.utilities.UserPreferences;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignAsyncTask extends AsyncTask<Void, Void, Void> {
	public interface OnFinishListener {
		public void OnFinish(ArrayList<String> result,ArrayList<String> links);
	}
	
	Context context;
	OnFinishListener listener;
	
	UserPreferences pref;
	ArrayList<String> images;
	ArrayList<String> links;
	String uuid;
	HttpClient http_client;
		
	public CampaignAsyncTask(Context context) {
		this.context = context;
		http_client = MyHttpClient.getNewHttpClient();
		pref = ((MainApplication) context.getApplicationContext()).userpref;
		// Both the connect and the read limit are 10 seconds, so a stalled server ends in the
		// catch branch instead of holding the task.
		HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(http_client.getParams(), 10000);
		uuid = "";
		images = new ArrayList<String>();
		links = new ArrayList<String>();
	}
	
	public void setOnFinishListener(OnFinishListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		String platform = "android";
		String channel = "15";
		String version = "1.6";

		// Without a stored location the request sends 0.0 for both coordinates.
		double lat = 0.0;
		double lng = 0.0;
		
		UserLocation loc = pref.getUserLocation();
		if(loc != null) {
			lat = loc.lat;
			lng = loc.lng;
		}
		
		// Seconds since the epoch; for example 1000000000000 ms becomes "1000000000".
		String timestamp = Long.toString(new Date().getTime() / 1000);
		String key = "YOUR_API_KEY";
		String secret = "YOUR_API_SECRET";
		
		// Execute Get request
		String server = pref.getServer();
		// The parameters are listed alphabetically, and the token is the MD5 of this exact path
		// and query followed by the secret, so changing any name, value or order changes the
		// signature.
		String request_url = "/v1.6/app/promotion/intro?"+
				"api_ts="+timestamp+
				"&"+"channel="+channel+
				"&"+"key="+key+
				"&"+"lat="+Double.toString(lat)+
				"&"+"lng="+Double.toString(lng)+
				"&"+"platform="+platform+
				"&"+"uuid="+pref.getUUID()+
				"&"+"version="+version;
		String token = Helper.getMD5Digest(request_url+secret);
		String url = server+request_url+"&"+"token="+token;
		
		try {
			HttpGet request = new HttpGet(url);
			request.addHeader("Accept-Language", "zh-cn,zh");
			request.addHeader("charset", "utf-8");
			HttpResponse response = http_client.execute(request);
			HttpEntity entity = response.getEntity();
			String json = EntityUtils.toString(entity, "UTF-8");
			JSONObject obj = new JSONObject(json);
			
			uuid = obj.getString("uuid");
			JSONArray arr = obj.getJSONArray("images");
			for(int i=0;i<arr.length();i++) {
				JSONObject item = arr.getJSONObject(i);
				String image = item.getString("src");
				// The url field is optional; a missing one gives an empty link, which the fragment
				// treats as not clickable.
				String link = item.optString("url","");
				
				if(!link.isEmpty()) {
					// Adds the device UUID as one more query parameter: "page?a=1" becomes
					// "page?a=1&uuid=U", and "page" becomes "page?uuid=U".
					if(link.contains("?")) {
						link += "&uuid="+pref.getUUID();
					}
					else {
						link += "?uuid="+pref.getUUID();
					}
				}

				images.add(image);
				links.add(link);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			uuid = "";
			images.clear();
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if(listener != null) {	
			if(images.size()>0) {
				String last_uuid = pref.getLastCampaignUUID();
				// A stored "0" is reset to an empty string and suppresses the display this time.
				if(last_uuid.compareTo("0")==0) {
					pref.setLastCampaignUUID("");
				}
				else if(pref.hasCampaignShownToday() && uuid.compareTo(last_uuid)==0) {
				}
				else {
					// Records the campaign and the date before notifying, so a later task on the
					// same day finds it already shown.
					pref.setLastCampaignUUID(uuid);
					pref.setLastCampaignShowDate();
					listener.OnFinish(images,links);
				}
			}
		}
	}
}
