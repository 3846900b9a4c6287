package com.ixtenix.talkingfriends.ad.interstitials;

import com.chartboost.sdk.Chartboost;
import com.ixtenix.talkingfriends.ChartboostManager;
import com.ixtenix.talkingfriends.ad.Interstitial;

/**
 * Counts shown Chartboost ads like LeadboltInterstitialManager; a new fetch is allowed only while
 * none is shown. Chartboost is started with the app id when this is created, and its session on
 * the activity begins with the first init.
 */
public class ChartboostInterstitialManager {

    private Interstitial mInterstitial;

    private boolean initialised;

    int nCBShown;

    public ChartboostInterstitialManager(Interstitial interstitial) {
        this.mInterstitial = interstitial;
        ChartboostManager.start(interstitial.getAdManagerCallback().getActivity());
    }

    boolean isStarted() {
        return ChartboostManager.isStarted();
    }

    synchronized void init() {
        if (!initialised) {
            Chartboost.onStart(mInterstitial.getAdManagerCallback().getActivity());
            initialised = true;
        }
    }

    synchronized boolean isInitialised() {
        return initialised;
    }

    synchronized void adShown() {
        nCBShown++;
    }

    synchronized void adHidden() {
        nCBShown--;
    }

    synchronized boolean isAdShown() {
        return nCBShown > 0;
    }

    boolean canFetchNewAd() {
        return !isAdShown();
    }
}
