package com.ixtenix.talkingfriends.clips;

/**
 * Set by the ready listener of one playClip call when its VAST loaded.
 */
class ReadyFlag {
    final S2SClips clips;
    volatile boolean ready;

    ReadyFlag(S2SClips clips) {
        this.clips = clips;
    }
}
