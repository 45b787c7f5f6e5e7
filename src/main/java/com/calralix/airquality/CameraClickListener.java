package com.calralix.airquality;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;

/**
 * Has the camera take a photo into a new file in Pictures; the result comes back as request 1001.
 */
public class CameraClickListener implements View.OnClickListener {
	PhotoActivity activity;

	public CameraClickListener(PhotoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		try {
			File image = activity.createImageFile();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
			activity.startActivityForResult(intent, 1001);
		} catch (IOException e) {
			Log.e(PhotoActivity.TAG, "Could not create the photo file", e);
		}
	}
}
