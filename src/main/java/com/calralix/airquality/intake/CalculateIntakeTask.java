/*
 * Computes a personal PM2.5 intake estimate for today on a background thread and hands it to a
 * listener. When IntakeStore asks for new data, it downloads a city scale and the city's hourly
 * readings from the configured server and caches both raw texts; otherwise it parses the cached
 * texts the same way. calculateIntake then combines the readings with the outdoor hours, mask and
 * purifier rates from setParameters into a total, an hourly rate and two percentiles in the shared
 * CalculationResults. If setParameters is not called before execute, all three inputs stay 0.
 */
package com.calralix.airquality.intake;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.MyHttpClient;
import com.calralix.airquality.utilities.UserLocation;
import com.calralix.airquality.utilities.UserPreferences;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CalculateIntakeTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Both callbacks run on the UI thread from onPostExecute, and onSuccessful receives the same
	 * results object this task filled.
	 */
	public interface OnFinishListener {
		void onSuccessful(CalculationResults results);
		void onFailed();
	}
	
	Context context;
	UserPreferences pref;
	HttpClient http_client;
	String city_id;
	double hours_outdoor, rate_mask, rate_purifier;
	/**
	 * Set in doInBackground and read in onPostExecute; it stays false when any download, parse or
	 * calculation step throws.
	 */
	boolean successful;
	
	/**
	 * Filled from either the network or the cached JSON, then read by calculateIntake and
	 * computeTotalIntake.
	 */
	PM25Data data;
	CalculationResults results;
	
	IntakeStore store;
	OnFinishListener listener;
	
	ProgressDialog pdialog;
	
	public CalculateIntakeTask(Context context, String city_id) {
		this.context = context;
		MainApplication app = (MainApplication)context.getApplicationContext();
		pref = app.userpref;
		http_client = MyHttpClient.getNewHttpClient();
		this.city_id = city_id;

		// set client timeout to 10s
		HttpConnectionParams.setConnectionTimeout(http_client.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(http_client.getParams(), 10000);
		
		//initialize objects
		data = new PM25Data();
		results = new CalculationResults();
		store = new IntakeStore(context);
	}
	
	public void setParameters(double hours_outdoor, double rate_mask, double rate_purifier) {
		this.hours_outdoor = hours_outdoor;
    	this.rate_mask = rate_mask;
    	this.rate_purifier = rate_purifier;
	}
	
	public void setOnFinishListener(OnFinishListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		successful = false;
		// Only a download gets the blocking dialog; a run from cached text shows none, so pdialog
		// stays null.
		if (store.shouldFetchNewData()) {
			pdialog = new ProgressDialog(context);
			pdialog.setTitle(null);
			pdialog.setMessage(context.getResources().getString(R.string.please_wait));
			pdialog.setCancelable(false);
			pdialog.show();
		}
	}
	
	@Override
	protected Void doInBackground(Void... unused) {
		try {
			if (store.shouldFetchNewData()) {
				// get your location
				UserLocation loc = pref.getUserLocation();
				// Without a saved location both requests send 0 for the coordinates.
				double lat = 0, lng = 0;
				if (loc != null) {
					lat = loc.lat;
					lng = loc.lng;
				}
				
				// build request
				String timestamp = Long.toString(new Date().getTime()/1000);
				String server = pref.getServer();
				
				// The token is the MD5 digest of this exact path and query followed by a fixed
				// string, appended as the last parameter, so any change to the text or order of
				// these parameters changes the token too.
				String request_url = String.format("/v1.6/app/acc/%s/intake/scale", city_id)
					+ "?api_ts=" + timestamp 
					+ "&channel=" + "15"
					+ "&key=" + "API_KEY_PLACEHOLDER"
					+ "&lat=" + Double.toString(lat)
					+ "&lng=" + Double.toString(lng)
					+ "&platform=" + "android"
					+ "&uuid=" + pref.getUUID()
					+ "&version=" + "1.6";
				
				String magic = Helper.getMD5Digest(request_url + "APP_SECRET_PLACEHOLDER");
				
				// build the url
				String url = server + request_url + "&token=" + magic;
				
				// send request
				HttpGet request1 = new HttpGet(url);
				request1.addHeader("Accept-Language", "zh-cn,zh");
				request1.addHeader( "charset", "utf-8" );
				HttpResponse response1 = http_client.execute(request1);
				HttpEntity entity1 = response1.getEntity();
				// A body that is not the expected JSON fails in the parsing below and ends in the
				// catch, which reports onFailed.
				String city_scale_text = EntityUtils.toString(entity1, "UTF-8");
				
				
				// build request
				request_url = String.format("/v1.6/app/data/city/%s/historical/12am", city_id)
					+ "?api_ts=" + timestamp 
					+ "&channel=" + "15"
					+ "&key=" + "API_KEY_PLACEHOLDER"
					+ "&lat=" + Double.toString(lat)
					+ "&lng=" + Double.toString(lng)
					+ "&platform=" + "android"
					+ "&uuid=" + pref.getUUID()
					+ "&version=" + "1.6";
				
				magic = Helper.getMD5Digest(request_url + "APP_SECRET_PLACEHOLDER");
				
				// build the url
				url = server + request_url + "&token=" + magic;
				
				// send request
				HttpGet request2 = new HttpGet(url);
				request2.addHeader( "Accept-Language", "zh-cn,zh");
				request2.addHeader( "charset", "utf-8" );
				HttpResponse response2 = http_client.execute(request2);
				HttpEntity entity2 = response2.getEntity();
				String city_historical_text = EntityUtils.toString(entity2, "UTF-8");
				
				// parse data
				JSONObject json = new JSONObject(city_scale_text);
				// Expects data.scale.local and data.scale.china as arrays of numbers; a missing
				// key or non-numeric entry throws JSONException.
				JSONObject scale_json = json.getJSONObject("data").getJSONObject("scale");
				
				JSONArray local_json = scale_json.getJSONArray("local"); 
				JSONArray china_json = scale_json.getJSONArray("china"); 
				
				data.city_scale = new double[ local_json.length() ];
				for (int i = 0 ; i < local_json.length() ; i++)
					data.city_scale[i] = local_json.getDouble(i);
					
				data.china_scale = new double[ china_json.length() ];
				for (int i = 0 ; i < china_json.length() ; i++)
					data.china_scale[i] = china_json.getDouble(i);
					
				// parse data
				JSONObject city_historical_json = new JSONObject(city_historical_text);
				// Each pm2_5 entry needs numeric value and timestamp fields; server order is kept,
				// and computeTotalIntake treats the last entry as the current hour.
				JSONArray pm25_data = city_historical_json.getJSONObject("data").getJSONArray("pm2_5");
				data.values = new double[ pm25_data.length() ];
				data.timestamps = new long[ pm25_data.length() ];
				for (int i = 0 ; i < pm25_data.length() ; i++) {					
					data.values[i] = pm25_data.getJSONObject(i).getDouble("value");
					data.timestamps[i] = pm25_data.getJSONObject(i).getLong("timestamp");
				}
				// An empty pm2_5 array throws here, before anything is cached, and the task fails.
				store.setLastDataTimestamp(data.timestamps[ data.timestamps.length - 1]);
				// Caching only after both texts parsed means the else branch later reads text that
				// parsed once already.
				store.setCityScaleData(city_scale_text);
				store.setCityHistoricalData(city_historical_text);
				
			} else {
				String city_scale_text = store.getCityScaleData();
				String city_historical_text = store.getCityHistoricalData();
				
				// parse data
				JSONObject json = new JSONObject(city_scale_text);
				JSONObject scale_json = json.getJSONObject("data").getJSONObject("scale");
				
				JSONArray local_json = scale_json.getJSONArray("local"); 
				JSONArray china_json = scale_json.getJSONArray("china"); 
				
				data.city_scale = new double[ local_json.length() ];
				for (int i = 0 ; i < local_json.length() ; i++)
					data.city_scale[i] = local_json.getDouble(i);
					
				data.china_scale = new double[ china_json.length() ];
				for (int i = 0 ; i < china_json.length() ; i++)
					data.china_scale[i] = china_json.getDouble(i);
					
				// parse data
				JSONObject city_historical_json = new JSONObject(city_historical_text);
				JSONArray pm25_data = city_historical_json.getJSONObject("data").getJSONArray("pm2_5");
				data.values = new double[ pm25_data.length() ];
				data.timestamps = new long[ pm25_data.length() ];
				for (int i = 0 ; i < pm25_data.length() ; i++) {					
					data.values[i] = pm25_data.getJSONObject(i).getDouble("value");
					data.timestamps[i] = pm25_data.getJSONObject(i).getLong("timestamp");
				}
			}
			
			// now calculate the customized intake
			calculateIntake();
			successful = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			successful = false;
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void unused) {
		if (pdialog != null) pdialog.cancel();
		if (listener != null) {
			if (successful) listener.onSuccessful(results);
			else listener.onFailed();
		}
	}
	
	private void calculateIntake() {
		final Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		// Hours since midnight as a fraction, e.g. 14:30 gives 14.5; the hourly figures below
		// divide by it.
		double t = hour + min/60.0;
		
		double S = computeTotalIntake(hours_outdoor, rate_mask, rate_purifier);
		double U = S/t;
		
		// Both bounds put every elapsed whole hour outdoors with the user's purifier rate; mask
		// 1.0 weights outdoor air by 0.1 and mask 0.0 by 1.0, so for that purifier rate these are
		// the lowest and highest hourly rates the inputs can give.
		double U_min = computeTotalIntake(t, 1.0, rate_purifier) / t;
		double U_max = computeTotalIntake(t, 0.0, rate_purifier) / t;
		
		// now determine the percentile in your city scale
		int P_local = getPercentileInCity(U_max, U_min, U);
		// Rounds to the nearest ten: 67 becomes 6.7, rounds to 7, gives 70; 65 also gives 70,
		// since Math.round takes halves upward.
		P_local = (int)(Math.round(P_local/10.0) * 10.0);
		
		// step down 10% for every national scale threshold reached; below the first one is 0%
		int P_china = 110;
		// Thresholds are checked in array order and the loop stops at the first one above U.
		// Reaching three and not the fourth takes P_china from 110 to 80 and gives 20; reaching
		// only the first gives 0.
		for (int i = 0 ; i < data.china_scale.length ; i++) {
			if (U < data.china_scale[i])
				break;
			P_china -= 10;
		}
		P_china = Math.max(0, 100 - P_china);
		
		// The total is truncated, e.g. 312.9 becomes 312, while U keeps its fraction.
		results.S = (int)S;
		results.U = U;
		results.P_local = P_local;
		results.P_china = P_china;
		results.mask = (float)rate_mask;
		results.purifier = (float)rate_purifier;
		results.outdoor = (float)hours_outdoor;
	}
	
	/**
	 * mean is the midpoint, and sd puts U_max three deviations above it and U_min three below. If
	 * U_max equals U_min, for example before 01:00 when the outdoor share is 0, every choice gives
	 * the same intake, so U sits in the middle.
	 */
	private int getPercentileInCity(double U_max, double U_min, double U) {
		double mean = (U_max + U_min)/2.0;
		double sd = (U_max - mean)/3.0;
		if (sd == 0) return 50;
		
		NormalDistribution normal = new NormalDistribution(mean, sd);
		double p = normal.cumulativeProbability(U);
		
		// Truncates the probability, e.g. 0.678 gives 67, before the caller rounds; a U equal to
		// the mean gives 50.
		return (int)(p*100.0);
	}
	
	
	/**
	 * Gives the intake since midnight as a breathing weight W times K_total, the sum of the
	 * readings each scaled by 0.36.
	 */
	private double computeTotalIntake(double hours_outdoor, double rate_mask, double rate_purifier) {
		// first, compute the equivalent outdoor/indoor hours
		final Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		double t = hour + min/60.0;
		
		// Outdoor share of the elapsed day, with outdoor hours capped at completed whole hours; 2
		// hours at 14:30 gives 2/14.5, about 0.138, so Z is about 0.862.
		double Y = Math.min(hour, hours_outdoor)/t;
		double Z = 1 - Y;
		
		// now compute the equivalent inhale rate
		double M = rate_mask;
		double F = rate_purifier;
		// Outdoor air is weighted 1 - 0.9M and indoor air 0.67 - 0.27F; with M 0.3 and F 0.5 that
		// is 0.73 and 0.535, so W is about 0.73*0.138 + 0.535*0.862, roughly 0.56.
		double W = (1 - M + 0.1*M)*Y + ((1 - F)*0.67 + 0.4*F)*Z;
		
		// now compute your total intake
		double K_total = 0;
		// Each reading counts as one hour except the last, weighted by one plus the fraction of
		// the current hour, e.g. 1.5 at 14:30; no readings give 0 and so an S of 0.
		for (int i = 0 ; i < data.values.length ; i++)
			if (i == (data.values.length - 1))
				K_total += data.values[i]*0.36*(t - hour + 1);
			else 
				K_total += data.values[i]*0.36;
		
		// so this is your total intake
		double S = W*K_total;
		
		return S;
	}
	
}
