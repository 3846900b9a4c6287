package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.clips.S2SClips;

/**
 * Interstitial that plays S2S clips, always non-rewarded.
 */
public class S2SClipInterstitial extends BaseInterstitial.BaseAd {

    private static final String TAG = S2SClipInterstitial.class.getName();

    private Interstitial interstitial;
    private String adProvider, params, version;
    private int videoType;
    private S2SClips cp;

    public S2SClipInterstitial(Interstitial interstitial, String adProvider, String version, String params) {
        // The four-argument form uses video type 0.
        this(interstitial, adProvider, version, params, 0);
    }

    public S2SClipInterstitial(Interstitial interstitial, String adProvider, String version, String params, int type) {
        interstitial.super();
        this.interstitial = interstitial;
        this.adProvider = adProvider;
        this.params = params;
        this.version = version;
        videoType = type;

        cp = new S2SClips(adProvider, version, params, videoType);
        cp.setIsRewarded(false);

    }

    @Override
    public BaseInterstitial.BaseAd newInstance() {
        return new S2SClipInterstitial(interstitial, adProvider, version, params, videoType);
    }

    @Override
    public boolean haveAd() {
        // This depends only on wasAdLoaded, with no show counter, so the same loaded clip set can
        // be shown repeatedly.
        return wasAdLoaded;
    }

    @Override
    public boolean showAd() {
        if(!wasAdLoaded) return false;

        return cp.showNextClip();
    }

    @Override
    public void fetchAd() {
        // playClip() runs off the calling thread.
        new Thread() {
            @Override
            public void run() {
                fetchAd010();
            }
        }.start();
    }

    private void fetchAd010() {
	// A true result from playClip() marks the ad loaded; false reports 3.
	if(cp.playClip()) {
            adLoaded();
        } else {
            adFailed(3);
        }
    }
}
