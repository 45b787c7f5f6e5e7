/* Stand-in for the Xiaomi MiPush SDK (not served by any registry): MiPushClient.
 * Registration (app id, key, registration id) and subscribed topics are kept in the app's own SharedPreferences file
 * "mipush.standin". Each call answers with a MiPushCommandMessage (result ErrorCode.SUCCESS) handed to the app's
 * PushMessageReceiver subclasses declared in its manifest:
 *   registerPush  -> command "register",          arguments [registration id]
 *   subscribe     -> COMMAND_SUBSCRIBE_TOPIC,     arguments [topic]
 *   unsubscribe   -> COMMAND_UNSUBSCRIBE_TOPIC,   arguments [topic]
 * A run delivers a push with PushMessageReceiver.deliver(context, topic, content). */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MiPushClient {

	public static final String COMMAND_REGISTER = "register";
	public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
	public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";

	static final String PREFS = "mipush.standin";
	private static final String KEY_APP_ID = "app_id";
	private static final String KEY_APP_KEY = "app_key";
	private static final String KEY_REG_ID = "reg_id";
	private static final String KEY_TOPICS = "topics";

	public static void registerPush(Context context, String appId, String appKey) {
		SharedPreferences prefs = prefs(context);
		String regId = prefs.getString(KEY_REG_ID, null);
		if (regId == null || !String.valueOf(appId).equals(prefs.getString(KEY_APP_ID, null))) {
			// One registration id per app and app id, the same on every run.
			String seed = context.getPackageName() + "/" + appId + "/" + appKey;
			regId = "standin-" + Integer.toHexString(seed.hashCode());
		}
		prefs.edit().putString(KEY_APP_ID, appId).putString(KEY_APP_KEY, appKey).putString(KEY_REG_ID, regId).commit();
		PushMessageReceiver.send(context, new MiPushCommandMessage(COMMAND_REGISTER,
				Collections.singletonList(regId), ErrorCode.SUCCESS), null);
	}

	public static void subscribe(Context context, String topic, String category) {
		Set<String> topics = topics(context);
		topics.add(topic);
		prefs(context).edit().putStringSet(KEY_TOPICS, topics).commit();
		PushMessageReceiver.send(context, new MiPushCommandMessage(COMMAND_SUBSCRIBE_TOPIC,
				Collections.singletonList(topic), ErrorCode.SUCCESS), null);
	}

	public static void unsubscribe(Context context, String topic, String category) {
		Set<String> topics = topics(context);
		topics.remove(topic);
		prefs(context).edit().putStringSet(KEY_TOPICS, topics).commit();
		PushMessageReceiver.send(context, new MiPushCommandMessage(COMMAND_UNSUBSCRIBE_TOPIC,
				Collections.singletonList(topic), ErrorCode.SUCCESS), null);
	}

	/** A copy of the subscribed topics. */
	static Set<String> topics(Context context) {
		return new HashSet<String>(prefs(context).getStringSet(KEY_TOPICS, Collections.<String>emptySet()));
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
