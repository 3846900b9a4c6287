// Stand-in for the Supersonic mediation SDK's InterstitialListener (an outside ad service).
package com.supersonic.mediationsdk.sdk;

import com.supersonic.mediationsdk.logger.SupersonicError;

public interface InterstitialListener {
	void onInterstitialInitSuccess();

	void onInterstitialInitFailed(SupersonicError error);

	void onInterstitialReady();

	void onInterstitialLoadFailed(SupersonicError error);

	void onInterstitialShowSuccess();

	void onInterstitialShowFailed(SupersonicError error);

	void onInterstitialClick();

	void onInterstitialClose();

	void onInterstitialOpen();
}
