// Stand-in for the Facebook Audience Network SDK's AdSettings (an outside ad service): the test devices.
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {
	static final Set<String> testDevices = new HashSet<String>();

	public static void addTestDevice(String deviceIdHash) {
		testDevices.add(deviceIdHash);
	}
}
