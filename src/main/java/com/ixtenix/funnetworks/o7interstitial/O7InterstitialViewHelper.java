/*
 * Shows one interstitial's page at a time: preload records the entry and loads its url. Each
 * finished page is reported to the manager with its success flag.
 */
package com.ixtenix.funnetworks.o7interstitial;

import android.app.Activity;

import com.ixtenix.funnetworks.ui.SoftViewHelper;

/**
 * Shows the page of one O7 interstitial, preloaded by O7InterstitialManager.
 */
public abstract class O7InterstitialViewHelper extends SoftViewHelper {

	O7InterstitialManager manager;
	O7InterstitialData data;

	public O7InterstitialViewHelper(Activity activity, int placeholderId) {
		super(activity, placeholderId);
		setContent(createWebView());
	}

	void preload(O7InterstitialData data) {
		this.data = data;
		load(data.url);
	}

	@Override
	protected void onPageLoaded(boolean ok) {
		// O7InterstitialManager's constructor sets manager; until then, or before any preload,
		// finished pages are not reported.
		if (manager != null && data != null) {
			manager.onPageLoaded(data, ok);
		}
	}
}
