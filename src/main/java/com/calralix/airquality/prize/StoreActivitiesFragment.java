/*
 * Loads the prize server's prize_info page into a WebView, passing the user's UUID as the uuid
 * query parameter.
 */
package com.calralix.airquality.prize;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.utilities.UserPreferences;

/**
 * Activities tab of the store: the prize server's page about the current prize activity.
 */
public class StoreActivitiesFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_store_activities, container, false);
		UserPreferences pref = ((MainApplication) getActivity().getApplicationContext()).userpref;
		WebView webview = (WebView) view.findViewById(R.id.activities_webview);
		// With a WebViewClient set, links on the page stay inside this WebView instead of opening
		// a browser.
		webview.setWebViewClient(new WebViewClient());
		// The URL is built each time the view is created, so a changed prize server preference is
		// used the next time the tab's view is made.
		webview.loadUrl(pref.getPrizeServer() + "/main/prize_info?uuid=" + pref.getUUID());
		return view;
	}
}
