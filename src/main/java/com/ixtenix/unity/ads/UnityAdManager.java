package com.ixtenix.unity.ads;

import com.ixtenix.unity.UnityHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the engine about native ads that are ready to show.
 */
public class UnityAdManager {

	public static void setO7InterstitialAdReady(String placementId, String interstitialId, boolean ready) {
		try {
			UnityHelper.unitySendMessage("_O7InterstitialAdReady", new JSONObject().put("placementId", placementId)
					.put("interstitialId", interstitialId).put("ready", ready).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
