package com.calralix.airquality;

import android.app.Activity;
import android.view.View;

/**
 * Closes the screen it is given, like the system Back key.
 */
public class BackClickListener implements View.OnClickListener {
	Activity activity;

	public BackClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
