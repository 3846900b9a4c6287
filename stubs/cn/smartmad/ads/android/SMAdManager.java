// Stand-in for the SmartMad SDK's SMAdManager (cn.smartmad.ads.android): keeps the SDK settings.
package cn.smartmad.ads.android;

import android.content.Context;

public class SMAdManager {
	static String applicationId;
	static boolean debugMode;
	static int adRefreshInterval = 30;

	public static void setApplicationId(Context context, String id) {
		applicationId = id;
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/**
	 * Seconds between the banner's own requests.
	 */
	public static void setAdRefreshInterval(int seconds) {
		adRefreshInterval = seconds;
	}

	/**
	 * An ad is served when the application and the slot have ids; otherwise there is no fill.
	 */
	static SMRequestEventCode request(String slotId) {
		boolean ok = applicationId != null && applicationId.length() > 0 && slotId != null && slotId.length() > 0;
		return ok ? SMRequestEventCode.SUCCESS : SMRequestEventCode.NO_FILL;
	}
}
