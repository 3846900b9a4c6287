/*
 * Wraps the Supersonic mediation SDK's interstitial ad in the app's BaseInterstitial.BaseAd
 * contract. Lifecycle, fetch and show calls to the SDK, plus the init-failure reset, are posted to
 * one static background handler thread, so they run one at a time in post order. fetchAd
 * initializes the SDK at most once across instances, guarded by the static mIsInit, and then
 * requests a load. The SDK's listener callbacks report load results, clicks and closes back
 * through base-class methods. showAd blocks its caller until the handler thread reports whether an
 * ad was shown.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.os.Handler;
import android.os.HandlerThread;

import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.supersonic.mediationsdk.logger.LogListener;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.sdk.InterstitialListener;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

public class SupersonicInterstitial extends BaseInterstitial.BaseAd implements LogListener, InterstitialListener {

    private static final String TAG = "SupersonicInterstitial";

    private final Interstitial mInterstitial;

    /**
     * Shared by every instance and started in the static initializer, so all instances queue their
     * SDK calls on the same single thread.
     */
    private static final Handler mHandler;
    static {
        HandlerThread t = new HandlerThread("SupersonicInterstitialThread");
        t.start();
        mHandler = new Handler(t.getLooper());
    }

    public SupersonicInterstitial(Interstitial interstitial) {
        // The given interstitial becomes the enclosing instance of the inner BaseAd superclass.
        interstitial.super();
        mInterstitial = interstitial;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting keeps the SDK resume call ordered with fetch and show calls already queued on
        // the handler thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SupersonicFactory.getInstance().onResume(getActivity());
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SupersonicFactory.getInstance().onPause(getActivity());
            }
        });
    }

    @Override
    public void fetchAd() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String appId = AdParams.Supersonic.appId;
                // Without a configured app id the ad is disabled and no load is requested.
                if (appId == null) {
                    disable();
                } else {
                    // The fetching instance takes the SDK's callbacks.
                    SupersonicFactory.getInstance().setInterstitialListener(SupersonicInterstitial.this);
                    // mIsInit is static and only touched on the handler thread, so initialization
                    // happens once for all instances unless onInterstitialInitFailed resets it.
                    if (!mIsInit) {
                        if (mInterstitial.getAdManagerCallback().isInDebugMode()) {
                            SupersonicFactory.getInstance().setLogListener(SupersonicInterstitial.this);
                        }

                        // The test app id replaces the real one only at initialization; later
                        // fetches reuse whichever id the SDK was initialized with.
                        if (isInTestMode()) {
                            appId = AdParams.Supersonic.appIdTest;
                        }
                        String advertiserId = SupersonicFactory.getInstance().getAdvertiserId(getActivity());
                        SupersonicFactory.getInstance().initInterstitial(getActivity(), appId, advertiserId);

                        mIsInit = true;
                    }

                    SupersonicFactory.getInstance().loadInterstitial();
                }
            }
        });
    }

    @Override
    public boolean showAd() {
        // A one-element array lets the posted task write the result and also serves as the shared
        // lock.
        final boolean[] shown = { false };

        // The caller holds the lock while posting, so the task cannot enter its synchronized block
        // and call notify until wait releases the lock; the notification cannot be missed.
        synchronized (shown) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (shown) {
                        shown[0] = SupersonicFactory.getInstance().isInterstitialReady();
                        if (shown[0]) {
                            SupersonicFactory.getInstance().showInterstitial();
                            mInterstitial.getAdManagerCallback().logEvent("FullPageAdShown", "adProvider", "supersonic");
                        }
                        shown.notify();
                    }
                }
            });

            // Wait for the handler thread unless already on it
            if (Thread.currentThread() != mHandler.getLooper().getThread()) {
                try {
                    shown.wait();
                } catch (InterruptedException e) {
                    // After an interrupt the method goes on and returns whatever shown[0] holds at
                    // that moment.
                    e.printStackTrace();
                }
            }

            // Called on the handler thread itself, the posted task has not run yet, so this
            // returns false even if the ad is shown once the task runs.
            return shown[0];
        }
    }

    @Override
    public SupersonicInterstitial newInstance() {
        // The new instance keeps the same owning interstitial; because mIsInit is static it does
        // not initialize the SDK again.
        return new SupersonicInterstitial(mInterstitial);
    }

    @Override
    public boolean haveAd() {
        // Answers from the base-class flag rather than asking the SDK.
        return wasAdLoaded;
    }

    /**
     * InterstitialListener
     */

    @Override
    public void onInterstitialInitSuccess() {
    }

    @Override
    public void onInterstitialInitFailed(SupersonicError supersonicError) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the write happens on the handler thread that reads the flag; the next
                // fetchAd then retries initialization.
                mIsInit = false;
            }
        });
    }

    @Override
    public void onInterstitialReady() {
        // The SDK's ready callback is forwarded to the base class as a successful load.
        adLoaded();
    }

    @Override
    public void onInterstitialLoadFailed(SupersonicError supersonicError) {
        // No ads to show is reported as 1, every other code as 3.
        adFailed((supersonicError.getErrorCode() == SupersonicError.ERROR_CODE_NO_ADS_TO_SHOW) ? 1 : 3);
    }

    @Override
    public void onInterstitialShowSuccess() {
    }

    @Override
    public void onInterstitialShowFailed(SupersonicError supersonicError) {
    }

    /**
     * Clicks and closes are passed to the base class's event logging.
     */
    @Override
    public void onInterstitialClick() {
        logClickedEvent();
    }

    @Override
    public void onInterstitialClose() {
        logClosedEvent();
    }

    @Override
    public void onInterstitialOpen() {
    }

    /**
     * LogListener
     */

    @Override
    public void onLog(SupersonicLogger.SupersonicTag supersonicTag, String message, int logLevel) {
    }

    /**
     * private
     */

    private static boolean mIsInit = false;
}
