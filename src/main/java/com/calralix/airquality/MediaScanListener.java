package com.calralix.airquality;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.Toast;

/**
 * Tells the user once the saved photo is in the media library (called off the main thread).
 */
public class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
	PhotoEditorActivity activity;

	public MediaScanListener(PhotoEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, R.string.photo_saved, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
