/*
 * Robolectric tests of the prize screens, opened by explicit intents: the share screen with its
 * winners link and Moments share, and the registration web page. fetchStatus runs ATGetPrizeStatus
 * against the local server and waits for its success callback, which fills the prize fields of the
 * shared UserPreferences. The later screens and assertions read those fields, comparing share,
 * winner and register URLs with the stored values plus the user's UUID.
 */
package com.calralix.airquality.prize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.TestSupport;
import com.calralix.airquality.WebActivity;
import com.calralix.airquality.utilities.UserPreferences;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The prize screens, which nothing in the app opens: reached by intent. */
@RunWith(RobolectricTestRunner.class)
public class SharePrizeTest {
	/**
	 * Set when JUnit creates the test instance, from the app Robolectric provides for that test.
	 */
	MainApplication app = (MainApplication) TestSupport.app();
	UserPreferences pref = app.userpref;

	void fetchStatus() {
		TestSupport.startServer();
		// One-element array so the anonymous listener can set it; onFailed leaves it false, so the
		// wait ends and the assertion fails.
		boolean[] done = new boolean[1];
		ATGetPrizeStatus task = new ATGetPrizeStatus(app);
		task.setOnFinishListener(new ATGetPrizeStatus.OnFinishListener() {
			public void onSuccessful() { done[0] = true; }
			public void onFailed() { }
		});
		task.execute();
		assertTrue(TestSupport.idleUntil(() -> done[0], 10000));
	}

	@Test
	public void prizeShareScreenSharesToMomentsAndOpensWinners() throws Exception {
		TestSupport.installWeChat();
		fetchStatus();
		// No prize won: nothing waits for registration.
		assertEquals(0, pref.prizeWon());
		assertTrue(pref.hasPrizeRegistered());
		// Starts as the chat scene, so the later check shows the share screen switched it to
		// Moments.
		app.share_type = SendMessageToWX.Req.WXSceneSession;

		Intent intent = new Intent(app, PrizeShareActivity.class);
		intent.putExtra("CITY_ID", "beijing");
		intent.putExtra("SENTENCE_ID", "S1");
		intent.putExtra("ICON", R.drawable.pm25_lv1);
		PrizeShareActivity screen = TestSupport.launch(intent);
		// With no visits to the share link the friend count reads 0.
		assertEquals("0", ((TextView) screen.findViewById(R.id.prize_current_count)).getText().toString());
		File page = new File(screen.getExternalFilesDir(null), PrizeShareActivity.CACHE_FILE);
		// The screen writes the fetched prize page to CACHE_FILE in its external files directory;
		// the test waits for the file and looks for a known phrase.
		assertTrue(TestSupport.idleUntil(page::exists, 10000));
		assertTrue(new String(Files.readAllBytes(page.toPath()), "UTF-8").contains("好友红包"));

		// The winner list button the panel gets once laid out.
		ViewGroup panel = (ViewGroup) screen.findViewById(R.id.prize_awards_panel);
		// A size is given so the panel lays out its children; its last child is then clicked.
		panel.layout(0, 0, 800, 160);
		panel.getChildAt(panel.getChildCount() - 1).performClick();
		Intent winners = TestSupport.nextStartedActivity(2000);
		assertEquals(WebActivity.class.getName(), winners.getComponent().getClassName());
		WebActivity web = TestSupport.launch(winners);
		assertEquals(web.getString(R.string.prize_awardees), ((TextView) web.findViewById(R.id.title)).getText().toString());
		// The winners page is the winner URL from preferences with the UUID as its query.
		assertEquals(pref.getWinnerURL() + "?uuid=" + pref.getUUID(), shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

		screen.findViewById(R.id.button_prize_share).performClick();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals(pref.getShareURL() + "?referrer=" + pref.getUUID(), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals(pref.getShareText(), req.message.title);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, app.share_type);
		// After sharing, the screen finishes itself.
		assertTrue(screen.isFinishing());

		// A prize server that answers with an error leaves the cached page, due again next time.
		pref.resetPrizeInfoUpdatedTime();
		// The reset makes prize info due again, and the appended path sends the refetch to an
		// address that answers with an error.
		pref.setServers(pref.getPrimaryServer(), pref.getSecondaryServer(), pref.getPrizeServer() + "/moved");
		WebView again = (WebView) TestSupport.launch(intent).findViewById(R.id.prize_webview);
		assertTrue(TestSupport.idleUntil(() -> shadowOf(again).getLastLoadedUrl() != null, 10000));
		assertTrue(new String(Files.readAllBytes(page.toPath()), "UTF-8").contains("好友红包"));
		// The failed fetch keeps the earlier page file and leaves the update still due.
		assertTrue(pref.shouldUpdatePrizeInfo());
	}

	@Test
	public void prizeRegisterMarksRegisteredOnSuccessPage() throws Exception {
		TestSupport.startServer();
		// Three friends open the user's share link, so this week's prize is won.
		for (int i = 0; i < 3; i++) {
			// Each stream is closed at once; only the request with the UUID as referrer matters.
			InputStream in = new URL("http://dl.downloads.example/prize.html?referrer=" + pref.getUUID()).openStream();
			in.close();
		}
		fetchStatus();
		assertEquals(1, pref.prizeWon());
		assertFalse(pref.hasPrizeRegistered());

		PrizeRegisterActivity screen = TestSupport.launch(new Intent(app, PrizeRegisterActivity.class));
		WebView web = (WebView) screen.findViewById(R.id.prize_webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// The register URL already has a query, so the UUID is joined with &.
		assertEquals(pref.getRegisterURL() + "&uuid=" + pref.getUUID(), url);
		// Finishing the register page itself does not mark registration; only the success path on
		// the prize server does.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertFalse(pref.hasPrizeRegistered());
		String success = pref.getPrizeServer() + "/main/prize_register_success";
		shadowOf(web).getWebViewClient().onPageFinished(web, success);
		assertTrue(pref.hasPrizeRegistered());
	}

	@Test
	public void prizeRegisterOverlayCoversOnlyLoadingPages() {
		// The register activity of this package and that of the parent package must behave alike.
		for (Class<?> c : new Class<?>[] { PrizeRegisterActivity.class, com.calralix.airquality.PrizeRegisterActivity.class }) {
			Activity screen = TestSupport.launch(new Intent(app, c));
			WebView web = (WebView) screen.findViewById(R.id.prize_webview);
			WebViewClient client = shadowOf(web).getWebViewClient();
			View overlay = screen.findViewById(R.id.loading_screen);
			String url = shadowOf(web).getLastLoadedUrl();
			client.onPageFinished(web, url);
			// An image the page loads afterwards leaves it uncovered; the next page is covered again.
			client.onLoadResource(web, pref.getPrizeServer() + "/lazy.png");
			assertEquals(View.GONE, overlay.getVisibility());
			// Starting a page shows the overlay again.
			client.onPageStarted(web, url, null);
			assertEquals(View.VISIBLE, overlay.getVisibility());
		}
	}
}
