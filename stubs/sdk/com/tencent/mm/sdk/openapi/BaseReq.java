/* Stand-in for the WeChat open SDK (not served by any registry): a request sent to WeChat through IWXAPI.sendReq; both the
 * older openapi.SendMessageToWX.Req and the modelmsg requests extend it. */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

	public String transaction;

	/** SendAuth.TYPE or SendMessageToWX.TYPE. */
	public abstract int getType();
}
