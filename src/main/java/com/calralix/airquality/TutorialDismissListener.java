package com.calralix.airquality;

import android.app.Activity;
import android.view.View;

/**
 * Closes the tutorial screen it is given.
 */
public class TutorialDismissListener implements View.OnClickListener {
	Activity activity;

	public TutorialDismissListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
