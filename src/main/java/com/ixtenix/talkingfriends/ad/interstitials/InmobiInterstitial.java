/*
 * Loads and shows an InMobi interstitial for one of two placements chosen by the is13plus flag.
 * The constructor picks the display name and placement ID, and disables the ad when the ID is
 * missing or, for the 13+ variant, when the ad manager disallows over-13 positions. fetchAd
 * initialises the SDK, builds an InMobiInterstitial with this object as listener and loads it. The
 * load callbacks report loaded or failed through the base class, and showAd displays a ready ad at
 * most once per instance.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.ixtenix.talkingfriends.InmobiManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.Interstitial;

import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InmobiInterstitial extends BaseInterstitial.BaseAd
    implements InMobiInterstitial.InterstitialAdListener, BaseInterstitial.Ads {

    private final String TAG = "InMobiInterstitial";

    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();

    private Interstitial mInterstitial;
    private InMobiInterstitial interstitialAd;
    private final boolean mIs13plus;
    private final String mName;
    /**
     * Placement ID fixed at construction; a null value disables the ad.
     */
    private final Long mInterstitialPlacementId;


    public InmobiInterstitial(Interstitial interstitial, boolean is13plus) {
        interstitial.super();
        this.mInterstitial = interstitial;
        this.mIs13plus = is13plus;
        this.mName = is13plus ? "InMobi-13plus" : "InMobi";
        this.mInterstitialPlacementId = is13plus ? AdParams.InMobi.interstitialPlacement13Plus
                : AdParams.InMobi.interstitialPlacement;

        // Both disable checks run independently, so a 13+ instance with no ID and a failed age
        // gate meets both.
        if (getID() == null) {
            mInterstitial.showMsg("WARNING: Missing " + getName() + " interstitial id");
            disable();
        }

        // The age gate applies only to the 13+ variant; the plain variant skips this check.
        if (is13plus) {
            AdManager adManager = mInterstitial.getAdManagerCallback().getAdManager();
            if (!adManager.canUseOver13AdPositions()) {
                logD(TAG, "Age gate not passed. Disabling interstitial: " + mName);
                disable();
            }
        }
    }

    public InmobiInterstitial newInstance() {
        // The copy keeps the same variant, so it targets the same placement and rechecks the same
        // conditions.
        return new InmobiInterstitial(mInterstitial, mIs13plus);
    }

    /**
     * Each call builds a new InMobiInterstitial that replaces interstitialAd. synchronized keeps two
     * setups on this instance from running at once.
     */
    private synchronized void setup() {
        Activity a = mInterstitial.adManagerCallback.getActivity();
        InmobiManager.initInMobi(mInterstitial.adManagerCallback.isInDebugMode(), a);

        interstitialAd = new InMobiInterstitial(a, getID(), this);
    }

    private Long getID() {
        return mInterstitialPlacementId;
    }

    @Override
    public void fetchAd() {
        setup();
        // interstitialAd only exists after setup, so load must follow it.
        interstitialAd.load();
    }

    @Override
    public boolean showAd() {
        boolean ok = false;
        // isReady is checked first, so adShown is incremented only for a ready ad; the first call
        // then sees 0 and shows, and later calls see 1 or more.
        if (interstitialAd.isReady() && adShown++ <= 0) {
            ok = true;
            mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "inmobi");
            interstitialAd.show();
        }
        return ok;
    }

    @Override
    public boolean haveAd() {
        // Requires a prior fetchAd, since interstitialAd is only assigned in setup.
        return interstitialAd.isReady() && adShown <= 0;
    }

    public String getName() {
        return mName;
    }

    @Override
    public void onAdLoadSucceeded(InMobiInterstitial interstitial) {
        adLoaded();
    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial interstitial, InMobiAdRequestStatus status) {
        logD(TAG, "onAdLoadFailed, err = " + status.getStatusCode());
        // NO_FILL maps to failure code 1; every other status code maps to 3.
        adFailed(status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL ? 1 : 3);
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial interstitial) {}

    @Override
    public void onAdDismissed(InMobiInterstitial interstitial) {
        logClosedEvent();
    }

    @Override
    public void onAdInteraction(InMobiInterstitial interstitial, Map<Object, Object> params) {
        logClickedEvent();
    }

    @Override
    public void onAdRewardActionCompleted(InMobiInterstitial interstitial, Map<Object, Object> rewards) {}

    @Override
    public void onUserLeftApplication(InMobiInterstitial interstitial) {}
}
