package com.calralix.airquality.wxapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers for WeChat messages.
 */
public class Util {

	/**
	 * PNG bytes of the bitmap, for a message's thumbData; recycles the bitmap when asked.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean need_recycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (need_recycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
