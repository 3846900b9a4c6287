// Stand-in for the SmartMad SDK's banner view (cn.smartmad.ads.android): requests an ad when it is
// attached to the screen and then every refresh interval, answering through its listener after a
// short network delay; a click reports the click. Nothing is drawn.
package cn.smartmad.ads.android;

import android.content.Context;
import android.view.View;

public class SMAdBannerView extends View implements View.OnClickListener, Runnable {
	private static int animationType;
	private final String slotId;
	private SMAdBannerListener listener;

	public SMAdBannerView(Context context, String slotId, int size) {
		super(context);
		this.slotId = slotId;
		setOnClickListener(this);
	}

	public static void setAdAnimationType(int type) {
		animationType = type;
	}

	public void setSMAdBannerListener(SMAdBannerListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		postDelayed(this, 300);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(this);
		if (listener != null) {
			listener.onDetachedFromScreen(this);
		}
	}

	@Override
	public void run() {
		if (listener == null) {
			return;
		}
		SMRequestEventCode code = SMAdManager.request(slotId);
		if (code == SMRequestEventCode.SUCCESS) {
			listener.onReceivedAd(this);
			listener.onAttachedToScreen(this, code);
		} else {
			listener.onFailedToReceiveAd(this, code);
		}
		postDelayed(this, SMAdManager.adRefreshInterval * 1000L);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onClickedAd();
		}
	}
}
