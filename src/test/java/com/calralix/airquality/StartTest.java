/*
 * Launches the app from its launcher intent with no active network and checks that the splash
 * hands over to the main screen and finishes. The main screen then shows the bundled city,
 * Beijing, with its air data already filled in.
 */
package com.calralix.airquality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void offlineLaunchShowsSeededCity() {
		// No active network info, so the app sees itself offline.
		TestSupport.offline();
		Intent launcher = TestSupport.app().getPackageManager().getLaunchIntentForPackage(TestSupport.app().getPackageName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();

		Intent next = TestSupport.nextStartedActivity(5000);
		assertNotNull(next);
		assertEquals(MainContentActivity.class.getName(), next.getComponent().getClassName());
		// The splash finishes itself rather than staying on the back stack.
		assertTrue(splash.isFinishing());

		MainContentActivity main = TestSupport.launch(next);
		String text = TestSupport.visibleText(main.getWindow().getDecorView());
		// The bundled list follows Beijing, and its bundled data shows at once.
		assertTrue(text, text.contains("北京"));
		assertTrue(text, text.contains(TestSupport.app().getString(R.string.major_pollutant)));
	}
}
