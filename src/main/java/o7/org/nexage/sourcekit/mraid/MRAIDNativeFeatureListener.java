/*
 * Receives the native feature requests an MRAID ad page makes, each with the url or event JSON it
 * passed.
 */
package o7.org.nexage.sourcekit.mraid;

public interface MRAIDNativeFeatureListener {
	void mraidNativeFeatureCallTel(String url);
	void mraidNativeFeatureCreateCalendarEvent(String eventJSON);
	void mraidNativeFeaturePlayVideo(String url);
	void mraidNativeFeatureOpenBrowser(String url);
	void mraidNativeFeatureStorePicture(String url);
	void mraidNativeFeatureSendSms(String url);
}
