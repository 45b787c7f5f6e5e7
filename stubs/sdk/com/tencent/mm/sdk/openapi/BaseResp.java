/* Stand-in for the WeChat open SDK (not served by any registry): WeChat's answer to a request, rebuilt by
 * IWXAPI.handleIntent (a modelmsg.SendAuth.Resp or modelmsg.SendMessageToWX.Resp). */
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String errStr;
	/** The transaction of the request this answers. */
	public String transaction;

	/** SendAuth.TYPE or SendMessageToWX.TYPE. */
	public abstract int getType();
}
