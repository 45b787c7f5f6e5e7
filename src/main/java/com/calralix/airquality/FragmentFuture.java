/*
 * Shows the air-quality forecast for one or two coming days, parsed from a JSON string passed in
 * the fragment arguments. onCreateView reads the arguments and binds every view, then calls
 * populate. populate fills the first panel from element 0 of the "data" array and the second from
 * element 1, or hides the second panel when there is only one day. Each tap handler checks and
 * updates the shared last_touched timestamp before opening the advice, data-source or notice
 * screen. Any parse failure stops filling at that step and is only printed.
 */
package com.calralix.airquality;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calralix.airquality.notices.Notice;
import com.calralix.airquality.notices.NoticeActivity;
import com.calralix.airquality.utilities.Helper;
import com.baidu.mobstat.StatService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentFuture extends Fragment{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_future, container, false);
		res = getActivity().getResources();
		// If the DATA argument is missing, data_string is null and parsing fails inside populate's
		// catch, so the panels stay unfilled.
		data_string = this.getArguments().getString("DATA");
		city_id = this.getArguments().getString("CITY_ID");
		city_name = this.getArguments().getString("CITY_NAME");
		date_str = this.getArguments().getString("DATE_STRING");

		panel_1 = (LinearLayout)v.findViewById(R.id.panel_1);
		panel_2 = (LinearLayout)v.findViewById(R.id.panel_2);
		separator = (TextView)v.findViewById(R.id.separator);
		time_field_future_1 = (TextView)v.findViewById(R.id.time_field_future_1);
		time_field_future_2 = (TextView)v.findViewById(R.id.time_field_future_2);
		pm25_avg_future_1 = (TextView)v.findViewById(R.id.pm25_avg_future_1);
		pm25_avg_future_2 = (TextView)v.findViewById(R.id.pm25_avg_future_2);
		pm25_icon_future_1 = (ImageView)v.findViewById(R.id.pm25_icon_future_1);
		pm25_icon_future_2 = (ImageView)v.findViewById(R.id.pm25_icon_future_2);
		pm25_text_future_1 = (TextView)v.findViewById(R.id.pm25_text_future_1);
		pm25_text_future_2 = (TextView)v.findViewById(R.id.pm25_text_future_2);
		temperature_future_1 = (TextView)v.findViewById(R.id.temperature_future_1);
		humidity_future_1 = (TextView)v.findViewById(R.id.humidity_future_1);
		temperature_future_2 = (TextView)v.findViewById(R.id.temperature_future_2);
		humidity_future_2 = (TextView)v.findViewById(R.id.humidity_future_2);
		health_advice_1 = (ImageView)v.findViewById(R.id.health_advice_1);
		health_advice_2 = (ImageView)v.findViewById(R.id.health_advice_2);
		pm25_avg_panel_1 = (LinearLayout)v.findViewById(R.id.pm25_avg_panel_1);
		pm25_avg_panel_2 = (LinearLayout)v.findViewById(R.id.pm25_avg_panel_2);
		notice_panel_1 = (LinearLayout)v.findViewById(R.id.notice_panel_1);
		notice_panel_2 = (LinearLayout)v.findViewById(R.id.notice_panel_2);
		
		// Must run after all findViewById calls above, since populate writes to those fields.
		populate();
		
		return(v);
	}
	
	public void populate(){
		
		try{
			
			JSONObject element = new JSONObject(data_string);
			JSONArray data = element.getJSONArray("data");
			// An empty "data" array throws here, so nothing is filled and the catch below takes
			// over.
			JSONObject future_1 = data.getJSONObject(0);
			// Density converts the dp constants to pixels; for example, a constant of 20 at
			// density 1.5 gives 30 px, and the int cast drops any fraction.
			float d = res.getDisplayMetrics().density;
			int notice_icon_size = (int) (FragmentCurrent.NOTICE_ICON_SIZE * d);
			int notice_icon_padding = (int) (FragmentCurrent.NOTICE_ICON_PADDING * d);
			
			time_field_future_1.setText(Helper.getTomorrowName(res, date_str));
			
			// The cast truncates, so a value of 57.8 is shown as 57.
			int pm25_avg_future_1_value = (int)future_1.getDouble("pm25_avg");
			// Kept in a field rather than a local because the click listeners below read it later,
			// at tap time.
			pm25_avg_future_1_level = future_1.getInt("pm25_avg_level");
			int pm25_avg_future_1_color = Helper.getPM25AvgTextColor(res, pm25_avg_future_1_level);
			int pm25_avg_future_1_bg = Helper.getPM25AvgBlockBackground(pm25_avg_future_1_level);
			
			pm25_avg_future_1.setText(Integer.toString(pm25_avg_future_1_value));
			pm25_avg_future_1.setTextColor(pm25_avg_future_1_color);
			pm25_avg_future_1.setBackgroundResource(pm25_avg_future_1_bg);
			
			int pm25_avg_future_1_icon = Helper.getCircularPM25Icon(pm25_avg_future_1_level);
			pm25_icon_future_1.setImageResource(pm25_avg_future_1_icon);
			
			pm25_icon_future_1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Taps within 1000 ms of the last accepted tap are ignored. elapsedRealtime is
					// used because it is not moved by wall-clock changes. Since last_touched is
					// shared, a tap on any other control within that second is also dropped.
					if (SystemClock.elapsedRealtime() - last_touched < 1000){
						return;
					}
					last_touched = SystemClock.elapsedRealtime();
					
					//Baidu Tongji
					StatService.onEvent(getActivity(), "HEALTH_ADVICE_2ND_DAY", "0");
					
					showHealthAdvice(res.getString(R.string.time_tomorrow), pm25_avg_future_1_level);
					
				}
			});
			
			String text_1 = future_1.getString("desc");
			// A four-character description is split two and two over two lines, so "ABCD" becomes
			// "AB" and "CD" on separate lines; other lengths are shown unchanged.
			if (text_1.length() == 4){
				text_1 = text_1.substring(0, 2)+ "\n" + text_1.substring(2, 4);
			}
			pm25_text_future_1.setText(text_1);
			
			temperature_future_1.setText(future_1.getJSONObject("temp").getString("text"));
			humidity_future_1.setText(future_1.getString("humidity") + "%");
			
			health_advice_1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (SystemClock.elapsedRealtime() - last_touched < 1000){
						return;
					}
					last_touched = SystemClock.elapsedRealtime();
					
					//Baidu Tongji
					StatService.onEvent(getActivity(), "HEALTH_ADVICE_2ND_DAY", "0");
					
					showHealthAdvice(res.getString(R.string.time_tomorrow), pm25_avg_future_1_level);
					
				}
			});
			
			pm25_avg_panel_1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					popUpDataSource();
				}
			});
			
			// optJSONArray yields null when "notices" is absent, and that null is what gets passed
			// on. The returned list is kept in a field for the panel's click listener.
			notices_1 = FragmentCurrent.showNotices(future_1.optJSONArray("notices"), notice_panel_1, notice_icon_size, notice_icon_padding);
			notice_panel_1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showNotices(notices_1, NoticeActivity.TYPE_TOMORROW);
				}
			});
			
			// Only one day of forecast: hide the second panel
			if (data.length() < 2){				
				panel_2.setVisibility(View.GONE);
				separator.setVisibility(View.GONE);
				return;
			}
			
			// Reached only when at least two days are present, so index 1 exists.
			JSONObject future_2 = data.getJSONObject(1);
			
			time_field_future_2.setText(Helper.getDayAfterTomorrowName(res, date_str));
			
			int pm25_avg_future_2_value = (int)future_2.getDouble("pm25_avg");
			pm25_avg_future_2_level = future_2.getInt("pm25_avg_level");
			int pm25_avg_future_2_color = Helper.getPM25AvgTextColor(res, pm25_avg_future_2_level);
			int pm25_avg_future_2_bg = Helper.getPM25AvgBlockBackground(pm25_avg_future_2_level);
			
			pm25_avg_future_2.setText(Integer.toString(pm25_avg_future_2_value));
			pm25_avg_future_2.setTextColor(pm25_avg_future_2_color);
			pm25_avg_future_2.setBackgroundResource(pm25_avg_future_2_bg);
			
			
			int pm25_avg_future_2_icon = Helper.getCircularPM25Icon(pm25_avg_future_2_level);
			pm25_icon_future_2.setImageResource(pm25_avg_future_2_icon);
			
			pm25_icon_future_2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (SystemClock.elapsedRealtime() - last_touched < 1000){
						return;
					}
					last_touched = SystemClock.elapsedRealtime();
					
					//Baidu Tongji
					StatService.onEvent(getActivity(), "HEALTH_ADVICE_3RD_DAY", "0");
					
					showHealthAdvice(res.getString(R.string.time_dayafter), pm25_avg_future_2_level);
					
				}
			});
			
			String text_2 = future_2.getString("desc");
			if (text_2.length() == 4){
				text_2 = text_2.substring(0, 2)+ "\n" + text_2.substring(2, 4);
			}
			pm25_text_future_2.setText(text_2);
			
			temperature_future_2.setText(future_2.getJSONObject("temp").getString("text"));
			humidity_future_2.setText(future_2.getString("humidity") + "%");
			
			health_advice_2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (SystemClock.elapsedRealtime() - last_touched < 1000){
						return;
					}
					last_touched = SystemClock.elapsedRealtime();
					
					//Baidu Tongji
					StatService.onEvent(getActivity(), "HEALTH_ADVICE_3RD_DAY", "0");
					
					showHealthAdvice(res.getString(R.string.time_dayafter), pm25_avg_future_2_level);
					
				}
			});
			
			pm25_avg_panel_2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					popUpDataSource();
				}
			});
			
			notices_2 = FragmentCurrent.showNotices(future_2.optJSONArray("notices"), notice_panel_2, notice_icon_size, notice_icon_padding);
			notice_panel_2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showNotices(notices_2, NoticeActivity.TYPE_DAYAFTER);
				}
			});
			
		} catch (Exception e){
			// A missing key or wrong type in either day lands here. Views already set keep their
			// values, and panel 2 stays visible with its layout defaults if the failure comes
			// before the length check.
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same one-second guard, then opens DataSourceActivity without any extras.
	 */
	private void popUpDataSource(){
		if (SystemClock.elapsedRealtime() - last_touched < 1000){
			return;
		}
		last_touched = SystemClock.elapsedRealtime();
				
		Intent intent = new Intent(getActivity(), DataSourceActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Opens a day's notice list, with the same one-second guard as the other taps.
	 */
	private void showNotices(ArrayList<Notice> notices, int type){
		if (SystemClock.elapsedRealtime() - last_touched < 1000){
			return;
		}
		last_touched = SystemClock.elapsedRealtime();
		
		// This fragment is passed as the launching context. The type value tells the notice screen
		// which day the list belongs to.
		FragmentCurrent.openNotices(this, notices, type, city_id, city_name);
	}
	
	/**
	 * Has no guard of its own; every caller checks and updates last_touched before calling it. The
	 * extra keys are the ones AdviceActivity reads.
	 */
	private void showHealthAdvice(String time_string, int level){
		Intent intent = new Intent(getActivity(), AdviceActivity.class);
		intent.putExtra("CITY_ID", city_id);
		intent.putExtra("CITY_NAME", city_name);
		intent.putExtra("TIME_STRING", time_string);
		intent.putExtra("PM25_LEVEL", level);
		startActivity(intent);
	}
	
	/**
	 * Only calls super, so nothing is refreshed on resume and the views keep what onCreateView
	 * filled in.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Set in onCreateView and reused by populate and by the click listeners after it returns.
	 */
	Resources res;
	
	String data_string;
	String city_id;
	String city_name;
	String date_str;
	
	LinearLayout panel_1;
	LinearLayout panel_2;
	TextView separator;
	TextView time_field_future_1;
	TextView time_field_future_2;
	TextView pm25_avg_future_1;
	TextView pm25_avg_future_2;
	ImageView pm25_icon_future_1;
	ImageView pm25_icon_future_2;
	TextView pm25_text_future_1;
	TextView pm25_text_future_2;
	TextView temperature_future_1;
	TextView humidity_future_1;
	TextView temperature_future_2;
	TextView humidity_future_2;
	ImageView health_advice_1;
	ImageView health_advice_2;
	LinearLayout pm25_avg_panel_1;
	LinearLayout pm25_avg_panel_2;
	LinearLayout notice_panel_1;
	LinearLayout notice_panel_2;
	
	/**
	 * Set by populate; the second stays 0 when only one day is present, though its listeners are
	 * then never attached.
	 */
	int pm25_avg_future_1_level;
	int pm25_avg_future_2_level;

	/**
	 * Starting at 0 lets the first tap through once more than a second has passed since boot.
	 */
	long last_touched = 0;
	
	/**
	 * Both stay null until populate reaches the matching notice step; notices_2 stays null when
	 * only one day is present.
	 */
	ArrayList<Notice> notices_1;
	ArrayList<Notice> notices_2;
}
