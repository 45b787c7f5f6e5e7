/*
 * On click, finishes the PhotoEditorActivity it was built with; it keeps no other state.
 */
package com.calralix.airquality;

import android.view.View;

/**
 * Leaves the editor, dropping the edit.
 */
public class EditorBackListener implements View.OnClickListener {
	PhotoEditorActivity activity;

	public EditorBackListener(PhotoEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
