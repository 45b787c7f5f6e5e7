/*
 * onCreate reads the city id, the city name and the current average from the intent extras, and it
 * wires the six vote buttons. sendVote posts the chosen value through GenericPostAsyncTask. Only a
 * successful post starts FetchSummaryTask, which fetches and caches the summary in the background,
 * then broadcasts and finishes on the main thread. A failed post shows a toast and leaves the page
 * open for another try. The page's start and end are reported to StatService in onResume and
 * onPause.
 */
package com.calralix.airquality.voting;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calralix.airquality.BackClickListener;
import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.utilities.DataCache;
import com.calralix.airquality.utilities.GenericPostAsyncTask;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.MyHttpClient;
import com.calralix.airquality.utilities.UserPreferences;
import com.baidu.mobstat.StatService;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Lets the user say how the air feels in the located city. A tap on one of the six levels sends
 * its AQI-scale value to the server, caches the new vote summary and announces VOTING_DONE.
 */
public class VotingActivity extends Activity {
	/**
	 * The value sent for each level, one inside each AQI band (50, 100, 150, 200, 300).
	 */
	static final int[] VOTE_VALUES = { 25, 75, 125, 175, 250, 400 };
	/**
	 * Runs parallel to VOTE_VALUES: the button at index i sends VOTE_VALUES[i], so both arrays
	 * must keep the same length and order.
	 */
	static final int[] VOTE_BUTTONS = { R.id.vote_lv1, R.id.vote_lv2, R.id.vote_lv3, R.id.vote_lv4, R.id.vote_lv5, R.id.vote_lv6 };

	UserPreferences pref;
	String city_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voting);
		pref = ((MainApplication) getApplicationContext()).userpref;

		Bundle data = getIntent().getExtras();
		// The intent must carry extras, or data is null here. The city id is kept for both the
		// vote URL and the summary fetch.
		city_id = data.getString("CITY_ID");
		((TextView) findViewById(R.id.voting_city)).setText(data.getString("CITY_NAME"));

		// What people think so far, from the summary average the main screen passes on.
		int average = data.getInt("PM25_VALUE");
		TextView voting_desc = (TextView) findViewById(R.id.voting_desc);
		voting_desc.setText(Helper.getAQDescription(getResources(), average));
		voting_desc.setTextColor(getResources().getColor(Helper.getAQColour(getResources(), average)));

		findViewById(R.id.button_back).setOnClickListener(new BackClickListener(this));
		for (int i = 0; i < VOTE_BUTTONS.length; i++) {
			// Copied into a final local so each anonymous listener captures its own value. For
			// example, the third button sends 125.
			final int value = VOTE_VALUES[i];
			findViewById(VOTE_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendVote(value);
				}
			});
		}
	}

	private void sendVote(int value) {
		ArrayList<String> params = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		params.add("value");
		values.add(Integer.toString(value));

		// The vote goes to the server address held in preferences plus the city's path, with
		// "value" as its only form field.
		GenericPostAsyncTask task = new GenericPostAsyncTask(this, pref.getServer() + "/v1.6/app/vote/" + city_id, params, values);
		task.setOnFinishListener(new GenericPostAsyncTask.OnFinishListener() {
			@Override
			public void onSuccessful() {
				// A successful post only starts the summary fetch. The broadcast, the toast and
				// finish wait until FetchSummaryTask completes.
				new FetchSummaryTask().execute();
			}
			@Override
			public void onFailed() {
				Toast.makeText(VotingActivity.this, R.string.data_error, Toast.LENGTH_LONG).show();
			}
		});
		task.execute();
	}

	/**
	 * Caches the vote summary that now includes this vote, then tells the city page and closes.
	 */
	private class FetchSummaryTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The summary is read from a signed URL built from the preferences and the same
				// path the vote was posted to.
				HttpGet request = new HttpGet(Helper.getSignedURL(pref, "/v1.6/app/vote/" + city_id));
				String text = EntityUtils.toString(MyHttpClient.getNewHttpClient().execute(request).getEntity(), "UTF-8");
				new DataCache(VotingActivity.this).cacheCityVotingData(city_id, text);
			} catch (Exception e) {
				// A failed fetch or cache write is only printed. onPostExecute still runs, so the
				// page announces VOTING_DONE and closes even though the cache was not updated.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			Intent intent = new Intent("VOTING_DONE");
			// The city id tells receivers which city's cached summary was just refreshed.
			intent.putExtra("CITY_ID", city_id);
			LocalBroadcastManager.getInstance(VotingActivity.this).sendBroadcast(intent);
			Toast.makeText(VotingActivity.this, R.string.voting_submitted, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name, so each visit to the page is
		// timed.
		StatService.onPageStart(this, "VotingPage");
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, "VotingPage");
	}
}
