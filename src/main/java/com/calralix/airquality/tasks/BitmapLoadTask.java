package com.calralix.airquality.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Decodes the image file at a path, sampled down by powers of two until it fits the given bounds,
 * and shows it in the image view.
 */
public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

	private ImageView imageView;
	private int maxWidth;
	private int maxHeight;

	public BitmapLoadTask(ImageView imageView, int maxWidth, int maxHeight) {
		this.imageView = imageView;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	@Override
	protected Bitmap doInBackground(String... path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path[0], options);
		options.inSampleSize = 1;
		while (options.outWidth / options.inSampleSize > maxWidth || options.outHeight / options.inSampleSize > maxHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path[0], options);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}
}
