/*
 * Adapts the Smartmad SDK interstitial to the BaseAd lifecycle. fetchAd records the activity's
 * requested orientation, sets up the SDK and requests a new ad with this object as listener.
 * Receive and failure callbacks count only for the latest ad object. While the ad is on screen the
 * menu is disabled and the app soft-paused; on detach these are undone and the saved orientation
 * is restored.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;

import cn.smartmad.ads.android.SMAdInterstitial;
import cn.smartmad.ads.android.SMAdInterstitialListener;
import cn.smartmad.ads.android.SMRequestEventCode;

import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.SmartMadProvider;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SmartmadInterstitial extends BaseInterstitial.BaseAd implements SMAdInterstitialListener {
    private static final String TAG = "SmartmadInterstitial";

    @Override
    public SmartmadInterstitial newInstance() {
        return new SmartmadInterstitial(mInterstitial);
    }

    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();
    private Interstitial mInterstitial;
    private SMAdInterstitial ad;
    private int orientation;

    public SmartmadInterstitial(Interstitial interstitial) {
        interstitial.super();
        mInterstitial = interstitial;


        // Disabled at construction when no Smartmad interstitial ID is configured.
        if (!haveID()) {
            disable();
        }
    }

    @Override
    public void fetchAd() {
        Activity activity = mInterstitial.adManagerCallback.getActivity();
        // Saved so onDetachedFromScreen can restore an orientation the ad may have changed.
        orientation = activity.getRequestedOrientation();
        SmartMadProvider.setupSDK(mInterstitial.adManagerCallback);
        // Each fetch replaces ad, which is why the receive and failure callbacks compare against
        // it.
        ad = new SMAdInterstitial(activity, AdParams.SmartMad.interstitialID, 0);
        ad.setSMAdInterstitialListener(this);
        ad.requestAd();
    }

    @Override
    public boolean showAd() {
        // Shows only when this is the parent's current provider, the load flag is set and adShown
        // allows it; adShown is bumped only after the first three checks pass.
        if (ad != null && mInterstitial.getCurrAdProvider() == this && wasAdLoaded && adShown++ <= 0) {
            ad.show();
            return true;
        }

        return false;
    }

    @Override
    public boolean haveAd() {
        // Unlike showAd, this checks neither the load flag nor adShown, so it can return true
        // before a load finishes.
        return ad != null && mInterstitial.getCurrAdProvider() == this;
    }

    @Override
    public void onAttachedToScreen(SMAdInterstitial interstitial) {
        BaseAdManager.AdManagerCallback callback = mInterstitial.adManagerCallback;
        // The increment and soft pause here pair with the decrement and soft resume in
        // onDetachedFromScreen, so the two counts stay balanced.
        callback.incMenuDisabled();
        callback.softPause();
        callback.logEvent("FullPageAdShown", "adProvider", "smartmad");
    }

    @Override
    public void onClickAd() {
        logClickedEvent();
    }

    @Override
    public void onDetachedFromScreen(SMAdInterstitial interstitial) {
        BaseAdManager.AdManagerCallback callback = mInterstitial.adManagerCallback;
        if (callback.getActivity().getRequestedOrientation() != orientation) {
            callback.getActivity().setRequestedOrientation(orientation);
        }
        callback.decMenuDisabled();
        callback.softResume();
        logClosedEvent();
    }

    @Override
    public void onFailedToReceiveAd(SMAdInterstitial interstitial, SMRequestEventCode errorCode) {
        // Callbacks from an ad object replaced by a later fetch are ignored; NO_FILL maps to
        // failure code 1 and other codes to 3.
        if (interstitial == ad) {
            adFailed(errorCode == SMRequestEventCode.NO_FILL ? 1 : 3);
        }
    }

    @Override
    public void onLeaveApplication(SMAdInterstitial interstitial) {
    }

    @Override
    public void onReceiveAd(SMAdInterstitial interstitial) {
        if (interstitial == ad) {
            adLoaded();
        }
    }

    private boolean haveID() {
        return AdParams.SmartMad.interstitialID != null;
    }
}
