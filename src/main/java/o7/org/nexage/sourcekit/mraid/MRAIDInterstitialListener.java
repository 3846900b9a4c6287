/*
 * Receives an MRAID interstitial's load, show and hide events, and a load cancel.
 */
package o7.org.nexage.sourcekit.mraid;

public interface MRAIDInterstitialListener {
	void mraidInterstitialLoaded(MRAIDInterstitial interstitial, String url);
	void mraidInterstitialShow(MRAIDInterstitial interstitial);
	void mraidInterstitialHide(MRAIDInterstitial interstitial);
	void loadCancelled();
}
