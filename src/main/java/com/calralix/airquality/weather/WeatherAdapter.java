/*
 * ArrayAdapter holds the items. getView reuses a recycled row when one is passed in and inflates
 * the layout otherwise, then fills the row's text views from the item at that position. Wind
 * direction and wind force share one view, joined by a space.
 */
package com.calralix.airquality.weather;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calralix.airquality.R;

import java.util.ArrayList;

/**
 * Binds WeatherItems to rows of the given layout, which holds the five weather_* text views.
 */
public class WeatherAdapter extends ArrayAdapter<WeatherItem> {
	private int layout;

	public WeatherAdapter(Context context, int layout, ArrayList<WeatherItem> items) {
		super(context, layout, items);
		this.layout = layout;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		// Inflating with attachToRoot false lets the list add the row itself while the row still
		// gets the parent's layout params.
		if (v == null) v = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		WeatherItem item = getItem(pos);
		((TextView) v.findViewById(R.id.weather_time)).setText(item.time);
		((TextView) v.findViewById(R.id.weather_weather)).setText(item.weather);
		((TextView) v.findViewById(R.id.weather_temp)).setText(item.temp);
		((TextView) v.findViewById(R.id.weather_wind)).setText(item.windDir + " " + item.windForce);
		return v;
	}
}
