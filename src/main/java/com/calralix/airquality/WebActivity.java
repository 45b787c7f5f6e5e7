/*
 * Loads the URL extra into a WebView with JavaScript turned on. It reports page start and end to
 * Baidu statistics in onResume and onPause under the BAIDU_PAGE_NAME extra.
 */
package com.calralix.airquality;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

/**
 * Shows one web page (extra URL) under a title (extra TITLE); the page is timed under the extra
 * BAIDU_PAGE_NAME.
 */
public class WebActivity extends Activity {
	String page_name;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		Bundle data = getIntent().getExtras();
		// Kept in a field because onResume and onPause need it after onCreate has returned.
		page_name = data.getString("BAIDU_PAGE_NAME");
		((TextView) findViewById(R.id.title)).setText(data.getString("TITLE"));

		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button behaves like the system Back key, which by default finishes the
				// activity.
				onBackPressed();
			}
		});

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links load inside this WebView instead of being handed to
		// another app.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(data.getString("URL"));
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(this, page_name);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPageEnd(this, page_name);
	}
}
