// Stand-in for the AppLovin SDK's AppLovinSdkSettings (an outside ad service).
package com.applovin.sdk;

public class AppLovinSdkSettings {
	boolean verboseLogging;

	public void setVerboseLogging(boolean verboseLogging) {
		this.verboseLogging = verboseLogging;
	}
}
