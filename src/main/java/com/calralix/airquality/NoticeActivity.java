/*
 * Screen listing the notices for one city and day. It reads the day type and city from intent
 * extras and takes the notice list from MainApplication. It shows either an empty message or a
 * list, and tapping a row opens a share dialog for that notice. Closing uses a zoom-out exit
 * animation. Page start and end are reported to StatService while the screen is resumed.
 */
package com.calralix.airquality;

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

import com.baidu.mobstat.StatService;
import com.calralix.airquality.notices.Notice;
import com.calralix.airquality.notices.ShareNoticeDialog;
import com.calralix.airquality.utilities.UserPreferences;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoticeActivity extends FragmentActivity {
	TextView title;
	UserPreferences pref;
	
	/**
	 * Holds one of the TYPE_ constants; it picks both the title suffix and the time label passed
	 * to the share dialog.
	 */
	int type;
	public static final int TYPE_TODAY = 0;
	public static final int TYPE_TOMORROW = 1;
	public static final int TYPE_DAYAFTER = 2;
	String city_id;
	String city_name;
	TextView notice_empty_msg;
	ListView notice_list;
	ReminderListAdapter adapter;
	ArrayList<Notice> notices;
	Resources res;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_guide);
		
		res = getResources();
		pref = ((MainApplication) getApplicationContext()).userpref;
		
		// getExtras() must not be null, so the launching intent has to carry extras. A missing
		// TYPE reads as 0, which is TYPE_TODAY.
		type = getIntent().getExtras().getInt("TYPE");
		city_id = getIntent().getExtras().getString("CITY_ID");
		city_name = getIntent().getExtras().getString("CITY_NAME");
		// This is the application's own list, not a copy; the adapter and the click handler index
		// into the same list.
		notices = ((MainApplication) getApplicationContext()).notices;
		
		title = (TextView) findViewById(R.id.title);
		// A type outside 0-2 leaves the title text from the layout unchanged.
		if(type == TYPE_TODAY){
			title.setText(this.city_name + res.getString(R.string.notice_today));
		}
		if(type == TYPE_TOMORROW){
			title.setText(this.city_name + res.getString(R.string.notice_tomorrow));
		}
		if(type == TYPE_DAYAFTER){
			title.setText(this.city_name + res.getString(R.string.notice_dayafter));
		}
		
		notice_empty_msg = (TextView) findViewById(R.id.notice_empty_message);
		notice_list = (ListView) findViewById(R.id.notice_list);
		if(notices.size() == 0){
			notice_empty_msg.setVisibility(View.VISIBLE);
			notice_list.setVisibility(View.GONE);
		}
		else{
			notice_empty_msg.setVisibility(View.GONE);
			notice_list.setVisibility(View.VISIBLE);
			
			adapter = new ReminderListAdapter(this, R.layout.item_notice, notices);
			notice_list.setAdapter(adapter);
			notice_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		        	String time = "";
		        	// Any type other than today or tomorrow gets the day-after label here, unlike
		        	// the title, which stays unset.
		        	if(type == TYPE_TODAY) time = res.getString(R.string.notice_today);
		        	else if(type == TYPE_TOMORROW) time = res.getString(R.string.notice_tomorrow);
		        	else time = res.getString(R.string.notice_dayafter);
		        	
		        	ShareNoticeDialog dialog = ShareNoticeDialog.newInstance(notices.get(position), city_id, city_name, time);
		        	// The Holo dialog theme is applied only on API 11 and later; older devices
		        	// keep the default style.
		        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		        		dialog.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
		        	}
			        dialog.show(getSupportFragmentManager(), "SHARE_NOTICE");
		        }
		    });
		}
		
		button_close = (ImageView) findViewById(R.id.button_close);
		button_close.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	private class ReminderListAdapter extends ArrayAdapter<Notice> {
        
        private ArrayList<Notice> notices;
        private Context context;
        
        public ReminderListAdapter(Context context, int textViewResourceId,
                ArrayList<Notice> notices) {
                super(context, textViewResourceId, notices);
                this.notices = notices;
                this.context = context;
        }
        
        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            // Reuses the recycled row view when one is passed in and inflates item_notice only
            // when it is null.
            LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (v == null) {
                v = inflater.inflate(R.layout.item_notice, null);
            }
            ImageView icon = (ImageView) v.findViewById(R.id.notice_icon);
            TextView desc = (TextView) v.findViewById(R.id.notice_desc);
            
            icon.setImageResource(notices.get(pos).icon);
            desc.setText(stringFilter(notices.get(pos).desc));
            return v;
        }
    }
	
	@Override
	public void onBackPressed(){
		this.finish();
		// Called after finish(): 0 gives no animation for the screen behind, and zoom_out animates
		// this one away.
		overridePendingTransition(0, R.anim.zoom_out);
	}
	
	ImageView button_close;

	/**
	 * Replaces full-width punctuation with ASCII plus spacing, removes the 『 and 』 brackets, and
	 * trims the result. For example, "【A】：B" becomes " [A] ：B" and then " [A] : B", which trims to
	 * "[A] : B". A null string throws.
	 */
	public static String stringFilter(String str){
		String s = str.replaceAll("【", " [").replaceAll("】","] ").replaceAll("！", "! ").replaceAll("：", ": ");
		s = s.replaceAll("，", ", ") .replaceAll("、", ", ");
		
        String regEx="[『』]";   
        Pattern p = Pattern.compile(regEx);   
        Matcher m = p.matcher(s);   
        return m.replaceAll("").trim();   
    }

	@Override
	public void onResume() {
		super.onResume();
		// The same "NoticeScreen" name must be used in onPause so that start and end pair up.
		StatService.onPageStart(this, "NoticeScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "NoticeScreen");
	}
	
}
