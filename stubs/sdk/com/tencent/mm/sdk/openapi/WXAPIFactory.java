/* Stand-in for the WeChat open SDK (not served by any registry): WXAPIFactory and the IWXAPI it makes.
 * sendReq keeps the request (getLastRequest(), for a run to read) and, when a package "com.tencent.mm" is installed
 * (Robolectric: shadowOf(packageManager).installPackage(...)), answers as WeChat does: it starts
 * <app package>.wxapi.WXEntryActivity (FLAG_ACTIVITY_NEW_TASK) with the answer in these extras:
 *   EXTRA_TYPE int (SendAuth.TYPE or SendMessageToWX.TYPE), EXTRA_ERR_CODE int, EXTRA_ERR_STR String,
 *   EXTRA_TRANSACTION String (the request's, echoed);
 *   for SendAuth also EXTRA_CODE, EXTRA_STATE (echoed) and, when the scope asks for snsapi_userinfo, the signed-in user's
 *   profile, which this stand-in owns: EXTRA_NICKNAME String, EXTRA_SEX int, EXTRA_UNIONID String, all derived from the
 *   app id. A SendAuth request without a scope is answered with ERR_AUTH_DENIED.
 * handleIntent turns those extras back into a modelmsg.SendAuth.Resp or modelmsg.SendMessageToWX.Resp (also for shares
 * sent with the older openapi.SendMessageToWX.Req) and calls handler.onResp. */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

	public static final String EXTRA_TYPE = "wxapi_type";
	public static final String EXTRA_ERR_CODE = "wxapi_err_code";
	public static final String EXTRA_ERR_STR = "wxapi_err_str";
	public static final String EXTRA_TRANSACTION = "wxapi_transaction";
	public static final String EXTRA_CODE = "wxapi_auth_code";
	public static final String EXTRA_STATE = "wxapi_auth_state";
	public static final String EXTRA_NICKNAME = "wxapi_auth_nickname";
	public static final String EXTRA_SEX = "wxapi_auth_sex";
	public static final String EXTRA_UNIONID = "wxapi_auth_unionid";

	private static final String WECHAT_PACKAGE = "com.tencent.mm";

	private static BaseReq lastRequest;
	private static int requests;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandIn(context, appId);
	}

	/** The last request any IWXAPI was asked to send, or null. */
	public static synchronized BaseReq getLastRequest() {
		return lastRequest;
	}

	private static synchronized int record(BaseReq req) {
		lastRequest = req;
		return ++requests;
	}

	private static class StandIn implements IWXAPI {

		private final Context context;
		private String appId;

		StandIn(Context context, String appId) {
			Context app = context.getApplicationContext();
			this.context = app != null ? app : context;
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			if (appId != null) this.appId = appId;
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean sendReq(BaseReq req) {
			int serial = record(req);
			if (req == null || !isWXAppInstalled()) return false;
			String pkg = context.getPackageName();
			Intent intent = new Intent();
			intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_TYPE, req.getType());
			intent.putExtra(EXTRA_TRANSACTION, req.transaction);
			int errCode = BaseResp.ErrCode.ERR_OK;
			if (req instanceof SendAuth.Req) {
				SendAuth.Req auth = (SendAuth.Req) req;
				intent.putExtra(EXTRA_STATE, auth.state);
				if (auth.scope == null || auth.scope.length() == 0) {
					errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
					intent.putExtra(EXTRA_ERR_STR, "no scope requested");
				} else {
					intent.putExtra(EXTRA_CODE, "code-" + hex(appId + "#" + serial + "#" + auth.state));
					if (auth.scope.contains("snsapi_userinfo")) {
						intent.putExtra(EXTRA_NICKNAME, "WeChat user");
						intent.putExtra(EXTRA_SEX, 1);
						intent.putExtra(EXTRA_UNIONID, "standin-" + hex(String.valueOf(appId)));
					}
				}
			}
			intent.putExtra(EXTRA_ERR_CODE, errCode);
			try {
				context.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_TYPE)) return false;
			BaseResp resp;
			int type = intent.getIntExtra(EXTRA_TYPE, 0);
			if (type == SendAuth.TYPE) {
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.code = intent.getStringExtra(EXTRA_CODE);
				auth.state = intent.getStringExtra(EXTRA_STATE);
				auth.nickname = intent.getStringExtra(EXTRA_NICKNAME);
				auth.sex = intent.getIntExtra(EXTRA_SEX, 0);
				auth.unionid = intent.getStringExtra(EXTRA_UNIONID);
				resp = auth;
			} else if (type == SendMessageToWX.TYPE) {
				resp = new SendMessageToWX.Resp();
			} else {
				return false;
			}
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
			resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			if (handler != null) handler.onResp(resp);
			return true;
		}

		private static String hex(String s) {
			return Integer.toHexString(s.hashCode());
		}
	}
}
