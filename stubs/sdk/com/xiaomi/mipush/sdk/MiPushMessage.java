/* Stand-in for the Xiaomi MiPush SDK (not served by any registry): a pass-through push message, its content and the topic
 * it was sent to (null or empty for a message sent to this device directly). */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String topic;
	private final String content;

	MiPushMessage(String topic, String content) {
		this.topic = topic;
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public String getTopic() {
		return topic;
	}
}
