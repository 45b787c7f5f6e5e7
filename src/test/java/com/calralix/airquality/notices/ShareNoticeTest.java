package com.calralix.airquality.notices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.TestSupport;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notice list for a city and day, reached by intent, and sharing one notice. */
@RunWith(RobolectricTestRunner.class)
public class ShareNoticeTest {

	static NoticeActivity open() {
		Intent intent = new Intent(TestSupport.app(), NoticeActivity.class);
		intent.putExtra("TYPE", NoticeActivity.TYPE_TOMORROW);
		intent.putExtra("CITY_ID", "beijing");
		intent.putExtra("CITY_NAME", "北京");
		return TestSupport.launch(intent);
	}

	@Test
	public void noticesListAndShareOne() {
		TestSupport.installWeChat();
		MainApplication app = (MainApplication) TestSupport.app();
		assertEquals(View.VISIBLE, open().findViewById(R.id.notice_empty_message).getVisibility());

		Notice notice = new Notice();
		notice.code = "N3";
		notice.desc = "【提醒】明天适合开窗！";
		notice.icon = R.drawable.notice_3;
		notice.icon_sq = R.drawable.notice_3_sq;
		notice.share_text = "北京明天空气好，记得开窗";
		app.notices.add(notice);
		NoticeActivity screen = open();
		assertEquals("北京" + screen.getString(R.string.notice_tomorrow), ((TextView) screen.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) screen.findViewById(R.id.notice_list);
		String text = TestSupport.visibleText(list);
		assertTrue(text, text.contains("[提醒] 明天适合开窗!"));

		list.performItemClick(null, 0, 0);
		TestSupport.idleFor(100);
		screen.getSupportFragmentManager().findFragmentByTag("SHARE_NOTICE").getView().findViewById(R.id.share_moments).performClick();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("http://dl.sharelink.example/moments.html?referrer=" + app.userpref.getUUID(), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals(notice.share_text, req.message.title);
		assertEquals("beijing", app.share_city);
		assertEquals("N3", app.share_sentence.id);
	}
}
