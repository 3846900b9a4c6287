/*
 * Receives the interstitial's lifecycle and MRAID native-feature callbacks for one ad instance and
 * turns them into actions on the ad activity. Loading sets up and shows the dialog, showing blanks
 * the activity, and hiding closes it. Native-feature calls go to a feature provider built for
 * interstitial use. That provider's browser opening is overridden: when the instance has a click
 * URL, the URL is made into a store link and the requested url is fetched in the background. The
 * click URL then opens in place of the requested one, and the interstitial is hidden.
 */
package com.ixtenix.talkingfriends.clips;

import android.content.Intent;
import android.net.Uri;

import com.ixtenix.talkingfriends.ad.S2SAdProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import o7.org.nexage.sourcekit.mraid.MRAIDInterstitial;
import o7.org.nexage.sourcekit.mraid.MRAIDInterstitialListener;
import o7.org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import o7.org.nexage.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;

class InterstitialListener implements MRAIDInterstitialListener, MRAIDNativeFeatureListener {
    final ExecContext context;

    MRAIDNativeFeatureManager featureManager;
    MRAIDNativeFeatureProvider featureProvider;

    InterstitialListener(ExecContext context) {
        this.context = context;
        // The manager gets its own mutable ArrayList built from the supported feature names.
        featureManager = new MRAIDNativeFeatureManager(context.instanceData.adActivity.getContext(), new ArrayList<String>(
                Arrays.asList(S2SAdProvider.SUPPORTED_NATIVE_FEATURES)));
        featureProvider = new MRAIDNativeFeatureProvider(context.instanceData.adActivity.getContext(), featureManager) {
            {
                // The instance initializer of the anonymous subclass sets the inherited flag
                // before any feature call reaches the provider.
                this.isInterstitial = true;
            }
            
            @Override
            public void openBrowser(String url) {
                if (InterstitialListener.this.context.instanceData.clickUrl != null) {
                    // Prefixes clickUrl in place, once, so later reads of clickUrl get the store link.
                    if (!InterstitialListener.this.context.instanceData.clickUrl.startsWith("market://details?id=")) {
                        InterstitialListener.this.context.instanceData.clickUrl = "market://details?id=" + InterstitialListener.this.context.instanceData.clickUrl;
                    }
                    // The requested url, not clickUrl, is fetched on its own thread so the
                    // redirect chase stays off the caller's thread. A fresh visited set is used
                    // for each click.
                    new Thread() {
                        @Override
                        public void run() {
                            // The user agent is read when the thread runs, from the interstitial
                            // that is stored on the context.
                            S2SClips.fetchUrl(url, 0, InterstitialListener.this.context.interstitial.webView.getUserAgent(), new HashSet<String>());
                        }
                    }.start();
                }
                
                // In both branches the click URL is opened instead of the requested url whenever
                // one is set.
                if (S2SAdProvider.useBuiltInBrowser()) {
                    super.openBrowser(InterstitialListener.this.context.instanceData.clickUrl != null ? InterstitialListener.this.context.instanceData.clickUrl : url);
                } else {
                    S2SClips.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(InterstitialListener.this.context.instanceData.clickUrl != null ? InterstitialListener.this.context.instanceData.clickUrl : url)));
                }
                // The interstitial is hidden after the link is opened, whichever way it was
                // opened.
                InterstitialListener.this.context.interstitial.hide();
            }
        };
    }

    @Override
    public void loadCancelled() {
    }

    @Override
    public void mraidInterstitialHide(MRAIDInterstitial interstitial) {
        // The ad activity ends when its interstitial is hidden.
        context.instanceData.adActivity.close();
    }

    @Override
    public void mraidInterstitialShow(MRAIDInterstitial interstitial) {
        // Blanks the ad activity behind the interstitial once the interstitial is on screen.
        context.instanceData.adActivity.makeBlank();
    }

    @Override
    public void mraidInterstitialLoaded(MRAIDInterstitial interstitial, String url) {
        // The interstitial is shown as soon as its content has loaded, and the dialog must be set
        // up before show.
        interstitial.setupDlg();
        interstitial.show();
    }

    @Override
    public void mraidNativeFeatureCallTel(String url) {
        // Each native-feature callback below passes straight through to the feature provider built
        // in the constructor.
        featureProvider.callTel(url);
    }

    @Override
    public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
        featureProvider.createCalendarEvent(eventJSON);
    }

    @Override
    public void mraidNativeFeaturePlayVideo(String url) {
        featureProvider.playVideo(url);
    }

    @Override
    public void mraidNativeFeatureOpenBrowser(String url) {
        featureProvider.openBrowser(url);
    }

    @Override
    public void mraidNativeFeatureStorePicture(String url) {
        featureProvider.storePicture(url);
    }

    @Override
    public void mraidNativeFeatureSendSms(String url) {
        featureProvider.sendSms(url);
    }
}
