/*
 * VAST player listener for plain VAST ads. On ready it sets the context's flag, queues the
 * instance on the provider's pendingClips and wakes the waiting playClip. On error it unregisters
 * the context and wakes playClip without setting the flag. Click, completion and dismissal do
 * nothing.
 */
package com.ixtenix.talkingfriends.clips;

import o7.org.nexage.sourcekit.vast.VASTPlayer;

class VastListener implements VASTPlayer.VASTPlayerListener {
    final ExecContext context;

    VastListener(ExecContext context) {
        this.context = context;
    }

    @Override
    public void vastReady() {
        // The flag is set before signalling, so playClip sees true once await returns.
        context.readyFlag.ready = true;
        synchronized (context.clips.pendingClips) {
            context.clips.pendingClips.offer(context.instanceData);
        }

        context.lock.lock();
        try {
            context.condition.signal();
        } finally {
            context.lock.unlock();
        }
    }

    @Override
    public void vastError(int error) {
        // The context is unregistered before playClip is woken, and the flag stays false, so
        // playClip returns false.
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
