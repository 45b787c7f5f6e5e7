/*
 * Shows the about layout with the installed version name filled into the about_version string,
 * plus a back button that closes the screen.
 */
package com.calralix.airquality;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's name, version and a few words about it.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// If the package info cannot be read, the error is only logged and the version text keeps
		// its layout default.
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
		} catch (Exception e) {
			e.printStackTrace();
		}
		findViewById(R.id.button_back).setOnClickListener(new BackClickListener(this));
	}
}
