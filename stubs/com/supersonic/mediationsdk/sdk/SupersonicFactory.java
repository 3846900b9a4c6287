// Stand-in for the Supersonic mediation SDK (an outside ad service). Nothing is drawn: initialising with an app key
// and loading answer in posts on the main looper; a load after a failed or missing init reports code 509 (no ads to
// show); show opens a ready ad and userClose() is the user closing it.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.supersonic.mediationsdk.logger.LogListener;
import com.supersonic.mediationsdk.logger.SupersonicError;

import java.io.IOException;

public class SupersonicFactory {
	private static final SupersonicFactory instance = new SupersonicFactory();

	private volatile InterstitialListener listener;
	private LogListener logListener;
	private volatile boolean initialised;
	private volatile boolean ready;
	private volatile boolean shown;
	private Activity resumed;

	public static SupersonicFactory getInstance() {
		return instance;
	}

	public void onResume(Activity activity) {
		resumed = activity;
	}

	public void onPause(Activity activity) {
		resumed = null;
	}

	public void setLogListener(LogListener l) {
		logListener = l;
	}

	public void setInterstitialListener(InterstitialListener l) {
		listener = l;
	}

	/**
	 * The device's advertising id, from Google Play services; null when it cannot be had.
	 */
	public String getAdvertiserId(Context context) {
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		} catch (IOException e) {
			return null;
		}
	}

	public void initInterstitial(Activity activity, final String appKey, String userId) {
		initialised = !TextUtils.isEmpty(appKey);
		post(new Runnable() {
			public void run() {
				if (initialised) {
					listener.onInterstitialInitSuccess();
				} else {
					listener.onInterstitialInitFailed(new SupersonicError(SupersonicError.ERROR_CODE_INIT_FAILED, "no app key"));
				}
			}
		});
	}

	public void loadInterstitial() {
		post(new Runnable() {
			public void run() {
				if (initialised) {
					ready = true;
					listener.onInterstitialReady();
				} else {
					listener.onInterstitialLoadFailed(new SupersonicError(SupersonicError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"));
				}
			}
		});
	}

	public boolean isInterstitialReady() {
		return ready;
	}

	public void showInterstitial() {
		if (ready) {
			ready = false;
			shown = true;
			post(new Runnable() {
				public void run() {
					listener.onInterstitialOpen();
					listener.onInterstitialShowSuccess();
				}
			});
		}
	}

	public static void userClose() {
		if (instance.shown) {
			instance.shown = false;
			instance.listener.onInterstitialClose();
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
