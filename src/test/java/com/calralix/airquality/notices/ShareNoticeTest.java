/*
 * Robolectric tests of the notice icons on Beijing's city page, the NoticeActivity list they open,
 * and sharing a notice to WeChat Moments. The main test reads the city data the app cached from
 * the local server and derives from it which of the three days have notices. It then checks each
 * icon row, the opened screen and the WeChat request against that data rather than fixed values.
 * The other test runs offline and expects every notice row hidden and empty. ROWS, TYPES and
 * TITLES are parallel arrays indexed by day, 0 for today to 2 for the day after.
 */
package com.calralix.airquality.notices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calralix.airquality.CityInfoFragment;
import com.calralix.airquality.Helper;
import com.calralix.airquality.MainApplication;
import com.calralix.airquality.MainContentActivity;
import com.calralix.airquality.R;
import com.calralix.airquality.TestSupport;
import com.calralix.airquality.config.ConfigFile;
import com.calralix.airquality.utilities.DataCache;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A day's notices on the city page, the list they open, and sharing one notice. */
@RunWith(RobolectricTestRunner.class)
public class ShareNoticeTest {
	/** Today on the current panel, then tomorrow and the day after on the forecast panel. */
	static final int[] ROWS = {R.id.notice_panel, R.id.notice_panel_1, R.id.notice_panel_2};
	/**
	 * TYPE extra expected when the row at the same index is tapped.
	 */
	static final int[] TYPES = {NoticeActivity.TYPE_TODAY, NoticeActivity.TYPE_TOMORROW, NoticeActivity.TYPE_DAYAFTER};
	/**
	 * Title resources NoticeActivity shows after the city name, by the same day index.
	 */
	static final int[] TITLES = {R.string.notice_today, R.string.notice_tomorrow, R.string.notice_dayafter};

	/** The main screen of an app started before, located in Beijing. */
	static MainContentActivity openMain() {
		MainApplication app = (MainApplication) TestSupport.app();
		// Written before launch so the activity reads them as it is created.
		app.userpref.setPersonalisedChoices(ConfigFile.DEFAULT_PERSONALISATION);
		app.userpref.setLocationTag("beijing");
		return TestSupport.launch(new Intent(app, MainContentActivity.class));
	}

	static View beijingPage(MainContentActivity main) {
		// Finds the CityInfoFragment whose CITY_ID argument is beijing; null if none was added,
		// which makes the callers' findViewById throw.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof CityInfoFragment && "beijing".equals(f.getArguments().getString("CITY_ID"))) return f.getView();
		}
		return null;
	}

	@Test
	public void cityPageIconsOpenTheDaysNoticesAndShareOne() throws Exception {
		TestSupport.startServer();
		TestSupport.installWeChat();
		MainApplication app = (MainApplication) TestSupport.app();
		MainContentActivity main = openMain();
		DataCache cache = new DataCache(app);
		// Waits up to 20000 for Beijing's cached data and the loading screen to go; the idle after
		// it lets the page build its notice rows.
		assertTrue(TestSupport.idleUntil(() -> cache.shouldLoadCache("beijing")
				&& main.findViewById(R.id.loading_screen).getVisibility() == View.GONE, 20000));
		TestSupport.idleFor(300);
		// Today's notices are under current.notices, tomorrow's and the next day's under
		// predictions.data[0] and [1].
		JSONObject city = new JSONObject(cache.getCachedCityInfo("beijing")).getJSONObject("data").getJSONObject("beijing");
		JSONArray predictions = city.getJSONObject("predictions").getJSONArray("data");
		JSONArray[] days = {city.getJSONObject("current").getJSONArray("notices"),
				predictions.getJSONObject(0).getJSONArray("notices"), predictions.getJSONObject(1).getJSONArray("notices")};

		// One icon per notice of each day, and none (the row hidden) for a day without notices.
		View page = beijingPage(main);
		// day keeps -1 until the first day with notices; with notices only tomorrow and the day
		// after, the loop sets it to 1 and leaves it there.
		int day = -1;
		for (int k = 0; k < 3; k++) {
			View row = page.findViewById(ROWS[k]);
			assertEquals("day " + k, days[k].length(), ((ViewGroup) row).getChildCount());
			assertEquals("day " + k, days[k].length() > 0 ? View.VISIBLE : View.GONE, row.getVisibility());
			if (days[k].length() > 0) {
				// Only the first icon is compared: it must be the circular icon Helper maps from
				// the first notice's icon name.
				int icon = shadowOf(((ImageView) ((ViewGroup) row).getChildAt(0)).getDrawable()).getCreatedFromResId();
				assertEquals(Helper.getCircularNoticeIcon(days[k].getJSONObject(0).getString("icon")), icon);
				if (day < 0) day = k;
			}
		}
		// The back-end's data gives Beijing notices on one of the three days at every hour of the week.
		assertTrue(day >= 0);
		JSONObject first = days[day].getJSONObject(0);

		// taps come more than a second after the start, as on a phone
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		page.findViewById(ROWS[day]).performClick();
		Intent started = TestSupport.nextStartedActivity(2000);
		assertEquals(NoticeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(TYPES[day], started.getIntExtra("TYPE", -1));
		assertEquals("beijing", started.getStringExtra("CITY_ID"));
		// A controller built from the started intent so the same screen can be recreated later.
		ActivityController<NoticeActivity> controller = Robolectric.buildActivity(NoticeActivity.class, started).setup();
		NoticeActivity screen = controller.get();
		// The title is the city's display name followed by the day's title string.
		assertEquals("北京" + screen.getString(TITLES[day]), ((TextView) screen.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) screen.findViewById(R.id.notice_list);
		assertEquals(days[day].length(), list.getAdapter().getCount());
		String text = TestSupport.visibleText(list);
		// stringFilter is applied to the expected description so it matches the text the list
		// shows.
		assertTrue(text, text.contains(NoticeActivity.stringFilter(first.getString("desc"))));

		// A null view is enough here; tapping row 0 opens the share dialog under tag SHARE_NOTICE.
		list.performItemClick(null, 0, 0);
		TestSupport.idleFor(100);
		screen.getSupportFragmentManager().findFragmentByTag("SHARE_NOTICE").getView().findViewById(R.id.share_moments).performClick();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		// Moments sharing sends a fixed page with the UUID as referrer, titled with the notice's
		// share_text, and stores the city and notice code in the application fields.
		assertEquals("http://dl.sharelink.example/moments.html?referrer=" + app.userpref.getUUID(), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals(first.getString("share_text"), req.message.title);
		assertEquals("beijing", app.share_city);
		assertEquals(first.getString("code"), app.share_sentence.id);

		// Turned with the dialog open, both the dialog and the older one of the same name come back.
		Notice notice = app.notices.get(0);
		com.calralix.airquality.ShareNoticeDialog.newInstance(notice, "beijing", "北京", "").show(screen.getSupportFragmentManager(), "OLD");
		TestSupport.idleFor(100);
		// recreate simulates a configuration change; both dialogs must rebuild from saved state
		// and show the same description.
		screen = controller.recreate().get();
		TestSupport.idleFor(100);
		for (String tag : new String[] {"SHARE_NOTICE", "OLD"}) {
			View dialog = screen.getSupportFragmentManager().findFragmentByTag(tag).getView();
			assertEquals(notice.desc, ((TextView) dialog.findViewById(R.id.notice_desc)).getText().toString());
		}
		// Cleared so that the assertion after the click proves the restored dialog sets it again
		// from its own state.
		app.share_city = null;
		screen.getSupportFragmentManager().findFragmentByTag("SHARE_NOTICE").getView().findViewById(R.id.share_moments).performClick();
		assertEquals(first.getString("share_text"), ((SendMessageToWX.Req) WXAPIFactory.getLastRequest()).message.title);
		assertEquals("beijing", app.share_city);
	}

	@Test
	public void dataWithoutNoticesShowsNoIcons() {
		// Offline the city data has no notices, so all three rows must be GONE with no icons.
		TestSupport.offline();
		View page = beijingPage(openMain());
		for (int row : ROWS) {
			assertEquals(View.GONE, page.findViewById(row).getVisibility());
			assertEquals(0, ((ViewGroup) page.findViewById(row)).getChildCount());
		}
	}
}
