// Stand-in for the Chartboost SDK (an outside ad service). Nothing is drawn: once started with an app id and its
// session begun, caching a named location answers in a post on the main looper (no ad found for an empty name);
// showInterstitial opens a cached ad and a back press dismisses it.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
	private static String appId;
	private static boolean sessionStarted;
	private static volatile ChartboostDelegate delegate = new ChartboostDelegate() {
	};
	private static final Set<String> cached = new HashSet<String>();
	private static String shown;

	public static void startWithAppId(Activity activity, String id, String signature) {
		appId = TextUtils.isEmpty(signature) ? null : id;
		sessionStarted = false;
	}

	public static void onStart(Activity activity) {
		sessionStarted = !TextUtils.isEmpty(appId);
	}

	public static void setDelegate(ChartboostDelegate d) {
		delegate = d;
	}

	public static synchronized boolean hasInterstitial(String location) {
		return cached.contains(location);
	}

	public static void cacheInterstitial(final String location) {
		final ChartboostDelegate d = delegate;
		if (!d.shouldRequestInterstitial(location)) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!sessionStarted) {
					d.didFailToLoadInterstitial(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
				} else if (TextUtils.isEmpty(location)) {
					d.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
				} else {
					synchronized (Chartboost.class) {
						cached.add(location);
					}
					d.didCacheInterstitial(location);
				}
			}
		});
	}

	public static synchronized void showInterstitial(String location) {
		if (cached.contains(location) && delegate.shouldDisplayInterstitial(location)) {
			cached.remove(location);
			shown = location;
		}
	}

	public static boolean onBackPressed() {
		final String location;
		synchronized (Chartboost.class) {
			location = shown;
			shown = null;
		}
		if (location == null) {
			return false;
		}
		final ChartboostDelegate d = delegate;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				d.didDismissInterstitial(location);
			}
		});
		return true;
	}
}
