package com.ixtenix.funnetworks.game;

import android.app.Activity;

import com.ixtenix.talkingfriends.event.EventBus;

/**
 * Google game services. Sign-in services are not part of this program: it holds what it is given.
 */
public class GoogleGameCenter implements GameCenter {

	private final Activity activity;
	private final EventBus eventBus;

	public GoogleGameCenter(Activity activity, EventBus eventBus) {
		this.activity = activity;
		this.eventBus = eventBus;
	}
}
