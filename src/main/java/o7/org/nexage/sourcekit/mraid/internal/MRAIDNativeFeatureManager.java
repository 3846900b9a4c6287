package o7.org.nexage.sourcekit.mraid.internal;

import android.content.Context;

import java.util.ArrayList;

/**
 * The native features ("calendar", "inlineVideo", "sms", "storePicture", "tel") an ad may use.
 */
public class MRAIDNativeFeatureManager {
	private final ArrayList<String> supportedNativeFeatures;

	public MRAIDNativeFeatureManager(Context context, ArrayList<String> supportedNativeFeatures) {
		this.supportedNativeFeatures = supportedNativeFeatures;
	}

	public boolean isSupported(String feature) {
		return supportedNativeFeatures != null && supportedNativeFeatures.contains(feature);
	}
}
