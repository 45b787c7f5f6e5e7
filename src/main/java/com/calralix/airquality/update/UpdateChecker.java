/*
 * Asks the update server, on a background thread, whether a version other than 1.6 is available.
 * If one is, it stores the new version's details in user preferences and then prompts on the UI
 * thread. When the preferences report a forced update, the prompt cannot be dismissed without
 * updating. Accepting the prompt starts APKDownloadService with the APK URL from the response.
 * checkForUpdate is the entry point. The context is used both to build the AlertDialogs and to
 * start the service.
 */
package com.calralix.airquality.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.utilities.MyHttpClient;
import com.calralix.airquality.utilities.UserPreferences;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UpdateChecker {

	Context context = null;
	
	boolean has_update = false;
	String apk_url = "";
	UserPreferences pref;
	HttpClient http_client;
	
	public UpdateChecker(Context context) {
		this.context = context;
		this.http_client = MyHttpClient.getNewHttpClient();
		this.pref = ((MainApplication) context.getApplicationContext()).userpref;
		
		HttpParams httpParameters = http_client.getParams();
		// Connecting and each socket read are each limited to 10 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);		
	}
	
	public void checkForUpdate() {
		new CheckUpdateTask().execute();
	}
	
	private void downloadUpdate() {
		// Uses apk_url as set by the most recent successful check.
		Intent intent = new Intent(context, APKDownloadService.class);
		intent.putExtra("APK_URL", apk_url);
		context.startService(intent);
	}
	
	private void promptUpdate() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setMessage(R.string.app_update_msg)
	           .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   downloadUpdate();
	            	   dialog.dismiss();
	               }
	           })
	           .setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   //DoNothing
	            	   dialog.dismiss();
	               }
	           });
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	/**
	 * Non-cancelable and with only a positive button, so the only choice is to start the download.
	 */
	private void promptForceUpdate() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setMessage(R.string.app_update_force_msg)
	    .setCancelable(false)
           .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   downloadUpdate();
               }
           });
	    AlertDialog dialog = builder.create();
	    dialog.show();		
	}
	
	private class CheckUpdateTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set to false by any network or JSON failure, which also skips recording the check time.
         */
        boolean success = true;
		
        protected void onPreExecute() {
        }
        
        @Override
       	protected Void doInBackground(Void... params) {
            // Identifies this install by its UUID and reports the platform and the fixed current
            // version "1.6".
            String url = "https://app.aqi-app.example:15443/v1/app/system/android/update" + "?uuid=" + pref.getUUID() +
    		 		"&token=" + "YOUR_SERVER_TOKEN" + 
    		 		"&platform=android" +
    		 		"&version=" + "1.6";

            try {
	            HttpGet local_get_request = new HttpGet(url);
	            local_get_request.setHeader("charset","utf-8");
	            HttpResponse http_response = http_client.execute(local_get_request);
	            String result_json_text = EntityUtils.toString(http_response.getEntity(), "UTF-8");
	            	    	  
	            JSONObject response = new JSONObject(result_json_text);
	            // getString and getJSONObject throw if a key is missing. That throw lands in the
	            // catch, so has_update keeps its previous value and success becomes false.
	            String version = response.getString("version");
	            String force_update = response.getString("force_update");
	            String sdk_version = response.getString("sdk_version");
	            JSONObject apk = response.getJSONObject("apk");
	            apk_url = apk.getString("url");
	            
	            // Only an exact string match with "1.6" counts as up to date. Any other value,
	            // such as "1.5", is treated as an update.
	            if (version.compareTo("1.6") == 0) has_update = false;
	            else {
	            	has_update = true;
	            	pref.setAPKUpdateURL(apk_url);
	            	pref.setAPKNewVersion(version);
	            	pref.setNewAPKSDKVersion(sdk_version);
	            	pref.setForceUpdateVersion(force_update);
	            }
	            success = true;
          	} catch (Exception e) {
           		e.printStackTrace();
           		success = false;
           	}
			return null;
		}	

		@Override
		protected void onPostExecute(Void result) {
			// Only a successful check records its time.
			if (success) pref.setCheckAppUpdateTime();
			if (has_update) {
				// Whether the update is forced is read back from the preferences set in
				// doInBackground, not taken directly from the response.
				if (pref.hasForceUpdate()) promptForceUpdate();
				else promptUpdate();
			}
		}
	}
}
