/*
 * Builds one preview page of the theme chooser from its arguments. newInstance stores only the
 * city name and AQI JSON, so the layout id under PhotoEditorThemeAdapter.THEME has to be put into
 * the same arguments before the view is created. onCreateView parses the JSON into AQIDataSimple
 * and fills the layout through PhotoEditorFragment's static helpers.
 */
package com.calralix.airquality;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calralix.airquality.adapter.PhotoEditorThemeAdapter;
import com.calralix.airquality.model.AQIDataSimple;
import com.calralix.airquality.utilities.WeatherUtils;

/**
 * One page of the theme chooser: the theme layout in the arguments' "theme", filled like the
 * editor fills it (PhotoEditorFragment.applyTheme) with the city and its AQI data.
 */
public class ThemeFragment extends Fragment {

	public static ThemeFragment newInstance(String city, String aqiJson) {
		ThemeFragment fragment = new ThemeFragment();
		Bundle args = new Bundle();
		args.putString(PhotoActivity.THEME_CITY, city);
		args.putString(PhotoActivity.THEME_AQI, aqiJson);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout resource id comes from the arguments, so this one fragment class serves every
		// theme.
		View view = inflater.inflate(getArguments().getInt(PhotoEditorThemeAdapter.THEME), container, false);
		AQIDataSimple aqiData = new AQIDataSimple(getArguments().getString(PhotoActivity.THEME_AQI));

		PhotoEditorFragment.applyThemeText(view, R.id.tv_city, getArguments().getString(PhotoActivity.THEME_CITY));
		PhotoEditorFragment.applyThemeText(view, R.id.tv_aqi_value, aqiData.current.aqi);
		// Every whitespace character becomes a line break; e.g. a date and a time separated by one
		// space are shown on two lines.
		PhotoEditorFragment.applyThemeText(view, R.id.tv_time, aqiData.current.date.replaceAll("\\s", "\n"));
		// The description gets the same treatment here, while tv_aqi_text below keeps it on one
		// line.
		PhotoEditorFragment.applyThemeText(view, R.id.tv_aqi_weather, aqiData.current.desc.replaceAll("\\s", "\n"));
		PhotoEditorFragment.applyThemeText(view, R.id.tv_aqi_text, aqiData.current.desc);

		// Both icons are chosen from the current AQI level through WeatherUtils.
		PhotoEditorFragment.applyThemeImage(view, R.id.iv_weather, getResources().getDrawable(WeatherUtils.getWeatherIcon(aqiData.current.level)));
		PhotoEditorFragment.applyThemeImage(view, R.id.iv_aqi_icon, getResources().getDrawable(WeatherUtils.getAqiIcon(aqiData.current.level)));

		// The same daily list fills two containers, the all-day row with cell_aqi cells and the
		// prediction row with cell_aqi_predict cells; the last argument differs between the two
		// calls.
		PhotoEditorFragment.applyThemePrediction(inflater, view, R.id.ll_aqi_prediction_all_day, R.layout.cell_aqi, aqiData.daily, true);
		PhotoEditorFragment.applyThemePrediction(inflater, view, R.id.ll_aqi_prediction, R.layout.cell_aqi_predict, aqiData.daily, false);
		return view;
	}
}
