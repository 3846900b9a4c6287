// Stand-in for the InMobi SDK's InMobiInterstitial (an outside ad service). Nothing is drawn: a load answers in a post
// on the main looper, an error before the SDK is initialised, loaded for a placement id and no fill for id 0; show
// reports it displayed and userClose() is the user dismissing it.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

public class InMobiInterstitial {
	private static InMobiInterstitial shown;

	private final long placementId;
	private final InterstitialAdListener listener;
	private volatile boolean ready;

	public interface InterstitialAdListener {
		void onAdLoadSucceeded(InMobiInterstitial ad);

		void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

		void onAdDisplayed(InMobiInterstitial ad);

		void onAdDismissed(InMobiInterstitial ad);

		void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

		void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

		void onUserLeftApplication(InMobiInterstitial ad);
	}

	public InMobiInterstitial(Context context, long placementId, InterstitialAdListener listener) {
		this.placementId = placementId;
		this.listener = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!InMobiSdk.isInitialised()) {
					listener.onAdLoadFailed(InMobiInterstitial.this,
							new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR));
				} else if (placementId == 0) {
					listener.onAdLoadFailed(InMobiInterstitial.this,
							new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL));
				} else {
					ready = true;
					listener.onAdLoadSucceeded(InMobiInterstitial.this);
				}
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	public void show() {
		if (ready) {
			ready = false;
			shown = this;
			listener.onAdDisplayed(this);
		}
	}

	public static void userClose() {
		InMobiInterstitial ad = shown;
		shown = null;
		if (ad != null) {
			ad.listener.onAdDismissed(ad);
		}
	}
}
