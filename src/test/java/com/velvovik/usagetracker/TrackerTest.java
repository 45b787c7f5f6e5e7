package com.velvovik.usagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calralix.airquality.SplashActivity;
import com.calralix.airquality.TestSupport;
import com.calralix.airquality.weather.WeatherPageActivity;
import com.velvovik.usagetracker.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.server.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

	@Before
	public void serverUp() {
		TestSupport.startServer();
	}

	/** Opens and leaves the weather detail screen, the way the user does. */
	private void visitWeatherPage() {
		Intent intent = new Intent(TestSupport.app(), WeatherPageActivity.class);
		intent.putExtra("CITY_NAME", "北京");
		intent.putExtra("WEATHER_DATA", "{\"data\":{\"weather\":{}}}");
		ActivityController<WeatherPageActivity> screen = Robolectric.buildActivity(WeatherPageActivity.class, intent).setup();
		screen.pause().stop().destroy();
	}

	/** Runs the SendService intents the tracker started, as the system would, waiting for each one's clean-up. */
	private void runSendService() {
		assertTrue(TestSupport.idleUntil(() -> shadowOf(TestSupport.app()).peekNextStartedService() != null, 5000));
		Intent started;
		while ((started = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
			if (new Intent(TestSupport.app(), SendService.class).getComponent().equals(started.getComponent())) {
				Robolectric.buildIntentService(SendService.class, started).create().handleIntent();
			}
			TestSupport.idleFor(500);
		}
	}

	/** "page|sending" of each row of a UsageTracker.db table. */
	private List<String> rows(String table, String pageColumn) {
		List<String> rows = new ArrayList<String>();
		SQLiteDatabase db = new DatabaseHelper(TestSupport.app()).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT " + pageColumn + ", sending FROM " + table, null);
		while (c.moveToNext()) rows.add(c.getString(0) + "|" + c.getInt(1));
		c.close();
		db.close();
		return rows;
	}

	private List<Map<String, String>> recordsSince(int count) {
		List<Map<String, String>> all = BackEnd.trackingRecords();
		return all.subList(count, all.size());
	}

	@Test
	public void leavingATrackedScreenStoresItsPageViewThenSendsIt() {
		int before = BackEnd.trackingRecords().size();
		visitWeatherPage();

		assertTrue(TestSupport.idleUntil(() -> rows("view", "page_name").size() == 1, 5000));
		assertEquals("[WeatherDetailPage|0]", rows("view", "page_name").toString());

		runSendService();
		assertEquals(0, rows("view", "page_name").size());
		List<Map<String, String>> sent = recordsSince(before);
		assertEquals(1, sent.size());
		assertEquals("WeatherDetailPage", sent.get(0).get("page"));
		assertTrue(Long.parseLong(sent.get(0).get("period")) >= 0);
		// session id: random tag, then the start's hour, minute and second
		assertTrue(sent.get(0).get("sid"), sent.get(0).get("sid").matches("\\d{7}-([01]\\d|2[0-3])[0-5]\\d[0-5]\\d-.+"));
	}

	@Test
	public void withTheServerDownRecordsStayAndAreSentLater() throws Exception {
		int before = BackEnd.trackingRecords().size();
		BackEnd.stop();
		try {
			visitWeatherPage();
			runSendService();
			UsageTracker.onEvent(TestSupport.app(), "StickerPage", "STICKER_ADD", 0);
			runSendService();
			assertEquals("[WeatherDetailPage|0]", rows("view", "page_name").toString());
			assertEquals("[StickerPage|0]", rows("event", "event_page").toString());
		} finally {
			BackEnd.start();
		}
		assertEquals(before, BackEnd.trackingRecords().size());

		visitWeatherPage();
		runSendService();
		UsageTracker.onEvent(TestSupport.app(), "StickerPage", "STICKER_DEL", 0);
		runSendService();

		assertEquals(0, rows("view", "page_name").size() + rows("event", "event_page").size());
		List<String> sent = new ArrayList<String>();
		for (Map<String, String> r : recordsSince(before)) sent.add(r.get("page") + ":" + r.get("event") + "=" + r.get("value"));
		sent.sort(null);
		assertEquals("[StickerPage:STICKER_ADD=0, StickerPage:STICKER_DEL=0, WeatherDetailPage:null=null, WeatherDetailPage:null=null]", sent.toString());
	}

	@Test
	public void eachEventIsSentWithItsOwnValueAsLogged() {
		int before = BackEnd.trackingRecords().size();
		UsageTracker.onEvent(TestSupport.app(), "StickerPage", "PHOTO_CREATED", "S1_2 & S3_1");
		UsageTracker.onEvent(TestSupport.app(), "StickerPage", "STICKER_ADD", null);
		assertTrue(TestSupport.idleUntil(() -> rows("event", "event_page").size() == 2, 5000));

		runSendService();
		assertEquals(0, rows("event", "event_page").size());
		List<String> sent = new ArrayList<String>();
		for (Map<String, String> r : recordsSince(before)) sent.add(r.get("event") + "=" + r.get("value"));
		assertEquals("[PHOTO_CREATED=S1_2 & S3_1, STICKER_ADD=null]", sent.toString());
	}

	@Test
	public void theStartSendsTheUserRecordWithTheDetectedPosition() {
		// a new process: no user record sent yet
		ReflectionHelpers.setStaticField(UsageTracker.class, "locationRequested", false);
		ReflectionHelpers.setStaticField(UsageTracker.class, "userDataSent", false);
		int before = BackEnd.trackingRecords().size();
		TestSupport.setLocation(31.23, 121.47, "上海", "上海");
		Intent launcher = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
		Robolectric.buildActivity(SplashActivity.class, launcher).setup();

		runSendService();
		List<Map<String, String>> sent = recordsSince(before);
		assertEquals(1, sent.size());
		Map<String, String> user = sent.get(0);
		assertEquals("31.23", user.get("lat"));
		assertEquals("121.47", user.get("lon"));
		assertEquals("1.6", user.get("version"));
		assertEquals("15", user.get("channel"));
		assertNotNull(user.get("did"));
		assertNotNull(user.get("uuid"));
	}
}
