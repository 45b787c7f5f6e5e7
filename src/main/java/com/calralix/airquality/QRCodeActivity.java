package com.calralix.airquality;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app's download QR code for a friend to scan.
 */
public class QRCodeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);
		findViewById(R.id.button_back).setOnClickListener(new BackClickListener(this));
	}
}
