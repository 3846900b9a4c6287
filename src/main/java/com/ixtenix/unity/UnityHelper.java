/*
 * Sets up the activity: it lays out the engine's view under the splash, starts the engine on the
 * splash's first draw and creates the settings-driven parts and the ad callback. Each life-cycle
 * step first fires its EventBus event, then tells the interstitial, then pauses or resumes the
 * engine, in that order. Back presses go to soft views, then ads, then the default. The splash and
 * engine methods may be called from any thread; the splash changes are moved to the main thread
 * through runOnUiThreadCustom.
 */
package com.ixtenix.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.tomsbubbles.settings.AppSettings;
import com.ixtenix.unity.ads.UnityAdManagerCallback;
import com.ixtenix.unity.splash.SplashView;
import com.unity3d.player.UnityPlayer;

/**
 * The main activity: hosts the engine's view under the splash, creates the app's parts and tells
 * them about its life cycle through the EventBus (-1 resumed, -2 paused, -6 destroyed, -13 new
 * intent).
 */
public class UnityHelper extends Activity {

	private static final String TAG = UnityHelper.class.getName();

	/** The engine object that receives the messages of unitySendMessage. */
	public static final String UNITY_BRIDGE_OBJECT = "NativeBridge";

	private static final String PURCHASED_KEY = "vcaAccountTotalPurchased";

	private UnityPlayer unityPlayer;
	private SplashView splashView;
	private AppSettings appSettings;
	private PurchaseManager purchaseManager;
	private GameCenter gameCenter;
	private GridManager gridManager;
	private SoftViewHandler softViewHandler;
	private InAppPushNotificationBlocker pushBlocker;
	private UnityAdManagerCallback adManagerCallback;
	private boolean paused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onDestroy clears the application's static references only while they still point at this
		// instance, so a newer activity set here is left alone.
		UnityApplication.nativeActivity = this;
		setContentView(R.layout.main);

		unityPlayer = new UnityPlayer(this);
		((ViewGroup) findViewById(R.id.unityViewContainer)).addView(unityPlayer);
		splashView = (SplashView) findViewById(R.id.splashView);
		// The engine starts loading once the splash covers the screen.
		splashView.setOnFirstDrawCallback(new SplashView.OnSplashDrawCallback() {
			@Override
			public void execute() {
				unityPlayer.start();
			}
		});

		appSettings = new AppSettings();
		purchaseManager = appSettings.getPurchaseManager(this);
		// gameCenter stays null unless the settings ask for it.
		if (appSettings.useGameCenter()) {
			gameCenter = appSettings.getGameCenter(this);
		}
		gridManager = new GridManager(this);
		softViewHandler = new SoftViewHandler(this);
		// The handler hears resume and pause through the bus; onDestroy removes both
		// registrations.
		EventBus.getInstance().addListener(-1, softViewHandler);
		EventBus.getInstance().addListener(-2, softViewHandler);
		if (appSettings.allowPush(this)) {
			// pushBlocker stays null when push is not allowed; onDestroy checks for that before
			// removing it.
			pushBlocker = new InAppPushNotificationBlocker(this);
		}
		// Created last; its constructor builds and inits the AdManager that onResume and onPause
		// reach through it.
		adManagerCallback = new UnityAdManagerCallback(this);
		Log.i(TAG, "created, purchase manager " + (purchaseManager != null) + ", game center " + (gameCenter != null)
				+ ", push blocker " + (pushBlocker != null));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before the event fires, so listeners that ask isPaused already see the new
		// state.
		paused = false;
		EventBus.getInstance().fireEvent(-1, null);
		getAdManagerCallback().getAdManager().getInterstitial().onResume(this);
		// The engine stays paused under an open soft view.
		if (!softViewHandler.isAppSoftPaused()) {
			resumeUnity();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		EventBus.getInstance().fireEvent(-2, null);
		getAdManagerCallback().getAdManager().getInterstitial().onPause(this);
		pauseUnity();
	}

	@Override
	protected void onDestroy() {
		// Fired before the listeners are removed, so they still hear it.
		EventBus.getInstance().fireEvent(-6, null);
		// Parts of this activity hear no more events of the next one.
		EventBus.getInstance().removeListener(-1, softViewHandler);
		EventBus.getInstance().removeListener(-2, softViewHandler);
		if (pushBlocker != null) {
			EventBus.getInstance().removeListener(-1, pushBlocker);
			EventBus.getInstance().removeListener(-2, pushBlocker);
			EventBus.getInstance().removeListener(-6, pushBlocker);
		}
		if (UnityApplication.nativeActivity == this) {
			UnityApplication.cleanupStaticReferencesOnMainActivityDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getIntent then returns this newest intent, not the one that started the activity.
		setIntent(intent);
		// The Interstitial hears -13 itself and hands it on to its managers.
		EventBus.getInstance().fireEvent(-13, intent);
	}

	@Override
	public void onBackPressed() {
		// A soft view gets the first chance, then the ads; only if neither takes the press does
		// the default run.
		if (getSoftViewHandler().handleOnBackPressedEvent()) {
			return;
		}
		if (getAdManagerCallback().onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		getAdManagerCallback().onWindowFocusChanged(hasFocus);
	}

	public boolean isPaused() {
		return paused;
	}

	public void onPushNotification(JsonObject payload) {
		unitySendMessage("_OnPushNotification", payload.toString());
	}

	public void pauseUnity() {
		unityPlayer.pause();
	}

	public void resumeUnity() {
		unityPlayer.resume();
	}

	/**
	 * The colours are Integer, so either may be null.
	 */
	public void setSplashTip(final String splashTip, final Integer hexColor, final Integer hexColorOutline) {
		runOnUiThreadCustom(new Runnable() {
			@Override
			public void run() {
				splashView.setSplashTip(splashTip, hexColor, hexColorOutline);
			}
		});
	}

	public void setSplashProgress(final float percentage) {
		runOnUiThreadCustom(new Runnable() {
			@Override
			public void run() {
				splashView.setSplashProgress(percentage);
			}
		});
	}

	public void hideSplash() {
		runOnUiThreadCustom(new Runnable() {
			@Override
			public void run() {
				splashView.hideNow();
			}
		});
	}

	public static void unitySendMessage(String method, String message) {
		UnityPlayer.UnitySendMessage(UNITY_BRIDGE_OBJECT, method, message);
	}

	public static void runOnUiThreadCustom(Runnable runnable) {
		// On the main thread the runnable finishes before this returns; from any other thread it
		// runs later, after this returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	/** The stored purchase state: unpaid until a purchase sets it. */
	public boolean isVcaAccountTotalPurchasedSet() {
		// Reads the "prefs" file; without the key the answer is false.
		return getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean(PURCHASED_KEY, false);
	}

	public GridManager getGridManager() {
		return gridManager;
	}

	public SoftViewHandler getSoftViewHandler() {
		return softViewHandler;
	}

	public UnityAdManagerCallback getAdManagerCallback() {
		return adManagerCallback;
	}
}
