package com.calralix.airquality.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.TestSupport;
import com.calralix.airquality.intake.IntakeCalculatorActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WeChat's answers to a sign-in and to a share that did not go through. */
@RunWith(RobolectricTestRunner.class)
public class ShareWXEntryTest {
	MainApplication app = (MainApplication) TestSupport.app();

	@Test
	public void signInAnswerCompletesLogin() {
		TestSupport.installWeChat();
		IntakeCalculatorActivity calculator = TestSupport.launch(new Intent(app, IntakeCalculatorActivity.class));
		calculator.findViewById(R.id.button_login).performClick();
		Intent answer = TestSupport.nextStartedActivity(2000);
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		TestSupport.launch(answer);

		assertTrue(app.userpref.isWeChatLoginDone());
		assertEquals(answer.getStringExtra(WXAPIFactory.EXTRA_UNIONID), app.userpref.getWeChatID());
		assertEquals("1", app.tag_store.getValue("wechat_login"));
		assertEquals(View.GONE, calculator.findViewById(R.id.login_panel).getVisibility());
	}

	@Test
	public void cancelledShareAndDeniedSignInChangeNothing() {
		List<String> heard = new ArrayList<String>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		};
		IntentFilter filter = new IntentFilter("SHARE_ACTION_DONE");
		filter.addAction("WECHAT_LOGIN_DONE");
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

		TestSupport.launch(answer(SendMessageToWX.TYPE, BaseResp.ErrCode.ERR_USER_CANCEL));
		TestSupport.launch(answer(SendAuth.TYPE, BaseResp.ErrCode.ERR_AUTH_DENIED));
		assertEquals(0, app.userpref.getShareCounter());
		assertEquals("0", app.tag_store.getValue("sharing"));
		assertFalse(app.userpref.isWeChatLoginDone());
		assertTrue(heard.toString(), heard.isEmpty());
	}

	/** WeChat's answer as the stand-in hands it to WXEntryActivity. */
	static Intent answer(int type, int err_code) {
		Intent intent = new Intent(TestSupport.app(), WXEntryActivity.class);
		intent.putExtra(WXAPIFactory.EXTRA_TYPE, type);
		intent.putExtra(WXAPIFactory.EXTRA_ERR_CODE, err_code);
		return intent;
	}
}
