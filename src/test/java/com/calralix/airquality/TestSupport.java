package com.calralix.airquality;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.LocationClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the replacement back-end, the device's position, network and installed
 * WeChat, and running the main looper while the app's background tasks finish.
 */
public class TestSupport {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void startServer() {
		try {
			standin.server.BackEnd.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void installWeChat() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	public static void offline() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** The device's last known position, and the city the geocoder names for it. */
	public static void setLocation(double lat, double lng, String city, String province) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		Address address = new Address(Locale.CHINA);
		address.setLatitude(lat);
		address.setLongitude(lng);
		address.setLocality(city);
		address.setAdminArea(province);
		address.setAddressLine(0, province + city);
		shadowOf(LocationClient.getGeocoder(app())).setFromLocation(Collections.singletonList(address));
	}

	/** Runs the main looper, letting background threads work, until the condition holds. */
	public static boolean idleUntil(BooleanSupplier condition, long timeout_ms) {
		long end = System.currentTimeMillis() + timeout_ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public static void idleFor(long ms) {
		idleUntil(() -> false, ms);
	}

	/** The next activity the app started, waiting for it up to the timeout; null if none. */
	public static Intent nextStartedActivity(long timeout_ms) {
		Intent[] found = new Intent[1];
		idleUntil(() -> (found[0] = shadowOf(app()).getNextStartedActivity()) != null, timeout_ms);
		return found[0];
	}

	/** Creates, starts and resumes the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(c, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The text of every shown TextView under the view, one per line. */
	public static String visibleText(View v) {
		StringBuilder sb = new StringBuilder();
		collectText(v, sb);
		return sb.toString();
	}

	private static void collectText(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) sb.append(t).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collectText(g.getChildAt(i), sb);
		}
	}

	/** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
	public static void screenshot(Activity activity, File out) throws Exception {
		View v = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		out.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(out);
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
	}
}
