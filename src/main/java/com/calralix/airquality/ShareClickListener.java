package com.calralix.airquality;

import android.view.View;

/**
 * The editor's next button while the themes are shown: fixes the theme on the photo
 * (onThemeChosen then binds ThemeClickListener to the button, whose tap shares).
 */
public class ShareClickListener implements View.OnClickListener {
	PhotoEditorActivity activity;

	public ShareClickListener(PhotoEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onThemeChosen();
	}
}
