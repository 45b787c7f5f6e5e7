/*
 * Starts UserLocationTrackService whenever this receiver gets a broadcast, whatever the intent's
 * action or extras.
 */
package com.calralix.airquality.intake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStartTrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, UserLocationTrackService.class));
	}

}
