// Stand-in for the Google Mobile Ads (AdMob) SDK's AdRequest (an outside ad service): the extras and test devices of a request.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	final List<String> testDevices;
	final AdMobExtras extras;

	AdRequest(Builder builder) {
		testDevices = builder.testDevices;
		extras = builder.extras;
	}

	public static class Builder {
		private final List<String> testDevices = new ArrayList<String>();
		private AdMobExtras extras;

		public Builder addNetworkExtras(AdMobExtras extras) {
			this.extras = extras;
			return this;
		}

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
