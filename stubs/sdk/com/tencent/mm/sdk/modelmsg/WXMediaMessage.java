/* Stand-in for the WeChat open SDK (not served by any registry): a message to share.
 * setThumbImage stores the bitmap JPEG-compressed in thumbData. */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {

	public IMediaObject mediaObject;
	public String title;
	public byte[] thumbData;

	public void setThumbImage(Bitmap thumb) {
		thumbData = WXImageObject.compress(thumb, Bitmap.CompressFormat.JPEG, 85);
	}
}
