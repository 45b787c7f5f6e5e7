/*
 * Shows a read-only list of six PM2.5 levels, each an icon beside a description read from string
 * resources. onCreate builds the PM25Level list in order, level 1 to level 6, and hands it to
 * PM25ListAdapter, which binds one row per entry. The close image and the back key both run
 * onBackPressed, which finishes the activity with a zoom-out exit animation. onResume and onPause
 * bracket the page for Baidu statistics under one page name.
 */
package com.calralix.airquality;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.util.ArrayList;

public class PM25LevelGuideActivity extends FragmentActivity {
	/**
	 * Pairs a drawable resource id with its already-resolved description text for one row.
	 */
	private class PM25Level {
		public int icon;
		public String desc;
		
		public PM25Level(int icon, String desc) {
			this.icon = icon;
			this.desc = desc;
		}
	}
	private class PM25ListAdapter extends ArrayAdapter<PM25Level> {
		private ArrayList<PM25Level> levels;
		private Context context;
		
		public PM25ListAdapter(Context context, int textViewResourceId, ArrayList<PM25Level> levels) {
			super(context, textViewResourceId, levels);
			this.levels = levels;
			this.context = context;
		}
		
		/*
		 * Items are not clickable
		 */
		@Override
		public boolean isEnabled(int position)
		{
		    return false;
		}
		
		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row view is reused as is and only a null one is inflated, so the icon and
			// text below must be set on every call to overwrite the previous row's values.
			if(v == null) v = inflater.inflate(R.layout.item_pm25, null);
			ImageView icon = (ImageView)v.findViewById(R.id.pm25_icon);
			TextView desc = (TextView)v.findViewById(R.id.pm25_desc);
			icon.setImageResource(levels.get(pos).icon);
			desc.setText(levels.get(pos).desc);
			return v;
		}
	}
	
	Resources res;
	ArrayList<PM25Level> levels;
	ListView pm25_list;
	PM25ListAdapter adapter;
	ImageView button_close;
	TextView title;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pm25_guide);
		
		//Get resources
		res = getResources();		
		
		//Get PM25 level data from string resource
		levels = new ArrayList<PM25Level>();
		// Insertion order is display order: index 0, level 1, is the top row.
		levels.add(new PM25Level(R.drawable.pm25_lv1, res.getString(R.string.pm25_lv1)));
		levels.add(new PM25Level(R.drawable.pm25_lv2, res.getString(R.string.pm25_lv2)));
		levels.add(new PM25Level(R.drawable.pm25_lv3, res.getString(R.string.pm25_lv3)));
		levels.add(new PM25Level(R.drawable.pm25_lv4, res.getString(R.string.pm25_lv4)));
		levels.add(new PM25Level(R.drawable.pm25_lv5, res.getString(R.string.pm25_lv5)));
		levels.add(new PM25Level(R.drawable.pm25_lv6, res.getString(R.string.pm25_lv6)));
		
		pm25_list = (ListView) findViewById(R.id.pm25_list);
		adapter = new PM25ListAdapter(this, R.layout.item_pm25, levels);
		pm25_list.setAdapter(adapter);
		
		//Close button
		button_close = (ImageView) findViewById(R.id.button_close);
		button_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});	
	}
	
	@Override
	public void onBackPressed(){
		// overridePendingTransition is called right after finish so it applies to this exit: 0
		// gives the next screen no enter animation, and this one leaves with zoom_out.
		finish();
		overridePendingTransition(0, R.anim.zoom_out);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Uses the same page name as onPageEnd in onPause, so each visit opens and closes one page
		// record.
		StatService.onPageStart(this, "PM25GuidePage");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "PM25GuidePage");
	}
}
