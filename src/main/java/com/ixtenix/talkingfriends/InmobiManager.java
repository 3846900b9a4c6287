package com.ixtenix.talkingfriends;

import android.app.Activity;

import com.inmobi.sdk.InMobiSdk;

/**
 * Initialises the InMobi SDK once with the app's account id, logging in debug mode.
 */
public class InmobiManager {

	public static String accountID = "inmobi-account";

	private static boolean initialised;

	public static synchronized void initInMobi(boolean debug, Activity activity) {
		InMobiSdk.setLogLevel(debug ? InMobiSdk.LogLevel.DEBUG : InMobiSdk.LogLevel.NONE);
		if (!initialised) {
			InMobiSdk.init(activity.getApplicationContext(), accountID);
			initialised = true;
		}
	}
}
