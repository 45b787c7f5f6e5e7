package com.calralix.airquality.prize;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calralix.airquality.MainApplication;
import com.calralix.airquality.R;
import com.calralix.airquality.utilities.UserPreferences;

/**
 * Red pocket tab of the store: how often this user has shared in the current prize period and how
 * many friends have installed through the user's links. refresh() re-reads both after a share.
 */
public class StoreRedPocketFragment extends Fragment {
	UserPreferences pref;
	TextView share_count;
	TextView friend_count;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_store_redpocket, container, false);
		pref = ((MainApplication) getActivity().getApplicationContext()).userpref;
		share_count = (TextView) view.findViewById(R.id.share_count);
		friend_count = (TextView) view.findViewById(R.id.friend_count);
		refresh();
		return view;
	}

	public void refresh() {
		// Before onCreateView there is nothing to show; onCreateView fills the counts itself.
		if (share_count == null) {
			return;
		}
		share_count.setText(getString(R.string.store_share_count, pref.getShareCounter()));
		friend_count.setText(getString(R.string.store_friend_count, pref.getFriendInstallCounter()));
	}
}
