/*
 * Supplies the three vertical pages of one city: current data with votes, predictions with the
 * date string, and a map that needs only the city identity. The strings are fixed at construction.
 * Each getItem call creates a fresh fragment with its own Bundle and keeps a reference to the one
 * it last created. getItemPosition makes the pager drop and recreate every page on each data-set
 * change.
 */
package com.calralix.airquality;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class CityInfoPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * getItem builds positions 0 to 2 only, so this count must stay at 3 to match.
	 */
	int num_pages = 3;
	
	/**
	 * Each field holds the last fragment created for its position and is null until the pager
	 * first asks for that position.
	 */
	FragmentCurrent fragment_current;
	FragmentFuture fragment_future;
	FragmentWeatherMap fragment_map;
	
	String data_current, data_future, data_vote, date_str, city_id, city_name;
	
	public CityInfoPagerAdapter(FragmentManager fm,
			String data_current, String data_future, String data_vote, String date_str, String city_id, String city_name) {
        super(fm);
        this.data_current = data_current;
        this.data_future = data_future;
        this.data_vote = data_vote;
        this.date_str = date_str;
        this.city_id = city_id;
        this.city_name = city_name;
    }

    @Override
    public int getItemPosition(Object object) {
    	
        // POSITION_NONE marks every page as changed, so notifyDataSetChanged rebuilds all three
        // from these fields.
        return POSITION_NONE;
    }
    
    /**
     * Returns null before page 0 has been created.
     */
    public FragmentCurrent getFragmentCurrent() {
    	return fragment_current;
    }
    
    @Override
    public Fragment getItem(int pos) {
        if (pos == 0) {
        	fragment_current = new FragmentCurrent();
        	
        	Bundle data = new Bundle();
        	data.putString("DATA_AQ", data_current);
        	data.putString("DATA_VOTE", data_vote);
        	data.putString("CITY_ID", city_id);
        	data.putString("CITY_NAME", city_name);
        	fragment_current.setArguments(data);
        	
            return fragment_current;
        } else if (pos == 1) {
        	fragment_future = new FragmentFuture();
        	Bundle data = new Bundle();
        	data.putString("DATA", data_future);
        	data.putString("CITY_ID", city_id);
        	data.putString("CITY_NAME", city_name);
        	data.putString("DATE_STRING", date_str);
        	fragment_future.setArguments(data);
        	
            return fragment_future;
        } else if (pos == 2) {
        	fragment_map = new FragmentWeatherMap();
        	Bundle data = new Bundle();
        	data.putString("CITY_ID", city_id);
        	data.putString("CITY_NAME", city_name);
        	fragment_map.setArguments(data);
        	
            return fragment_map;
        }

        return null;
    }

    @Override
    public int getCount() {
        return num_pages;
    }
}
