/*
 * Shows the last seven days of intake as a bar chart, with three text fields for the selected
 * day's intake and two percentiles. presentData reads up to seven of the newest rows from the
 * local intake table into a map keyed by date string. It then lines them up against the seven
 * calendar dates from getSevenDates and builds the chart and its tap listener from that list.
 * While the fragment is resumed, a local broadcast reruns presentData, and shareScreen renders the
 * content layout to a PNG file for the host activity to share.
 */
package com.calralix.airquality.intake;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.utilities.UserPreferences;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class FragmentHistory extends Fragment {
	
	/**
	 * Fixed file name, so each share overwrites the previous image in the app's external files
	 * directory.
	 */
	final private static String IMAGE_FILE = "share.history.png";
	
	Activity activity;
	LinearLayout content; 
	TextView intake_value, percentile_city, percentile_country; 
	
	BarChart chart;
	/**
	 * Keyed by the stored date string, so a row lands on the chart only when its date exactly
	 * matches one of the MM/dd strings from getSevenDates.
	 */
	HashMap<String, CalculationResults> date2intake;
	/**
	 * Holds seven entries after presentData, oldest day first, so a bar's x index is also its
	 * index in this list.
	 */
	ArrayList<CalculationResults> records;
	/**
	 * X index of the selected bar; a tap writes it and presentData resets it to 6, the newest day.
	 */
	int selected_bar = 0; 
	UserPreferences pref; 
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be IntakeCalculatorActivity; attaching to any other
        // activity throws ClassCastException here.
        this.activity = (IntakeCalculatorActivity) activity;
        pref = ((MainApplication)activity.getApplicationContext()).userpref;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_intake_history, container, false);		
		content = (LinearLayout) v.findViewById(R.id.content);
		intake_value = (TextView) v.findViewById(R.id.intake_value);
		percentile_city = (TextView) v.findViewById(R.id.percentile_city);
		percentile_country = (TextView) v.findViewById(R.id.percentile_country);
		
		chart = (BarChart) v.findViewById(R.id.chart); 
		chart.setDrawBarShadow(false);
		chart.setDrawValueAboveBar(true);
		chart.setPinchZoom(false);
		chart.setDrawGridBackground(false);
		chart.setScaleEnabled(false);
		chart.setDragEnabled(false);
		chart.setDoubleTapToZoomEnabled(false);
		chart.setDescription("");
		chart.getLegend().setEnabled(false);
		
		XAxis x = chart.getXAxis();
		x.setPosition(XAxis.XAxisPosition.BOTTOM);
		x.setDrawGridLines(false);		
		x.setSpaceBetweenLabels(1);
		
		// both Y axes are off
		YAxis y1 = chart.getAxisLeft();
		y1.setEnabled(false);
		y1.setDrawGridLines(false);
		YAxis y2 = chart.getAxisRight();
		y2.setEnabled(false);
		y2.setDrawGridLines(false);
		
		// Runs only after every view above is bound, because presentData writes to the chart and
		// the three text views.
		presentData();
		
		return v;
		
	}
	
	private void presentData()
	{		
		// read in data from cache database to a hash map
		IntakeDBHelper dbhelper = new IntakeDBHelper(activity);
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		String TABLE_INTAKE = "intake";
		String[] columns = { "date", "intake_total", "intake_avg","outdoor","mask","purifier","local_scale","china_scale" };	
		date2intake = new HashMap<String, CalculationResults>(); 
		// The row limit rides in the order clause, so at most the seven newest rows by timestamp
		// are read, newest first.
		Cursor cursor = db.query(TABLE_INTAKE, columns, null, null, null, null, "timestamp DESC LIMIT 7");
		while ( cursor.moveToNext() ) {
			CalculationResults r = new CalculationResults();
			r.date = cursor.getString(0);
			r.S = cursor.getInt(1);
			r.U = cursor.getDouble(2);
			r.outdoor = cursor.getFloat(3);
			r.mask = cursor.getFloat(4);
			r.purifier = cursor.getFloat(5);
			r.P_local = cursor.getInt(6);
			r.P_china = cursor.getInt(7);
			// When two of those rows share a date, the later put, which is the older row, replaces
			// the earlier one.
			date2intake.put(r.date, r);
		}
		cursor.close();
		db.close();
		
		// gather data for the most recent 7 days
		ArrayList<String> dates = getSevenDates();
		records = new ArrayList<CalculationResults>(); 
		
		// A day with no stored row still gets a fresh CalculationResults, keeping records aligned
		// with the seven dates and the bar indexes.
		for (int i=0; i<dates.size(); i++) {
			CalculationResults r = date2intake.get( dates.get(i) ); 
			if (r!=null) records.add(r);
			else {
				r = new CalculationResults();
				records.add(r);
			}
		}
		ArrayList<String> xVals = new ArrayList<String>();
		for (int i=0; i<dates.size(); i++) {
			xVals.add(dates.get(i));
		}
		
		// populate barchart with data
		ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
		for (int i = 0; i < 7; i++) {
			// The fixed count of 7 relies on records holding one entry per date from
			// getSevenDates; the bar height is that day's S.
			float val = (float) records.get(i).S; 
			BarEntry bar = new BarEntry( val, i);
			yVals1.add(bar);
		}		
		BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
		set1.setBarSpacePercent(35f);
		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		dataSets.add(set1);
		BarData data = new BarData(xVals, dataSets);
		data.setValueTextSize(10f);
		chart.setData(data);
		
		// bar chart interaction 
		chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
	        public void onValueSelected(Entry entry, int dataSetIndex, Highlight h) 
			{
                // Bars were built in the same order as records, so the x index maps straight into
                // it; tapping the fourth bar reads records.get(3).
                int index = entry.getXIndex();
                selected_bar = index; 
                
            	intake_value.setText( Integer.toString( records.get(index).S ));
            	percentile_city.setText( Integer.toString( records.get(index).P_local ) + "%" );
            	percentile_country.setText( Integer.toString( records.get(index).P_china) + "%" );
            }
			// callback for unselected 
	        public void onNothingSelected() {}
		});

		// highlight the most recent day
		chart.highlightValue(dates.size()-1, 0);
		
		// present it
		int last_index = records.size() - 1; 
    	// Setting the labels here shows the newest day's figures without waiting for a tap.
    	intake_value.setText( Integer.toString( records.get(last_index).S ));
    	percentile_city.setText( Integer.toString( records.get(last_index).P_local ) + "%" );
    	percentile_country.setText( Integer.toString( records.get(last_index).P_china) + "%" );
		selected_bar = 6; 
	}
	
	/**
	 * Returns seven MM/dd strings in the default locale, from six days ago up to today, oldest
	 * first. The calendar is moved back seven days, then each pass adds one day before formatting,
	 * so with today 03/10 the list runs 03/04 through 03/10.
	 */
	private ArrayList<String> getSevenDates()
	{
		ArrayList<String> dates		= new ArrayList<String>(); 
        Calendar cal				= Calendar.getInstance(); 
        SimpleDateFormat sdf		= new SimpleDateFormat("MM/dd", Locale.getDefault());
        int days					= 7; 
        cal.add(Calendar.DATE, -days);
        for (int i=0; i<days; i++) { 
            cal.add(Calendar.DATE, 1); 
            dates.add(sdf.format(cal.getTime()));
        }
        return dates;
	}
	
	/**
	 * While resumed, each INTAKE_DATA_UPDATED broadcast rebuilds the chart from the database.
	 */
	@Override
	public void onResume()
	{
		// register intake data updated broadcast 
		LocalBroadcastManager.getInstance(activity).registerReceiver( receiver, new IntentFilter("INTAKE_DATA_UPDATED") );

		super.onResume();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		// kill intake data broadcast receiver 
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);

		super.onPause();
	}
	
	/**
	 * Receives only while registered between onResume and onPause, so the chart is not rebuilt
	 * while the fragment is paused.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent)
		{
			presentData();
		}
	};	
	
    public String shareScreen()
    {
        File file = null;
        String image_path = null;
        content.setDrawingCacheEnabled(true); 
        Bitmap bmap = content.getDrawingCache();
        try
        {
            file = new File(activity.getExternalFilesDir(null), IMAGE_FILE);
            if (!file.isFile()) file.createNewFile();
            else {
                file.delete();
                file.createNewFile();
            }
            FileOutputStream ostream = new FileOutputStream(file);
            try
            {
                bmap.compress(Bitmap.CompressFormat.PNG, 10, ostream);
            }
            finally
            {
                ostream.close();
                // Runs in finally, after the stream is closed, so the cache is turned off even
                // when compress throws.
                content.setDrawingCacheEnabled(false);
            }
            image_path = "file://"+file.getAbsolutePath();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return image_path; 
    }	
}
