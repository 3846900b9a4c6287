// Stand-in for the Millennial Media SDK's InterstitialAd (an outside ad service). Nothing is drawn: a load answers in
// a post on the main looper, loaded with a placement id and failed with code 5 (load failed) without one; show reports
// it shown and userClose() is the user closing it.
package com.millennialmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd {
	private static InterstitialAd shown;

	private final String placementId;
	private InterstitialListener listener;
	private volatile boolean ready;

	public interface InterstitialListener {
		void onLoaded(InterstitialAd ad);

		void onLoadFailed(InterstitialAd ad, InterstitialErrorStatus status);

		void onShown(InterstitialAd ad);

		void onShowFailed(InterstitialAd ad, InterstitialErrorStatus status);

		void onClosed(InterstitialAd ad);

		void onClicked(InterstitialAd ad);

		void onExpired(InterstitialAd ad);

		void onAdLeftApplication(InterstitialAd ad);
	}

	public static class InterstitialErrorStatus {
		private final int errorCode;

		InterstitialErrorStatus(int errorCode) {
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String toString() {
			return "InterstitialErrorStatus " + errorCode;
		}
	}

	public static class InterstitialAdMetadata {
	}

	private InterstitialAd(String placementId) {
		this.placementId = placementId;
	}

	public static InterstitialAd createInstance(String placementId) throws MMException {
		if (!MMSDK.initialised) {
			throw new MMException("MMSDK not initialised");
		}
		return new InterstitialAd(placementId);
	}

	public void setListener(InterstitialListener listener) {
		this.listener = listener;
	}

	public void load(Context context, InterstitialAdMetadata metadata) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (TextUtils.isEmpty(placementId)) {
					listener.onLoadFailed(InterstitialAd.this, new InterstitialErrorStatus(5));
				} else {
					ready = true;
					listener.onLoaded(InterstitialAd.this);
				}
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	public void show(Context context) throws MMException {
		if (!ready) {
			throw new MMException("not loaded");
		}
		ready = false;
		shown = this;
		listener.onShown(this);
	}

	public static void userClose() {
		InterstitialAd ad = shown;
		shown = null;
		if (ad != null) {
			ad.listener.onClosed(ad);
		}
	}
}
