/* Stand-in for the Xiaomi MiPush SDK (not served by any registry): result codes of MiPushCommandMessage. */
package com.xiaomi.mipush.sdk;

public class ErrorCode {

	public static final long SUCCESS = 0L;
}
