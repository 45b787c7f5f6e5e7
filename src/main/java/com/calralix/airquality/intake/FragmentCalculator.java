/*
 * Drives the intake calculator screen: the outdoor seek bar picks hours in half-hour steps, and
 * the mask and purifier bars each have three positions. The calculate button runs
 * CalculateIntakeTask for the saved location tag. On success the listener animates the total,
 * shows both percentiles, saves the record through IntakeDBHelper, sends it with
 * ReportUserIntakeTask and broadcasts INTAKE_DATA_UPDATED locally. setupTextFields has to run
 * before setupSeekBars, which writes the default hours into outdoor_time. shareScreen renders the
 * upper panel into a PNG file and returns its file URI.
 */
package com.calralix.airquality.intake;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calralix.airquality.City;
import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.utilities.CitiesStore;
import com.calralix.airquality.utilities.UserPreferences;
import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class FragmentCalculator extends Fragment {

	/**
	 * Lives in the app's external files directory, and each shareScreen call replaces it.
	 */
	private static final String IMAGE_FILE = "share.calculator.png";
	
	Activity activity;
	UserPreferences pref;
	CitiesStore cstore;
	Resources res;
	
	SeekBar seekbar_outdoor, seekbar_mask, seekbar_purifier;
	TextView current_city, percentile_country, percentile_city, intake_value, outdoor_time;
	
	ImageView button_calculate;
	
	// data for calculation
	Handler handler = new Handler();
	/**
	 * Read from the seek bars on each calculate click and passed to the task.
	 */
	double hours_outdoor, rate_mask, rate_purifier;
	/**
	 * Shared by updateIntakeValue and its runnable; counter is an int, so each addition of step is
	 * truncated.
	 */
	double step; int S, counter; // for intake number animation
	CalculationResults results;
	
	String wechat_id;
	String city_id;
	
	LinearLayout upper_panel;
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host has to be an IntakeCalculatorActivity, or this cast throws ClassCastException
		// during attach.
		this.activity = (IntakeCalculatorActivity)activity;
		
		pref = ((MainApplication)activity.getApplicationContext()).userpref;
		cstore = ((MainApplication)activity.getApplicationContext()).cstore;
		
		res = activity.getResources();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// now inflate layout
		View v = inflater.inflate(R.layout.fragment_intake_calculator, container, false);
		
        results = new CalculationResults();
        
        upper_panel = (LinearLayout)v.findViewById(R.id.upper_panel);
        
		setupCurrentCity(v);
		setupTextFields(v);
		setupButtons(v);
		setupSeekBars(v);
		
		// restore today's outdoor hours
	    IntakeStore store = new IntakeStore(activity);
	    float hours_outdoor = store.getOutdoorHoursToday();
	    // Progress counts half hours, so 2.5 stored hours become 5 and 2.7 becomes 5 after
	    // truncation; a changed progress fires the listener, which replaces the 2-hour text.
	    seekbar_outdoor.setProgress( (int)(hours_outdoor*2) );
		
		return v;
	}
	
	// show the current city name in the top bar
	private void setupCurrentCity(View v) {
		current_city = (TextView) v.findViewById(R.id.current_city);
		String city_id = pref.getLocationTag();
		// With no location tag the title keeps its layout text; otherwise the first city with an
		// equal id sets it.
		if (!city_id.isEmpty()) {
			ArrayList<City> cities = cstore.getCityList();
			for (int i = 0 ; i < cities.size() ; i++) {
				if (cities.get(i).id.compareTo(city_id) == 0) {
					String city = cities.get(i).name; 
					current_city.setText(res.getString(R.string.intake_city, city));
			    	break;
				}
			}
		}
	}
	
	// get references to the text fields (TextView)
	private void setupTextFields(View v) {
		percentile_country = (TextView)v.findViewById(R.id.percentile_country);
		percentile_city = (TextView)v.findViewById(R.id.percentile_city);
		intake_value = (TextView)v.findViewById(R.id.intake_value);
		outdoor_time = (TextView)v.findViewById(R.id.outdoor_time);
		
		// These placeholders stay until the first successful calculation.
		percentile_country.setText("-%");
		percentile_city.setText("-%");
		intake_value.setText("---");
		outdoor_time.setText("-");
	}
	
	// the calculation button
	private void setupButtons(View v) {
		button_calculate = (ImageView)v.findViewById(R.id.button_calculate);
		button_calculate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.onEvent(FragmentCalculator.this.getActivity(), "CLICK_ON_CALCULATE", "0");
				calculateIntake();
			}
		});
		button_calculate.setOnTouchListener(new CalculateButtonOnTouchListener());
	}
	
	// seekbars for getting personal parameters
	private void setupSeekBars(View v) {
	    // set up the seek bar for the outdoor activity
	    seekbar_outdoor = (SeekBar)v.findViewById(R.id.seekbar_outdoor);
	    seekbar_outdoor.setProgress(4);  	// default: 2 hours
	    outdoor_time.setText("2.0");
	    seekbar_outdoor.incrementProgressBy(1);
	    seekbar_outdoor.setMax(48);	// 24 hours maximum
	    seekbar_outdoor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    	@Override
	    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    		// Half-hour steps shown with one decimal, e.g. progress 5 shows 2.5.
	    		float hour = progress/2.00f;
	    		outdoor_time.setText(String.format("%.01f", hour));
	    	}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				StatService.onEvent(FragmentCalculator.this.getActivity(), "TOUCH_OURDOOR_SLIDE_BAR", "0");
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
	    });
	    
	    // set up the slider for the mask status
	    seekbar_mask = (SeekBar)v.findViewById(R.id.seekbar_mask);
	    // Positions 0 to 2 become 0, 0.5 and 1.0 in calculateIntake.
	    seekbar_mask.setMax(2);
	    seekbar_mask.setProgress(1);
	    seekbar_mask.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    	@Override
	    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				StatService.onEvent(FragmentCalculator.this.getActivity(), "TOUCH_MASK_SLIDE_BAR", "0");
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
	    });
	    
	    // set up the slider for the purifier status
	    seekbar_purifier = (SeekBar)v.findViewById(R.id.seekbar_purifier);
	    seekbar_purifier.setMax(2);
	    seekbar_purifier.setProgress(1);
	    seekbar_purifier.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    	@Override
	    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				StatService.onEvent(FragmentCalculator.this.getActivity(), "TOUCH_PURIFIER_SLIDE_BAR", "0");
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
	    });
	}
	
	private void calculateIntake() {
		
		// tag value as "accumulator"
		MainApplication app = (MainApplication)activity.getApplicationContext(); 
		// This tag is set even when the click returns early below for lack of a city.
		app.tag_store.setValue("accumulator", "1");
		
		// now read your inputs from the UI
    	hours_outdoor = seekbar_outdoor.getProgress()/2.0;
    	rate_mask = seekbar_mask.getProgress()/2.0;
    	rate_purifier = seekbar_purifier.getProgress()/2.0;

    	// The mask's middle position is sent as 0.3, which the task turns into an outdoor weight
    	// of 0.73; the purifier keeps 0.5.
    	if (rate_mask == 0.5) rate_mask = 0.3;
    	
    	city_id = pref.getLocationTag();
    	// Without a saved location tag nothing is calculated and no message is shown.
    	if (city_id.isEmpty()) return;
    	
    	// run task
    	CalculateIntakeTask task = new CalculateIntakeTask(getActivity(), city_id);
    	task.setParameters(hours_outdoor, rate_mask, rate_purifier);
    	task.setOnFinishListener(new CalculateIntakeTask.OnFinishListener() {
			// The returned object replaces results, and its S drives the count-up animation.
			public void onSuccessful(CalculationResults returned) {
				// update UI
				results = returned;
				S = results.S;
				updateIntakeValue();
				percentile_country.setText(Integer.toString(results.P_china) + "%");
				percentile_city.setText(Integer.toString(results.P_local) + "%");
		    	
		    	// save to database
		    	IntakeDBHelper dbhelper = new IntakeDBHelper(activity);
		    	dbhelper.saveIntakeRecord(results);
		    	
		    	// report to your server
		    	ReportUserIntakeTask task = new ReportUserIntakeTask(getActivity());
		    	wechat_id = pref.getWeChatID();
		    	// The report gets the same results object that was just saved.
		    	task.setParameters(city_id, wechat_id, results);
		    	task.execute();

		    	// tell other fragments that intake data has been updated
		    	Intent intent = new Intent("INTAKE_DATA_UPDATED");
		    	// LocalBroadcastManager delivers this only to receivers registered with it inside
		    	// this app.
		    	LocalBroadcastManager.getInstance(activity).sendBroadcast(intent); 		    	
			}
			public void onFailed() {
				// Covers any download, parse or calculation error raised inside the task.
				Toast.makeText(activity, R.string.data_error, Toast.LENGTH_LONG).show();
			}
    	});
    	task.execute();					// execute task
	}
	
	private void updateIntakeValue() {	
		// For S of 500, step starts at 5 and doubles each frame, so the text shows 0, 5, 15, 35,
		// 75, 155 and 315 at 20 ms intervals before settling on 500; an S of 0 shows 0 at once.
		step = S / 100.00;
		counter = 0;
		
	    Runnable runnable = new Runnable() {
	        @Override
	        public void run() {
	        	intake_value.setText(Integer.toString(counter));
	         	counter += step;
	         	step = step + step;
	        	// The final pass overshoots S, so the exact value replaces it.
	        	if (counter < S) {
	        		handler.postDelayed(this, 20);
	        	} else {
	        		intake_value.setText(Integer.toString(S));
	        	}
	        }
	     };
	     handler.post(runnable);
	}
	
	public String shareScreen() {
		String path = null;
		View upper_panel_curr = upper_panel;
		// The cache has to be enabled for getDrawingCache to return the panel's current rendering.
		upper_panel_curr.setDrawingCacheEnabled(true);
		Bitmap bmap = upper_panel_curr.getDrawingCache();
		
		try {
			File file = new File(activity.getExternalFilesDir(null), IMAGE_FILE);
			// An existing file is deleted and recreated so the new image replaces it.
			if (!file.isFile()) {
				file.createNewFile();
			}
			else {
				file.delete();
				file.createNewFile();
			}
			FileOutputStream ostream = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality argument of 10 does not change the output.
				bmap.compress(Bitmap.CompressFormat.PNG, 10, ostream);
			} finally {
				ostream.close();
				// Turning the cache off destroys it once the bytes are written.
				upper_panel_curr.setDrawingCacheEnabled(false);
			}
			
			// Any exception above leaves path null for the caller.
			path = "file://" + file.getAbsolutePath();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}
	
	private class CalculateButtonOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
	    	switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				ImageView view = (ImageView) v;
				// On press a colour filter is drawn over the image, and invalidate makes the
				// change visible.
				view.getDrawable().setColorFilter(0x6633B5E5, PorterDuff.Mode.SRC_ATOP);
				view.invalidate();
				break;
				
			case MotionEvent.ACTION_UP:
			// Release and cancel both clear the tint, so it does not stay when the finger slides
			// off the button.
			case MotionEvent.ACTION_CANCEL: 	// user move outside the boundary
				ImageView view2 = (ImageView) v;
				view2.getDrawable().clearColorFilter();
				view2.invalidate();
		        break;
	    	}
	    	// Returning false leaves the event unconsumed, so the click listener still sees the
	    	// tap.
	    	return false;
		}
		
	}
	
}
