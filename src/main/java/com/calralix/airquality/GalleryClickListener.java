package com.calralix.airquality;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

/**
 * Lets the user pick a photo from the gallery; the result comes back as request 1002.
 */
public class GalleryClickListener implements View.OnClickListener {
	PhotoActivity activity;

	public GalleryClickListener(PhotoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, 1002);
	}
}
