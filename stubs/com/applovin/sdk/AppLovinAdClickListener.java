// Stand-in for the AppLovin SDK's AppLovinAdClickListener (an outside ad service).
package com.applovin.sdk;

public interface AppLovinAdClickListener {
	void adClicked(AppLovinAd ad);
}
