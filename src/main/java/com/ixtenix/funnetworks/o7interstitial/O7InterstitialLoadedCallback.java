/*
 * Lets a listener learn which O7 interstitial's page finished loading without error.
 */
package com.ixtenix.funnetworks.o7interstitial;

public interface O7InterstitialLoadedCallback {
	void onInterstitialLoaded(O7InterstitialData data);
}
