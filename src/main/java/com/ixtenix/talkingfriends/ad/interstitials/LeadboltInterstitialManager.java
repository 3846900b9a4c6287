package com.ixtenix.talkingfriends.ad.interstitials;

import com.apptracker.android.track.AppTracker;
import com.ixtenix.talkingfriends.ad.Interstitial;

/**
 * Counts shown Leadbolt ads; a new fetch is allowed only while the count is zero or below.
 */
public class LeadboltInterstitialManager {

    private Interstitial mInterstitial;

    int nCBShown;

    public LeadboltInterstitialManager(Interstitial interstitial) {
        this.mInterstitial = interstitial;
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

    /**
     * The module is destroyed only while the current provider is a LeadboltInterstitial.
     */
    public void onNewIntent() {
        if (mInterstitial.getCurrAdProvider() instanceof LeadboltInterstitial) {
            AppTracker.destroyModule();
        }
    }
}
