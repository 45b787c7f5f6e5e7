/*
 * Shows one city's air-quality page from two JSON strings passed in as fragment arguments: a
 * current reading with two later sessions, the weather, the day's notices and a voting summary.
 * onCreateView binds the views and records whether the city matches the stored location tag, then
 * calls populate. populate fills the views and installs click handlers that open the voting,
 * data-source, health-advice and notice screens. Every one of these handlers except the vote
 * button shares one last_touched timestamp, so accepted taps are at least a second apart. A local
 * VOTING_DONE broadcast, listened for from onResume until onDestroy, reloads the cached vote
 * summary and runs populate again.
 */
package com.calralix.airquality;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calralix.airquality.notices.Notice;
import com.calralix.airquality.notices.NoticeActivity;
import com.calralix.airquality.utilities.CitiesStore;
import com.calralix.airquality.utilities.DataCache;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.UserPreferences;
import com.calralix.airquality.voting.VotingActivity;
import com.baidu.mobstat.StatService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCurrent extends Fragment {

	// resources
	Resources res;

	// UI
	TextView update_time;

	TextView weather_text;
	TextView humidity;
	TextView temperature;

	TextView date_field;
	TextView time_field;
	TextView pm25_avg_now;
	TextView pm25_1hr_now;
	ImageView pm25_icon_now;
	TextView pm25_text_now;
	TextView major_pollutant;

	LinearLayout pm25_panel;
	LinearLayout notice_panel;

	ImageView health_advice;

	TextView pm25_text_extra_1;
	TextView pm25_text_extra_2;
	ImageView pm25_icon_extra_1;
	ImageView pm25_icon_extra_2;
	TextView time_field_exta_1;
	TextView time_field_exta_2;
	TextView pm25_avg_extra_1;
	TextView pm25_avg_extra_2;

	TextView button_vote;
	TextView voting_people;
	TextView voting_desc;

	LinearLayout panel_voting;

	// data
	String city_id;
	String city_name;

	String timestamp_display;
	String time1_display;
	String time2_display;

	String data_aq;
	String data_vote;
	ArrayList<Notice> notices;

	/**
	 * pm25_1hr_now_level is the level the current-reading advice screen receives; when an AQI is
	 * present it holds aqi_level rather than a PM2.5 level.
	 */
	int pm25_avg_now_level;
	int pm25_1hr_now_level;

	int pm25_avg_extra_1_level;
	int pm25_avg_extra_2_level;

	// helpers
	public static final int NOTICE_ICON_SIZE = 48; // dip
	public static final int NOTICE_ICON_PADDING = 2; // dip
	/**
	 * Pixel sizes for notice icons, derived in onCreateView from the dip constants; they must be
	 * set before populate runs.
	 */
	int notice_icon_size;
	int notice_icon_padding;

	/**
	 * Voting average from the vote summary; it stays 0 when the response has no average, and is
	 * sent to VotingActivity as PM25_VALUE.
	 */
	int voting_average = 0;

	/**
	 * Elapsed-realtime of the last accepted tap, shared by the data-source, notice and
	 * health-advice handlers; a tap less than 1000 ms after it is dropped. Example: a tap accepted
	 * at 5000 ms means one at 5600 is ignored and one at 6100 opens.
	 */
	private long last_touched = 0;

	CitiesStore cstore;
	boolean is_primary_city = false;
	UserPreferences pref;

	/**
	 * Host stored in onAttach and used as the context for registering and unregistering the vote
	 * receiver.
	 */
	Activity activity;
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast makes a MainContentActivity host a requirement; attaching to any other activity
		// throws ClassCastException.
		this.activity = (MainContentActivity) activity;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// inflate layout
		final View v = inflater.inflate(R.layout.fragment_current, container,
				false);

		// data store
		pref = ((MainApplication)getActivity().getApplicationContext()).userpref;
		cstore = ((MainApplication)getActivity().getApplicationContext()).cstore;

		// get resources
		res = getActivity().getResources();

		// init helpers
		final float d = res.getDisplayMetrics().density;
		// Converts dip to pixels and truncates: at density 1.5 the icon is 72 px and the padding 3
		// px; at 2.0 they are 96 and 4.
		notice_icon_size = (int) (NOTICE_ICON_SIZE * d);
		notice_icon_padding = (int) (NOTICE_ICON_PADDING * d);

		// retrieve data
		city_id = getArguments().getString("CITY_ID");
		city_name = getArguments().getString("CITY_NAME");
		
		data_aq = getArguments().getString("DATA_AQ");
		data_vote = getArguments().getString("DATA_VOTE");

		// retrieve UI elements

		update_time = (TextView) v.findViewById(R.id.update_time);

		date_field = (TextView) v.findViewById(R.id.date_field);
		time_field = (TextView) v.findViewById(R.id.time_field);
		pm25_avg_now = (TextView) v.findViewById(R.id.pm25_avg_now);
		pm25_1hr_now = (TextView) v.findViewById(R.id.pm25_1hr_now);
		pm25_icon_now = (ImageView) v.findViewById(R.id.pm25_icon_now);
		pm25_text_now = (TextView) v.findViewById(R.id.pm25_text_now);
		major_pollutant = (TextView) v.findViewById(R.id.major_pollutant);
		pm25_panel = (LinearLayout)v.findViewById(R.id.pm25_panel);
		notice_panel = (LinearLayout)v.findViewById(R.id.notice_panel);
		
		health_advice = (ImageView)v.findViewById(R.id.health_advice);

		weather_text = (TextView) v.findViewById(R.id.weather_text);
		temperature = (TextView) v.findViewById(R.id.temperature);
		humidity = (TextView) v.findViewById(R.id.humidity);

		time_field_exta_1 = (TextView) v.findViewById(R.id.time_field_exta_1);
		pm25_avg_extra_1 = (TextView) v.findViewById(R.id.pm25_avg_extra_1);
		pm25_icon_extra_1 = (ImageView) v.findViewById(R.id.pm25_icon_extra_1);
		pm25_text_extra_1 = (TextView) v
				.findViewById(R.id.pm25_text_extra_1);

		time_field_exta_2 = (TextView) v.findViewById(R.id.time_field_exta_2);
		pm25_avg_extra_2 = (TextView) v.findViewById(R.id.pm25_avg_extra_2);
		pm25_icon_extra_2 = (ImageView) v.findViewById(R.id.pm25_icon_extra_2);
		pm25_text_extra_2 = (TextView) v
				.findViewById(R.id.pm25_text_extra_2);

		button_vote = (TextView) v.findViewById(R.id.button_vote);
		voting_people = (TextView) v.findViewById(R.id.voting_people);
		voting_desc = (TextView) v.findViewById(R.id.voting_desc);

		// populate's voting section replaces this listener for the preferred city and hides the
		// button for others, so this one stays in effect only if populate stops earlier.
		button_vote.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						VotingActivity.class);
				intent.putExtra("CITY_ID", city_id);
				intent.putExtra("CITY_NAME", city_name);
				startActivity(intent);
			}

		});

		panel_voting = (LinearLayout) v.findViewById(R.id.panel_voting);

		// Check if this fragment is for primary city
		String pcity = pref.getLocationTag();
		// The fragment counts as the preferred city only when the stored location tag equals its
		// id exactly; this decides whether populate keeps the vote button.
		if (pcity.compareTo(city_id) == 0) {
			is_primary_city = true;
		} else {
			is_primary_city = false;
		}

		// populate UI elements
		populate();

		return v;
	}

	/**
	 * Stamps the label with the device's current time, e.g. 09:05, instead of the data's timestamp
	 * that populate uses.
	 */
	public void setUpdateTime() {
		SimpleDateFormat date_format = new SimpleDateFormat("HH:mm",
				Locale.getDefault());
		Date now = new Date();
		String str = res
				.getString(R.string.update_time, date_format.format(now));
		update_time.setText(str);
	}

	/**
	 * Fills the views from data_aq and data_vote in a fixed order: current reading, advice
	 * handlers, weather, notices, the two sessions, data-source handlers, then the vote summary.
	 * Everything sits in one try, so the first missing key or parse error ends the method and
	 * every later section keeps what it showed before. The receiver runs it again, so each handler
	 * is replaced rather than added.
	 */
	public void populate() {
		try {
			JSONObject data = new JSONObject(data_aq);
			String timestamp = data.getString("timestamp");
			timestamp_display = data.getString("display_name");

			// current
			date_field.setText(Helper.getDateString(res, timestamp));
			time_field.setText(timestamp_display);

			// The label shows the data's own timestamp as reformatted by Helper.getUpdateTime, not
			// the device clock.
			String utime = Helper.getUpdateTime(timestamp);
			String utime_str = res.getString(R.string.update_time, utime);
			update_time.setText(utime_str);

			int icon;
			int bg;
			int color;
			int pm25_1hr_bg;
			int pm25_1hr_color;
			int pm25_avg_now_bg;
			int pm25_avg_now_color;

			int pm25_1hr_now_value;
			int pm25_avg_now_value;

			String aqi_pollutant = data.getString("aqi_pollutant");
			int aqi_value = (int)data.getDouble("aqi_value");
			int aqi_level = data.getInt("aqi_level");
			String aqi_text = data.getString("aqi_text"); 
 			
			// A non-zero aqi_value selects the AQI display: the icon, the text and the one-hour
			// block follow aqi_level, and the major pollutant is shown. Zero falls back to the
			// PM2.5 fields, with the icon following the average level and the major pollutant
			// hidden.
			if (aqi_value != 0) {

				icon = Helper.getCircularPM25Icon(aqi_level);

				pm25_icon_now.setImageResource(icon);

				// pollutant text
				if (aqi_text.length() == 4) {
					// A four-character label is split into two lines of two, e.g. ABCD becomes AB,
					// a newline, then CD; other lengths are shown unchanged.
					aqi_text = aqi_text.substring(0, 2) + "\n" + aqi_text.substring(2, 4);
				}
				pm25_text_now.setText(aqi_text);

				String p = res.getString(R.string.major_pollutant);
				p = p + aqi_pollutant;
				major_pollutant.setText(p);

				pm25_1hr_bg = Helper.getPM25OneHourBlockBackground(aqi_level);
				pm25_1hr_color = Helper.getPM25OneHourTextColor(res, aqi_level);

				// pm25 1hr now
				pm25_1hr_now.setText(Integer.toString(aqi_value));
				pm25_1hr_now.setBackgroundResource(pm25_1hr_bg);
				pm25_1hr_now.setTextColor(pm25_1hr_color);
				
				pm25_avg_now_value = (int)data.getDouble("pm25_avg");
				pm25_avg_now_level = data.getInt("pm25_avg_level");
				// Styling uses level 0 in this branch; the parsed pm25_avg_level is only stored in
				// the field.
				pm25_avg_now_bg = Helper.getPM25AvgBlockBackground(0);
				pm25_avg_now_color = Helper.getPM25AvgTextColor(res, 0);
			
				pm25_avg_now.setText(Integer.toString(pm25_avg_now_value));
				pm25_avg_now.setBackgroundResource(pm25_avg_now_bg);
				pm25_avg_now.setTextColor(pm25_avg_now_color);
				
				// Recorded for the advice listeners below, so in this branch the current advice
				// screen gets aqi_level.
				pm25_1hr_now_level = aqi_level;
				pm25_1hr_now_value = aqi_value;
				
			} else {

				// The fallback reads pm25_now, pm25_avg, their two levels and desc; if any of them
				// is missing, populate ends here.
				pm25_1hr_now_value = (int)data.getDouble("pm25_now");
				pm25_avg_now_value = (int)data.getDouble("pm25_avg");

				pm25_avg_now_level = data.getInt("pm25_avg_level");
				pm25_1hr_now_level = data.getInt("pm25_now_level");
				String text = data.getString("desc"); 

				icon = Helper.getCircularPM25Icon(pm25_avg_now_level);

				pm25_icon_now.setImageResource(icon);

				// pollutant text
				if (text.length() == 4) {
					text = text.substring(0, 2) + "\n" + text.substring(2, 4);
				}
				pm25_text_now.setText(text);

				major_pollutant.setVisibility(View.GONE);

				pm25_1hr_bg = Helper.getPM25OneHourBlockBackground(pm25_1hr_now_level);
				pm25_1hr_color = Helper.getPM25OneHourTextColor(res, pm25_1hr_now_level);

				// pm25 1hr now
				pm25_1hr_now.setText(Integer.toString(pm25_1hr_now_value));
				pm25_1hr_now.setBackgroundResource(pm25_1hr_bg);
				pm25_1hr_now.setTextColor(pm25_1hr_color);
				
				pm25_avg_now_bg = Helper.getPM25AvgBlockBackground(pm25_avg_now_level);
				pm25_avg_now_color = Helper.getPM25AvgTextColor(res, pm25_avg_now_level);

				pm25_avg_now.setText(Integer.toString(pm25_avg_now_value));
				pm25_avg_now.setBackgroundResource(pm25_avg_now_bg);
				pm25_avg_now.setTextColor(pm25_avg_now_color);
			}
			
			// hide 1hr value when it is 999
			if (pm25_1hr_now_value == 999) {
				pm25_1hr_now.setVisibility(View.GONE);
			} else {
				pm25_1hr_now.setVisibility(View.VISIBLE);
			}
			
			// show health advice
			
			pm25_icon_now.setOnClickListener(new HealthAdviceClickListener(timestamp_display, pm25_1hr_now_level, "HEALTH_ADVICE_CURRENT"));
			// The big icon and the advice image both open advice at the one-hour level, although
			// in the fallback branch the icon picture follows the average level.
			health_advice.setOnClickListener(new HealthAdviceClickListener(timestamp_display, pm25_1hr_now_level, "HEALTH_ADVICE_CURRENT"));


			// get weather info / temperature / humidity
			weather_text.setText(data.getString("weather_text"));
			temperature.setText(data.getJSONObject("temp").getString("text"));
			// Humidity is read as a string and given a percent sign; temperature comes from the
			// text field of the nested temp object.
			humidity.setText(data.getString("humidity") + "%");

			// today's notices: one icon each, and the row opens their list
			notices = showNotices(data.optJSONArray("notices"), notice_panel, notice_icon_size, notice_icon_padding);
			notice_panel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (SystemClock.elapsedRealtime() - last_touched < 1000) {
						return;
					}
					last_touched = SystemClock.elapsedRealtime();
					// Reads the notices field at tap time, so after a re-populate the newest list
					// is opened.
					openNotices(FragmentCurrent.this, notices, NoticeActivity.TYPE_TODAY, city_id, city_name);
				}
			});

			// extras
			JSONArray extras = data.getJSONArray("extras");

			// first session
			JSONObject extras1 = extras.getJSONObject(0);
			time1_display = extras1.getString("display_name");
			time_field_exta_1.setText(time1_display);

			// The average is truncated to an int, e.g. 57.8 shows as 57.
			int pm25_extra_1 = (int)extras1.getDouble("pm25_avg");
			pm25_avg_extra_1_level = extras1.getInt("pm25_avg_level");

			bg = Helper.getPM25AvgBlockBackground(pm25_avg_extra_1_level);
			icon = Helper.getCircularPM25Icon(pm25_avg_extra_1_level);

			pm25_avg_extra_1.setText(Integer.toString(pm25_extra_1));
			pm25_avg_extra_1.setBackgroundResource(bg);

			pm25_text_extra_1.setText(extras1.getString("desc"));
			pm25_icon_extra_1.setImageResource(icon);

			pm25_avg_extra_1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (SystemClock.elapsedRealtime() - last_touched < 1000) {
						return;
					}
					last_touched = SystemClock.elapsedRealtime();
					Intent intent = new Intent(getActivity(), DataSourceActivity.class);
					startActivity(intent);
				}
			});
			
			// Session advice uses the session's own display name and average level, with its own
			// statistics event name.
			pm25_icon_extra_1.setOnClickListener(new HealthAdviceClickListener(time1_display, pm25_avg_extra_1_level, "HEALTH_ADVICE_2ND_SESSION"));

			color = Helper.getPM25AvgTextColor(res, pm25_avg_extra_1_level);
			pm25_avg_extra_1.setTextColor(color);

			// second session
			JSONObject extras2 = extras.getJSONObject(1);
			time2_display = extras2.getString("display_name");
			time_field_exta_2.setText(time2_display);

			int pm25_extra_2 = (int)extras2.getDouble("pm25_avg");
			pm25_avg_extra_2_level = extras2.getInt("pm25_avg_level");

			bg = Helper.getPM25AvgBlockBackground(pm25_avg_extra_2_level);
			icon = Helper.getCircularPM25Icon(pm25_avg_extra_2_level);

			pm25_avg_extra_2.setText(Integer.toString(pm25_extra_2));
			pm25_avg_extra_2.setBackgroundResource(bg);

			pm25_text_extra_2.setText(extras2.getString("desc"));
			pm25_icon_extra_2.setImageResource(icon);

			pm25_avg_extra_2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (SystemClock.elapsedRealtime() - last_touched < 1000) {
						return;
					}
					last_touched = SystemClock.elapsedRealtime();
					Intent intent = new Intent(getActivity(), DataSourceActivity.class);
					startActivity(intent);
				}
			});
			
			pm25_icon_extra_2.setOnClickListener(new HealthAdviceClickListener(time2_display, pm25_avg_extra_2_level, "HEALTH_ADVICE_3RD_SESSION"));

			color = Helper.getPM25AvgTextColor(res, pm25_avg_extra_2_level);
			pm25_avg_extra_2.setTextColor(color);

			// open data source when clicked
			pm25_panel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (SystemClock.elapsedRealtime() - last_touched < 1000) {
						return;
					}
					last_touched = SystemClock.elapsedRealtime();
					Intent intent = new Intent(getActivity(), DataSourceActivity.class);
					startActivity(intent);
				}
			});

			// parse data_vote and display according to the voting average
			JSONObject vote_response = new JSONObject(data_vote);
			// The vote response must wrap its summary in a data object with an integer total;
			// average is optional and defaults to 0 through optInt.
			JSONObject vote_data = vote_response.getJSONObject("data");
			String vote_people = res.getString(R.string.voting_people, vote_data.getInt("total"));
			voting_average = vote_data.optInt("average");

			voting_people.setText(vote_people);
			String desc = Helper.getAQDescription(res, voting_average);
			voting_desc.setText(desc);

			// getAQColour returns a colour resource id, resolved here with getColor, whereas the
			// PM2.5 text colours above are passed straight to setTextColor.
			color = Helper.getAQColour(res, voting_average);
			voting_desc.setTextColor(res.getColor(color));

			// Only the preferred city may vote: its button gets a listener that also sends the
			// average, and every other city loses the button entirely.
			if (is_primary_city) {
				button_vote.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(getActivity(),
								VotingActivity.class);
						intent.putExtra("CITY_ID", city_id);
						intent.putExtra("CITY_NAME", city_name);
						intent.putExtra("PM25_VALUE", voting_average);
						startActivity(intent);
					}

				});
			} else {
				button_vote.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a day's notices ({"code", "icon": "notice_N.png", "desc", "share_text"} each; none when
	 * the array is null) and shows one icon per notice in the row, which is hidden when there are none.
	 */
	static ArrayList<Notice> showNotices(JSONArray array, LinearLayout row, int icon_size, int icon_padding) throws JSONException {
		ArrayList<Notice> list = new ArrayList<Notice>();
		// Clearing first means a re-populate replaces the icons instead of appending to them.
		row.removeAllViews();
		// The null check sits in the loop condition, so a null array runs no iterations; a
		// malformed item throws JSONException out to populate's catch after the earlier icons were
		// already added.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			Notice notice = new Notice();
			notice.code = item.getString("code");
			notice.desc = item.getString("desc");
			notice.icon = com.calralix.airquality.Helper.getCircularNoticeIcon(item.getString("icon"));
			notice.icon_sq = com.calralix.airquality.Helper.getSquareNoticeIcon(item.getString("icon"));
			notice.share_text = item.getString("share_text");
			list.add(notice);

			// Each icon is a square of icon_size pixels with equal padding on all sides, built
			// with the row's context.
			ImageView icon = new ImageView(row.getContext());
			icon.setImageResource(notice.icon);
			icon.setPadding(icon_padding, icon_padding, icon_padding, icon_padding);
			row.addView(icon, new LinearLayout.LayoutParams(icon_size, icon_size));
		}
		row.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
		return list;
	}

	/** Hands the day's notices to NoticeActivity through the application and opens it. */
	static void openNotices(Fragment fragment, ArrayList<Notice> notices, int type, String city_id, String city_name) {
		((MainApplication) fragment.getActivity().getApplicationContext()).notices = notices;
		// Each call overwrites the list held by the application, so NoticeActivity sees only the
		// notices of the most recent tap.
		Intent intent = new Intent(fragment.getActivity(), NoticeActivity.class);
		intent.putExtra("TYPE", type);
		intent.putExtra("CITY_ID", city_id);
		intent.putExtra("CITY_NAME", city_name);
		fragment.startActivity(intent);
	}

	/**
	 * Captures a display time, a level and a statistics event name when built, so each view opens
	 * advice for its own session; the shared guard drops taps less than a second after another
	 * accepted tap.
	 */
	private class HealthAdviceClickListener implements OnClickListener {
		
		String time;
		int level;
		String event;
		
		public HealthAdviceClickListener(String time, int level, String event) {
			this.time = time;
			this.level = level;
			this.event = event;
		}
		
		@Override
		public void onClick(View v) {
			if (SystemClock.elapsedRealtime() - last_touched < 1000) {
				return;
			}
			last_touched = SystemClock.elapsedRealtime();
			// Each accepted tap records two statistics events: this per-view event, then
			// VIEW_HEALTH_ADVICE in showHealthAdvice.
			StatService.onEvent(getActivity(), event, "0");
			showHealthAdvice(time, level);
		}
		
	}
	
	/**
	 * Opens AdviceActivity with the city, the display time and the level, then records the generic
	 * view event.
	 */
	private void showHealthAdvice(String time_string, int level) {
		Intent intent = new Intent(getActivity(), AdviceActivity.class);
		intent.putExtra("CITY_ID", city_id);
		intent.putExtra("CITY_NAME", city_name);
		intent.putExtra("TIME_STRING", time_string);
		intent.putExtra("PM25_LEVEL", level);
		startActivity(intent);
		
		// Statistics
		StatService.onEvent(getActivity(), "VIEW_HEALTH_ADVICE", "0");
	}
	
	/**
	 * Every registered FragmentCurrent receives each VOTING_DONE broadcast, so the CITY_ID
	 * comparison limits the refresh to the city that was voted on; the broadcast must carry
	 * CITY_ID in its extras.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String cid = intent.getExtras().getString("CITY_ID");
	        if (cid.compareTo(city_id) == 0) {
	        	// The vote summary that VotingActivity cached, now counting this vote.
	        	data_vote = new DataCache(context).getCityVotingData(city_id);
	        	populate();
	        	// populate never resets the button's text or background, so this view stays marked
	        	// as submitted.
	        	button_vote.setText(R.string.voting_submitted);
	        	button_vote.setBackgroundResource(R.drawable.bg_vote_done_button);
	        }
	    }
	};
	
	/**
	 * Unregistering here rather than in onPause keeps the receiver active while the fragment is
	 * paused, so a vote made meanwhile still refreshes it.
	 */
	@Override
	public void onDestroy() {
	    // Unregister the voting receiver
	    LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
	    super.onDestroy();
	}
	
	/**
	 * Registers with the stored host activity as context; the matching unregister is in onDestroy.
	 */
	@Override
	public void onResume() {
		super.onResume();
	    // Register receiver for voting-done broadcasts
	    LocalBroadcastManager.getInstance(activity).registerReceiver(receiver,
	      new IntentFilter("VOTING_DONE"));
	}

 
}
