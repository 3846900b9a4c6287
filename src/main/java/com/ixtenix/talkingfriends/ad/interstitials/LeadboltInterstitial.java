/*
 * Loads and shows a Leadbolt interstitial through AppTracker. fetchAd, on the UI thread,
 * initialises the session, registers this object as the module listener and caches the module for
 * the configured position; onModuleCached then reports the ad loaded. showAd loads the cached
 * module on the UI thread, at most once per instance. nModuleLoaded counts open modules, so the
 * shared lbManager is marked shown on the first load and hidden when the count returns to zero.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.ixtenix.talkingfriends.LeadboltSessionManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.Interstitial;

public class LeadboltInterstitial extends BaseInterstitial.BaseAd
    implements AppModuleListener, BaseInterstitial.Ads {

    private static final String TAG = "LeadboltInterstitial";

    private Interstitial mInterstitial;
    /**
     * Number of modules currently open: each onModuleLoaded adds one and each onModuleClosed
     * subtracts one.
     */
    int nModuleLoaded;

    public LeadboltInterstitial(Interstitial interstitial) {
        interstitial.super();
        this.mInterstitial = interstitial;
    }

    public LeadboltInterstitial newInstance() {
        return new LeadboltInterstitial(mInterstitial);
    }

    public boolean canFetchNewAd() {
        // False while the shared lbManager counts a Leadbolt ad as shown.
        return mInterstitial.lbManager.canFetchNewAd();
    }

    @Override
    public void fetchAd() {
        final Activity a = mInterstitial.adManagerCallback.getActivity();

        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LeadboltSessionManager.init(mInterstitial.adManagerCallback);
                // The listener is set again on every fetch, so callbacks reach the instance that
                // fetched most recently.
                LeadboltSessionManager.setInterstitialListener(LeadboltInterstitial.this);
                AppTracker.loadModuleToCache(a.getApplicationContext(), AdParams.LeadBolt.interstitialPosition);
            }
        });

    }

    @Override
    public boolean showAd() {
        boolean shown = false;

        if (wasAdLoaded) {
            // Post-increment: the first call sees 0 and shows; a second call sees 1, and the log
            // prints adShown - 1 = 1.
            if (adShown++ > 0) {
                logD(TAG, "Leadbolt showAd() adShown count is bigger than 0 " +
                    "returning: " + (adShown - 1));
            }
            else {
                final Activity a = mInterstitial.adManagerCallback.getActivity();
                // The module loads later on the UI thread, so true is returned before the ad
                // actually appears.
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppTracker.loadModule(a.getApplicationContext(), AdParams.LeadBolt.interstitialPosition);
                        mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "leadbolt");
                    }
                });

                shown = true;
            }
        }
        return shown;
    }

    @Override
    public boolean haveAd() {
        logD(TAG, "Leadbolt adShown: " + adShown);
        return adShown  > 0 ? false : wasAdLoaded;
    }

    @Override
    public void onModuleLoaded(String name) {
        nModuleLoaded++;
        logD(TAG, "onModuleLoaded: " + nModuleLoaded);

        // Only the first loaded module calls adShown, and only the last close calls adHidden.
        if (nModuleLoaded == 1) {
            mInterstitial.lbManager.adShown();
        }
    }

    @Override
    public void onMediaFinished(boolean status) {
        logD(TAG, "ViewCompleted: " + status);
    }

    @Override
    public void onModuleFailed(String moduleName, String error, boolean cached) {
        logD(TAG, "onModuleFailed: " + moduleName + "  error: " + error + " cached: " + cached);
        // Only the exact error text "no fill" gives code 1; a null or any other error gives 3.
        if (error != null && error.equals("no fill")) {
            adFailed(1);
        } else {
            adFailed(3);
        }
    }

    @Override
    public void onModuleClosed(String name) {
        nModuleLoaded--;
        logD(TAG, "onModuleClosed: " + nModuleLoaded);
        // With two modules open the count goes 2 to 1 to 0 as they close, and adHidden runs only
        // at 0; the close event is logged on every close.
        if (nModuleLoaded == 0) {
            mInterstitial.lbManager.adHidden();
        }
        logClosedEvent();
    }

    @Override
    public void onModuleCached(String name) {
        adLoaded();
    }

    @Override
    public void onModuleClicked(String name) {
        logD(TAG, "onModuleClicked: " + name);
        logClickedEvent();
    }
}
