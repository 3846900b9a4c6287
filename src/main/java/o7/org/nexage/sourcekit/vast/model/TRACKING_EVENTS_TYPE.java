package o7.org.nexage.sourcekit.vast.model;

/**
 * The VAST Tracking event names; each constant is spelled as the event attribute in the XML.
 */
public enum TRACKING_EVENTS_TYPE {
	creativeView, start, firstQuartile, midpoint, thirdQuartile, complete, mute, unmute, pause, rewind, resume,
	fullscreen, exitFullscreen, expand, collapse, acceptInvitation, close, skip, progress
}
