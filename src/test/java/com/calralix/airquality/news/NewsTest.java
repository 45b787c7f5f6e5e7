/*
 * Robolectric tests of the news features: the main screen's news icon, the news cache, the article
 * list and article screen, and sharing an article to WeChat. setUp starts the local server and
 * presets the personalisation choices in the app's UserPreferences, which the article URL
 * assertions later read back. Some tests set system properties that change the server's news
 * answers and clear them in finally blocks, so later tests get the normal feed. Results are read
 * from views, Robolectric shadows and the last WeChat request.
 */
package com.calralix.airquality.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.MainContentActivity;
import com.calralix.airquality.R;
import com.calralix.airquality.TestSupport;
import com.calralix.airquality.utilities.UserPreferences;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * Link of the first article in the served feed; tapping row 0 must pass exactly this string,
	 * and the article and share checks build their expected URLs from it.
	 */
	static final String ARTICLE = "https://news.feedhost.example/article/104/";
	/**
	 * The application's own preferences, so the UUID and choices the activities use are the ones
	 * the assertions read.
	 */
	UserPreferences pref;

	@Before
	public void setUp() {
		// Started before any activity is built, since the screens fetch the feed from it.
		TestSupport.startServer();
		pref = ((MainApplication) TestSupport.app()).userpref;
		// what SplashActivity stores on a first launch
		pref.setPersonalisedChoices(new int[] {1, 1, 1, 1, 0});
	}

	@Test
	public void newsIconShowsOnlyWhenTheFeedChanged() throws Exception {
		// The first launch sees a feed it has not seen and shows the new icon; the second, with
		// the same feed, shows the plain one, so the check depends on state kept between launches.
		assertEquals(R.drawable.app_news_new, newsIconAtStart());
		assertEquals(R.drawable.app_news, newsIconAtStart());
		// a server error is no new feed
		System.setProperty("standin.server.news.down", "true");
		// Cleared in finally so a failing assertion cannot leave the server down for later tests.
		try {
			assertEquals(R.drawable.app_news, newsIconAtStart());
		} finally {
			System.clearProperty("standin.server.news.down");
		}
	}

	@Test
	public void cacheKeepsAMultiLineFeedAsServed() {
		NewsCache cache = new NewsCache(TestSupport.app());
		// Mixed \n and \r\n endings and a trailing newline: the assertion fails if the cache
		// rewrites or trims any line break.
		String feed = "[\n{\"id\":1}\r\n]\n";
		cache.cacheNewsContentPage(feed);
		assertEquals(feed, cache.getNewsContentPage());
	}

	@Test
	public void listShowsArticlesAndOpensOneWithTheAppsParameters() {
		NewsContentPageActivity page = Robolectric.buildActivity(NewsContentPageActivity.class).setup().get();
		ListView list = (ListView) page.findViewById(R.id.list_view);
		// The feed loads asynchronously; the assertion fails if the adapter does not reach the
		// four served articles within the time limit.
		assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getCount() == 4, 10000));
		String text = TestSupport.visibleText(list);
		// Each row shows title, summary and date on separate lines, with the newest article first.
		assertTrue(text, text.startsWith("PM2.5与AQI有何不同\n一文读懂空气质量指数。\n2024-04-20\n"));
		assertTrue(text, text.contains("如何挑选防霾口罩\n看懂KN95与N95的区别。\n2024-03-18\n"));

		list.performItemClick(list.getChildAt(0), 0, 0);
		// The tap must start an activity carrying the link in the URL extra.
		Intent open = TestSupport.nextStartedActivity(2000);
		assertEquals(ARTICLE, open.getStringExtra("URL"));
		NewsArticleActivity article = TestSupport.launch(open);
		// The article screen appends channel, the location (0.0 here), the choices set in setUp
		// joined by commas, platform, the user's UUID and version, in this order.
		assertEquals(ARTICLE + "?channel=15&lat=0.0&lng=0.0&pp=1,1,1,1,0&platform=android&uuid=" + pref.getUUID()
				+ "&version=1.6", loadedUrl(article));

		// a link that already has a query gets the parameters joined to it
		article = TestSupport.launch(articleIntent(ARTICLE + "?from=push"));
		assertTrue(loadedUrl(article), loadedUrl(article).startsWith(ARTICLE + "?from=push&channel=15&lat="));
	}

	@Test
	public void emptyFeedShowsAnEmptyList() {
		// Set before the activity is built, so its first fetch already sees an empty feed.
		System.setProperty("standin.server.news.empty", "true");
		try {
			NewsContentPageActivity page = Robolectric.buildActivity(NewsContentPageActivity.class).setup().get();
			// The spinner turning GONE marks the end of loading; the list must then be visible and
			// empty, and the screen must not close itself.
			assertTrue(TestSupport.idleUntil(
					() -> page.findViewById(R.id.loading_spin).getVisibility() == View.GONE, 10000));
			ListView list = (ListView) page.findViewById(R.id.list_view);
			assertEquals(View.VISIBLE, list.getVisibility());
			assertEquals(0, list.getAdapter().getCount());
			assertFalse(page.isFinishing());
		} finally {
			System.clearProperty("standin.server.news.empty");
		}
	}

	@Test
	public void shareSendsTheTitleAndLinkToWeChatOnce() {
		// Makes WeChat appear installed, so the dialog sends a request that getLastRequest
		// returns.
		TestSupport.installWeChat();
		NewsArticleActivity article = TestSupport.launch(articleIntent(ARTICLE));
		article.findViewById(R.id.button_share).performClick();
		// Lets the dialog fragment be added under its tag before it is looked up.
		TestSupport.idleFor(100);
		ShareArticleDialog dialog = (ShareArticleDialog) article.getSupportFragmentManager().findFragmentByTag("SHARE_ARTICLE");
		dialog.getView().findViewById(R.id.share_wechat).performClick();
		// The shared link is the article link plus a referrer holding the UUID; the title comes
		// from the TITLE extra set by articleIntent.
		String link = ARTICLE + "?referrer=" + pref.getUUID();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
		assertEquals("空气净化器使用指南", req.message.title);
		assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);

		// shown again, the dialog does not add a second referrer
		dialog.dismiss();
		TestSupport.idleFor(100);
		// The same dialog instance is shown again, so a link it altered on the first share would
		// appear here with a doubled referrer.
		dialog.show(article.getSupportFragmentManager(), "SHARE_ARTICLE");
		TestSupport.idleFor(100);
		dialog.getView().findViewById(R.id.share_moments).performClick();
		req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
		assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
	}

	private static Intent articleIntent(String url) {
		return new Intent(TestSupport.app(), NewsArticleActivity.class).putExtra("URL", url).putExtra("TITLE", "空气净化器使用指南");
	}

	private static String loadedUrl(NewsArticleActivity article) {
		// Reads the URL the activity passed to its WebView from Robolectric's shadow; no page
		// really loads.
		return shadowOf((WebView) article.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	/** Starts the main screen, waits for its news check and returns the news icon it then shows. */
	private static int newsIconAtStart() throws Exception {
		MainContentActivity main = Robolectric.buildActivity(MainContentActivity.class).setup().get();
		// fetching_news is private, so reflection reads it; its turning false marks the end of the
		// news check.
		Field fetching = MainContentActivity.class.getDeclaredField("fetching_news");
		fetching.setAccessible(true);
		assertTrue(TestSupport.idleUntil(() -> {
			try {
				return !fetching.getBoolean(main);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}, 10000));
		ImageView icon = (ImageView) main.findViewById(R.id.news_icon);
		// getCreatedFromResId gives the resource the drawable came from, comparable with
		// R.drawable ids.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}
}
