/*
 * Feeds the city-selection list: section titles come from list_headers and each section's rows
 * from list_items under that title. Both collections are kept by reference, not copied, so the
 * owner edits them in place and then calls notifyDataSetChanged. Each row shows a city name,
 * grayed and suffixed when the city is not available, plus a check indicator when it is selected.
 * The Scrollable methods let QuickScroll label its handle with the current section title.
 */
package com.calralix.airquality;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.andraskindler.quickscroll.Scrollable;

import java.util.ArrayList;
import java.util.HashMap;

public class CitySelectionAdapter extends BaseExpandableListAdapter implements Scrollable {

	private ArrayList<String> list_headers;
	private HashMap<String, ArrayList<City>> list_items;
	private Context context;
	private Resources res;
	
	/**
	 * Suffix added to the names of unavailable cities; it and both colors are read once here.
	 */
	String coming_soon;
	int color_black, color_gray;

	public CitySelectionAdapter (Context context, ArrayList<String> list_headers, HashMap<String, ArrayList<City>> list_items){
		this.context = context;
		this.list_headers = list_headers;
		this.list_items = list_items;
		
		res = context.getResources();
		coming_soon = context.getResources().getString(R.string.city_coming_soon);
		color_black = context.getResources().getColor(R.color.black);
		color_gray = context.getResources().getColor(R.color.gray);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Looks up the section title first, then the row in that section's list; both positions
		// must be in range.
		return this.list_items.get(list_headers.get(groupPosition)).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are only positions within a group, so they repeat across groups; hasStableIds
		// returns false to match.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View v, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder vh;
		
		// A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row is
		// first inflated.
		if (v == null){
			v = inflater.inflate(R.layout.item_city, null);
			
			vh = new ViewHolder();
			vh.city_name_field = (TextView) v.findViewById(R.id.city_name_field);
			vh.select_indicator = (ImageView) v.findViewById(R.id.select_indicator);
			
			v.setTag(vh);
		}else{
			vh = (ViewHolder) v.getTag();
		}
		
		City city = (City) getChild(groupPosition, childPosition);
		String title;
		// Any value other than 1 counts as not available.
		if (city.available == 1){
			title = city.name;
			vh.city_name_field.setTextColor(color_black);
		}else{
			title = city.name + " " + coming_soon;
			vh.city_name_field.setTextColor(color_gray);
		}
		vh.city_name_field.setText(title);
		
		// GONE rather than INVISIBLE, so unselected rows leave no space for the indicator.
		if (city.selected == 1){
			vh.select_indicator.setVisibility(View.VISIBLE);
		}else{
			vh.select_indicator.setVisibility(View.GONE);
		}
		
		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.list_items.get(list_headers.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.list_headers.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.list_headers.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String header = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_city_header, null);
		}

		TextView text = (TextView) convertView.findViewById(R.id.city_header_field);
		text.setText(header);
		
		String group_name = list_headers.get(groupPosition);
		// Both branches set the colors because header views are recycled between sections.
		if (group_name.compareTo(res.getString(R.string.city_popular)) == 0){
			text.setTextColor(res.getColor(R.color.white));
			text.setBackgroundColor(res.getColor(R.color.app_pink));
		}else{
			text.setTextColor(res.getColor(R.color.black));
			text.setBackgroundColor(res.getColor(R.color.very_light_gray));
		}
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private class ViewHolder{
		TextView city_name_field;
		ImageView select_indicator;
	}

	@Override
	public String getIndicatorForPosition(int childposition, int groupposition) {
		// Returns the section title, which for a letter section is the single character shown on
		// the QuickScroll handle.
		return list_headers.get(groupposition);
	}

	@Override
	public int getScrollPosition(int childposition, int groupposition) {
		return childposition;
	}
}
