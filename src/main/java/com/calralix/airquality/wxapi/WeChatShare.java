/*
 * shareLink first checks for WeChat and, when it is missing, stops with a toast before touching
 * any application state. Otherwise it stores the sentence and the scene, decodes the thumbnail
 * unscaled, builds a web-page message and hands it to the shared wechat_api. The result comes back
 * later through WXEntryActivity, which reads the stored fields.
 */
package com.calralix.airquality.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.ShareSentence;
import com.calralix.airquality.utilities.Helper;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

/**
 * Shares a link card to WeChat (scene 0 chat, 1 Moments). The thumbnail is the drawable
 * thumbResId, or when that is 0 the app-private file thumbFileName. The sentence and the scene
 * are kept on the application for WXEntryActivity.
 */
public class WeChatShare {

	public static void shareLink(Context context, int scene, ShareSentence ss, int thumbResId, String thumbFileName, String title, String url) {
		if (!Helper.isWeChatInstalled(context)) {
			Toast.makeText(context, R.string.share_wechat_na, Toast.LENGTH_LONG).show();
			return;
		}
		MainApplication app = (MainApplication) context.getApplicationContext();
		// These are set before sending because the reply arrives in another activity, which can
		// read them only from the application.
		app.share_sentence = ss;
		app.share_type = scene;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// With inScaled false, the drawable keeps its pixel size instead of being scaled for
		// screen density.
		options.inScaled = false;
		Bitmap bmp = null;
		if (thumbResId != 0) {
			bmp = BitmapFactory.decodeResource(context.getResources(), thumbResId, options);
		} else {
			try {
				// A missing or unreadable file is only printed, and bmp stays null, so the message
				// is sent without a thumbnail.
				bmp = BitmapFactory.decodeStream(context.openFileInput(thumbFileName), null, options);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpage;
		msg.title = title;
		if (bmp != null) {
			msg.setThumbImage(bmp);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction string is "webpage" followed by the current time in milliseconds, so it
		// changes from one send to the next.
		req.transaction = "webpage" + String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = scene;
		app.wechat_api.sendReq(req);
	}
}
