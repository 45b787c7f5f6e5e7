/*
 * Gives each city in the list its own CityInfoFragment, built with CITY_ID and CITY_NAME
 * arguments. The list is held by reference, so getCount and titles reflect its current contents.
 * fragment_store maps a position to the fragment created there and drops it in destroyItem, so
 * getFragment returns null for a position not currently instantiated.
 */
package com.calralix.airquality;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;

public class CityPagerAdapter extends FragmentStatePagerAdapter {

	ArrayList<City> cities;
	SparseArray<CityInfoFragment> fragment_store;
	
	public CityPagerAdapter(FragmentManager fm, ArrayList<City> cities) {
        super(fm);
        this.cities = cities;
        
        fragment_store = new SparseArray<CityInfoFragment>();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged recreate every city page.
        return POSITION_NONE;
    }
    
    @Override
    public Fragment getItem(int pos) {
       CityInfoFragment fragment = new CityInfoFragment();
       Bundle data = new Bundle();
       data.putString("CITY_ID", cities.get(pos).id);
       data.putString("CITY_NAME", cities.get(pos).name);
       fragment.setArguments(data);
       // Overwrites any earlier entry for the same position with the newest fragment.
       fragment_store.put(pos, fragment);
       return fragment;
    }

    @Override
    public int getCount() {
        return cities.size();
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // The entry is removed after the base class destroys the page, so the store holds only
        // live pages.
        fragment_store.remove(position);
    }
    
    public CityInfoFragment getFragment(int key) {
        return fragment_store.get(key);
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
      return cities.get(position).name;
    }
}
