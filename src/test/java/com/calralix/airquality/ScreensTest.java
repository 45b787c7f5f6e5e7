/*
 * Opens the main screen for a user located in Beijing, taps its menu items, panels and icons, and
 * follows each started intent into its screen. The screens covered are city selection,
 * personalisation, advice, data source, voting, weather, the tutorial, about, the QR code and
 * feedback, and the test checks what each shows and what reaches the BackEnd. openMain stores
 * finished personalisation and a location tag, then waits until the data and the first city's
 * panels are ready. It moves the clock two seconds and moves whatever opened on its own into
 * started, so that each tap's intent is next in the queue. The helpers menu, tapCity and touch
 * perform the user actions, and text reads a screen.
 */
package com.calralix.airquality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calralix.airquality.config.ConfigFile;
import com.calralix.airquality.notification.NotificationPanel;
import com.calralix.airquality.utilities.DataCache;
import com.calralix.airquality.voting.VotingActivity;
import com.calralix.airquality.weather.WeatherPageActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.BackEnd;

/**
 * The screens and panels the main screen opens, tried from the main screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Set by openMain, or directly by the tests that skip the main screen.
	 */
	MainApplication app;
	/** What the main screen started by itself while opening. */
	List<Intent> started = new ArrayList<Intent>();

	/** The main screen of a user located in Beijing, once Beijing's fresh data is shown. */
	private MainContentActivity openMain() {
		TestSupport.startServer();
		app = (MainApplication) TestSupport.app();
		app.userpref.setPersonalisedChoices(ConfigFile.DEFAULT_PERSONALISATION);
		app.userpref.setLocationTag("beijing");
		MainContentActivity main = TestSupport.launch(new Intent(app, MainContentActivity.class));
		// Waits up to 60 s until three things hold: Beijing's voting data is cached, the first
		// city's panel adapter has its current fragment, and the loading screen is gone.
		assertTrue(TestSupport.idleUntil(() -> !new DataCache(app).getCityVotingData("beijing").isEmpty()
				&& panels(main, 0) != null && panels(main, 0).getFragmentCurrent() != null
				&& main.loading_screen.getVisibility() == View.GONE, 60000));
		// taps come more than a second after the start, as on a phone
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) started.add(i);
		return main;
	}

	private static CityInfoPagerAdapter panels(MainContentActivity main, int page) {
		CityInfoFragment f = main.pager_adapter.getFragment(page);
		// Returns null until the city fragment exists, which the idleUntil conditions rely on.
		return f == null ? null : f.pager_adapter;
	}

	/** Opens an item of the main screen's overflow menu and returns the screen it starts. */
	private Intent menu(MainContentActivity main, int item) {
		// Opens the overflow popup and clicks the item in it. The result is null when nothing
		// starts within 2 s, as with the notification item.
		main.button_overflow.performClick();
		main.popup_view.findViewById(item).performClick();
		return TestSupport.nextStartedActivity(2000);
	}

	private static String text(Activity a) {
		return TestSupport.visibleText(a.getWindow().getDecorView());
	}

	/** Taps the first row of the city list that names the city. */
	private static void tapCity(CitySelectionActivity cs, String name) {
		for (int g = 0; g < cs.adapter.getGroupCount(); g++) {
			for (int c = 0; c < cs.adapter.getChildrenCount(g); c++) {
				if (((City) cs.adapter.getChild(g, c)).name.equals(name)) {
					// The click goes to the flat list position of the group and child, the same
					// path a real tap on that row takes. A city found nowhere fails with its name.
					cs.city_list.performItemClick(null, cs.city_list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					return;
				}
			}
		}
		throw new AssertionError(name);
	}

	private static void touch(View v, float x1, float x2) {
		// A down at x1 and an up at x2, with no moves in between. A 30 px difference acts as a
		// swipe, rightward when x2 is larger, while 2 px acts as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x2, 10, 0));
	}

	@Test
	public void pickCitiesFromMenuReloadsMainScreen() {
		MainContentActivity main = openMain();
		// the stored list predates Chengdu; the screen's refresh brings it
		ArrayList<City> old = app.cstore.getCityList();
		// Chengdu and group "C" are removed from the stored lists, so the selection screen only
		// lists them again after its refresh.
		old.removeIf(c -> c.id.equals("chengdu"));
		app.cstore.updateCityList(old);
		ArrayList<String> groups = app.cstore.getGroups();
		groups.remove("C");
		app.cstore.updateGroups(groups);

		Intent request = menu(main, R.id.menu_city);
		CitySelectionActivity cs = TestSupport.launch(request);
		assertTrue(TestSupport.idleUntil(() -> cs.list_headers.contains("C"), 10000));
		assertTrue(cs.list_headers.contains(app.getString(R.string.city_popular)));

		tapCity(cs, "广州");
		tapCity(cs, "成都");
		cs.button_finish.performClick();
		assertTrue(cs.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cs).getResultCode());
		// Tapped cities are appended to the stored sequence in tap order, after the existing ones.
		assertEquals(Arrays.asList("beijing", "shanghai", "guangzhou", "chengdu"), app.cstore.getCitySequence());

		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		// Delivering the result makes the main screen rebuild its pages for the four cities.
		assertEquals(4, main.pager_adapter.getCount());
		assertEquals("成都", main.pager_adapter.getPageTitle(3).toString());
		assertTrue(TestSupport.idleUntil(() -> panels(main, 3) != null, 20000));
	}

	@Test
	public void citySelectionKeepsOneToFiveAndOfflineKeepsOldChoice() {
		TestSupport.offline();
		app = (MainApplication) TestSupport.app();
		CitySelectionActivity cs = TestSupport.launch(new Intent(app, CitySelectionActivity.class));
		// Tapping a chosen city removes it.
		tapCity(cs, "北京");
		// the last city left can't be dropped
		tapCity(cs, "上海");
		assertEquals(Arrays.asList("shanghai"), cs.city_sequence);
		// Only four of the five names fit: the list stops at five cities, so the last tap adds
		// nothing.
		for (String name : new String[] {"广州", "深圳", "成都", "杭州", "武汉"}) tapCity(cs, name);
		assertEquals(Arrays.asList("shanghai", "guangzhou", "shenzhen", "chengdu", "hangzhou"), cs.city_sequence);

		cs.button_finish.performClick();
		// Offline, finishing shows the data error toast, cancels, and keeps the stored sequence.
		assertEquals(app.getString(R.string.data_error), ShadowToast.getTextOfLatestToast());
		assertTrue(cs.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cs).getResultCode());
		assertEquals(Arrays.asList("beijing", "shanghai"), app.cstore.getCitySequence());

		// with no groups stored, only the chosen cities are listed
		app.cstore.updateGroups(new ArrayList<String>());
		cs = TestSupport.launch(new Intent(app, CitySelectionActivity.class));
		assertEquals(Arrays.asList(app.getString(R.string.city_selected)), cs.list_headers);
	}

	@Test
	public void personaliseFromMenuSavesChoicesAndReloads() {
		MainContentActivity main = openMain();
		Intent request = menu(main, R.id.menu_personalisation);
		PersonalisationActivity p = TestSupport.launch(request);
		touch(p.button_personalise_1, 10, 40); // swipe right: no
		touch(p.button_personalise_2, 10, 12); // tap: 1 becomes 0
		touch(p.button_personalise_5, 40, 10); // swipe left: male
		p.button_start.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		// Each touch sets one answer, giving choices {0,0,1,1,1}. Saving also marks Beijing's
		// cached data as not to be used, until the main screen reloads it after the result.
		assertTrue(Arrays.equals(new int[] {0, 0, 1, 1, 1}, app.userpref.getPersonalisedChoices()));
		DataCache cache = new DataCache(app);
		assertFalse(cache.shouldLoadCache("beijing"));

		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		assertTrue(TestSupport.idleUntil(() -> cache.shouldLoadCache("beijing"), 20000));
	}

	@Test
	public void menuHidesAndShowsOngoingNotification() {
		MainContentActivity main = openMain();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ongoing notification is posted when the main screen opens. Each menu tap toggles it
		// and swaps the item's label.
		assertNotNull(shadowOf(nm).getNotification(NotificationPanel.NOTIFICATION_BAR_ID));

		menu(main, R.id.menu_notification);
		assertNull(shadowOf(nm).getNotification(NotificationPanel.NOTIFICATION_BAR_ID));
		assertEquals(app.getString(R.string.menu_notification_show), main.menu_notification_text.getText().toString());
		menu(main, R.id.menu_notification);
		assertNotNull(shadowOf(nm).getNotification(NotificationPanel.NOTIFICATION_BAR_ID));
		assertEquals(app.getString(R.string.menu_notification_hide), main.menu_notification_text.getText().toString());
	}

	@Test
	public void levelIconsOpenHealthAdvice() throws Exception {
		MainContentActivity main = openMain();
		panels(main, 0).getFragmentCurrent().pm25_icon_now.performClick();
		Intent i = TestSupport.nextStartedActivity(2000);
		// The level extra must equal the cached aqi_level. The advice shown is the health_advice
		// entry at level-1, so level 1 reads the first entry.
		int level = i.getIntExtra("PM25_LEVEL", 0);
		int aqi_level = new JSONObject(new DataCache(app).getCachedCityInfo("beijing")).getJSONObject("data")
				.getJSONObject("beijing").getJSONObject("current").getInt("aqi_level");
		assertEquals(aqi_level, level);
		String shown = text(TestSupport.launch(i));
		assertTrue(shown, shown.contains("北京 " + i.getStringExtra("TIME_STRING")));
		assertTrue(shown, shown.contains(app.getResources().getStringArray(R.array.health_advice)[level - 1]));

		// The forecast panel's advice opens the same AdviceActivity, labelled with the tomorrow
		// time string.
		panels(main, 0).fragment_future.health_advice_1.performClick();
		i = TestSupport.nextStartedActivity(2000);
		assertEquals(AdviceActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(app.getString(R.string.time_tomorrow), i.getStringExtra("TIME_STRING"));
	}

	@Test
	public void pm25PanelsOpenDataSource() {
		MainContentActivity main = openMain();
		panels(main, 0).getFragmentCurrent().pm25_panel.performClick();
		Intent i = TestSupport.nextStartedActivity(2000);
		assertTrue(text(TestSupport.launch(i)).contains(app.getString(R.string.data_source_text)));

		panels(main, 0).fragment_future.pm25_avg_panel_1.performClick();
		assertEquals(DataSourceActivity.class.getName(), TestSupport.nextStartedActivity(2000).getComponent().getClassName());
	}

	@Test
	public void voteIsSentAndSummaryShown() {
		MainContentActivity main = openMain();
		FragmentCurrent fc = panels(main, 0).getFragmentCurrent();
		fc.button_vote.performClick();
		VotingActivity voting = TestSupport.launch(TestSupport.nextStartedActivity(2000));
		assertTrue(text(voting).contains("北京"));

		voting.findViewById(R.id.vote_lv3).performClick();
		// The vote is sent in the background; the screen closes once it is done.
		assertTrue(TestSupport.idleUntil(() -> voting.isFinishing(), 10000));
		List<Integer> votes = BackEnd.votes("beijing");
		// The BackEnd's last recorded Beijing vote must be 125, the value this button sends. The
		// count label is formatted with the total number of votes the BackEnd holds.
		assertEquals(Integer.valueOf(125), votes.get(votes.size() - 1));
		assertEquals(app.getString(R.string.voting_submitted), fc.button_vote.getText().toString());
		assertEquals(app.getString(R.string.voting_people, votes.size()), fc.voting_people.getText().toString());

		// only the located city can be voted on
		assertTrue(TestSupport.idleUntil(() -> panels(main, 1) != null && panels(main, 1).getFragmentCurrent() != null, 20000));
		// The second page's city is not the located one, so its vote button is hidden.
		assertEquals(View.GONE, panels(main, 1).getFragmentCurrent().button_vote.getVisibility());
	}

	@Test
	public void weatherPanelLeadsToWeatherPage() {
		MainContentActivity main = openMain();
		// Panel 2 of the vertical pager is the weather map, and its temperature fills in once the
		// maps data arrives.
		main.pager_adapter.getFragment(0).vertical_pager.setCurrentItem(2);
		FragmentWeatherMap map = panels(main, 0).fragment_map;
		assertTrue(TestSupport.idleUntil(() -> map.weather_temp.getText().length() > 0, 10000));
		String cached = new DataCache(app).getCityMapsData("beijing");

		map.weather_panel.performClick();
		Intent i = TestSupport.nextStartedActivity(2000);
		// The weather page receives the cached maps data as an extra rather than fetching it
		// again.
		assertEquals(cached, i.getStringExtra("WEATHER_DATA"));
		WeatherPageActivity page = TestSupport.launch(i);
		assertEquals("北京", ((TextView) page.findViewById(R.id.tv_city_name)).getText().toString());
		// today and three forecast days
		assertEquals(4, ((ListView) page.findViewById(R.id.lv_history_record)).getAdapter().getCount());

		// The white title stays readable on the header at every level (contrast of 4.5:1 or more).
		for (int level = 0; level <= 6; level++) {
			// The same intent is reused with a new AQI_LEVEL each time; each launch reads the
			// title colour and the header colour.
			page = TestSupport.launch(i.putExtra("AQI_LEVEL", level));
			int title = ((TextView) page.findViewById(R.id.tv_city_name)).getCurrentTextColor();
			int header = ((ColorDrawable) page.findViewById(R.id.weather_page_backgound).getBackground()).getColor();
			// The ratio puts the title on top, so it assumes the title is the lighter colour.
			// White on black gives (1 + 0.05) / (0 + 0.05) = 21.
			double contrast = (luminance(title) + 0.05) / (luminance(header) + 0.05);
			assertTrue("level " + level + ": " + contrast, contrast >= 4.5);
		}
	}

	/** Relative luminance of an sRGB colour. */
	private static double luminance(int colour) {
		// Shifts of 16, 8 and 0 pick red, green and blue, and alpha is masked off. Each channel is
		// linearised, below 0.03928 by dividing by 12.92 and above by the 2.4 power curve, then
		// weighted. White gives 1.0 and black gives 0.
		double[] weights = {0.2126, 0.7152, 0.0722};
		double l = 0;
		for (int k = 0; k < 3; k++) {
			double v = ((colour >> (16 - 8 * k)) & 0xff) / 255.0;
			l += weights[k] * (v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4));
		}
		return l;
	}

	@Test
	public void menuScreensShowTheirContent() {
		MainContentActivity main = openMain();
		// The first activity the main screen started by itself must be the tutorial, and tapping
		// its container closes it.
		assertEquals(TutorialActivity.class.getName(), started.get(0).getComponent().getClassName());
		TutorialActivity tutorial = TestSupport.launch(started.get(0));
		assertTrue(text(tutorial).contains("左右滑动"));
		tutorial.findViewById(R.id.tutorial_container).performClick();
		assertTrue(tutorial.isFinishing());

		// The about screen must show the about_version text filled with "1.6".
		assertTrue(text(TestSupport.launch(menu(main, R.id.menu_about))).contains(app.getString(R.string.about_version, "1.6")));
		assertTrue(text(TestSupport.launch(menu(main, R.id.menu_qrcode))).contains(app.getString(R.string.qrcode_text)));
	}

	@Test
	public void feedbackIsSentAndEmptyRefused() {
		MainContentActivity main = openMain();
		FeedBackActivity feedback = TestSupport.launch(menu(main, R.id.menu_feedback));
		feedback.findViewById(R.id.button_send).performClick();
		// An empty message is refused with a toast, and the screen stays open.
		assertEquals(app.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		feedback.feedback_text.setText("地图上的城市太少");
		feedback.findViewById(R.id.button_send).performClick();
		assertTrue(TestSupport.idleUntil(() -> feedback.isFinishing(), 10000));
		// The text reaches the BackEnd, and the screen closes after sending.
		assertTrue(BackEnd.feedback().contains("地图上的城市太少"));
	}

	@Test
	public void intentOnlyScreensOpen() {
		// No server is started here: these screens are opened directly by intent and need only
		// stored preferences.
		app = (MainApplication) TestSupport.app();
		app.userpref.setPersonalisedChoices(ConfigFile.DEFAULT_PERSONALISATION);
		PM25LevelGuideActivity guide = TestSupport.launch(new Intent(app, PM25LevelGuideActivity.class));
		// The level guide lists six rows.
		assertEquals(6, guide.pm25_list.getAdapter().getCount());
		guide.button_close.performClick();
		assertTrue(guide.isFinishing());

		// The dialog is built from its extras alone: a level, a pollutant text resource and a
		// title resource.
		PollutantDialogActivity dialog = TestSupport.launch(new Intent(app, PollutantDialogActivity.class).putExtra("level", 4)
				.putExtra("pollutant", R.string.aqi_pollutants_text_pm10).putExtra("title", R.string.major_pollutant));
		String shown = text(dialog);
		assertTrue(shown, shown.contains("PM10\n") && shown.contains(app.getString(R.string.aqi_pollutants_text_pm10)));
		dialog.findViewById(R.id.iv_close).performClick();
		assertTrue(dialog.isFinishing());

		SurveyActivity survey = TestSupport.launch(new Intent(app, SurveyActivity.class));
		String url = shadowOf((WebView) survey.findViewById(R.id.web_view)).getLastLoadedUrl();
		// The survey page is loaded with a query that must carry the pp value shown.
		assertTrue(url, url.startsWith("https://survey.sharehub.example:21443/survey.php?") && url.contains("&pp=1,1,1,1,0&"));
	}
}
