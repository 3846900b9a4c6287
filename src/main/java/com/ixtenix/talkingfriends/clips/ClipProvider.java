package com.ixtenix.talkingfriends.clips;

/**
 * Life cycle of a source of video clips: load (playClip), then show what was loaded.
 */
public abstract class ClipProvider {

    /** Milliseconds playClip may take, template fetch included. */
    protected long loadTimeout = 10000;

    public abstract String getName();

    public abstract String getId();

    public abstract String getTrackingId();

    public abstract boolean hasPendingClips();

    public abstract boolean showNextClip();

    public abstract boolean playClip();

    public abstract void cleanUp();

    /** Called by showNextClip once a clip is started. */
    protected void onClipShown() {
    }
}
