// Stand-in for the Google Mobile Ads (AdMob) SDK's InterstitialAd (an outside ad service). Nothing is drawn: a load
// answers in a post on the main looper, loaded with an ad unit id and no fill without one; show opens the ad and
// userClose() is the user closing it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd {
	private static InterstitialAd shown;

	private String adUnitId;
	private AdListener listener = new AdListener() {
	};
	private volatile boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (TextUtils.isEmpty(adUnitId)) {
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				} else {
					loaded = true;
					listener.onAdLoaded();
				}
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (loaded) {
			loaded = false;
			shown = this;
			listener.onAdOpened();
		}
	}

	public static void userClose() {
		InterstitialAd ad = shown;
		shown = null;
		if (ad != null) {
			ad.listener.onAdClosed();
		}
	}
}
