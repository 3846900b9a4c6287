// Stand-in for the Unity Ads SDK (an outside ad service). Nothing is drawn: initialising with a game id makes every
// placement ready in a post on the main looper, an empty game id reports an error; show starts the ad and userClose()
// is the user closing it.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class UnityAds {
	public enum FinishState { SKIPPED }

	public enum UnityAdsError { INVALID_ARGUMENT }

	private static IUnityAdsListener listener;
	private static volatile boolean ready;
	private static String shown;

	public static void setListener(IUnityAdsListener l) {
		listener = l;
	}

	public static void initialize(Activity activity, final String gameId, IUnityAdsListener l) {
		listener = l;
		ready = false;
		post(new Runnable() {
			public void run() {
				if (TextUtils.isEmpty(gameId)) {
					listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "no game id");
				} else {
					ready = true;
				}
			}
		});
	}

	public static boolean isReady(String placementId) {
		return ready && shown == null && !TextUtils.isEmpty(placementId);
	}

	public static void show(Activity activity, final String placementId) {
		if (isReady(placementId)) {
			shown = placementId;
			post(new Runnable() {
				public void run() {
					listener.onUnityAdsStart(placementId);
				}
			});
		}
	}

	public static void userClose() {
		final String placementId = shown;
		shown = null;
		if (placementId != null) {
			listener.onUnityAdsFinish(placementId, FinishState.SKIPPED);
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
