/*
 * Drives the app's activities under Robolectric against the BackEnd that TestSupport starts before
 * each test. The tests cover the splash-to-main start, the city pages and swipes, refresh
 * throttling, the daily campaign and launch report, the update prompt and APK download, and the
 * cache when answers are late or fail. Every test works through the one UserPreferences object
 * held by MainApplication, so a value a test stores is the value the activities it starts will
 * read. Background answers are awaited with TestSupport.idleUntil and idleFor before anything is
 * asserted.
 */
package com.calralix.airquality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calralix.airquality.config.ConfigFile;
import com.calralix.airquality.update.APKDownloadService;
import com.calralix.airquality.utilities.DataCache;
import com.calralix.airquality.utilities.Helper;
import com.calralix.airquality.utilities.UserPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.BackEnd;

/** The start and the main screen against the replacement back-end. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * The application's own preferences object, taken in setUp rather than built anew, so the
	 * activities and the test see the same values.
	 */
	UserPreferences pref;

	@Before
	public void setUp() {
		// The server runs before anything reads its address. The fixed position makes the nearest
		// city predictable, and the online test expects it to be "shanghai".
		TestSupport.startServer();
		TestSupport.setLocation(31.2304, 121.4737, "上海", "上海");
		pref = ((MainApplication) TestSupport.app()).userpref;
	}

	/**
	 * Launches the splash screen through the package's launcher intent, as a home screen would. It
	 * then waits for the next activity, which must be personalisation for a new user, and opens
	 * the main screen directly instead of completing personalisation.
	 */
	private MainContentActivity startToMainScreen() {
		Intent launcher = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
		Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		// The splash screen may take up to 35 s to move on.
		Intent next = TestSupport.nextStartedActivity(35000);
		assertNotNull(next);
		// A new user is asked for the personalisation first.
		assertEquals(PersonalisationActivity.class.getName(), next.getComponent().getClassName());
		return TestSupport.launch(new Intent(TestSupport.app(), MainContentActivity.class));
	}

	/** The main screen of an app that has been started before. */
	private MainContentActivity openMain() {
		// With choices already stored, the main screen opens without the new-user path that
		// startToMainScreen takes.
		pref.setPersonalisedChoices(ConfigFile.DEFAULT_PERSONALISATION);
		return TestSupport.launch(new Intent(TestSupport.app(), MainContentActivity.class));
	}

	/**
	 * Polls the window's visible text for up to 15 s and returns the whole text even if the
	 * expected string never appears, so callers can check several values against one snapshot and
	 * use it as the failure message.
	 */
	private String waitForText(MainContentActivity main, String expected) {
		View root = main.getWindow().getDecorView();
		TestSupport.idleUntil(() -> TestSupport.visibleText(root).contains(expected), 15000);
		return TestSupport.visibleText(root);
	}

	/**
	 * The cached city answer is JSON whose data object is keyed by city id; this returns that
	 * city's object.
	 */
	private static JSONObject cityData(String id) throws Exception {
		String body = new DataCache(TestSupport.app()).getCachedCityInfo(id);
		return new JSONObject(body).getJSONObject("data").getJSONObject(id);
	}

	@Test
	public void onlineStartFollowsNearestCityAndShowsItsDataAndForecast() throws Exception {
		MainContentActivity main = startToMainScreen();

		// The nearest city leads the followed cities and is the push topic.
		assertEquals("shanghai", main.cstore.getCitySequence().get(0));
		assertEquals("shanghai", pref.getLocationTag());
		assertTrue(TestSupport.app().getSharedPreferences("mipush.standin", Context.MODE_PRIVATE)
				.getStringSet("topics", null).contains("shanghai"));
		assertTrue(pref.prizeEnabled());

		// shouldLoadCache turning true for the city is the sign that the server's answer has been
		// stored.
		TestSupport.idleUntil(() -> new DataCache(TestSupport.app()).shouldLoadCache("shanghai"), 15000);
		JSONObject current = cityData("shanghai").getJSONObject("current");
		// The server's answer replaces the bundled data, which is from another day.
		String text = waitForText(main, Helper.getDateString(main.getResources(), current.getString("timestamp")));
		assertTrue(text, text.contains(current.getString("weather_text")));
		// The cast truncates, so a reading of 35.7 is looked for as "35".
		assertTrue(text, text.contains(Integer.toString((int) current.getDouble("pm25_avg"))));
		// The first entry of predictions.data is the day the forecast panel shows first.
		JSONObject tomorrow = cityData("shanghai").getJSONObject("predictions").getJSONArray("data").getJSONObject(0);
		assertTrue(text, text.contains(Integer.toString((int) tomorrow.getDouble("pm25_avg"))));

		// Swiping to the next followed city shows its own data.
		main.view_pager.setCurrentItem(1);
		// The second city's id is read from the screen's own list, so the test does not depend on
		// which city follows the nearest one.
		String second = main.cities.get(1).id;
		TestSupport.idleUntil(() -> new DataCache(TestSupport.app()).shouldLoadCache(second), 15000);
		JSONObject second_current = cityData(second).getJSONObject("current");
		String date = Helper.getDateString(main.getResources(), second_current.getString("timestamp"));
		// Only page 1's fragment view is searched, so text from another page in the window cannot
		// satisfy the check.
		View page = main.pager_adapter.getFragment(1).getView();
		TestSupport.idleUntil(() -> TestSupport.visibleText(page).contains(date), 15000);
		String page_text = TestSupport.visibleText(page);
		assertTrue(page_text, page_text.contains(date) && page_text.contains(second_current.getString("weather_text")));
	}

	/** A finger dragged across the city pager over the current city page, as the window hands it on. */
	private static void swipe(View pager, float from, float to) {
		// Every event shares the down time t. Ten moves follow at 20 ms intervals, evenly spaced
		// between from and to, and the up comes at t+220. With from=900 and to=100, the moves fall
		// at 820, 740 and so on down to 100. Idling 300 ms lets the pager settle before the caller
		// reads its current item.
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, to, y, 0));
		TestSupport.idleFor(300);
	}

	@Test
	public void sidewaysSwipeOverAnyPanelChangesCity() {
		MainContentActivity main = openMain();
		// The idle lets layout give the pager a width, since the swipe points are fractions of it.
		TestSupport.idleFor(500);
		float w = main.view_pager.getWidth();
		for (int panel = 0; panel < 2; panel++) {
			// Panels 0 and 1 of the first city are tried in turn, set without smooth scrolling.
			// After the swipe, the next city must show the same panel.
			main.pager_adapter.getFragment(0).vertical_pager.setCurrentItem(panel, false);
			TestSupport.idleFor(100);
			swipe(main.view_pager, w * 0.9f, w * 0.1f);
			assertEquals("panel " + panel, 1, main.view_pager.getCurrentItem());
			assertEquals(panel, main.pager_adapter.getFragment(1).vertical_pager.getCurrentItem());
			swipe(main.view_pager, w * 0.1f, w * 0.9f);
			assertEquals("panel " + panel, 0, main.view_pager.getCurrentItem());
		}
	}

	@Test
	public void refreshReloadsOnlyWhenDataIsOlderThanHalfAnHour() {
		MainContentActivity main = openMain();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		// The stamp is written in the same text format that the preferences parse. commit is
		// synchronous, so the value is in place before the click.
		String recent = f.format(new Date(System.currentTimeMillis() - 5 * 60000));
		TestSupport.app().getSharedPreferences(UserPreferences.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString("LAST_UPDATE_TIME", recent).commit();

		main.findViewById(R.id.button_refresh).performClick();
		TestSupport.idleFor(100);
		// A refresh on 5-minute-old data still shows the loading screen briefly, but it must leave
		// the stamp at 5 minutes, meaning no reload took place.
		assertEquals(View.VISIBLE, main.findViewById(R.id.loading_screen).getVisibility());
		assertTrue(TestSupport.idleUntil(() -> main.findViewById(R.id.loading_screen).getVisibility() == View.GONE, 5000));
		assertEquals(5, pref.getMinutesSinceLastUpdate());

		String old = f.format(new Date(System.currentTimeMillis() - 40 * 60000));
		TestSupport.app().getSharedPreferences(UserPreferences.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString("LAST_UPDATE_TIME", old).commit();
		main.findViewById(R.id.button_refresh).performClick();
		// Right after the click on 40-minute-old data, the stamp is already renewed to 0 minutes.
		assertEquals(0, pref.getMinutesSinceLastUpdate());
	}

	@Test
	public void campaignShowsAtMostOnceADayAndLaunchIsReported() {
		pref.setPersonalisedChoices(ConfigFile.DEFAULT_PERSONALISATION);
		int[] campaigns = new int[3];
		for (int i = 0; i < 3; i++) {
			// Each pass starts a fresh main screen on the same stored preferences, as three starts
			// on one day would.
			Robolectric.buildActivity(MainContentActivity.class).setup();
			// Waits until the campaign id differs from "0", the value the test treats as no answer
			// recorded yet.
			TestSupport.idleUntil(() -> pref.getLastCampaignUUID().compareTo("0") != 0, 10000);
			TestSupport.idleFor(500);
			Intent started;
			// Draining the whole queue means each pass counts only what its own start opened.
			while ((started = shadowOf(TestSupport.app()).getNextStartedActivity()) != null) {
				if (started.getComponent().getClassName().equals(CampaignActivity.class.getName())) campaigns[i]++;
			}
		}
		// The first answer is only recorded; the next start shows it; later ones that day don't.
		assertEquals(0, campaigns[0]);
		assertEquals(1, campaigns[1]);
		assertEquals(0, campaigns[2]);
		// Reported once: later starts within 15 minutes are not new launches.
		int reports = 0;
		// Only reports carrying this install's UUID are counted.
		for (String uuid : BackEnd.launchReports()) if (uuid.equals(pref.getUUID())) reports++;
		assertEquals(1, reports);
	}

	@Test
	public void updatePromptDownloadsTheNamedApk() throws Exception {
		openMain();
		// The update offer comes from the start-time answer, so the test waits for the dialog to
		// appear.
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleFor(100);

		// Robolectric only records started services, so the test takes the intent and runs
		// APKDownloadService itself, with flags 0 and start id 1.
		Intent service = shadowOf(TestSupport.app()).getNextStartedService();
		assertEquals(APKDownloadService.class.getName(), service.getComponent().getClassName());
		assertEquals(pref.getAPKUpdateURL(), service.getStringExtra("APK_URL"));
		Robolectric.buildService(APKDownloadService.class, service).create().startCommand(0, 1);
		// A one-element array lets the lambda hand back the intent it took from the queue.
		Intent[] install = new Intent[1];
		assertTrue(TestSupport.idleUntil(() -> (install[0] = shadowOf(TestSupport.app()).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(install[0].getAction()), 10000));
		assertTrue(new File(TestSupport.app().getExternalFilesDir(null), "update.apk").length() > 0);
		// The download is opened with the APK MIME type so the system installer handles it.
		assertEquals("application/vnd.android.package-archive", install[0].getType());
	}

	@Test
	public void forcedUpdateHoldsOnNewerAndroidReleases() {
		// This device runs Android 15, newer than the 4.0 the update needs; 1.10 comes after 1.6.
		pref.setAPKNewVersion("1.10");
		pref.setForceUpdateVersion("1.10");
		pref.setNewAPKSDKVersion("4.0");
		assertTrue(pref.hasForceUpdate());
		// The base package's older UserPreferences, built fresh, must give the same answer, so it
		// reads the values the newer class stored.
		assertTrue(new com.calralix.airquality.UserPreferences(TestSupport.app()).hasForceUpdate());
		pref.setNewAPKSDKVersion("16.0");
		assertFalse(pref.hasForceUpdate());
	}

	@Test
	public void olderHelpersReadAnEmptyAddressAndTheLevelSixColour() {
		// The older UserLocation and Helper classes are used directly. An empty address must come
		// back empty, and level 6 must map to the lv6 one-hour text colour.
		com.calralix.airquality.UserPreferences old = new com.calralix.airquality.UserPreferences(TestSupport.app());
		com.calralix.airquality.UserLocation location = new com.calralix.airquality.UserLocation();
		location.city = "上海";
		location.province = "上海";
		location.address = "";
		old.setUserLocation(location);
		assertEquals("", old.getUserLocation().address);

		android.content.res.Resources res = TestSupport.app().getResources();
		assertEquals(res.getColor(R.color.pm25_lv6_1hr_text), com.calralix.airquality.Helper.getPM25OneHourTextColor(res, 6));
	}

	@Test
	public void shareItemsFetchedAtStartOpenFromTheBottomBar() {
		MainContentActivity main = openMain();
		// Waits for the start-time fetch of share items. The empty loop after it drains what the
		// start opened, so the next started activity is the one from the click.
		assertTrue(TestSupport.idleUntil(() -> pref.isShareItemsAvailable(), 10000));
		TestSupport.idleFor(300);
		while (shadowOf(TestSupport.app()).getNextStartedActivity() != null) { }
		main.findViewById(R.id.bottom_share).performClick();
		Intent started = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals("com.calralix.airquality.prize.ShareItemsActivity", started.getComponent().getClassName());
		// The share screen receives the id of the city currently shown.
		assertEquals(main.cities.get(main.current_page).id, started.getStringExtra("CITY_ID"));
	}

	@Test
	public void leavingBeforeTheCityDataComesKeepsItForTheNextVisit() {
		MainApplication app = (MainApplication) TestSupport.app();
		// The answers come only after the user has left the main screen.
		CountDownLatch left = new CountDownLatch(1);
		// The subclass blocks every off-main-thread call to getServer until the latch opens.
		// Background fetches therefore stall until the main screen has been destroyed, while the
		// main thread is never held. An interrupt lets the call go through.
		app.userpref = new UserPreferences(app) {
			@Override
			public String getServer() {
				if (Looper.myLooper() != Looper.getMainLooper()) {
					try { left.await(); } catch (InterruptedException e) { }
				}
				return super.getServer();
			}
		};
		// Stored on the replacing object, which is the one the activity will read.
		app.userpref.setPersonalisedChoices(ConfigFile.DEFAULT_PERSONALISATION);
		// The full lifecycle runs to destroy before the latch is released.
		Robolectric.buildActivity(MainContentActivity.class).setup().pause().stop().destroy();
		left.countDown();
		DataCache cache = new DataCache(app);
		assertTrue(TestSupport.idleUntil(() -> !cache.getCityVotingData("beijing").isEmpty(), 15000));
		TestSupport.idleFor(1000);
		// The late answer is still cached and marked usable, although its screen is gone.
		assertTrue(cache.shouldLoadCache("beijing"));
	}

	@Test
	public void failedAnswerLeavesTheCachedData() {
		// Every request now goes to a path under /gone, which the test expects the server to fail.
		pref.setServer(pref.getServer() + "/gone");
		MainContentActivity main = openMain();
		TestSupport.idleFor(3000);
		assertFalse(new DataCache(TestSupport.app()).shouldLoadCache("beijing"));
		String text = TestSupport.visibleText(main.getWindow().getDecorView());
		assertTrue(text, text.contains(TestSupport.app().getString(R.string.major_pollutant)));
		// Passes only when the loading screen is not left showing; otherwise "loading" becomes the
		// failure message.
		assertNull(main.findViewById(R.id.loading_screen).getVisibility() == View.VISIBLE ? "loading" : null);
	}
}
