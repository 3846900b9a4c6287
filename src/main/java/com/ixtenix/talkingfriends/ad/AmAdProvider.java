package com.ixtenix.talkingfriends.ad;

import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * AdMob's side of the ad layer: the id AdMob names this device by in test requests.
 */
public class AmAdProvider {

	private static String deviceIdMD5;

	/**
	 * The upper-case MD5 of the device's ANDROID_ID, worked out once and kept.
	 */
	public static synchronized String getAndSetDeviceIdinMD5() {
		if (deviceIdMD5 == null) {
			String androidId = Settings.Secure.getString(
					BaseAdManager.getAdManagerCallback().getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
			try {
				byte[] md5 = MessageDigest.getInstance("MD5").digest(String.valueOf(androidId).getBytes());
				deviceIdMD5 = String.format(Locale.US, "%032X", new BigInteger(1, md5));
			} catch (NoSuchAlgorithmException e) {
			}
		}
		return deviceIdMD5;
	}
}
