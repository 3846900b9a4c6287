package com.ixtenix.funnetworks.o7interstitial;

import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * One entry of "o7Interstitials" in the stored grid data: the engine's placement, the interstitial
 * and the page that shows it.
 */
public class O7InterstitialData implements NonObfuscatable {
	public String placementId;
	public String interstitialId;
	public String url;
}
