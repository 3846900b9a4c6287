package com.ixtenix.funnetworks;

/**
 * Library-wide flags and the library's version.
 */
public class FunNetworks {

	public static final String VERSION = "1.0";

	private static boolean flurryEnabled = true;

	public static void flurryEnabled(boolean enabled) {
		flurryEnabled = enabled;
	}

	public static String getVersion() {
		return VERSION;
	}
}
