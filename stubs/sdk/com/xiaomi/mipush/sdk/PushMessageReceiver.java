/* Stand-in for the Xiaomi MiPush SDK (not served by any registry): the receiver the app extends.
 * Command results and pushes reach it as explicit broadcasts (action ACTION, extras EXTRA_COMMAND or EXTRA_MESSAGE holding
 * a MiPushCommandMessage or MiPushMessage) sent to every receiver of the app's manifest whose class extends this one.
 * onReceive hands a command result to onCommandResult and a push to onReceiveMessage; a push for a topic the app has not
 * subscribed to through MiPushClient (including "all") is dropped, both when sent and when received.
 * A run delivers a push with PushMessageReceiver.deliver(context, topic, content) (topic null or "" = to this device). */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	public static final String EXTRA_COMMAND = "mipush_command";
	public static final String EXTRA_MESSAGE = "mipush_message";

	/** Sends a pass-through push to the app, as the push service would; returns how many receivers it was sent to (0 when
	 * the app has not subscribed to the topic). */
	public static int deliver(Context context, String topic, String content) {
		if (!accepts(context, topic)) return 0;
		return send(context, null, new MiPushMessage(topic, content));
	}

	private static boolean accepts(Context context, String topic) {
		return topic == null || topic.length() == 0 || MiPushClient.topics(context).contains(topic);
	}

	static int send(Context context, MiPushCommandMessage command, MiPushMessage message) {
		String pkg = context.getPackageName();
		ActivityInfo[] receivers = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_RECEIVERS);
			receivers = info.receivers;
		} catch (PackageManager.NameNotFoundException e) {
			// no receivers to tell
		}
		int sent = 0;
		if (receivers == null) return sent;
		for (ActivityInfo receiver : receivers) {
			if (!isPushReceiver(context, receiver.name)) continue;
			Intent intent = new Intent(ACTION).setClassName(pkg, receiver.name);
			if (command != null) intent.putExtra(EXTRA_COMMAND, command);
			if (message != null) intent.putExtra(EXTRA_MESSAGE, message);
			context.sendBroadcast(intent);
			sent++;
		}
		return sent;
	}

	private static boolean isPushReceiver(Context context, String className) {
		try {
			return PushMessageReceiver.class.isAssignableFrom(Class.forName(className, false, context.getClassLoader()));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Object command = intent.getSerializableExtra(EXTRA_COMMAND);
		if (command instanceof MiPushCommandMessage) {
			onCommandResult(context, (MiPushCommandMessage) command);
			return;
		}
		Object extra = intent.getSerializableExtra(EXTRA_MESSAGE);
		if (!(extra instanceof MiPushMessage)) return;
		MiPushMessage message = (MiPushMessage) extra;
		if (accepts(context, message.getTopic())) onReceiveMessage(context, message);
	}

	public void onReceiveMessage(Context context, MiPushMessage message) {
	}

	public void onCommandResult(Context context, MiPushCommandMessage message) {
	}
}
