// Stand-in for the InMobi SDK's InMobiSdk (an outside ad service): initialised with an account id.
package com.inmobi.sdk;

import android.content.Context;
import android.text.TextUtils;

public class InMobiSdk {
	public enum LogLevel { NONE, DEBUG }

	private static volatile boolean initialised;
	static LogLevel logLevel = LogLevel.NONE;

	public static void init(Context context, String accountId) {
		initialised = !TextUtils.isEmpty(accountId);
	}

	public static boolean isInitialised() {
		return initialised;
	}

	public static void setLogLevel(LogLevel level) {
		logLevel = level;
	}
}
