// Stand-in for the AppLovin SDK's interstitial dialog (an outside ad service). Nothing is drawn: showAndRender reports
// the ad displayed, and userClose() (the user closing it) reports it hidden.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {
	private static AppLovinInterstitialAdDialog shown;

	private AppLovinAdDisplayListener displayListener;
	private AppLovinAdClickListener clickListener;
	private AppLovinAd ad;

	public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
		displayListener = listener;
	}

	public void setAdClickListener(AppLovinAdClickListener listener) {
		clickListener = listener;
	}

	public boolean isAdReadyToDisplay() {
		return shown == null;
	}

	public void showAndRender(AppLovinAd ad) {
		this.ad = ad;
		shown = this;
		displayListener.adDisplayed(ad);
	}

	public static void userClose() {
		AppLovinInterstitialAdDialog dialog = shown;
		shown = null;
		if (dialog != null) {
			dialog.displayListener.adHidden(dialog.ad);
		}
	}
}
