/*
 * Feeds a view pager one ThemeFragment per entry in the given list, so the page count equals the
 * list size. Each fragment is made with the city and AQI strings, and the entry's Integer value is
 * then added to its arguments under the "theme" key. Each fragment created is also stored in a
 * SparseArray under its pager position.
 */
package com.calralix.airquality.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.calralix.airquality.ThemeFragment;

import java.util.ArrayList;

public class PhotoEditorThemeAdapter extends FragmentStatePagerAdapter{
	
	public static final String THEME = "theme";
	
	ArrayList themes;
	SparseArray fragments;
	private String themeCity;
	private String themeAqi;
	
    public PhotoEditorThemeAdapter(FragmentManager fm, ArrayList viewIds, String themeCity, String themeAqi) {
        super(fm);
        themes = viewIds;
        fragments = new SparseArray();
        this.themeCity = themeCity;
        this.themeAqi = themeAqi;
    }

	@Override
	public int getCount() {
		return themes.size();
	}

	@Override
	public Fragment getItem(int position) {
		ThemeFragment fragment = ThemeFragment.newInstance(themeCity, themeAqi);
		Bundle args = fragment.getArguments();		
		// The list entries must be Integers, or this cast throws. The value goes into the Bundle
		// the fragment already carries from newInstance rather than a new one, so the city and AQI
		// arguments stay next to it.
		args.putInt(THEME, (Integer) themes.get(position));
		fragment.setArguments(args);
		fragments.put(position, fragment);
		return fragment;
	}

}
