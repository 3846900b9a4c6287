/*
 * Wraps an S2SClips video source as a non-rewarded interstitial. The clip source is built once per
 * object from the provider, template and params. fetchAd tests it on a background thread and
 * reports either loaded or failure code 3, and showAd plays the next clip only after a successful
 * load.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.clips.S2SClips;

public class S2SClipInterstitial extends BaseInterstitial.BaseAd {

    private static final String TAG = S2SClipInterstitial.class.getName();

    private Interstitial interstitial;
    private String adProvider, params, templateId;
    private int videoType;
    private S2SClips clips;

    public S2SClipInterstitial(Interstitial interstitial, String adProvider, String templateId, String params) {
        // Defaults the video type to VAST.
        this(interstitial, adProvider, templateId, params, BaseInterstitial.VIDEO_TYPE_VAST);
    }

    public S2SClipInterstitial(Interstitial interstitial, String adProvider, String templateId, String params, int type) {
        interstitial.super();
        this.interstitial = interstitial;
        this.adProvider = adProvider;
        this.params = params;
        this.templateId = templateId;
        videoType = type;

        clips = new S2SClips(adProvider, templateId, params, videoType);
        clips.setIsRewarded(false);

    }

    @Override
    public BaseInterstitial.BaseAd newInstance() {
        // Passes the same arguments so the new object builds its own S2SClips.
        return new S2SClipInterstitial(interstitial, adProvider, templateId, params, videoType);
    }

    @Override
    public boolean haveAd() {
        return wasAdLoaded;
    }

    @Override
    public boolean showAd() {
        if(!wasAdLoaded) return false;

        return clips.showNextClip();
    }

    @Override
    public void fetchAd() {
        // playClip runs on a new thread, so adLoaded or adFailed is called off the calling thread.
        new Thread() {
            @Override
            public void run() {
                loadClips();
            }
        }.start();
    }

    private void loadClips() {
	if(clips.playClip()) {
            adLoaded();
        } else {
            adFailed(3);
        }
    }
}
