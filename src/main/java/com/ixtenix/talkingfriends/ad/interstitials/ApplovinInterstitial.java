/*
 * Loads and shows AppLovin interstitials. fetchAd initialises the SDK and requests the next
 * interstitial, with this object as the load listener. adReceived stores the ad and reports it
 * loaded, while failedToReceiveAd clears it and maps the error code. showAd opens a dialog, with
 * this object as display and click listener, and renders the stored ad once. adDisplayed and
 * adHidden pause and resume the app and toggle menu disabling. The stored ad is written under this
 * object's lock.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinErrorCodes;
import com.applovin.sdk.AppLovinSdk;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;

public class ApplovinInterstitial extends BaseInterstitial.BaseAd implements AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdLoadListener {
	private static final String TAG = "ApplovinInterstitial";

	private final BaseAdManager.AdManagerCallback mAdManagerCallback;
	private final Interstitial mInterstitial;
	/**
	 * The ad from the last successful load. Display, hide and failure clear it, so showAd returns
	 * false until the next adReceived.
	 */
	private AppLovinAd mAppLovinAd;

	public ApplovinInterstitial(Interstitial interstitial) {
		interstitial.super();
		mInterstitial = interstitial;
		mAdManagerCallback = mInterstitial.getAdManagerCallback();
	}

	@Override
	public BaseInterstitial.Ads newInstance() {
		return new ApplovinInterstitial(mInterstitial);
	}

	@Override
	public void fetchAd() {
		// Initialisation runs on every fetch before the SDK instance is fetched and configured.
		AppLovinSdk.initializeSdk(mAdManagerCallback.getActivity());
		AppLovinSdk sdk = AppLovinSdk.getInstance(mAdManagerCallback.getActivity());
		sdk.getSettings().setVerboseLogging(mAdManagerCallback.isInDebugMode());
		sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
	}

	@Override
	public boolean showAd() {
		// Only this null check is locked; showAndRender reads the field again outside the lock.
		synchronized (this) {
			if (mAppLovinAd == null) {
				return false;
			}
		}

		// adShown is incremented only when wasAdLoaded is true, so just the first call after a
		// load passes.
		if (wasAdLoaded && adShown++ <= 0) {
			final AppLovinInterstitialAdDialog adDialog = AppLovinInterstitialAd.create(
					AppLovinSdk.getInstance(mAdManagerCallback.getActivity()), mAdManagerCallback.getActivity());

			adDialog.setAdDisplayListener(this);
			adDialog.setAdClickListener(this);

			// If the dialog is not ready, the method returns false with adShown already
			// incremented, so later calls on this instance also return false.
			if (adDialog.isAdReadyToDisplay()) {
				adDialog.showAndRender(mAppLovinAd);

				return true;
			}
		}

		return false;
	}

	@Override
	public boolean haveAd() {
		// Same rule as showAd, without the increment.
		return (adShown > 0) ? false : wasAdLoaded;
	}

	@Override
	public void adDisplayed(AppLovinAd ad) {
		synchronized (this) {
			mAppLovinAd = null;
		}
		// Paired with decMenuDisabled and softResume in adHidden.
		mAdManagerCallback.incMenuDisabled();
		mAdManagerCallback.softPause();
		mAdManagerCallback.logEvent("FullPageAdShown", "adProvider", "applovin");
	}

	@Override
	public void adHidden(AppLovinAd ad) {
		synchronized (this) {
			mAppLovinAd = null;
		}
		mAdManagerCallback.decMenuDisabled();
		mAdManagerCallback.softResume();
		logClosedEvent();
	}

	@Override
	public void adReceived(AppLovinAd appLovinAd) {
		synchronized (this) {
			mAppLovinAd = appLovinAd;
		}
		adLoaded();
	}

	@Override
	public void failedToReceiveAd(int errorCode) {
		synchronized (this) {
			mAppLovinAd = null;
		}
		// Failure codes: 1 for no fill, 2 for timeout, 3 for anything else.
		if (errorCode == AppLovinErrorCodes.NO_FILL) {
			adFailed(1);
		} else if (errorCode == AppLovinErrorCodes.FETCH_AD_TIMEOUT) {
			adFailed(2);
		} else {
			adFailed(3);
		}
	}

	@Override
	public void adClicked(AppLovinAd ad) {
		logClickedEvent();
	}
}
