package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Context;

/**
 * Facebook's side of the ad layer: the hash Facebook's SDK keeps for this device, which names it as
 * a test device; null until the SDK has stored one.
 */
public class FBAdProvider {

	public static String getTestID(Activity activity) {
		return activity.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE).getString("deviceIdHash", null);
	}
}
