/*
 * Shows one city's air-quality data as a three-panel vertical pager. On view creation it builds
 * the pager from the cached city and vote bodies, if there are any. Then, when the cache says the
 * data are due and a network is available, it starts FetchDataTask, which downloads and caches
 * both bodies and rebuilds the pager. parseData turns the city body into the JSON text of the
 * current and predictions objects, the timestamp and the share sentences. setupPager hands those
 * fields to a new CityInfoPagerAdapter, so parseData must run before setupPager. Page changes
 * update analytics, the activity's viewing_panel and the up/down indicators.
 */
package com.calralix.airquality;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calralix.airquality.utilities.CitiesStore;
import com.calralix.airquality.utilities.DataCache;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.UserLocation;
import com.calralix.airquality.utilities.UserPreferences;
import com.calralix.airquality.utilities.VerticalViewPager;
import com.baidu.mobstat.StatService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

// Within this fragment, there should be a viewpager sitting here,
// to hold three fragments
// FragmentCurrent, future,
// and FragmentWeatherMap
public class CityInfoFragment extends Fragment {
	/**
	 * Set in onAttach. onPostExecute and the page listener use this field instead of
	 * getActivity().
	 */
	MainContentActivity activity;

	ImageView indicator_up, indicator_down;
	ImageView button_store, button_store_top;
	
	CityInfoPagerAdapter pager_adapter;
	
	public VerticalViewPager vertical_pager;
	
	/**
	 * Index of the shown panel (0 current, 1 future, 2 map, as the analytics names show);
	 * showIndicators reads it.
	 */
	int current_page;
	String city_id, city_name;
	/**
	 * Timestamp string of the current object, passed to the adapter for the future page as
	 * DATE_STRING.
	 */
	String date_str;

	String today;
	String tomorrow;
	String data_string;
	
	/**
	 * Inputs for setupPager: the JSON text of the current and predictions objects, and the vote
	 * body exactly as given to parseData.
	 */
	String string_current, string_future, string_vote;
	
	UserPreferences pref;
	DataCache cache;
	CitiesStore cstore;
	
	String user_id;
	
	/**
	 * Refilled by each parseData, with the current sentence first and then the prediction sentence.
	 */
	ArrayList<ShareSentence> share_sentences;
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		
		this.activity = (MainContentActivity)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		    Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_city_info, container, false);
		
		// Preferences and the city store are shared through the application object, while each
		// fragment creates its own DataCache.
		pref = ((MainApplication)activity.getApplicationContext()).userpref;
		cstore = ((MainApplication)activity.getApplicationContext()).cstore;
		cache = new DataCache(activity);
		
		today = activity.getResources().getString(R.string.time_today);
        tomorrow = activity.getResources().getString(R.string.time_tomorrow);
		
		// The arguments must carry CITY_ID and CITY_NAME, as CityPagerAdapter sets them; city_id
		// also keys the cache entries and the JSON lookup in parseData.
		city_id = this.getArguments().getString("CITY_ID");
		city_name = this.getArguments().getString("CITY_NAME");

		share_sentences = new ArrayList<ShareSentence>();
		
		vertical_pager = (VerticalViewPager)v.findViewById(R.id.vertical_pager);
		indicator_up = (ImageView)v.findViewById(R.id.indicator_up);
        indicator_down = (ImageView)v.findViewById(R.id.indicator_down);
	
        String data_aq = cache.getCachedCityInfo(city_id);
        String data_vote = cache.getCityVotingData(city_id);
        
        // An empty cached city body skips the pager, so the panels stay empty until a fetch
        // succeeds; the vote body is passed on even if it is empty.
        if (!data_aq.isEmpty()) {
        	parseData(data_aq, data_vote);
        	setupPager();
        	showIndicators();
        }
        
        // Unless the cache is still to be used, fetch new data and refresh
        if (cache.shouldLoadCache(city_id) == false && Helper.isNetworkAvailable(getActivity())) {
        	new FetchDataTask(getActivity()).executeOnExecutor(Executors.newCachedThreadPool());
        }
        
		return v;
	}
	
	/**
	 * Expects {"data": {<city_id>: {"current": ..., "predictions": ...}}}, where each object has a
	 * sentence with id, text, share_text and an integer level, and current also has a timestamp. A
	 * missing key throws, is printed, and ends parsing at that point.
	 */
	private void parseData(String data_aq, String data_vote) {
		try {
			// These locals shadow the fields of the same names; the fields are assigned only at
			// the end.
			String string_current, string_future;
			JSONObject element = new JSONObject(data_aq);
			JSONObject data = element
	        		.getJSONObject("data")
	        		.getJSONObject(city_id);
	        JSONObject data_current = data.getJSONObject("current");
	        JSONObject data_future = data.getJSONObject("predictions");
	        
	        date_str = data_current.getString("timestamp");
	        
	        share_sentences.clear();
	     // Share current
			String current_sent_id = data_current.getJSONObject("sentence").getString("id");
			String current_sent_text = data_current.getJSONObject("sentence").getString("text");
			String current_sent_share = data_current.getJSONObject("sentence").getString("share_text");
			int current_sent_level = data_current.getJSONObject("sentence").getInt("level");
			ShareSentence current_ss = new ShareSentence();
			current_ss.id = current_sent_id;
			current_ss.text = current_sent_text;
			// The integer sentence level selects the square PM2.5 icon through Helper.
			current_ss.pm25_icon = Helper.getSquarePM25Icon(current_sent_level);
			current_ss.share_text = current_sent_share;
	        share_sentences.add(current_ss);
	     
	     // Share predictions
			String predictions_sent_id = data_future.getJSONObject("sentence").getString("id");
			String predictions_sent_text = data_future.getJSONObject("sentence").getString("text");
			String predictions_sent_share = data_future.getJSONObject("sentence").getString("share_text");
			int predictions_sent_level = data_future.getJSONObject("sentence").getInt("level");
			ShareSentence predictions_ss = new ShareSentence();
			predictions_ss.id = predictions_sent_id;
			predictions_ss.text = predictions_sent_text;
			predictions_ss.pm25_icon = Helper.getSquarePM25Icon(predictions_sent_level);
			predictions_ss.share_text = predictions_sent_share;
	        share_sentences.add(predictions_ss);
	     
	        // The objects are kept as re-serialised JSON text because the adapter passes them to
	        // the child pages as Bundle string arguments.
	        string_current = data_current.toString();
	        string_future = data_future.toString();
	        
	        this.string_current = string_current;
	        this.string_future = string_future;
	        this.string_vote = data_vote;
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Fetches city data, then voting data, caching each. The pager is rebuilt only if both bodies
	 * came back non-empty and the page is still attached.
	 */
	private class FetchDataTask extends AsyncTask<Void, Void, Void> {
		String data_aq;
		String data_vote;
		
		public FetchDataTask(Context context) {
			// Both bodies start empty, and onPostExecute treats an empty body as a failed request.
			data_aq = "";
			data_vote = "";
		}
		
		@Override
	    protected void onPreExecute(){
			// A LOADING broadcast tagged with the city id; onPostExecute sends the matching SHOW
			// false whether or not the requests succeeded.
			Intent intent = new Intent("LOADING");
			intent.putExtra("SHOW", true);
			intent.putExtra("CITY_ID", city_id);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		}
		
	    @Override
	    protected Void doInBackground(Void... c) {
	    	// this task should fetch data
	    	int[] user_choices = pref.getPersonalisedChoices();
	    	
	    	// The choices are joined with commas, so {3, 7} gives "3,7"; this is sent as p=3%2C7
	    	// once the comma is encoded.
	    	String choices_str = "";
	    	for (int i = 0; i < user_choices.length; i++) {
	    		if (i > 0) { choices_str += ","; }
	    		choices_str += Integer.toString(user_choices[i]);
	    	}
	        
	    	UserLocation loc = pref.getUserLocation();
	    	// Without a stored location, both coordinates are sent as 0.0.
	    	double lat = 0, lng = 0;
	    	if (loc != null) {
	    		lat = loc.lat;
	    		lng = loc.lng;
	    	}
	    	
	    	try {
	    		String content = "";
		    	// Seconds since the epoch; the same value is used for both requests.
		    	String timestamp = Long.toString(new Date().getTime() / 1000);
		    	String server = pref.getServer();
		    	String request_url = "/v1.6/app/data/city/" + city_id + "?api_ts=" + timestamp + "&channel=" + "15" + "&key=" + "YOUR_API_KEY"
		    			+ "&lat=" + Double.toString(lat) + "&lng=" + Double.toString(lng) + "&p=" + choices_str.replace(",", "%2C")
		    			+ "&platform=" + "android" + "&uuid=" + pref.getUUID() + "&version=" + "1.6";
		    	// The token is the MD5 digest of the path and query, without the server, plus a
		    	// fixed suffix. It is appended last, so it covers every parameter before it.
		    	String magic = Helper.getMD5Digest(request_url + "YOUR_API_SALT");
		    	String final_url = server + request_url + "&token=" + magic;
		    	
				URL url = new URL(final_url);
	    		HttpsURLConnection https_connection = (HttpsURLConnection)url.openConnection();
	            InputStream is = https_connection.getInputStream();
	            
	            BufferedReader breader = new BufferedReader(new InputStreamReader(is));
	            String line;
	            // readLine strips line breaks, so each line gets "\n" back.
	            while ((line=breader.readLine())!=null) {
	            	content = content + line + "\n";
	            }
	            breader.close();
	            is.close();
	            data_aq = content;
	            
	            // The fetch time and the city body are stored before the vote request. If that
	            // request then fails, the new city body is cached but data_vote stays empty, and
	            // the pager is not rebuilt here.
	            cache.setLastDataFetchTime(city_id); // Indicating the time when the last such data for this city are fetched
	            cache.cacheCityInfo(city_id, data_aq);
	            
	            // Fetch the voting data
	            content = "";
	            // Same parameters and timestamp as the city request; only the path differs.
	            request_url = "/v1.6/app/vote/" + city_id + "?api_ts=" + timestamp + "&channel=" + "15" + "&key=" + "YOUR_API_KEY"
		    			+ "&lat=" + Double.toString(lat) + "&lng=" + Double.toString(lng) + "&p=" + choices_str.replace(",", "%2C")
		    			+ "&platform=" + "android" + "&uuid=" + pref.getUUID() + "&version=" + "1.6";
	            magic = Helper.getMD5Digest(request_url + "YOUR_API_SALT");
		    	final_url = server + request_url + "&token=" + magic;
		    	
		    	url = new URL(final_url);
	    		HttpsURLConnection https_connection_2 = (HttpsURLConnection)url.openConnection();
	            InputStream is2 = https_connection_2.getInputStream();
	            
	            BufferedReader breader2 = new BufferedReader(new InputStreamReader(is2));
	            while ((line=breader2.readLine()) != null) {
	            	content = content + line + "\n";
	            }
	            breader2.close();
	            is2.close();
	            data_vote = content;
	            cache.cacheCityVotingData(city_id, data_vote);
	            
	            // Reached only when both requests and all cache writes finish without an
	            // exception.
	            pref.setCachedDataAvailable(true);
	    	}
	    	catch (Exception e) {
	    		// A failure is only printed; the task still returns normally and onPostExecute
	    		// runs.
	    		e.printStackTrace();
	    	}

	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void c){
	    	// Hide the loading indicator
	    	Intent intent = new Intent("LOADING");
			intent.putExtra("SHOW", false);
			intent.putExtra("CITY_ID", city_id);
			// Uses the stored activity, since getActivity() returns null once the fragment is
			// detached.
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			
			// A page left before the answer came is rebuilt from the cache when it opens again.
			if (isAdded() && !data_aq.isEmpty() && !data_vote.isEmpty()) {
				parseData(data_aq, data_vote);
				setupPager();
				showIndicators();
			}
	    }
	}
	
	private void setupPager() {
		// A new adapter is built on every call, so each rebuild discards the old child pages and
		// creates all three from the current fields.
		pager_adapter = new CityInfoPagerAdapter(
				getChildFragmentManager(),
				string_current,
				string_future,
				string_vote,
				date_str,
				city_id,
				city_name
				);
		
        vertical_pager.setAdapter(pager_adapter);
        // With three pages, a limit of 3 keeps every page built while another is shown.
        vertical_pager.setOffscreenPageLimit(3);
        pager_adapter.notifyDataSetChanged();
        
        vertical_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {}

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            public void onPageSelected(int page) {
                current_page = page;
                // viewing_panel lives on the activity and is shared by all city fragments, so the
                // last selection in any city wins.
                activity.viewing_panel = page;
                
                // Baidu analytics page tracking
                MainApplication mainapp = (MainApplication)activity.getApplicationContext();
        		// ba_previous_page lives on the application object and must be non-null. This lets
        		// the page being left be ended even if it belongs to another city. For example,
        		// moving from page 0 to page 1 of city 101 ends "AQData_101_CURRENT" and starts
        		// "AQData_101_FUTURE".
        		String prev_page_name = mainapp.ba_previous_page;
        		if (prev_page_name.length() > 0) {
        			StatService.onPageEnd(getActivity(), prev_page_name);
        		}
        		
        		String current_page_name = "";
        		switch (current_page) {
    				case 0:
    					current_page_name = "AQData_" + city_id + "_CURRENT";
    					break;
    				case 1:
    					current_page_name = "AQData_" + city_id + "_FUTURE";
    					break;
    				case 2:
    					current_page_name = "AQData_" + city_id + "_MAP";
    					break;
        		}
        		
        		StatService.onPageStart(getActivity(), current_page_name);
        		mainapp.ba_previous_page = current_page_name;
                
                // Announce the page change for this city, then re-layout the indicators
                Intent broadcast_intent = new Intent(city_id + "_START_ANIMATION");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcast_intent);
                
                showIndicators();
            }
        });
        
        // Restores the last viewed panel from preferences. current_page is set directly so that
        // showIndicators after setupPager matches, even if no selection callback runs.
        int item = pref.getLastViewedPanel();
        vertical_pager.setCurrentItem(item);
        current_page = item;
        vertical_pager.setPagingEnabled(true);
	}
	
	public void setPageSelected(int page) {
		// Does nothing until onCreateView has found the pager; otherwise the page listener handles
		// the change as it would a swipe.
		if (vertical_pager != null) {
			vertical_pager.setCurrentItem(page);
		}
		
	}
	
	private void showIndicators() {
		// Page 0 shows only the down arrow, page 1 shows both, and any other value shows only the
		// up arrow.
		if (current_page == 0) {
            indicator_up.setVisibility(View.GONE);
            indicator_down.setVisibility(View.VISIBLE);
        } else if (current_page == 1) {
            indicator_up.setVisibility(View.VISIBLE);
            indicator_down.setVisibility(View.VISIBLE);
        } else {
            indicator_up.setVisibility(View.VISIBLE);
            indicator_down.setVisibility(View.GONE);
        }
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    
	}

	@Override
	public void onResume() {
	    super.onResume();
	}

}
