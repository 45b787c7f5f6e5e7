/*
 * Lets the user choose which cities to follow, from one to five, in an expandable list of
 * sections. onCreate wires the buttons, then setupListView builds the list from CitiesStore,
 * attaches a QuickScroll bar and starts a background refresh whose success rebuilds the list
 * through populateCityList. The chosen ids live in city_sequence in tap order. list_headers and
 * list_items are held by reference in CitySelectionAdapter, so they are rebuilt in place and the
 * adapter is then notified. The finish button writes the sequence back to CitiesStore only when
 * the network is available.
 */
package com.calralix.airquality;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calralix.airquality.utilities.CitiesStore;
import com.calralix.airquality.utilities.DataCache;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.UserPreferences;
import com.andraskindler.quickscroll.QuickScroll;
import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class CitySelectionActivity extends Activity{
	UserPreferences pref;
	CitiesStore cstore;
	Resources res;
	TextView button_finish;
	ImageView button_back;
	ExpandableListView city_list;
	CitySelectionAdapter adapter;
	ATGetCityList citylist_task;
	QuickScroll quickscroll;
	
	/**
	 * Full city list from CitiesStore, reloaded on each populateCityList; the section lists hold
	 * these same City objects.
	 */
	ArrayList<City> cities;
	
	/**
	 * Raw group names from the store; only some of them become sections.
	 */
	ArrayList<String> groups;
	/**
	 * Section titles in display order; after each rebuild the selected-cities section is the first
	 * one.
	 */
	ArrayList<String> list_headers;
	/**
	 * Maps each section title to its rows, so a chosen city appears both in the selected section
	 * and in its own group.
	 */
	HashMap<String,ArrayList<City>> list_items;
	/**
	 * Ids of the chosen cities in the order they were picked; it is read from the store once and
	 * after that only taps change it.
	 */
	ArrayList<String> city_sequence;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_selection);
		pref = ((MainApplication) getApplicationContext()).userpref;
		cstore = ((MainApplication) getApplicationContext()).cstore;
		
		res = getResources();
		
		setupButtons();
		setupListView();
	}
	
	/**
	 * Refreshes the city list in the background on a new cached thread pool, not as a first
	 * launch, and shows the new list when it arrives.
	 */
	private void setupGetCityListTask(){
		citylist_task = new ATGetCityList(this);
		citylist_task.setIsFirstLaunch(false);
		citylist_task.setOnFinishListener(new ATGetCityList.OnFinishListener() {
			@Override
			public void onSuccessful() { populateCityList(); }
			@Override
			public void onFailed() {}
		});
		citylist_task.executeOnExecutor(Executors.newCachedThreadPool());
	}
	
	private void setupButtons(){
		button_finish = (TextView) findViewById(R.id.button_finish);
		button_finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                StatService.onEvent(CitySelectionActivity.this, "UPDATE_CITY_SELECTION", "0");

				// Without network the new choice is dropped: the toast shows and the screen closes
				// as on back, leaving the stored sequence unchanged.
				if (Helper.isNetworkAvailable(CitySelectionActivity.this)){
					cstore.updateCitySequence(city_sequence);
					
					new DataCache(CitySelectionActivity.this).resetFetchTime();
					
					// RESULT_OK tells the calling screen that a new selection was saved.
					setResult(Activity.RESULT_OK);
					finish();
				}else{
					Toast.makeText(CitySelectionActivity.this, R.string.data_error, Toast.LENGTH_LONG).show();
					onBackPressed();
				}
			}
		});
		button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	private void setupListView(){
		list_headers = new ArrayList<String>();
		list_items = new HashMap<String, ArrayList<City>>();
		city_list = (ExpandableListView) findViewById(R.id.city_list);
		
		adapter = new CitySelectionAdapter(this,list_headers,list_items);
		city_list.setAdapter(adapter);
		// Consume group clicks so the groups stay expanded
		city_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
		    @Override
		    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		        return true;
		    }
		});
		city_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
		    
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				City city = (City) adapter.getChild(groupPosition, childPosition);
				
				// Example: with five cities chosen, tapping an unchosen one falls through and
				// changes nothing. With one chosen, tapping it does nothing either, so the count
				// stays within 1 to 5.
				int num_selected = city_sequence.size();
				
				// At least one and at most five cities may be selected
				if (city.available == 1){
					if (city.selected == 1){
						if (num_selected > 1){
							city.selected = 0;
							city_sequence.remove(city.id);
							// Marks every row with this id in every section, since one city can be
							// listed in two sections.
							for (int x = 0; x < list_headers.size(); x++){
								String group = list_headers.get(x);
								for (int y = 0; y < list_items.get(group).size(); y++){
									City c = list_items.get(group).get(y);
									if (c.id.compareTo(city.id) == 0){
										c.selected = 0;
									}
								}
							}	
							adapter.notifyDataSetChanged();
							// Every branch returns false, so the list still runs its default
							// child-click handling.
							return false;
						}
					}else{
						if ( num_selected < 5 ){
							city.selected = 1;
							city_sequence.add(city.id);
							for (int x = 0; x < list_headers.size(); x++){
								String group = list_headers.get(x);
								for (int y = 0; y < list_items.get(group).size(); y++){
									City c = list_items.get(group).get(y);
									if (c.id.compareTo(city.id) == 0){
										c.selected = 1;
									}
								}
							}	
							adapter.notifyDataSetChanged();
							return false;
						}
					}
				}
				
				return false;
			}
	    });
		
		// Filled from whatever CitiesStore already holds before QuickScroll is attached; the
		// background task later rebuilds it.
		populateCityList();
		
		quickscroll = (QuickScroll) findViewById(R.id.quickscroll);
		quickscroll.init(QuickScroll.TYPE_INDICATOR_WITH_HANDLE, city_list, adapter, QuickScroll.STYLE_HOLO);
		quickscroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		
		setupGetCityListTask();
	}
	
	private void populateCityList(){
		cities = cstore.getCityList();
		groups = cstore.getGroups();
		// A rebuild after the list refresh keeps the choice being made.
		if (city_sequence == null) city_sequence = cstore.getCitySequence();
		// Chosen ids as a set, for quick membership checks while the group sections are filled.
		Set<String> set = new HashSet<String>();
		for (String c:city_sequence){
			set.add(c);
		}
		
		list_headers.clear();
		list_items.clear();
		String sgroup = res.getString(R.string.city_selected);
		list_headers.add(sgroup);
		ArrayList<City> scities = new ArrayList<City>();
		// The selected section follows pick order rather than store order; an id with no matching
		// city is skipped.
		for (String s:city_sequence){
			for (int j = 0; j < cities.size(); j++){
				City c = cities.get(j);
				if (c.id.compareTo(s)==0){
					c.selected = 1;
					scities.add(c);
					break;
				}
			}
		}
		list_items.put(sgroup, scities);
		
		for (int i = 0; i < groups.size(); i++){
			String group = groups.get(i);
			// Only one-character group names and the popular group become sections. Other longer
			// group names are left out of the list.
			if(group.length() > 1 && group.compareTo(res.getString(R.string.city_popular)) != 0){ continue; }
			list_headers.add(group);
			ArrayList<City> gcities = new ArrayList<City>();
			for (int j = 0; j < cities.size(); j++){
				City c = cities.get(j);
				if (c.group.compareTo(group)==0){
					if (set.contains(c.id)){
						c.selected = 1;
					}
					gcities.add(c);
				}
			}
			list_items.put(group, gcities);
		}
		
		adapter.notifyDataSetChanged();
		
		// All sections are opened after each rebuild, and the group click listener keeps them from
		// collapsing.
		int count = adapter.getGroupCount();
		for (int p = 0; p < count; p++){
			city_list.expandGroup(p);
		}
		
	}

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so the statistics service times this screen as
        // SelectCity.
        StatService.onPageStart(this, "SelectCity");
    }
    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(this, "SelectCity");
    }
	
}
