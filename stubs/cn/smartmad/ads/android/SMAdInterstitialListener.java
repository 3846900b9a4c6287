// Stand-in for the SmartMad SDK's interstitial listener (cn.smartmad.ads.android).
package cn.smartmad.ads.android;

public interface SMAdInterstitialListener {
	void onAttachedToScreen(SMAdInterstitial interstitial);

	void onClickAd();

	void onDetachedFromScreen(SMAdInterstitial interstitial);

	void onFailedToReceiveAd(SMAdInterstitial interstitial, SMRequestEventCode code);

	void onLeaveApplication(SMAdInterstitial interstitial);

	void onReceiveAd(SMAdInterstitial interstitial);
}
