package com.calralix.airquality.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.utilities.UserPreferences;
import com.baidu.mobstat.StatService;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * WeChat answers shares and sign-ins here. A finished share counts towards the prize and tells
 * the store (SHARE_ACTION_DONE); a sign-in stores the WeChat profile and tells the intake
 * calculator (WECHAT_LOGIN_DONE).
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MainApplication) getApplicationContext()).wechat_api.handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
			return;
		}
		MainApplication app = (MainApplication) getApplicationContext();
		UserPreferences pref = app.userpref;
		if (resp instanceof SendAuth.Resp) {
			SendAuth.Resp auth = (SendAuth.Resp) resp;
			pref.setWeChatProfile(auth.nickname, auth.sex, auth.unionid);
			pref.setWeChatLoginDone();
			app.tag_store.setValue("wechat_login", "1");
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("WECHAT_LOGIN_DONE"));
		} else if (resp instanceof SendMessageToWX.Resp) {
			// For example "SCREEN_c1_1": a screenshot of city c1 shared to Moments.
			String sentence_id = (app.share_sentence == null) ? "" : app.share_sentence.id;
			StatService.onEvent(this, "SHARE_DONE", sentence_id + "_" + app.share_city + "_" + app.share_type);
			pref.incrementShareCounter();
			app.tag_store.setValue("sharing", "1");
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("SHARE_ACTION_DONE"));
		}
	}
}
