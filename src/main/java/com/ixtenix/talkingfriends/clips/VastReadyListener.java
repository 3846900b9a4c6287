package com.ixtenix.talkingfriends.clips;

import com.ixtenix.talkingfriends.ad.video.O7VpaidAdActivity;

import o7.org.nexage.sourcekit.vast.VASTPlayer;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

/**
 * Listener for a VAST load that fills the instance data, queues the instance, then wakes the
 * thread waiting in playClip.
 */
class VastReadyListener implements VASTPlayer.VASTPlayerListener {
    final ExecContext context;

    VastReadyListener(ExecContext context) {
        this.context = context;
    }

    @Override
    public void vastReady() {
        context.readyFlag.ready = true;
        context.instanceData.activityClass = O7VpaidAdActivity.class;
        
        context.instanceData.trackingUrl = context.instanceData.vastPlayer.getModel().getAdParameters();
        if (context.instanceData.trackingUrl == null) {
            // A null value is replaced with "{ }". Newlines are then removed so the value stays on
            // one line.
            context.instanceData.trackingUrl = "{ }";
        }
        context.instanceData.trackingUrl = context.instanceData.trackingUrl.replaceAll("\n", "");
        context.instanceData.endCardUrl = context.instanceData.vastPlayer.getModel().getMediaFile();

        VASTModel vastModel = context.instanceData.vastPlayer.getModel();
        // volume holds the width-to-height ratio, for example 640x360 gives about 1.78. It is 0
        // when either side is not positive, which also avoids dividing by zero.
        if (vastModel.width > 0 && vastModel.height > 0) {
            context.instanceData.volume = (float) vastModel.width / vastModel.height;
        } else {
            context.instanceData.volume = 0;
        }

        new StringBuilder("adParams = ").append(context.instanceData.trackingUrl);
        new StringBuilder("mediaFile = ").append(context.instanceData.endCardUrl);
        // Queued before signalling, so playClip's true result always has a clip waiting.
        synchronized (context.clips.pendingClips) {
            context.clips.pendingClips.offer(context.instanceData);
            new StringBuilder("+ clips = ").append(context.clips.pendingClips);
        }

        context.lock.lock();
        try {
            context.condition.signal();
        } finally {
            context.lock.unlock();
        }
    }

    @Override
    public void vastError(int arg0) {
        new StringBuilder("vastError = ").append(arg0);
        // The ready flag stays false, so the waiting playClip returns false.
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
        ;
    }

    @Override
    public void vastComplete() {
        ;
    }

    @Override
    public void vastDismiss() {
        ;
    }
}
