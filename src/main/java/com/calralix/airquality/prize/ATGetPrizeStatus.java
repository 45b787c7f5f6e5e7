/*
 * Fetches the user's prize status from the prize server in the background and stores it in the
 * shared UserPreferences. The constructor gets the preferences from the application and builds an
 * HTTP client with 10-second connect and read timeouts. doInBackground builds the query from the
 * stored location and UUID, parses the JSON reply and writes each field back to the preferences.
 * onPostExecute then reports the outcome to the optional listener on the UI thread, and the
 * successful flag carries the result from the background thread to it.
 */
package com.calralix.airquality.prize;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calralix.airquality.City;
import com.calralix.airquality.MainApplication;
import com.calralix.airquality.utilities.MyHttpClient;
import com.calralix.airquality.utilities.UserLocation;
import com.calralix.airquality.utilities.UserPreferences;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ATGetPrizeStatus extends AsyncTask<Void, Void, Void> {
	/**
	 * Callback told on the UI thread whether the fetch and store completed.
	 */
	public interface OnFinishListener {
		void onSuccessful();
		void onFailed();
	}
	
	Context context;
	HttpClient http_client;
	UserPreferences pref;
	/**
	 * Set only in doInBackground and read in onPostExecute, which AsyncTask runs after it.
	 */
	boolean successful = false;
	OnFinishListener listener;
	ArrayList<City> output_cities;
	
    public ATGetPrizeStatus(Context context) {
    	this.context = context;
    	pref = ((MainApplication) context.getApplicationContext()).userpref;
    	http_client = MyHttpClient.getNewHttpClient();
    	// Both timeouts are 10000 ms, so a connect or read that takes longer than ten seconds
    	// throws and the task reports failure.
    	HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000);
    	HttpConnectionParams.setSoTimeout(http_client.getParams(), 10000);
    }
   
    public void setOnFinishListener(OnFinishListener listener) {
    	this.listener = listener;
    }
    
    @Override 
    protected void onPreExecute() {        
    }

    @Override
	protected Void doInBackground(Void... params) {
		Log.d("AIR", "Starting fetching prize status.");
		
		UserLocation loc = pref.getUserLocation();
		// Without a stored location the request sends 0.0 for both coordinates, as in
		// "&lat=0.0&lng=0.0".
		double lat = 0.0f;
		double lng = 0.0f;
		if(loc != null){
			lat = loc.lat;
			lng = loc.lng;
		}
		
		String server = pref.getPrizeServer();
		String url = server + "/prize/get_prize_status" +
				"?uuid=" + pref.getUUID() +
				"&lat=" + Double.toString(lat) +
				"&lng=" + Double.toString(lng) +
				"&platform=" + "android" +
				"&version=" + "1.6";
		// Any failure lands in the catch: network errors, a body that is not JSON, or a missing
		// key. Every key is read before any preference is written, so a reply missing one key
		// changes nothing.
		try {
			HttpGet request = new HttpGet(url);
    		request.setHeader("charset", "utf-8");
			HttpResponse http_response = http_client.execute(request);
			String result_json_text = EntityUtils.toString(http_response.getEntity(), "UTF-8");
			JSONObject response = new JSONObject(result_json_text);
			
			// The server sends 1 for enabled; any other integer counts as disabled.
			boolean enabled = (response.getInt("prize_enabled") == 1) ? true : false;
			String reset_time = response.getString("prize_reset_time");
			int prize_won = response.getInt("won_prize");
			String prize_url = response.getString("won_prize_url");
			String winner_url = response.getString("winner_url");

			boolean showPersonalise = (response.getInt("show_personalize") == 1) ? true : false;
			int counter = response.getInt("counter");
			String share_text = response.getString("share_text");
			String share_url = response.getString("share_url");
			
			pref.setShowPersonalise(showPersonalise);
			pref.setFriendInstallCounter(counter);
			pref.setPrizeStatus(enabled, reset_time, prize_won, prize_url, winner_url);
			pref.setShareTextAndURL(share_text, share_url);
			
			successful = true;
		} catch (Exception e) {
			e.printStackTrace();
			successful = false;
			return null;
		}
    	
		Log.d("AIR", "Prize status successfully retrieved.");
		return null;
	}
    
    @Override
    protected void onPostExecute(Void params) {
        // With no listener set the result is dropped, though on success the preferences were still
        // updated.
        if(listener != null) {
	    	if(successful)
	    		listener.onSuccessful();
	    	else
	    		listener.onFailed();
        }
    }
}
