/* Stand-in for the WeChat open SDK, older generation (not served by any registry): a share request. WeChat's answer comes
 * back as the current generation's com.tencent.mm.sdk.modelmsg.SendMessageToWX.Resp. */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static final int TYPE = com.tencent.mm.sdk.modelmsg.SendMessageToWX.TYPE;

	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		@Override
		public int getType() {
			return TYPE;
		}
	}
}
