/*
 * Tests the intake calculator end to end. They cover the WeChat sign-in gate, the calculation
 * against the replacement back-end, storage through `IntakeDBHelper`, the history chart,
 * screenshot sharing, the health-advice page and boot-started location tracking. The calculation
 * test re-derives the expected figures independently in `expected()` from the same server data.
 * `percentiles` drives `CalculateIntakeTask` directly on cached readings to pin the percentile
 * rules at chosen local times. Tests share the application's `UserPreferences`, and several change
 * the default time zone, which `restoreZone` resets after each test.
 */
package com.calralix.airquality.intake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.MainContentActivity;
import com.calralix.airquality.R;
import com.calralix.airquality.TestSupport;
import com.calralix.airquality.utilities.UserPreferences;
import com.github.mikephil.charting.charts.BarChart;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import standin.server.BackEnd;

@RunWith(RobolectricTestRunner.class)
public class IntakeTest {

	/**
	 * The zone is captured when each test instance is built, before any test changes it.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private final MainApplication app = (MainApplication) TestSupport.app();
	private final UserPreferences pref = app.userpref;

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void signInGateOpensCalculator() {
		// Offline, so opening the calculator needs no server.
		TestSupport.offline();
		MainContentActivity main = Robolectric.buildActivity(MainContentActivity.class).setup().get();
		main.findViewById(R.id.bottom_intake).performClick();
		IntakeCalculatorActivity calc = TestSupport.launch(TestSupport.nextStartedActivity(2000));
		View login = calc.findViewById(R.id.login_panel);

		// without WeChat: the toast, and the login panel stays
		calc.findViewById(R.id.button_login).performClick();
		assertEquals(app.getString(R.string.wechat_login_na), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, login.getVisibility());

		TestSupport.installWeChat();
		calc.findViewById(R.id.button_login).performClick();
		// Sign-in asks WeChat for the user-info scope.
		assertEquals("snsapi_userinfo", ((SendAuth.Req) WXAPIFactory.getLastRequest()).scope);
		TestSupport.launch(TestSupport.nextStartedActivity(2000));

		assertEquals(View.GONE, login.getVisibility());
		assertTrue(calc.findViewById(R.id.button_calculate).isShown());
		assertTrue(pref.isWeChatLoginDone());
		assertTrue(pref.getWeChatID().length() > 0);
		assertEquals("1", app.tag_store.getValue("wechat_login"));
	}

	@Test
	public void calculationFollowsServerDataAndIsSavedReportedAndShownInHistory() throws Exception {
		// Fixes the local hour that both the app and `expected()` read.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		TestSupport.startServer();
		// The new report will sit at this index.
		int reports = BackEnd.intakeReports().size();
		IntakeCalculatorActivity calc = calculator("beijing");
		((SeekBar) calc.findViewById(R.id.seekbar_outdoor)).setProgress(7);
		((SeekBar) calc.findViewById(R.id.seekbar_mask)).setProgress(2);
		((SeekBar) calc.findViewById(R.id.seekbar_purifier)).setProgress(0);
		// `before` and `after` bracket the app's own clock reading, so the shown figures must
		// match the expectation at one of them.
		Calendar before = Calendar.getInstance();
		calc.findViewById(R.id.button_calculate).performClick();
		assertTrue(TestSupport.idleUntil(() -> BackEnd.intakeReports().size() > reports, 20000));
		Calendar after = Calendar.getInstance();
		// Lets the screen and history finish updating after the report arrives.
		idle(2000);

		String server = pref.getServer();
		// The same scale and readings the app fetched, read straight from the server so the test
		// can recompute them.
		JSONArray china = new JSONObject(get(server + "/v1.6/app/acc/beijing/intake/scale"))
				.getJSONObject("data").getJSONObject("scale").getJSONArray("china");
		JSONArray pm = new JSONObject(get(server + "/v1.6/app/data/city/beijing/historical/12am"))
				.getJSONObject("data").getJSONArray("pm2_5");
		String shown = text(calc.findViewById(R.id.upper_panel));
		// Seekbar progress 7 and 2 must come out as 3.5 outdoor hours and a mask of 1.0, as the
		// saved row confirms below.
		String e1 = expected(before, pm, china, 3.5, 1.0, 0), e2 = expected(after, pm, china, 3.5, 1.0, 0);
		assertTrue(shown + " vs " + e1, shown.equals(e1) || shown.equals(e2));
		String[] figures = shown.split(" ");

		Cursor saved = new IntakeDBHelper(app).getReadableDatabase().rawQuery("SELECT intake_total, outdoor, mask FROM intake", null);
		assertTrue(saved.moveToFirst());
		assertEquals(figures[0] + " 3.5 1.0", saved.getInt(0) + " " + saved.getFloat(1) + " " + saved.getFloat(2));

		Map<String, String> report = BackEnd.intakeReports().get(reports);
		assertEquals("beijing", report.get("city"));
		assertEquals("3", report.get("outdoor"));
		// The reported total is a decimal such as `812.0`, so `.0` is stripped to compare with the
		// shown integer.
		assertEquals(figures[0], report.get("total").replace(".0", ""));
		assertEquals(pref.getWeChatID(), report.get("wechat_id"));

		// the history page was refreshed with today's figures
		assertEquals(shown, text(historyView(calc)));
	}

	@Test
	public void calculationFailureShowsToast() {
		TestSupport.startServer();
		// The calculation for this tag must fail, leaving the `data_error` toast and `---` as the
		// value.
		IntakeCalculatorActivity calc = calculator("atlantis");
		calc.findViewById(R.id.button_calculate).performClick();
		assertTrue(TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
		assertEquals(app.getString(R.string.data_error), ShadowToast.getTextOfLatestToast());
		assertEquals("---", ((TextView) calc.findViewById(R.id.intake_value)).getText().toString());
	}

	@Test
	public void historyChartShowsSavedDaysAndTappedDay() {
		SQLiteDatabase db = new IntakeDBHelper(app).getWritableDatabase();
		// Rows are keyed by month/day; `Locale.US` keeps the digits ASCII.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.US);
		for (int back : new int[] {6, 2}) {
			Calendar day = Calendar.getInstance();
			day.add(Calendar.DATE, -back);
			// With back = 6 the row is total 600, city 60 and national 30; with back = 2 it is
			// 200, 20 and 10.
			db.execSQL("INSERT INTO intake (date, intake_total, intake_avg, outdoor, mask, purifier, local_scale, china_scale, timestamp)"
					+ " VALUES (?, ?, 10, 2, 0.3, 0.5, ?, ?, ?)",
					new Object[] {sdf.format(day.getTime()), 100 * back, 10 * back, 5 * back, day.getTimeInMillis()});
		}
		db.close();
		CalculationResults today = new CalculationResults();
		today.S = 321;
		today.P_local = 30;
		today.P_china = 20;
		// Today's row is written through the helper, so it carries whatever date the helper
		// writes.
		new IntakeDBHelper(app).saveIntakeRecord(today);

		IntakeCalculatorActivity calc = calculator("beijing");
		calc.findViewById(R.id.tab_history).performClick();
		idle(1000);
		View history = historyView(calc);
		// The history opens on today.
		assertEquals("321 30% 20%", text(history));

		// The chart has seven days: bar 0 is six days ago, bar 4 two days ago, and bar 5,
		// yesterday with no row, shows zeros.
		tapBar((BarChart) history.findViewById(R.id.chart), 0);
		assertEquals("600 60% 30%", text(history));
		tapBar((BarChart) history.findViewById(R.id.chart), 4);
		assertEquals("200 20% 10%", text(history));
		tapBar((BarChart) history.findViewById(R.id.chart), 5);
		assertEquals("0 0% 0%", text(history));
	}

	/** In the start command's graphics mode, where the screenshots are really decoded. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void shareScreenshotsToMoments() {
		TestSupport.installWeChat();
		IntakeCalculatorActivity calc = calculator("beijing");
		View share = calc.findViewById(R.id.button_share);

		share.performClick();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		byte[] png = ((WXImageObject) req.message.mediaObject).imageData;
		// The first share captures the calculator's upper panel, so the width must match it.
		assertEquals(calc.findViewById(R.id.upper_panel).getWidth(), BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
		assertTrue(req.message.thumbData.length > 0);

		calc.findViewById(R.id.tab_history).performClick();
		idle(1000);
		share.performClick();
		SendMessageToWX.Req req2 = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
		png = ((WXImageObject) req2.message.mediaObject).imageData;
		// After the tab switch the share captures the history view instead.
		assertEquals(historyView(calc).getHeight(), BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req2.scene);
		// The application remembers the scene of the last share.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, app.share_type);
	}

	@Test
	public void healthAdviceOpensByIntent() {
		pref.setLocationTag("beijing");
		Intent intent = new Intent(app, HealthAdviceActivity.class).putExtra("OUTDOOR", 2.5).putExtra("MASK", 0.3)
				.putExtra("PURIFIER", 0.5).putExtra("TOTAL", 812.0).putExtra("AVERAGE", 31.5);
		// Resolving proves the activity is declared for outside callers.
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));

		String url = advice(intent);
		// Parameters appear in alphabetical order, and `pp` is empty until personalised choices
		// exist.
		assertTrue(url, url.startsWith("https://advice.example:21443/index.php?avg=31.5&channel=15&city=beijing&lat="));
		assertTrue(url, url.contains("&mask=0.3&outdoor=2.5&pp=&platform=android&purifier=0.5&total=812.0&uuid="));

		pref.setPersonalisedChoices(new int[] {1, 3});
		// The choices are joined with commas.
		assertTrue(advice(intent).contains("&pp=1,3&"));
	}

	@Test
	public void bootStartsTrackingEveryQuarterHourFeedingOutdoorHours() throws Exception {
		// Noon local time, so the fix 90 minutes back still falls today.
		long now = localTime(12 * 60);
		File log = new File(app.getExternalFilesDir(null), IntakeStore.LOCATION_TRACKING_FILE);
		try (FileWriter w = new FileWriter(log)) {
			// Each log line is `epoch ms,lat,lng`.
			w.write((now - 90 * 60 * 1000) + ",39.9,116.4\n");
		}

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(0);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UserLocationTrackService.class.getName(), started.getComponent().getClassName());

		// no position known yet: the failed fix is not kept, and the next run is due in 15 minutes
		ServiceController<UserLocationTrackService> run = Robolectric.buildService(UserLocationTrackService.class, started).create().startCommand(0, 1);
		idle(0);
		// Each run takes one fix and stops itself.
		assertTrue(shadowOf(run.get()).isStoppedBySelf());
		run.destroy();
		assertEquals(1, Files.readAllLines(log.toPath()).size());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm is allowed 5 s of drift from now plus `PERIOD`.
		assertEquals(System.currentTimeMillis() + UserLocationTrackService.PERIOD, alarm.getTriggerAtMs(), 5000);

		TestSupport.setLocation(39.95, 116.45, "北京", "北京");
		// The alarm's saved intent re-runs the service, now with a known position.
		Robolectric.buildService(UserLocationTrackService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 2);
		idle(0);
		List<String> fixes = Files.readAllLines(log.toPath());
		assertEquals(2, fixes.size());
		assertTrue(fixes.get(1).endsWith(",39.95,116.45"));

		// an hour and a half between the two places counts as outdoors; the calculator starts tracking too
		IntakeCalculatorActivity calc = calculator("beijing");
		// The 90 minutes between the two fixes shows as 1.5 outdoor hours.
		assertEquals("1.5", ((TextView) calc.findViewById(R.id.outdoor_time)).getText().toString());
		// `filterEquals` compares action, data and component, ignoring extras.
		assertTrue(started.filterEquals(shadowOf(app).getNextStartedService()));
	}

	@Test
	public void percentileRules() throws Exception {
		// Only the national list matters here: its 11 thresholds, each counted as reached, step
		// the national figure by 10.
		String scale = "{\"data\":{\"scale\":{\"local\":[0],\"china\":[0,5,10,15,20,30,60,70,80,90,100]}}}";
		localTime(12 * 60 + 30);
		// at 12:30, outdoors all day without a mask is the city's top; a full mask its bottom
		assertEquals("100 50", percentiles(scale, 13, 24, 0, 0));
		assertEquals("0 0", percentiles(scale, 13, 24, 1.0, 0));
		// indoors without a purifier: U = 0.67 x 486 / 12.5 = 26, z = 0.8 in the city, 5 national thresholds
		assertEquals("80 40", percentiles(scale, 13, 0, 0, 0));
		// a national scale whose lowest threshold is above that intake: the national bottom
		assertEquals("80 0", percentiles(scale.replace("[0,5,10,15,20,30,", "[30,35,40,45,50,55,"), 13, 0, 0, 0));

		// before 01:00 every choice gives the same intake: the city's middle
		localTime(30);
		// At 00:30 with purifier 0.5, indoor is 0.535, one reading gives k = 100 × 0.36 × 1.5 =
		// 54, and u = 0.535 × 54 / 0.5 = 57.8. Six thresholds (0 to 30) lie under 57.8, giving a
		// national 50.
		assertEquals("50 50", percentiles(scale, 1, 2, 0.3, 0.5));
	}

	/** P_local and P_china of a calculation from cached data: readings of 100 each hour. */
	private String percentiles(String scale, int hours, double outdoor, double mask, double purifier) {
		// One reading of 100 per hour elapsed, timestamps 0 to hours - 1.
		JSONArray pm = new JSONArray();
		for (int i = 0; i < hours; i++) pm.put(new JSONObject(Map.of("value", 100, "timestamp", i)));
		IntakeStore store = new IntakeStore(app);
		store.setCityScaleData(scale);
		store.setCityHistoricalData("{\"data\":{\"pm2_5\":" + pm + "}}");
		// A fresh timestamp in seconds, with the readings above cached in the store.
		store.setLastDataTimestamp(System.currentTimeMillis() / 1000);
		// The result stays `"failed"` if the listener is never called before the timeout.
		String[] out = {"failed"};
		CalculateIntakeTask task = new CalculateIntakeTask(app, "beijing");
		task.setParameters(outdoor, mask, purifier);
		task.setOnFinishListener(new CalculateIntakeTask.OnFinishListener() {
			public void onSuccessful(CalculationResults r) { out[0] = r.P_local + " " + r.P_china; }
			public void onFailed() { out[0] = "onFailed"; }
		});
		task.execute();
		TestSupport.idleUntil(() -> !out[0].equals("failed"), 10000);
		return out[0];
	}

	/** Sets the device's zone so that now is the given local time; returns now. */
	private static long localTime(int minutes) {
		long now = System.currentTimeMillis();
		// `now % 86400000` is the UTC time of day, so this offset makes local time equal minutes.
		// For example, at UTC 03:00 and minutes 720 the offset is +9 h, giving 12:00; at UTC 20:00
		// it is -8 h.
		TimeZone.setDefault(new SimpleTimeZone((int) (minutes * 60000L - now % 86400000L), "T"));
		return now;
	}

	/** The figures the rules give, from the server's readings and national scale, at a local time. */
	private static String expected(Calendar cal, JSONArray pm, JSONArray china, double outdoor, double mask, double purifier) throws Exception {
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		double t = hour + cal.get(Calendar.MINUTE) / 60.0, k = 0;
		// Readings weigh 0.36 each, and the last one by the elapsed part of the hour plus one. At
		// 12:30 with 13 readings of 100 that gives 12 × 36 + 54 = 486.
		for (int i = 0; i < pm.length(); i++) k += pm.getJSONObject(i).getDouble("value") * 0.36 * (i == pm.length() - 1 ? t - hour + 1 : 1);
		// `y` is the outdoor share of elapsed time, capped at the hours already past; `all` is the
		// largest possible share.
		double indoor = (1 - purifier) * 0.67 + 0.4 * purifier, y = Math.min(hour, outdoor) / t, all = hour / t;
		double s = ((1 - 0.9 * mask) * y + indoor * (1 - y)) * k, u = s / t;
		// `max` is all day outdoors without a mask and `min` with a full mask; `u` is placed on a
		// normal curve centred between them with a standard deviation of a sixth of the range.
		double max = (all + indoor * (1 - all)) * k / t, min = (0.1 * all + indoor * (1 - all)) * k / t;
		int local = max == min ? 50 : (int) (new NormalDistribution((max + min) / 2, (max - min) / 6).cumulativeProbability(u) * 100);
		int reached = 0;
		for (int i = 0; i < china.length() && u >= china.getDouble(i); i++) reached++;
		// The city figure is rounded to tens, and each national threshold at or below `u` adds 10
		// after the first.
		return (int) s + " " + Math.round(local / 10.0) * 10 + "% " + (reached * 10 - 10) + "%";
	}

	private IntakeCalculatorActivity calculator(String city) {
		// A fake signed-in profile opens the calculator past its sign-in gate.
		pref.setWeChatProfile("WeChat user", 1, "union-1");
		pref.setWeChatLoginDone();
		pref.setLocationTag(city);
		return TestSupport.launch(new Intent(app, IntakeCalculatorActivity.class));
	}

	private String advice(Intent intent) {
		HealthAdviceActivity a = TestSupport.launch(intent);
		return shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	private static View historyView(IntakeCalculatorActivity calc) {
		return calc.findViewById(R.id.content);
	}

	/** Total, city and national figures shown under the view. */
	private static String text(View v) {
		return ((TextView) v.findViewById(R.id.intake_value)).getText() + " " + ((TextView) v.findViewById(R.id.percentile_city)).getText()
				+ " " + ((TextView) v.findViewById(R.id.percentile_country)).getText();
	}

	private static void tapBar(BarChart chart, int bar) {
		float pad = 8 * chart.getResources().getDisplayMetrics().density;
		// The bar's centre x lies inside 8 dp padding on each side. At width 360 and density 2,
		// bar 4 lands at 16 + 4.5 × 328 / 7 ≈ 227.
		float x = pad + (bar + 0.5f) * (chart.getWidth() - 2 * pad) / 7;
		long t = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, chart.getHeight() / 2f, 0));
	}

	private static void idle(long ms) {
		// This advances the main looper's clock instead of sleeping, unlike `TestSupport.idleFor`.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String get(String url) throws Exception {
		try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
			// `\A` as delimiter makes the whole stream one token.
			return s.useDelimiter("\\A").next();
		}
	}
}
