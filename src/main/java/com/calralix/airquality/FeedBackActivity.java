/*
 * Collects feedback text and, when send is tapped, trims it and posts it as a single "content"
 * field to the server's feedback path through GenericPostAsyncTask. On success the screen thanks
 * the user and closes. On failure it shows the data error toast and stays open, so the same text
 * can be sent again.
 */
package com.calralix.airquality;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calralix.airquality.utilities.GenericPostAsyncTask;
import com.calralix.airquality.utilities.UserPreferences;

import java.util.ArrayList;

/**
 * Sends what the user types to the server. An empty message is refused with a toast.
 */
public class FeedBackActivity extends Activity {
	EditText feedback_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		feedback_text = (EditText) findViewById(R.id.feedback_text);
		findViewById(R.id.button_back).setOnClickListener(new BackClickListener(this));
		findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});
	}

	private void sendFeedback() {
		// Because the text is trimmed first, input made only of spaces or newlines counts as empty
		// and is refused.
		String content = feedback_text.getText().toString().trim();
		if (content.length() == 0) {
			Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		UserPreferences pref = ((MainApplication) getApplicationContext()).userpref;
		// Names and values are built as two parallel lists, here with one entry each.
		ArrayList<String> params = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		params.add("content");
		values.add(content);

		// This URL is the server preference plus the path, with no signing step, unlike the GET
		// requests in the other tasks.
		GenericPostAsyncTask task = new GenericPostAsyncTask(this, pref.getServer() + "/v1.6/app/feedback", params, values);
		task.setOnFinishListener(new GenericPostAsyncTask.OnFinishListener() {
			@Override
			public void onSuccessful() {
				Toast.makeText(FeedBackActivity.this, R.string.feedback_thanks, Toast.LENGTH_SHORT).show();
				finish();
			}
			@Override
			public void onFailed() {
				Toast.makeText(FeedBackActivity.this, R.string.data_error, Toast.LENGTH_LONG).show();
			}
		});
		task.execute();
	}
}
