// Stand-in for the MoPub SDK's MoPubInterstitial (an outside ad service). Nothing is drawn: a load answers in a post
// on the main looper, loaded with an ad unit id and no fill without one; show reports it shown and userClose() is the
// user dismissing it. A destroyed interstitial answers nothing.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class MoPubInterstitial {
	private static MoPubInterstitial shown;

	private final String adUnitId;
	private String keywords;
	private InterstitialAdListener listener;
	private volatile boolean ready;
	private volatile boolean destroyed;

	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	public MoPubInterstitial(Activity activity, String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (destroyed) {
					return;
				}
				if (TextUtils.isEmpty(adUnitId)) {
					listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
				} else {
					ready = true;
					listener.onInterstitialLoaded(MoPubInterstitial.this);
				}
			}
		});
	}

	public boolean isReady() {
		return ready && !destroyed;
	}

	public void show() {
		if (isReady()) {
			ready = false;
			shown = this;
			listener.onInterstitialShown(this);
		}
	}

	public void destroy() {
		destroyed = true;
		ready = false;
	}

	public static void userClose() {
		MoPubInterstitial ad = shown;
		shown = null;
		if (ad != null) {
			ad.listener.onInterstitialDismissed(ad);
		}
	}
}
