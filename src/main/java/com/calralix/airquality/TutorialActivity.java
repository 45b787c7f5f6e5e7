package com.calralix.airquality;

import android.app.Activity;
import android.os.Bundle;

/**
 * First-run guide to the main screen's gestures; a tap anywhere closes it.
 */
public class TutorialActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		findViewById(R.id.tutorial_container).setOnClickListener(new DialogCloseListener(this));
	}
}
