/* Stand-in for the WeChat open SDK (not served by any registry): an image to share, kept PNG-compressed in imageData. */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements IMediaObject {

	public byte[] imageData;

	public WXImageObject(Bitmap bmp) {
		imageData = compress(bmp, Bitmap.CompressFormat.PNG, 100);
	}

	static byte[] compress(Bitmap bmp, Bitmap.CompressFormat format, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(format, quality, out);
		return out.toByteArray();
	}
}
