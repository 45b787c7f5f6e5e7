/*
 * Downloads the list of share items from the prize server, writes each embedded icon to a private
 * app file, and stores the remaining item JSON as one string in UserPreferences. Setup matches the
 * prize-status task: preferences from the application, an HTTP client with 10-second timeouts, and
 * a successful flag that onPostExecute turns into a listener callback on the UI thread. Items are
 * copied into a new array as they are processed, so the stored list keeps the server's order.
 */
package com.calralix.airquality.prize;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.utilities.MyHttpClient;
import com.calralix.airquality.utilities.UserLocation;
import com.calralix.airquality.utilities.UserPreferences;

import java.io.FileOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ATGetShareItems extends AsyncTask<Void, Void, Void> {
	public interface OnFinishListener {
		void onSuccessful();
		void onFailed();
	}
	
	Context context;
	HttpClient http_client;
	UserPreferences pref;
	boolean successful = false;
	OnFinishListener listener;
	
    public ATGetShareItems(Context context) {
    	this.context = context;
    	pref = ((MainApplication) context.getApplicationContext()).userpref;
    	http_client = MyHttpClient.getNewHttpClient();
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
		UserLocation loc = pref.getUserLocation();
		double lat = 0.0f;
		// Coordinates fall back to 0.0 when no location has been saved.
		double lng = 0.0f;
		if(loc != null){
			lat = loc.lat;
			lng = loc.lng;
		}
		
		String server = pref.getPrizeServer();
		String url = server + "/share/get_items" +
				"?uuid=" + pref.getUUID() +
				"&lat=" + Double.toString(lat) +
				"&lng=" + Double.toString(lng) +
				"&platform=" + "android" +
				"&version=" + "1.6";
		
		// Collects the items to store; it is written to the preferences only after the whole data
		// array has been processed.
		JSONArray items = new JSONArray();
		FileOutputStream fos = null;
		try {
			HttpGet request = new HttpGet(url);
    		request.setHeader("charset", "utf-8");
			
			HttpResponse response = http_client.execute(request);
			HttpEntity http_entity = response.getEntity();
			String result = EntityUtils.toString(http_entity, "UTF-8");
            
            JSONObject json = new JSONObject(result);
            JSONArray data = json.getJSONArray("data");
            for(int i = 0; i < data.length(); i++){
            	JSONObject item = data.getJSONObject(i);
            	
            	int type = item.getInt("type");
            	// Only type 1 items carry an icon; items of any other type are stored unchanged.
            	if(type == 1){
	            	String icon = item.getString("icon");
	            	String icon_base64 = item.getString("icon_data");
	            	// The file name comes straight from the item's "icon" value. MODE_PRIVATE
	            	// replaces any existing file of that name, so a later fetch overwrites an icon
	            	// with the same name.
	            	fos = context.openFileOutput(icon, Context.MODE_PRIVATE);
	            	try {
	            		byte[] decodedString = Base64.decode(icon_base64, Base64.DEFAULT);
	            		fos.write(decodedString);
	            		fos.flush();
	            	} finally {
	            		fos.close();
	            	}
	            	// With the image bytes on disk, the stored JSON keeps only the file name in
	            	// "icon".
	            	item.remove("icon_data");
            	}
            	
            	items.put(item);
            }
            
            pref.setShareItems(items.toString());
            
            successful = true;
		} catch (Exception e) {
			e.printStackTrace();
			successful = false;
		}
    	
		return null;
	}
    
    @Override
    protected void onPostExecute(Void params) {
        if(listener != null) {
	    	if(successful)
	    		listener.onSuccessful();
	    	else
	    		listener.onFailed();
        }
    }
}
