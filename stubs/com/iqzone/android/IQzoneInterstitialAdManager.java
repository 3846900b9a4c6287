// Stand-in for the IQzone SDK's IQzoneInterstitialAdManager (an outside ad service). Nothing is drawn: a load answers
// in a post on the main looper, loaded with a placement id and failed without one; showing an ad while attached to an
// activity reports an impression.
package com.iqzone.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class IQzoneInterstitialAdManager {
	private final String placementId;
	private final AdEventsListener listener;
	private Activity attached;
	private boolean loaded;

	public IQzoneInterstitialAdManager(Activity activity, String placementId, AdEventsListener listener) {
		this.attached = activity;
		this.placementId = placementId;
		this.listener = listener;
	}

	public void onAttached(Activity activity) {
		attached = activity;
	}

	public void onDetached() {
		attached = null;
	}

	public void loadInterstitial() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (TextUtils.isEmpty(placementId)) {
					listener.adFailedToLoad();
				} else {
					loaded = true;
					listener.adLoaded();
				}
			}
		});
	}

	public void showInterstitial() {
		if (loaded && attached != null) {
			loaded = false;
			listener.adImpression();
		}
	}
}
