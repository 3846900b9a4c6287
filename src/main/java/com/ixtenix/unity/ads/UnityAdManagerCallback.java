package com.ixtenix.unity.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.unity.UnityHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ad layer's view of UnityHelper: it creates the ad manager and takes the activity's back
 * presses and focus changes for the ads.
 */
public class UnityAdManagerCallback implements BaseAdManager.AdManagerCallback {

	private final UnityHelper main;
	private final AdManager adManager;
	/** Whether the engine records the game (no interstitial is shown then). */
	private volatile boolean recording;
	/** Above 0 while an ad covers the game. */
	private int menuDisabled;
	private BaseAdManager.OnBackPressedListener onBackPressedListener;
	private final List<BaseAdManager.OnBackPressedListener> backListeners = new CopyOnWriteArrayList<BaseAdManager.OnBackPressedListener>();
	private final List<BaseAdManager.OnWindowFocusChangedListener> focusListeners = new CopyOnWriteArrayList<BaseAdManager.OnWindowFocusChangedListener>();

	public UnityAdManagerCallback(UnityHelper main) {
		this.main = main;
		adManager = new AdManager(this);
		adManager.init();
	}

	/**
	 * Debug mode is the "debugMode" setting in the prefs.
	 */
	public static boolean isInDebugMode(Context context) {
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("debugMode", false);
	}

	@Override
	public AdManager getAdManager() {
		return adManager;
	}

	@Override
	public Activity getActivity() {
		return main;
	}

	@Override
	public SharedPreferences getPreferences() {
		return main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	@Override
	public boolean isInDebugMode() {
		return isInDebugMode(main);
	}

	@Override
	public boolean isRecording() {
		return recording;
	}

	/**
	 * Players who bought the game see no interstitials.
	 */
	@Override
	public boolean canShowInterstitial() {
		return !main.isVcaAccountTotalPurchasedSet();
	}

	@Override
	public void interstitialLoaded() {
	}

	@Override
	public void interstitialShown() {
	}

	@Override
	public void logEvent(String name, String... params) {
		adManager.logEvent(name, "ads", params);
	}

	@Override
	public synchronized void incMenuDisabled() {
		menuDisabled++;
	}

	@Override
	public synchronized void decMenuDisabled() {
		menuDisabled--;
	}

	@Override
	public void softPause() {
		main.pauseUnity();
	}

	@Override
	public void softResume() {
		main.resumeUnity();
	}

	@Override
	public void setOnBackPressedListener(BaseAdManager.OnBackPressedListener listener) {
		onBackPressedListener = listener;
	}

	@Override
	public void addOnBackPressedListener(BaseAdManager.OnBackPressedListener listener) {
		backListeners.add(listener);
	}

	@Override
	public void removeOnBackPressedListener(BaseAdManager.OnBackPressedListener listener) {
		backListeners.remove(listener);
	}

	@Override
	public void addOnWindowFocusChangedListener(BaseAdManager.OnWindowFocusChangedListener listener) {
		focusListeners.add(listener);
	}

	@Override
	public void removeOnWindowFocusChangedListener(BaseAdManager.OnWindowFocusChangedListener listener) {
		focusListeners.remove(listener);
	}

	/**
	 * True when an ad took the back press: the set listener first, then the added ones.
	 */
	public boolean onBackPressed() {
		if (onBackPressedListener != null && onBackPressedListener.onBackPressed()) {
			return true;
		}
		for (BaseAdManager.OnBackPressedListener listener : backListeners) {
			if (listener.onBackPressed()) {
				return true;
			}
		}
		return false;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		for (BaseAdManager.OnWindowFocusChangedListener listener : focusListeners) {
			listener.onWindowFocusChanged(hasFocus);
		}
	}
}
