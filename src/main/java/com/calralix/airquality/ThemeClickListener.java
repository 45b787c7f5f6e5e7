package com.calralix.airquality;

import android.view.View;

/**
 * The editor's next button once the theme is on the photo: saves and shares the photo.
 */
public class ThemeClickListener implements View.OnClickListener {
	PhotoEditorActivity activity;

	public ThemeClickListener(PhotoEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onShareClicked();
	}
}
