/*
 * Loads and shows an IQzone interstitial, picking the test or live placement ID according to the
 * ad manager's test mode. fetchAd creates the SDK manager with this object as its event listener
 * and starts loading, and a load failure is always reported as code 1. Activity resume and pause
 * are passed to the SDK manager once one exists. showAd asks the owning Interstitial whether an ad
 * is available, not this object's own haveAd.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.iqzone.android.AdEventsListener;
import com.iqzone.android.IQzoneInterstitialAdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.Interstitial;

public class IqzoneInterstitial extends BaseInterstitial.BaseAd implements AdEventsListener {

	 private static final String TAG = "IqzoneInterstitial";

    private final Interstitial mInterstitial;
	private IQzoneInterstitialAdManager mIqzoneInterstitial;

    public IqzoneInterstitial(Interstitial interstitial) {
        interstitial.super();
        this.mInterstitial = interstitial;
    }

    @Override
	public void onResume() {
		super.onResume();
        // The SDK manager exists only after fetchAd, so resume and pause before the first fetch
        // only run the base class handling.
        if (mIqzoneInterstitial != null) {
            mIqzoneInterstitial.onAttached(getActivity());
        }
	}

	@Override
    public void onPause() {
        super.onPause();
        if (mIqzoneInterstitial != null) {
            mIqzoneInterstitial.onDetached();
        }
	}

    @Override
    public void fetchAd() {
        String placementId = mInterstitial.getAdManagerCallback().getAdManager().runAdsInTestMode()
                ? AdParams.IQzone.testInterstitialID
                : AdParams.IQzone.interstitialID;

        // A new manager replaces the old one on every fetch, and the lifecycle forwarding then
        // targets the new one.
        mIqzoneInterstitial = new IQzoneInterstitialAdManager(getActivity(), placementId, this);
        mIqzoneInterstitial.loadInterstitial();
    }

    @Override
    public boolean showAd() {
        // Availability comes from the owning Interstitial; no adShown counter is used, so repeated
        // calls can show again while it reports an ad.
        boolean haveAd = mInterstitial.haveAd();
        if (haveAd) {
            mIqzoneInterstitial.showInterstitial();
            mInterstitial.getAdManagerCallback().logEvent("FullPageAdShown", "adProvider", "iqzone");
        }
        logD(TAG, "haveAd: " + haveAd);
        return haveAd;
    }

    @Override
    public IqzoneInterstitial newInstance() {
        return new IqzoneInterstitial(mInterstitial);
    }

    @Override
    public boolean haveAd() {
        // Reflects only whether a load succeeded, not whether the ad was already shown.
        return wasAdLoaded;
    }

	@Override
	public void adImpression() {
	}

	@Override
	public void adFailedToLoad() {
		// Every load failure uses code 1, as there is no error detail to tell cases apart.
		adFailed(1);
	}

	@Override
	public void videoStarted() {
	}

	@Override
	public void videoCompleted(boolean success) {
        logD(TAG, "success: " + success);
	}

	@Override
	public void adLoaded() {
        // Passes the loaded event to the base class, which other providers also call to report a
        // loaded ad.
        super.adLoaded();
	}

}
