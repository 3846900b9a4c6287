/*
 * Does the same ready and error handshake as VastListener. On ready it first fills in what a VPAID
 * activity needs from the player's VAST model: the activity class, ad parameters, media file and
 * aspect ratio. Only then does it queue the instance and wake the waiting playClip.
 */
package com.ixtenix.talkingfriends.clips;

import com.ixtenix.talkingfriends.ad.video.O7VpaidAdActivity;

import o7.org.nexage.sourcekit.vast.VASTPlayer;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

class VastReadyListener implements VASTPlayer.VASTPlayerListener {
    final ExecContext context;

    VastReadyListener(ExecContext context) {
        this.context = context;
    }

    @Override
    public void vastReady() {
        context.readyFlag.ready = true;
        context.instanceData.activityClass = O7VpaidAdActivity.class;
        
        // Missing ad parameters fall back to the text of an empty JSON object, so the newline
        // stripping below never receives null.
        context.instanceData.adParams = context.instanceData.vastPlayer.getModel().getAdParameters();
        if (context.instanceData.adParams == null) {
            context.instanceData.adParams = "{ }";
        }
        context.instanceData.adParams = context.instanceData.adParams.replaceAll("\n", "");
        // The media file is copied as the model returns it, with no fallback for a missing value.
        context.instanceData.mediaFile = context.instanceData.vastPlayer.getModel().getMediaFile();

        VASTModel vastModel = context.instanceData.vastPlayer.getModel();
        // aspectRatio holds the width-to-height ratio, for example 640x360 gives about 1.78. It is 0
        // when either side is not positive, which also avoids dividing by zero.
        if (vastModel.width > 0 && vastModel.height > 0) {
            context.instanceData.aspectRatio = (float) vastModel.width / vastModel.height;
        } else {
            context.instanceData.aspectRatio = 0;
        }

        synchronized (context.clips.pendingClips) {
            // The instance is queued only after every field above is set, so whoever polls it sees
            // complete data.
            context.clips.pendingClips.offer(context.instanceData);
        }

        context.lock.lock();
        try {
            // Wakes playClip, which then reads the ready flag set at the top of this method.
            context.condition.signal();
        } finally {
            context.lock.unlock();
        }
    }

    @Override
    public void vastError(int error) {
        // On error the context is unregistered and playClip is woken with the flag still false, so
        // nothing is queued and playClip returns false.
        context.unregister();
        context.lock.lock();
        try {
            context.condition.signal();
        } finally {
            context.lock.unlock();
        }
    }

    @Override
    public void vastClick() {
    }

    @Override
    public void vastComplete() {
    }

    @Override
    public void vastDismiss() {
    }
}
