/*
 * Loads and shows a Chartboost interstitial at the "Default" location, sharing Chartboost state
 * through the owning Interstitial's cbManager. fetchAd registers a delegate whose cache and
 * load-failure callbacks set a completion flag and signal a condition. If nothing is cached yet, a
 * background thread waits on that condition for up to a timeout, then reports loaded or failed
 * depending on whether an ad is cached by then. showAd displays the ad, installs back-press
 * handling, pauses the host and marks the ad shown in cbManager. closeInterstitial reverses those
 * steps when the delegate reports a dismiss, a close or a failed click.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.ixtenix.talkingfriends.ChartboostManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ChartboostInterstitial extends BaseInterstitial.BaseAd
    implements BaseInterstitial.Ads {

    public static final String TAG = "ChartboostInterstitial";

    /**
     * Last load error from didFailToLoadInterstitial; the waiting thread in fetchAd reads it to
     * pick the failure code, and it stays null if no failure was reported.
     */
    private CBError.CBImpressionError error;

    private Interstitial mInterstitial;

    public ChartboostInterstitial(Interstitial interstitial) {
        interstitial.super();
        mInterstitial = interstitial;

    }

    public ChartboostInterstitial newInstance()
    {
        return new ChartboostInterstitial(mInterstitial);
    }

    /**
     * Delegates to cbManager, so the answer depends on Chartboost state shared through the owning
     * Interstitial rather than on this instance.
     */
    public boolean canFetchNewAd() {
        return mInterstitial.cbManager.canFetchNewAd();
    }

    /**
     * Pairs the delegate callbacks, which signal, with the thread started in fetchAd, which waits;
     * both touch requestCompleted only while holding this lock.
     */
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();

    /**
     * Kept in a field because showAd adds this exact object and closeInterstitial removes it, so
     * both calls need the same reference.
     */
    BaseAdManager.OnBackPressedListener backPressListener = new BaseAdManager.OnBackPressedListener() {
        @Override
        public boolean onBackPressed() {
            Chartboost.onBackPressed();
            return true;
        }
    };

    @Override
    public void fetchAd() {
        // Fails at once with code 3 when Chartboost is not started, before any listener is
        // registered or any caching is requested.
        if (!mInterstitial.cbManager.isStarted()) {
            adFailed(3);
            return;
        }

        mInterstitial.cbManager.init();

        // Holder for a mutable flag, because the anonymous delegate and the thread below can only
        // capture effectively final locals.
        final class RequestState {
            boolean requestCompleted;
        }
        final RequestState requestState = new RequestState();

        // A new delegate is registered on every fetch, so its request counter and the captured
        // requestState belong to this fetch only.
        ChartboostManager.setInterstitialListener(new ChartboostDelegate() {
            // Post-increment makes the first check see 0 and return true; every later check sees 1
            // or more and returns false.
            private int nShouldRequest = 0;

            @Override
            public void didClickInterstitial(String location) {
                logClickedEvent();
            }

            @Override
            public boolean shouldRequestInterstitial(String location) {
                // only the first request is allowed
                return nShouldRequest++==0;
            }

            @Override
            public boolean shouldDisplayInterstitial(String location) {
                return true;
            }

            @Override
            public void didDismissInterstitial(String location) {
                closeInterstitial();
            }

            @Override
            public void didCloseInterstitial(String location) {
                closeInterstitial();
            }


            @Override
            public void didFailToLoadInterstitial(String location,
                    CBError.CBImpressionError error) {
                logD(TAG, "didFailToLoadInterstitial::" + error.toString());
                // The error is stored before the lock is taken and the flag is signalled, so the
                // thread that wakes from await can read it.
                ChartboostInterstitial.this.error = error;
                lock.lock();
                try {
                    requestState.requestCompleted = true;
                    cond.signal();
                } finally {
                    lock.unlock();
                }
            }

            @Override
            public void didCacheInterstitial(String location) {
                lock.lock();
                try {

                    requestState.requestCompleted = true;
                    cond.signal();
                } finally {
                    lock.unlock();
                }

            }

            @Override
            public void didFailToRecordClick(String location,
                    CBError.CBClickError clickError) {
                closeInterstitial();
            }

        });


        // An ad that is already cached is reported loaded right away, with no waiting thread.
        if (Chartboost.hasInterstitial("Default")) {
            adLoaded();
        } else {
            Chartboost.cacheInterstitial("Default");
            // Waiting happens on a separate thread so fetchAd returns without blocking its caller.
            new Thread() {
                @Override
                public void run() {
                    boolean timeout = false;
                    lock.lock();
                    try {
                        // Checking the flag under the lock covers a callback that fires before
                        // this thread takes the lock; without it, await would sit out the whole
                        // timeout.
                        if (!requestState.requestCompleted) {
                            // await returns false when the timeout passes without a signal.
                            if (!cond
                                    .await(AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                                timeout = true;
                            }
                        }
                    } catch (InterruptedException e) {
                    } finally {
                        lock.unlock();
                    }

                    // Whether the wait ended by signal, timeout or interrupt, a cached ad counts
                    // as loaded; a cache callback arriving just after the timeout still yields
                    // adLoaded.
                    if (Chartboost.hasInterstitial("Default")) {
                        adLoaded();
                    } else {
                        // Failure code: 2 on timeout, 1 when the reported error is NO_AD_FOUND, 3
                        // otherwise, including an interrupt with no error recorded; e.g. timeout
                        // false with NO_AD_FOUND gives 1.
                        int state = 1;

                        if (timeout){
                            state = 2;
                        }
                        else if (error != CBError.CBImpressionError.NO_AD_FOUND) {
                            state = 3;
                        }

                        adFailed(state);
                    }
                }
            }.start();
        }
    }

    /**
     * Runs only while cbManager reports an ad shown, and undoes showAd's steps: it replaces the
     * back-press listener, removes backPressListener, re-enables the menu, soft-resumes and clears
     * the shown mark.
     */
    void closeInterstitial() {
        if (mInterstitial.cbManager.isAdShown()) {
            logClosedEvent();
            BaseAdManager.AdManagerCallback cb = mInterstitial.adManagerCallback;
            cb.setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
                @Override
                public boolean onBackPressed() {
                    return false;

                }
            });
            cb.removeOnBackPressedListener(backPressListener);
            cb.decMenuDisabled();
            cb.softResume();
            mInterstitial.cbManager.adHidden();
        }
    }

    @Override
    public boolean showAd() {
        boolean ok = false;
        if (mInterstitial.cbManager.isInitialised()) {
            BaseAdManager.AdManagerCallback cb = mInterstitial.adManagerCallback;
            // Because && short-circuits, adShown is incremented only when an ad is cached; the
            // first call then sees 0 and passes, and later calls see 1 or more and fail.
            if (Chartboost.hasInterstitial("Default") && adShown++ <= 0) {
                Chartboost.showInterstitial("Default");

                cb.setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
                    @Override
                    public boolean onBackPressed() {
                        return backPressListener.onBackPressed();
                    }
                });
                cb.addOnBackPressedListener(backPressListener);
                // Balanced by decMenuDisabled in closeInterstitial; softPause is balanced by
                // softResume there.
                cb.incMenuDisabled();
                cb.softPause();
                mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "chartboost");
                mInterstitial.cbManager.adShown();
                ok = true;
            }
        }
        return ok;
    }


    @Override
    public boolean haveAd() {
        // Tests the same conditions as showAd but leaves adShown unchanged.
        return mInterstitial.cbManager.isInitialised()
                && Chartboost.hasInterstitial("Default")
                && adShown <= 0;
    }

    @Override
    public void hideAd() {
        if (mInterstitial.cbManager.isInitialised()) {
            // Dismisses the ad by sending Chartboost a back press, and does nothing before
            // initialisation.
            Chartboost.onBackPressed();
        }
    }
}
