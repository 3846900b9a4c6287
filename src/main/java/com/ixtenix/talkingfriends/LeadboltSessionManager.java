package com.ixtenix.talkingfriends;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.ixtenix.talkingfriends.ad.BaseAdManager;

/**
 * Starts one Leadbolt session with the app's key and hands module callbacks to one listener.
 */
public class LeadboltSessionManager {

	public static String appKey = "leadbolt-app";

	private static boolean started;

	public static synchronized void init(BaseAdManager.AdManagerCallback callback) {
		if (!started) {
			AppTracker.startSession(callback.getActivity().getApplicationContext(), appKey);
			started = true;
		}
	}

	public static void setInterstitialListener(AppModuleListener listener) {
		AppTracker.setModuleListener(listener);
	}
}
