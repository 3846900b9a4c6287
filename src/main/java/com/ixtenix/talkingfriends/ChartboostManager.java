package com.ixtenix.talkingfriends;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

/**
 * Starts Chartboost with the app's id and signature, and hands its callbacks to one delegate.
 */
public class ChartboostManager {

	public static String appID = "chartboost-app";
	public static String appSignature = "chartboost-signature";

	private static boolean started;

	/**
	 * Chartboost counts as started only when both the id and the signature are set.
	 */
	public static void start(Activity activity) {
		started = appID != null && appSignature != null;
		if (started) {
			Chartboost.startWithAppId(activity, appID, appSignature);
		}
	}

	public static boolean isStarted() {
		return started;
	}

	public static void setInterstitialListener(ChartboostDelegate delegate) {
		Chartboost.setDelegate(delegate);
	}
}
