package com.calralix.airquality.prize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.MainContentActivity;
import com.calralix.airquality.R;
import com.calralix.airquality.ShareTest;
import com.calralix.airquality.TestSupport;
import com.calralix.airquality.utilities.UserPreferences;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The red-pocket store and the reward items, opened from the main screen's bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class ShareStoreTest {

	static MainContentActivity startWithItems() {
		TestSupport.installWeChat();
		MainContentActivity main = ShareTest.startMain();
		UserPreferences pref = ((MainApplication) TestSupport.app()).userpref;
		assertTrue(TestSupport.idleUntil(pref::isShareItemsAvailable, 10000));
		return main;
	}

	static SendMessageToWX.Req clickItem(ShareItemsActivity items, int position) {
		BaseReq before = WXAPIFactory.getLastRequest();
		ListView list = (ListView) items.findViewById(R.id.item_list);
		list.performItemClick(null, position, position);
		assertTrue(TestSupport.idleUntil(() -> WXAPIFactory.getLastRequest() != before, 10000));
		return (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
	}

	@Test
	public void storeTabsButtonsAndRefreshAfterShare() {
		MainContentActivity main = startWithItems();
		MainApplication app = (MainApplication) TestSupport.app();

		main.findViewById(R.id.bottom_redpocket).performClick();
		StoreActivity store = TestSupport.launch(TestSupport.nextStartedActivity(2000));
		String text = TestSupport.visibleText(store.findViewById(R.id.view_pager));
		assertTrue(text, text.contains(store.getString(R.string.store_share_count, 0)));

		store.findViewById(R.id.tab_activities).performClick();
		TestSupport.idleFor(100);
		assertEquals(1, ((ViewPager) store.findViewById(R.id.view_pager)).getCurrentItem());
		WebView page = (WebView) store.findViewById(R.id.activities_webview);
		assertEquals(app.userpref.getPrizeServer() + "/main/prize_info?uuid=" + app.userpref.getUUID(), shadowOf(page).getLastLoadedUrl());

		store.findViewById(R.id.button_taobao).performClick();
		Intent taobao = TestSupport.nextStartedActivity(2000);
		assertEquals(Uri.parse("http://shop.m.taobao.com/shop/shopIndex.htm?shop_id=10000000"), taobao.getData());
		assertEquals("1", app.tag_store.getValue("taobao"));

		// The store's share button opens the reward items; a finished share refreshes the store.
		store.findViewById(R.id.button_store_share).performClick();
		Intent open = TestSupport.nextStartedActivity(2000);
		ShareItemsActivity items = TestSupport.launch(open);
		clickItem(items, 0);
		TestSupport.launch(TestSupport.nextStartedActivity(2000));
		store.findViewById(R.id.tab_redpocket).performClick();
		TestSupport.idleFor(100);
		text = TestSupport.visibleText(store.findViewById(R.id.view_pager));
		assertTrue(text, text.contains(store.getString(R.string.store_share_count, 1)));
	}

	/** In the start command's graphics mode, where the kept image is really decoded. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void rewardItemsShareImageAndLink() {
		MainContentActivity main = startWithItems();
		String uuid = ((MainApplication) TestSupport.app()).userpref.getUUID();

		main.findViewById(R.id.bottom_share).performClick();
		ShareItemsActivity items = TestSupport.launch(TestSupport.nextStartedActivity(2000));

		// The image item is downloaded from the back-end, kept, and shared to Moments.
		SendMessageToWX.Req image = clickItem(items, 1);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, image.scene);
		byte[] data = ((WXImageObject) image.message.mediaObject).imageData;
		Bitmap sent = BitmapFactory.decodeByteArray(data, 0, data.length);
		// the back-end's 480-pixel square image
		assertEquals(480, sent.getWidth());
		assertEquals(480, sent.getHeight());
		assertEquals(1, items.getFilesDir().listFiles((d, n) -> n.endsWith(".jpg")).length);

		// The link item goes as a card with its icon and the user's referrer.
		SendMessageToWX.Req link = clickItem(items, 0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, link.scene);
		assertEquals("http://dl.sharehub.example/friends.html?referrer=" + uuid + "&link=1", ((WXWebpageObject) link.message.mediaObject).webpageUrl);
		assertEquals(items.share_items.get(0).content, link.message.title);
		assertTrue(link.message.thumbData.length > 0);
	}

	/** An image the back-end no longer has is not kept, so a later tap downloads it again. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void rewardImageThatFailsToDownloadIsNotKept() {
		TestSupport.installWeChat();
		TestSupport.startServer();
		MainApplication app = (MainApplication) TestSupport.app();
		app.userpref.setShareItems("[{\"type\":2,\"rank\":2,\"url\":\"http://dl.sharehub.example/moments.html\","
				+ "\"content\":\"PM2.5\",\"image\":\"http://dl.prizeapp.example/img/atlantis-2.jpg\"}]");
		ShareItemsActivity items = TestSupport.launch(new Intent(app, ShareItemsActivity.class).putExtra("CITY_ID", "beijing"));
		ListView list = (ListView) items.findViewById(R.id.item_list);
		for (int i = 0; i < 2; i++) {
			list.performItemClick(null, 0, 0);
			assertTrue(TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
			assertFalse(new File(items.getFilesDir(), "atlantis-2.jpg").exists());
		}
	}
}
