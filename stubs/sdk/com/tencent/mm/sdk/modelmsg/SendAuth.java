/* Stand-in for the WeChat open SDK (not served by any registry): the sign-in request and WeChat's answer. The answer
 * carries the authorisation code, the echoed state and, for scope snsapi_userinfo, the signed-in user's profile
 * (nickname, sex, unionid), which comes from this stand-in (see WXAPIFactory). */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;

public class SendAuth {

	public static final int TYPE = 1;

	public static class Req extends BaseReq {

		public String scope;
		public String state;

		@Override
		public int getType() {
			return TYPE;
		}
	}

	public static class Resp extends BaseResp {

		public String code;
		public String state;
		public String nickname;
		public int sex;
		public String unionid;

		@Override
		public int getType() {
			return TYPE;
		}
	}
}
