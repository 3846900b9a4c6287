/*
 * Tracks how many Leadbolt interstitials are shown and not yet hidden, with synchronized updates;
 * new fetches are allowed only when none are counted as shown. onNewIntent destroys the AppTracker
 * module only when Leadbolt is the Interstitial's current provider.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.apptracker.android.track.AppTracker;
import com.ixtenix.talkingfriends.ad.Interstitial;

public class LeadboltInterstitialManager {

    private Interstitial mInterstitial;

    /**
     * Incremented by adShown and decremented by adHidden; isAdShown treats any value above zero as
     * shown.
     */
    int nLBShown;

    public LeadboltInterstitialManager(Interstitial interstitial) {
        this.mInterstitial = interstitial;
    }

    synchronized void adShown() {
        nLBShown++;
    }

    synchronized void adHidden() {
        nLBShown--;
    }

    synchronized boolean isAdShown() {
        return nLBShown > 0;
    }

    boolean canFetchNewAd() {
        // Reads the count through the synchronized isAdShown, so it needs no lock of its own.
        return !isAdShown();
    }

    public void onNewIntent() {
        // The module is destroyed only when the current provider is a LeadboltInterstitial;
        // otherwise nothing happens.
        if (mInterstitial.getCurrAdProvider() instanceof LeadboltInterstitial) {
            AppTracker.destroyModule();
        }
    }
}
