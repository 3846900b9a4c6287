/*
 * Receives each event that EventBus hands on for an id it was added under.
 */
package com.ixtenix.talkingfriends.event;

public interface EventListener {

	void onEvent(int eventId, Object param);
}
