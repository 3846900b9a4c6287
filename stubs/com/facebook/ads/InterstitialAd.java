// Stand-in for the Facebook Audience Network SDK's InterstitialAd (an outside ad service). Nothing is drawn: a load
// answers in a post on the main looper, loaded with a placement id and no fill without one; show reports it displayed
// and userClose() is the user dismissing it.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd implements Ad {
	private static InterstitialAd shown;

	private final String placementId;
	private InterstitialAdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (TextUtils.isEmpty(placementId)) {
					listener.onError(InterstitialAd.this, AdError.NO_FILL);
				} else {
					loaded = true;
					listener.onAdLoaded(InterstitialAd.this);
				}
			}
		});
	}

	public boolean show() {
		if (!loaded) {
			return false;
		}
		loaded = false;
		shown = this;
		listener.onInterstitialDisplayed(this);
		return true;
	}

	public void destroy() {
		loaded = false;
	}

	public static void userClose() {
		InterstitialAd ad = shown;
		shown = null;
		if (ad != null) {
			ad.listener.onInterstitialDismissed(ad);
		}
	}
}
