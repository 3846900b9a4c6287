/*
 * Presents a Unity Ads placement as an interstitial. SDK setup is delegated to ApplifierManager,
 * once per process through a static flag. fetchAd reports loaded or failed at once from the
 * placement's readiness rather than from a callback, and showAd shows the placement at most once
 * per instance. The listener methods are registered but do nothing.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.talkingfriends.ApplifierManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class ApplifierInterstitials extends BaseInterstitial.BaseAd implements IUnityAdsListener {
	private static final String TAG = "ApplifierInterstitial";

	private Interstitial mInterstitial;
	private static final String PLACEMENT_ID = "defaultVideoAndPictureZone";
	/**
	 * Static, so init runs once for all instances; fetchAd calls it lazily on the first fetch.
	 */
	private static boolean mIsInit;

	public ApplifierInterstitials(Interstitial interstitial) {
		interstitial.super();
		this.mInterstitial = interstitial;
		// A missing app id shows a warning and disables this instance.
		if (AdParams.Applifier.appID == null) {
			mInterstitial.showMsg("WARNING: Missing " + getName() + " interstitial id");
			disable();
		}
	}

	@Override
	public synchronized void init() {
		super.init();
		ApplifierManager.setInterstitialListener(this);
		ApplifierManager.init(mInterstitial.getAdManagerCallback());
		mIsInit = true;
	}

	@Override
	public BaseInterstitial.Ads newInstance() {
		return new ApplifierInterstitials(mInterstitial);
	}

	@Override
	public synchronized void fetchAd() {
		if (!mIsInit) {
			init();
		}

		// Readiness at fetch time decides the result: a placement that is not ready reports
		// failure code 1.
		if (UnityAds.isReady(PLACEMENT_ID)) {
			adLoaded();
		} else {
			adFailed(1);
		}
	}

	@Override
	public boolean showAd() {
		boolean retval = false;

		// Needs a loaded flag, a first showing and a placement that is still ready. adShown is
		// incremented only when wasAdLoaded is true, because of short-circuiting.
		if (wasAdLoaded && adShown++ <= 0 && UnityAds.isReady(PLACEMENT_ID)) {
			UnityAds.show(getActivity(), PLACEMENT_ID);
			mInterstitial.getAdManagerCallback().logEvent("FullPageAdShown", "adProvider", "applifier");
			retval = true;
		}

		return retval;
	}

	@Override
	public boolean haveAd() {
		boolean retval = false;

		// Unlike showAd, this does not check placement readiness again.
		if (adShown <= 0 && wasAdLoaded) {
			retval = true;
		}

		return retval;
	}

	@Override
	public void onUnityAdsReady(String placementId) {

	}

	@Override
	public void onUnityAdsStart(String placementId) {
	}

	@Override
	public void onUnityAdsFinish(String placementId, UnityAds.FinishState state) {
	}

	@Override
	public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
	}
}
