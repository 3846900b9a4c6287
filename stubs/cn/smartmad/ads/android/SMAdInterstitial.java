// Stand-in for the SmartMad SDK's interstitial (cn.smartmad.ads.android): a request answers through the
// listener on a post to the main thread; show reports the ad attached to the screen and userClose() (the user
// closing it) detached. Nothing is drawn.
package cn.smartmad.ads.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SMAdInterstitial {
	private static SMAdInterstitial shown;

	private final String slotId;
	private SMAdInterstitialListener listener;
	private boolean received;

	public SMAdInterstitial(Context context, String slotId, int type) {
		this.slotId = slotId;
	}

	public void setSMAdInterstitialListener(SMAdInterstitialListener listener) {
		this.listener = listener;
	}

	public void requestAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SMRequestEventCode code = SMAdManager.request(slotId);
				received = code == SMRequestEventCode.SUCCESS;
				if (received) {
					listener.onReceiveAd(SMAdInterstitial.this);
				} else {
					listener.onFailedToReceiveAd(SMAdInterstitial.this, code);
				}
			}
		});
	}

	public void show() {
		if (received) {
			received = false;
			shown = this;
			listener.onAttachedToScreen(this);
		}
	}

	public static void userClose() {
		SMAdInterstitial ad = shown;
		shown = null;
		if (ad != null) {
			ad.listener.onDetachedFromScreen(ad);
		}
	}
}
