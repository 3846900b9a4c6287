package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * What every ad manager shares: the callback into the host activity and the banner thread.
 */
public abstract class BaseAdManager {

	/**
	 * Banner view moves run here, off the UI thread and off the thread that loads banners.
	 */
	public static final Handler bannerHandler;

	static {
		HandlerThread thread = new HandlerThread("banner");
		thread.start();
		bannerHandler = new Handler(thread.getLooper());
	}

	private static AdManagerCallback adManagerCallback;

	protected BaseAdManager(AdManagerCallback callback) {
		adManagerCallback = callback;
	}

	public static AdManagerCallback getAdManagerCallback() {
		return adManagerCallback;
	}

	public interface OnBackPressedListener {
		boolean onBackPressed();
	}

	public interface OnWindowFocusChangedListener {
		void onWindowFocusChanged(boolean hasFocus);
	}

	/**
	 * The host activity's side of the ad layer.
	 */
	public interface AdManagerCallback {

		AdManager getAdManager();

		Activity getActivity();

		SharedPreferences getPreferences();

		boolean isInDebugMode();

		boolean isRecording();

		boolean canShowInterstitial();

		void interstitialLoaded();

		void interstitialShown();

		void logEvent(String name, String... params);

		void incMenuDisabled();

		void decMenuDisabled();

		void softPause();

		void softResume();

		void setOnBackPressedListener(OnBackPressedListener listener);

		void addOnBackPressedListener(OnBackPressedListener listener);

		void removeOnBackPressedListener(OnBackPressedListener listener);

		void addOnWindowFocusChangedListener(OnWindowFocusChangedListener listener);

		void removeOnWindowFocusChangedListener(OnWindowFocusChangedListener listener);
	}
}
