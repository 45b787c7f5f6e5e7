/*
 * Robolectric tests of push handling, from registration with the Xiaomi push service to what each
 * message type does when it arrives. Messages go to PushMessageReceiver.deliver with a topic and a
 * JSON body; push() requires one delivery and then idles the main looper so notifications and
 * stored preferences can be read back. Covered are PM2.5 updates for the located city, news
 * articles, filtered announcements, server domain changes and malformed bodies. The ongoing PM2.5
 * notification is also driven through the menu, a simulated reboot and a tap. Notifications are
 * looked up by the id constants of NotificationPanel, NewsNotification and TagBasedNotification in
 * the shadow NotificationManager.
 */
package com.calralix.airquality.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.calralix.airquality.CityPagerAdapter;
import com.calralix.airquality.FeedBackActivity;
import com.calralix.airquality.MainApplication;
import com.calralix.airquality.MainContentActivity;
import com.calralix.airquality.R;
import com.calralix.airquality.TestSupport;
import com.calralix.airquality.news.NewsArticleActivity;
import com.calralix.airquality.news.NewsContentPageActivity;
import com.calralix.airquality.news.NewsNotification;
import com.calralix.airquality.utilities.UserPreferences;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	static final String ARTICLE = "http://news.feedhost.example/article/103/";
	/**
	 * PM2.5 body for Shanghai: two periods, the first with average 87.9 at level 3 and a
	 * description, plus the city code. Tests build variants by string replace, such as another
	 * city code or the city key renamed.
	 */
	static final String PM25_SHANGHAI = "{\"data\":[{\"pm25_avg\":87.9,\"pm25_avg_level\":3,\"desc\":\"轻度污染\",\"display_name\":\"上午\"},"
			+ "{\"pm25_avg_level\":2,\"display_name\":\"下午\"}],\"city\":{\"code\":\"shanghai\",\"display_name\":\"上海\"}}";
	UserPreferences pref;

	@Before
	public void setUp() {
		TestSupport.startServer();
		pref = ((MainApplication) TestSupport.app()).userpref;
		pref.setPersonalisedChoices(new int[] {1, 1, 1, 1, 0});
		// located in Shanghai; the app registers with the push service as it starts
		pref.setLocationTag("shanghai");
		// Runs main-looper work queued so far, such as the registration, before any test reads its
		// results.
		TestSupport.idleFor(0);
	}

	@Test
	public void registrationSubscribesAllAndTheLocatedCityOnly() {
		// The registration id is checked only by its prefix.
		assertTrue(pref.getXiaomiRegId().startsWith("standin-"));
		// deliver gives 1 for the subscribed topics all and shanghai, and 0 for guangzhou.
		assertEquals(1, PushMessageReceiver.deliver(TestSupport.app(), "all", "{}"));
		assertEquals(1, PushMessageReceiver.deliver(TestSupport.app(), "shanghai", "{}"));
		// a topic the app never subscribed to brings nothing
		assertEquals(0, PushMessageReceiver.deliver(TestSupport.app(), "guangzhou", news("标题", ARTICLE)));
		TestSupport.idleFor(0);
		// Even a valid news body on the unsubscribed topic leaves nothing posted.
		assertEquals(0, manager().getActiveNotifications().length);
	}

	@Test
	public void ongoingNotificationFollowsTheMenuAndBootAndOpensItsCity() {
		ActivityController<MainContentActivity> controller = Robolectric.buildActivity(MainContentActivity.class).setup();
		MainContentActivity main = controller.get();
		// The main screen posts the ongoing notification for the located city, which may take a
		// while after setup.
		assertTrue(TestSupport.idleUntil(() -> posted(NotificationPanel.NOTIFICATION_BAR_ID) != null, 15000));
		assertTrue(text(posted(NotificationPanel.NOTIFICATION_BAR_ID)).contains("上海"));

		// The menu item turns the notification off, a reboot must not bring it back, and after
		// turning it on again the boot broadcast must post it, so the choice survives reboots.
		toggleFromMenu(main);
		assertNull(posted(NotificationPanel.NOTIFICATION_BAR_ID));
		reboot();
		assertNull(posted(NotificationPanel.NOTIFICATION_BAR_ID));
		toggleFromMenu(main);
		reboot();
		Notification n = posted(NotificationPanel.NOTIFICATION_BAR_ID);
		assertNotNull(n);

		// the user leaves the app on the first city, then taps the notification
		controller.pause().stop();
		// getSavedIntents lists what the PendingIntent would start; the last is the activity
		// opened.
		Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
		MainContentActivity opened = TestSupport.launch(tap[tap.length - 1]);
		ViewPager pager = (ViewPager) opened.findViewById(R.id.view_pager);
		// The tap opens the pager on Shanghai's page 1, records it as last viewed, and moves that
		// city's vertical pager to its page 1.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("shanghai", pref.getLastViewedCity());
		assertEquals(1, ((CityPagerAdapter) pager.getAdapter()).getFragment(1).vertical_pager.getCurrentItem());
	}

	@Test
	public void pushedPm25UpdateIsStoredAndReposted() {
		push("shanghai", PM25_SHANGHAI);
		NotificationData data = pref.getNotificationData();
		// 87.9 is stored as the string 87 without its fraction, and the first period's level 3
		// becomes the current level.
		assertEquals("87", data.pm25_value);
		assertEquals(3, data.pm25_level_now);
		String shown = text(posted(NotificationPanel.NOTIFICATION_BAR_ID));
		assertTrue(shown, shown.contains("上海") && shown.contains("87") && shown.contains("轻度污染"));

		// data for another city is dropped
		push("all", PM25_SHANGHAI.replace("\"shanghai\"", "\"beijing\"").replace("87.9", "20"));
		// The body with beijing as city and 20 as value must leave the stored 87 in place.
		assertEquals("87", pref.getNotificationData().pm25_value);
	}

	@Test
	public void pushedNewsOpensTheArticle() {
		push("all", news("滤网多久换一次？", ARTICLE));
		Notification n = posted(NewsNotification.NOTIFICATION_BAR_ID);
		assertEquals("滤网多久换一次？", shadowOf(n).getContentTitle());
		Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
		NewsArticleActivity article = TestSupport.launch(tap[tap.length - 1]);
		String url = shadowOf((WebView) article.findViewById(R.id.web_view)).getLastLoadedUrl();
		// The article opens with the app's parameters appended, beginning with channel.
		assertTrue(url, url.startsWith(ARTICLE + "?channel=15&"));

		// a second article pushed before the first is tapped: the notification opens the second
		push("all", news("口罩怎么选？", ARTICLE + "?p=2"));
		// The notification id is reused, so the second article replaces the first and its tap
		// carries the new URL.
		tap = shadowOf(posted(NewsNotification.NOTIFICATION_BAR_ID).contentIntent).getSavedIntents();
		assertEquals(ARTICLE + "?p=2", tap[tap.length - 1].getStringExtra("URL"));
	}

	@Test
	public void announcementShownOnlyWhenEveryFilterMatches() {
		// Each filter is a name and a value; the announcement is posted only when every filter
		// matches, here the version and whether the news list was read.
		String push = "{\"type\":\"NOTIFICATIONS\",\"title\":\"读过新闻的用户\",\"content\":\"谢谢\",\"filters\":"
				+ "[{\"name\":\"version\",\"value\":\"1.6\"},{\"name\":\"read_news\",\"value\":\"1\"}]}";
		push("all", push);
		// read_news is not set yet, so the second filter fails and nothing is posted.
		assertNull(posted(TagBasedNotification.NOTIFICATION_BAR_ID));

		// reading the news list sets the read_news tag
		Robolectric.buildActivity(NewsContentPageActivity.class).setup();
		push("all", push);
		Notification n = posted(TagBasedNotification.NOTIFICATION_BAR_ID);
		assertEquals("读过新闻的用户", shadowOf(n).getContentTitle());
		Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
		// Tapping the announcement opens the main screen.
		assertEquals(MainContentActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());
	}

	@Test
	public void serverSwitchMovesLaterRequests() {
		// Sent with a null topic; it replaces the main and prize servers stored in preferences.
		push(null, "{\"type\":\"UPDATE_DOMAIN\",\"primary_aq_domain\":\"https://api.pm-service.example:15443\","
				+ "\"secondary_aq_domain\":\"https://api.pm-service.example:15443\","
				+ "\"primary_prize_domain\":\"https://prize.aqservice.example:16443\"}");
		assertEquals("https://api.pm-service.example:15443", pref.getServer());
		assertEquals("https://prize.aqservice.example:16443", pref.getPrizeServer());

		// A feedback sent after the switch must reach the back end, checked through the feedback
		// it recorded.
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		((EditText) feedback.findViewById(R.id.feedback_text)).setText("switched");
		feedback.findViewById(R.id.button_send).performClick();
		assertTrue(TestSupport.idleUntil(() -> standin.server.BackEnd.feedback().contains("switched"), 10000));
	}

	@Test
	public void pushesMissingAFieldChangeNothing() {
		// Each body lacks a needed part: the news has no url, the announcement no filters, the
		// domain update has one domain only, the PM2.5 data has no city key, and the last is not
		// JSON.
		push("all", "{\"type\":\"NEWS_ARTICLE\",\"title\":\"t\",\"content\":\"c\"}");
		push("all", "{\"type\":\"NOTIFICATIONS\",\"title\":\"t\",\"content\":\"c\"}");
		push(null, "{\"type\":\"UPDATE_DOMAIN\",\"primary_aq_domain\":\"https://api.pm-service.example:15443\"}");
		push("shanghai", PM25_SHANGHAI.replace("\"city\"", "\"town\""));
		push("shanghai", "not json");
		// None may post a notification, change the default server or store PM2.5 data, though
		// push() asserts each was delivered.
		assertEquals(0, manager().getActiveNotifications().length);
		assertEquals("https://app.aqi-service.example:15443", pref.getServer());
		assertNull(pref.getNotificationData());

		// the app still takes the next push
		push("all", news("t", ARTICLE));
		assertNotNull(posted(NewsNotification.NOTIFICATION_BAR_ID));
	}

	private static String news(String title, String url) {
		// Built by concatenation without escaping, so title and url must not contain quotes or
		// backslashes.
		return "{\"type\":\"NEWS_ARTICLE\",\"title\":\"" + title + "\",\"content\":\"正文\",\"url\":\"" + url + "\"}";
	}

	private static void push(String topic, String content) {
		// Every push must be delivered once; idleFor(0) then runs the handling queued on the main
		// looper.
		assertEquals(1, PushMessageReceiver.deliver(TestSupport.app(), topic, content));
		TestSupport.idleFor(0);
	}

	private static void toggleFromMenu(MainContentActivity main) {
		main.findViewById(R.id.button_overflow).performClick();
		// The overflow menu is a popup window, reached through Robolectric's latest popup.
		shadowOf(TestSupport.app()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_notification).performClick();
	}

	private static void reboot() {
		// cancelAll clears the notifications as a restart would, so only the boot broadcast's
		// handling can bring the ongoing one back.
		manager().cancelAll();
		TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.idleFor(0);
	}

	private static NotificationManager manager() {
		return (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Notification posted(int id) {
		return shadowOf(manager()).getNotification(id);
	}

	/** The texts the notification's own layout shows. */
	private static String text(Notification n) {
		// The notification uses its own RemoteViews layout; applying it into a throwaway
		// FrameLayout inflates it so the texts can be read.
		return TestSupport.visibleText(n.contentView.apply(TestSupport.app(), new FrameLayout(TestSupport.app())));
	}
}
