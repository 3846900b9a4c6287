// Stand-in for the AppLovin SDK's AppLovinAdService (an outside ad service): a load answers in a post on the main
// looper, with an ad when the SDK key is set and no fill without one.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class AppLovinAdService {
	private final AppLovinSdk sdk;

	AppLovinAdService(AppLovinSdk sdk) {
		this.sdk = sdk;
	}

	public void loadNextAd(final AppLovinAdSize size, final AppLovinAdLoadListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (TextUtils.isEmpty(sdk.sdkKey)) {
					listener.failedToReceiveAd(AppLovinErrorCodes.NO_FILL);
				} else {
					listener.adReceived(new AppLovinAd(size));
				}
			}
		});
	}
}
