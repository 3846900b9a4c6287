package com.ixtenix.talkingfriends;

import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

/**
 * Initialises Unity Ads (formerly Applifier) with the app's game id, reporting to the interstitial's
 * listener.
 */
public class ApplifierManager {

	private static IUnityAdsListener interstitialListener;

	public static void setInterstitialListener(IUnityAdsListener listener) {
		interstitialListener = listener;
		UnityAds.setListener(listener);
	}

	public static void init(BaseAdManager.AdManagerCallback callback) {
		UnityAds.initialize(callback.getActivity(), AdParams.Applifier.appID, interstitialListener);
	}
}
