package com.ixtenix.funnetworks.o7interstitial;

import android.app.Activity;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.util.List;

/**
 * Preloads the O7 interstitials listed in the stored grid data into its view helper, one at a time:
 * the first listed, the next when a page fails. The callback hears of each one that loads.
 */
public class O7InterstitialManager {

	private static class GridData implements NonObfuscatable {
		public List<O7InterstitialData> o7Interstitials;
	}

	private final Activity activity;
	private final O7InterstitialViewHelper viewHelper;
	private O7InterstitialLoadedCallback callback;
	private List<O7InterstitialData> list;

	public O7InterstitialManager(Activity activity, O7InterstitialViewHelper viewHelper) {
		this.activity = activity;
		this.viewHelper = viewHelper;
		viewHelper.manager = this;
		preload();
	}

	public void setCallback(O7InterstitialLoadedCallback callback) {
		this.callback = callback;
	}

	public void preload() {
		GridData gridData = null;
		try {
			gridData = Util.JSONToObj(activity, "gridData", GridData.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		list = gridData == null ? null : gridData.o7Interstitials;
		if (list != null && !list.isEmpty()) {
			viewHelper.preload(list.get(0));
		}
	}

	public boolean isReady(O7InterstitialData data) {
		return data != null && data == viewHelper.data && viewHelper.isPreloaded();
	}

	void onPageLoaded(O7InterstitialData data, boolean ok) {
		if (ok) {
			if (callback != null) {
				callback.onInterstitialLoaded(data);
			}
			return;
		}
		int next = list == null ? -1 : list.indexOf(data) + 1;
		if (next > 0 && next < list.size()) {
			viewHelper.preload(list.get(next));
		}
	}
}
