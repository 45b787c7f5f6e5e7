/*
 * Lists the notices held on the application object for one city and day, and opens a share dialog
 * for the notice the user taps. The launching intent must carry TYPE, CITY_ID and CITY_NAME
 * extras. TYPE picks both the title suffix and the time label handed to the dialog. An empty list
 * shows a message in place of the list, and each row shows the notice's icon and its description
 * passed through stringFilter.
 */
package com.calralix.airquality.notices;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.utilities.UserPreferences;
import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoticeActivity extends FragmentActivity {

	/**
	 * Values expected in the TYPE extra; any other value leaves the title as the layout sets it.
	 */
	public static final int TYPE_TODAY = 0;
	public static final int TYPE_TOMORROW = 1;
	public static final int TYPE_DAYAFTER = 2;

	UserPreferences pref;
	Resources res;

	int type;
	String city_id;
	String city_name;
	ArrayList<Notice> notices;

	TextView notice_empty_msg;
	ListView notice_list;
	ReminderListAdapter adapter;

	TextView title;
	ImageView button_close;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_guide);

		res = getResources();
		pref = ((MainApplication) getApplicationContext()).userpref;

		type = getIntent().getExtras().getInt("TYPE");
		city_id = getIntent().getExtras().getString("CITY_ID");
		city_name = getIntent().getExtras().getString("CITY_NAME");
		// This is the same list object the application holds, so the adapter shows whatever it
		// contains at this point.
		notices = ((MainApplication) getApplicationContext()).notices;

		title = (TextView) findViewById(R.id.title);
		if (type == TYPE_TODAY)
			title.setText(city_name + res.getString(R.string.notice_today));
		if (type == TYPE_TOMORROW)
			title.setText(city_name + res.getString(R.string.notice_tomorrow));
		if (type == TYPE_DAYAFTER)
			title.setText(city_name + res.getString(R.string.notice_dayafter));

		notice_empty_msg = (TextView) findViewById(R.id.notice_empty_message);
		notice_list = (ListView) findViewById(R.id.notice_list);

		if (notices.size() == 0) {
			notice_empty_msg.setVisibility(View.VISIBLE);
			notice_list.setVisibility(View.GONE);
		} else {
			notice_empty_msg.setVisibility(View.GONE);
			notice_list.setVisibility(View.VISIBLE);
			adapter = new ReminderListAdapter(this, R.layout.item_notice,
					notices);
			notice_list.setAdapter(adapter);
			notice_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					String time;
					// Any type other than today or tomorrow falls back to the day-after label
					// here, whereas the title above is left unset for such a type.
					if (type == TYPE_TODAY)
						time = res.getString(R.string.notice_today);
					else if (type == TYPE_TOMORROW)
						time = res.getString(R.string.notice_tomorrow);
					else
						time = res.getString(R.string.notice_dayafter);

					ShareNoticeDialog dialog = ShareNoticeDialog.newInstance(
							notices.get(position), city_id, city_name, time);
					// The Holo dialog theme exists only from Honeycomb on, so older devices keep
					// the default style.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						dialog.setStyle(DialogFragment.STYLE_NORMAL,
								android.R.style.Theme_Holo_Dialog);
					dialog.show(getSupportFragmentManager(), "SHARE_NOTICE");
				}
			});
		}

		button_close = (ImageView) findViewById(R.id.button_close);
		button_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through onBackPressed so that the close button and the back key share the
				// same exit animation.
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
		// Gives no enter animation to the screen below and plays a zoom-out as this activity
		// leaves.
		overridePendingTransition(0, R.anim.zoom_out);
	}
	
	private class ReminderListAdapter extends ArrayAdapter<Notice> {

		private ArrayList<Notice> notices;
		private Context context;

		public ReminderListAdapter(Context c, int textViewResourceId,
				ArrayList<Notice> notices) {
			super(c, textViewResourceId, notices);
			this.notices = notices;
			this.context = c;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Reuses a recycled row when the list passes one in and inflates a new row only when v
			// is null.
			if (v == null) {
				v = inflater.inflate(R.layout.item_notice, null);
			}

			ImageView icon = (ImageView) v.findViewById(R.id.notice_icon);
			TextView desc = (TextView) v.findViewById(R.id.notice_desc);

			icon.setImageResource(this.notices.get(pos).icon);
			desc.setText(stringFilter(this.notices.get(pos).desc));
			return v;
		}
	}

	// Replaces full-width punctuation with ASCII forms and drops corner brackets
	public static String stringFilter(String str) {
		// Example: "【Alert】Stay in！" becomes " [Alert] Stay in! " after the replacements and
		// "[Alert] Stay in!" after the trim. None of these characters has a regex meaning, so
		// replaceAll matches each one literally.
		String sptn = "【";
		String eptn = "】";
		String excl = "！";
		String col = "：";
		String comma = "，";
		String ideographic_comma = "、";
		str = str.replaceAll(sptn, " [");
		str = str.replaceAll(eptn, "] ");
		str = str.replaceAll(excl, "! ");
		str = str.replaceAll(col, ": ");
		str = str.replaceAll(comma, ", ");
		str = str.replaceAll(ideographic_comma, ", ");

		// The 『 and 』 marks are removed outright rather than replaced, and trim then drops any
		// spaces the replacements left at either end.
		String regEx = "[『』]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page timing for analytics, paired with onPageEnd in onPause.
		StatService.onPageStart(this, "NoticeScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "NoticeScreen");
	}
}
