package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.R;

/**
 * A banner network. The ad manager runs setup() once and then requestFreshAd() for each refresh,
 * both off the UI thread.
 */
public abstract class AdProviderBase {

	public String name;
	public String failReason;
	/**
	 * The banner width in dp: 728 on screens at least that wide, 320 otherwise.
	 */
	public int width;
	public AdManager adManager;
	protected int position;

	public AdProviderBase(AdManager adManager, int position) {
		this.adManager = adManager;
		this.position = position;
		width = adManager.getScreenWidthLP() >= 728 ? 728 : 320;
	}

	protected abstract View getAdView();

	public abstract void setup();

	public abstract boolean requestFreshAd();

	/**
	 * Puts the banner view, still hidden, at the bottom of the activity's banner container. Runs on
	 * the UI thread.
	 */
	protected void setupLayout(View adView) {
		ViewGroup container = (ViewGroup) adManager.getActivity().findViewById(R.id.bannerContainer);
		adView.setVisibility(View.GONE);
		container.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	/**
	 * Moves the shown banner out of sight.
	 */
	public void scrollToIdle() {
		final View adView = getAdView();
		if (adView != null) {
			adManager.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adView.setVisibility(View.GONE);
				}
			});
		}
	}

	public void adClicked() {
		adManager.logEvent("banner-clicked", "ads", "p2", name, "p4", "" + position);
	}

	/**
	 * The mobile network operator's name, or "" when there is none.
	 */
	public static String getCarrier() {
		BaseAdManager.AdManagerCallback callback = BaseAdManager.getAdManagerCallback();
		TelephonyManager tm = callback == null ? null
				: (TelephonyManager) callback.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = tm == null ? null : tm.getNetworkOperatorName();
		return carrier == null ? "" : carrier;
	}

	public static String getConnTypeForGA(Activity activity) {
		return Util.isWifiConnected(activity) ? "wifi" : Util.isNetworkConnected(activity) ? "mobile" : "offline";
	}
}
