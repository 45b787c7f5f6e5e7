package com.calralix.airquality;

import android.view.MotionEvent;
import android.view.View;

/**
 * Keeps touches on the editor's option bar from reaching the photo canvas beneath it.
 */
public class EditorTouchListener implements View.OnTouchListener {
	PhotoEditorActivity activity;

	public EditorTouchListener(PhotoEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
