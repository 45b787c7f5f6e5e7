package com.calralix.airquality.intake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStartTrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent tmpIntent = new Intent(context, UserLocationTrackService.class);
		context.startService(tmpIntent);
	}

}
