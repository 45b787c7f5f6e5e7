/* Stand-in for the WeChat open SDK (not served by any registry): the API object WXAPIFactory creates. */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

	boolean registerApp(String appId);

	/** True only when a package "com.tencent.mm" is installed. */
	boolean isWXAppInstalled();

	/** Hands the request to WeChat; false when WeChat is not installed or could not answer. */
	boolean sendReq(BaseReq req);

	/** Rebuilds WeChat's answer from the intent that started wxapi.WXEntryActivity and passes it to handler.onResp;
	 * false when the intent carries no answer. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
