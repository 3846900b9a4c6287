package com.ixtenix.talkingfriends.ad;

/**
 * What S2S ads may use: the MRAID native features they get, and how their links open.
 */
public class S2SAdProvider {

	public static final String[] SUPPORTED_NATIVE_FEATURES = {
			"calendar", "inlineVideo", "sms", "storePicture", "tel"
	};

	/**
	 * Links open from the ad's own activity (the MRAID native feature provider) when true, from
	 * the game activity when false.
	 */
	private static boolean builtInBrowser = false;

	public static boolean useBuiltInBrowser() {
		return builtInBrowser;
	}
}
