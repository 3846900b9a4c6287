// Stand-in for the AppLovin SDK's AppLovinAd (an outside ad service): one loaded ad of a size.
package com.applovin.sdk;

public class AppLovinAd {
	private final AppLovinAdSize size;

	AppLovinAd(AppLovinAdSize size) {
		this.size = size;
	}
}
