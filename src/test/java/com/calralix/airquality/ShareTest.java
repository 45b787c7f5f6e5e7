package com.calralix.airquality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.view.View;

import com.calralix.airquality.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Sharing from the main screen's header: the app as a link card, and a screenshot. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/** Starts the app from the launcher with the back-end up and returns the main screen. */
	public static MainContentActivity startMain() {
		// The back-end goes up before any screen is launched, so the splash flow's requests are
		// answered.
		TestSupport.startServer();
		// The device is put in Beijing, both as the last GPS fix and as the geocoder's answer for
		// it.
		TestSupport.setLocation(39.9042, 116.4074, "北京", "北京");
		// The launcher intent enters through the same activity the home screen would.
		Intent launcher = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
		TestSupport.launch(launcher);
		// A new user is asked for the personalisation first, then lands on the main screen.
		assertNotNull(TestSupport.nextStartedActivity(40000));
		// The personalisation intent taken above is dropped, and the main screen is launched
		// directly.
		return TestSupport.launch(new Intent(TestSupport.app(), MainContentActivity.class));
	}

	/** Clicks a view in the dialog fragment the activity shows under the tag. */
	static void clickInDialog(MainContentActivity main, String tag, int id) {
		Fragment dialog = main.getSupportFragmentManager().findFragmentByTag(tag);
		// The tag doubles as the assertion message, so a missing dialog names itself.
		assertNotNull(tag, dialog);
		// `getView` is only set once the fragment transaction has run, which is why callers idle
		// after opening the dialog.
		dialog.getView().findViewById(id).performClick();
	}

	@Test
	public void shareAppToMomentsThenOthers() {
		TestSupport.installWeChat();
		MainContentActivity main = startMain();
		// The user's UUID is the referrer appended to every shared link.
		String uuid = ((MainApplication) TestSupport.app()).userpref.getUUID();

		main.findViewById(R.id.button_share).performClick();
		TestSupport.idleFor(200);
		clickInDialog(main, "SHARE_APP", R.id.share_moments);
		// Only the most recent request is kept, so it is read right after the click that sent it.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		// Moments get `moments.html` while QQ and the chooser get `friends.html`, each with the
		// same referrer.
		assertEquals("http://dl.airapp.example/moments.html?referrer=" + uuid, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals(main.getString(R.string.share_app_message_actual), req.message.title);
		assertTrue(req.message.thumbData.length > 0);

		// WeChat answers in WXEntryActivity: the finished share counts and is tagged.
		Intent answer = TestSupport.nextStartedActivity(2000);
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		TestSupport.launch(answer);
		MainApplication app = (MainApplication) TestSupport.app();
		// The counter is 1 because each test starts from fresh preferences.
		assertEquals(1, app.userpref.getShareCounter());
		assertEquals("1", app.tag_store.getValue("sharing"));

		// QQ gets the text and link when it is installed; Weibo, missing, gets the code's toast.
		ResolveInfo qq = new ResolveInfo();
		qq.activityInfo = new ActivityInfo();
		qq.activityInfo.packageName = "com.tencent.mobileqq";
		qq.activityInfo.name = "com.tencent.mobileqq.activity.JumpActivity";
		// The resolve info applies only to an intent with the same action and type, `ACTION_SEND`
		// of `text/plain`, which is how QQ is found installed; Weibo is never registered.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), qq);
		clickInDialog(main, "SHARE_APP", R.id.share_qq);
		Intent to_qq = TestSupport.nextStartedActivity(2000);
		assertEquals("com.tencent.mobileqq", to_qq.getPackage());
		// The share text comes before the link, hence `endsWith`.
		assertTrue(to_qq.getStringExtra(Intent.EXTRA_TEXT).endsWith("friends.html?referrer=" + uuid));
		clickInDialog(main, "SHARE_APP", R.id.share_weibo);
		assertEquals(main.getString(R.string.share_weibo_na), ShadowToast.getTextOfLatestToast());

		// Any other app: the system chooser with the text and the friends link.
		clickInDialog(main, "SHARE_APP", R.id.share_others);
		Intent chooser = TestSupport.nextStartedActivity(2000);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real send intent inside `EXTRA_INTENT`.
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.endsWith("http://dl.airapp.example/friends.html?referrer=" + uuid));
	}

	/** In the start command's graphics mode, where the screenshot is really decoded. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void shareScreenshotToFriends() {
		TestSupport.installWeChat();
		MainContentActivity main = startMain();

		// The screenshot is written to `share.png` in the external files directory before the
		// dialog offers targets.
		main.findViewById(R.id.button_screen).performClick();
		TestSupport.idleFor(200);
		assertTrue(new java.io.File(main.getExternalFilesDir(null), "share.png").length() > 0);
		clickInDialog(main, "SHARE_SCREEN", R.id.share_wechat);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
		// Friends mean `WXSceneSession`, as opposed to `WXSceneTimeline` for moments.
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
		Bitmap sent = BitmapFactory.decodeByteArray(image, 0, image.length);
		View screen = main.getWindow().getDecorView();
		// The image leaves out the status bar, so a 640-pixel window with a 24-pixel bar must give
		// a 616-pixel image.
		int bar = main.getResources().getDimensionPixelSize(main.getResources().getIdentifier("status_bar_height", "dimen", "android"));
		assertEquals(screen.getWidth(), sent.getWidth());
		assertEquals(screen.getHeight() - bar, sent.getHeight());
		assertTrue(req.message.thumbData.length > 0);
		// The application remembers which city's page was shared, taken from the page shown.
		assertEquals(main.cities.get(main.current_page).id, ((MainApplication) TestSupport.app()).share_city);
	}

	@Test
	public void withoutWeChatTheDialogSaysSo() {
		MainContentActivity main = startMain();
		// This is captured before the click, so `assertSame` proves no request was sent.
		BaseReq before = WXAPIFactory.getLastRequest();

		main.findViewById(R.id.button_share).performClick();
		TestSupport.idleFor(200);
		clickInDialog(main, "SHARE_APP", R.id.share_wechat);
		assertEquals(main.getString(R.string.share_wechat_na), ShadowToast.getTextOfLatestToast());
		assertSame(before, WXAPIFactory.getLastRequest());
	}
}
