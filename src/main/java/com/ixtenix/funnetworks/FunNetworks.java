/*
 * Holds the library's version string and a process-wide Flurry switch, which flurryEnabled sets
 * and logs under the tag FunNetworks.
 */
package com.ixtenix.funnetworks;

import android.util.Log;

/**
 * Library-wide flags and the library's version.
 */
public class FunNetworks {

	public static final String VERSION = "1.0";

	private static boolean flurryEnabled = true;

	public static void flurryEnabled(boolean enabled) {
		flurryEnabled = enabled;
		Log.i("FunNetworks", "flurry enabled: " + enabled);
	}

	public static String getVersion() {
		return VERSION;
	}
}
