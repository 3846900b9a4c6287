/*
 * Gives ad code a Google Analytics tracker; AdManager creates its tracker lazily.
 */
package com.ixtenix.talkingfriends.ad;

import com.google.android.gms.analytics.Tracker;

public interface GACallback {
	Tracker getTracker();
}
