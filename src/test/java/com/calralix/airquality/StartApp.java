package com.calralix.airquality;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command (not part of the test suite): starts the replacement back-end, puts
 * the device in a city (-Dcity=shanghai|beijing|..., default shanghai), launches the app from its
 * launcher intent and follows it to the main screen as a new user would, printing each screen's
 * visible text and writing a screenshot of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	static final String[][] PLACES = {
		{"beijing", "39.9042", "116.4074", "北京", "北京"},
		{"shanghai", "31.2304", "121.4737", "上海", "上海"},
		{"guangzhou", "23.1291", "113.2644", "广州", "广东"},
		{"chengdu", "30.5728", "104.0668", "成都", "四川"},
	};

	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		String city = System.getProperty("city", "shanghai");
		for (String[] p : PLACES) {
			if (p[0].equals(city)) {
				TestSupport.setLocation(Double.parseDouble(p[1]), Double.parseDouble(p[2]), p[3], p[4]);
			}
		}

		Intent intent = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
		Activity screen = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		int n = 1;
		while (screen != null) {
			TestSupport.idleFor(screen instanceof SplashActivity ? 500 : 4000);
			show(screen, n++);
			if (screen instanceof MainContentActivity) break;
			if (screen instanceof PersonalisationActivity) {
				// A new user keeps the suggested answers and starts.
				screen.findViewById(R.id.button_start).performClick();
			}
			Intent next = TestSupport.nextStartedActivity(35000);
			screen = (next == null) ? null : TestSupport.launch(next);
		}
	}

	private static void show(Activity screen, int n) throws Exception {
		String name = screen.getClass().getSimpleName();
		System.out.println("==== " + name);
		System.out.println(TestSupport.visibleText(screen.getWindow().getDecorView()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("(dialog) " + shadowOf(dialog).getMessage());
		}
		File out = new File("target/screens/" + n + "-" + name + ".png");
		TestSupport.screenshot(screen, out);
		System.out.println("(screenshot " + out + ")");
	}
}
