/*
 * Loads and shows a Facebook Audience Network interstitial. The constructor disables this provider
 * when the ad ID is missing or the age gate and ad-tracking settings rule it out. fetchAd reads ad
 * info on a background thread, then on the UI thread checks tracking again and creates and loads
 * an InterstitialAd with this object as its listener. The listener callbacks report loaded or
 * failed through the base class, and showAd displays the loaded ad at most once per instance.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.FBAdProvider;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.O7AdInfo;

public class FacebookInterstitial extends BaseInterstitial.BaseAd
    implements InterstitialAdListener, BaseInterstitial.Ads{
	
    private static final String TAG = "FacebookInterstitial";
    private Interstitial mInterstitial;
	private InterstitialAd interstitial;

    @Override
    public FacebookInterstitial newInstance() {
        return new FacebookInterstitial(mInterstitial);
    }

    private boolean haveID() {
        return AdParams.FBAds.interstitialID != null;
    }

    public FacebookInterstitial(Interstitial interstitial) {
        interstitial.super();
        this.mInterstitial = interstitial;

        AdManager adManager = mInterstitial.adManagerCallback.getAdManager();
        int state = AdManager.getAgeGateState();

        // The disable checks run in order: no ID, age gate state 2, age-gate opt-in with state
        // other than 1, then ad tracking disabled; the first match disables.
        if (!haveID()) {
            disable();
        }
        else if (state==2) {
            disable();
        }
        else if (adManager.isAgeGateOptIn() && state!=1) {
            disable();
        }
        else if (AdManager.isAdTrackingDisabled()) {
            disable();
        }
    }

    @Override
    public void fetchAd() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // the ad info is fetched off the UI thread
                final O7AdInfo o7AdInfo = AdManager.getAdInfo(mInterstitial.adManagerCallback.getActivity());

                // The InterstitialAd is built and loaded on the UI thread, after the ad info is
                // ready.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Tracking is checked again at fetch time, now together with the
                        // limit-ad-tracking flag from the fetched ad info; either one fails the
                        // fetch with code 3.
                        if (AdManager.isAdTrackingDisabled() || o7AdInfo.isLAT) {
                            adFailed(3);
                            return;
                        }
                        else {
                            Activity activity = mInterstitial.adManagerCallback.getActivity();

                            // A test device is registered only in test mode and only when a test
                            // ID is found.
                            if (mInterstitial.adManagerCallback.getAdManager().runAdsInTestMode()) {
                                String testID = FBAdProvider.getTestID(activity);
                                if (testID!=null) {
                                    AdSettings.addTestDevice(testID);
                                }
                            }

                            String adId;
                            // Wide layouts use the 728x90 ID when one is configured: adWidthLP 800
                            // with that ID set picks it, while 320 or a missing 728x90 ID falls
                            // back to interstitialID.
                            if (mInterstitial.adWidthLP >= 728 && AdParams.FBAds.interstitial728x90ID != null) {
                                adId = AdParams.FBAds.interstitial728x90ID;
                            }
                            else {
                                adId = AdParams.FBAds.interstitialID;
                            }

                            // Each fetch builds a new ad object and replaces the field, so showAd
                            // and onInterstitialDismissed act on the most recent one.
                            interstitial = new InterstitialAd(activity, adId);
                            interstitial.setAdListener(FacebookInterstitial.this);
                            interstitial.loadAd();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean showAd() {
        boolean ok = false;
        // adShown is incremented even if show() then returns false, so a failed show still uses up
        // this instance's one display.
        if (wasAdLoaded && adShown++ <=0) {
            if (ok= interstitial.show()) {
                mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "facebook");
            }
        }
        return ok;
    }

    @Override
    public boolean haveAd() {
        return adShown>0 ? false : wasAdLoaded;
    }

    @Override
    public void onError(Ad ad, AdError err) {
        logD(TAG, "onError = " + err.getErrorMessage());

        // NO_FILL maps to failure code 1; every other error maps to 3.
        adFailed(err==AdError.NO_FILL ? 1 : 3);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        adLoaded();
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        // The ad object is destroyed on dismissal, before the close is logged.
        interstitial.destroy();
        logClosedEvent();
    }

    @Override
    public void onAdClicked(Ad ad) {
        logClickedEvent();
    }

	@Override
	public void invalidate() {
		// Resets the shown flag on the owning Interstitial; this instance's adShown counter is
		// left as it is.
		mInterstitial.resetShownFlag();
	}
}
