/*
 * Wraps a banner SDK as an ad provider. setup builds one static banner view on the UI thread and
 * blocks the caller until the view is built and laid out. requestFreshAd compares the timestamp of
 * the last received ad with the one last handed out, and otherwise waits on a condition that the
 * SDK's receive and failure callbacks signal. The expand, collapse, click and focus callbacks
 * pause and resume the app, toggle menu disabling and swap back-key handling through the ad
 * manager callback. The lock and condition belong to each instance, but the view and the SDK flag
 * are static, so a new setup replaces the previous view.
 */
package com.ixtenix.talkingfriends.ad;

import android.view.View;
import android.view.ViewGroup;

import cn.smartmad.ads.android.SMAdBannerListener;
import cn.smartmad.ads.android.SMAdBannerView;
import cn.smartmad.ads.android.SMAdManager;
import cn.smartmad.ads.android.SMRequestEventCode;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class SmartMadProvider extends AdProviderBase implements SMAdBannerListener, BaseAdManager.OnWindowFocusChangedListener {
	private static final String TAG = "SmartmadAdProvider";
	/**
	 * Static, so it outlives provider instances; setup detaches any existing view from its parent
	 * before it creates a replacement.
	 */
	private static SMAdBannerView adView;
	/**
	 * Makes setupSDK apply the SDK settings only once per process, whichever instance calls it
	 * first.
	 */
	private static boolean sdkInitialised;

	/**
	 * Returns true for every back press; onExpandedAd adds it and onClosedAdExpand removes it.
	 */
	private BaseAdManager.OnBackPressedListener backPressedListener = new BaseAdManager.OnBackPressedListener() {
		@Override
		public boolean onBackPressed() {
			return true;
		}
	};

	/**
	 * Milliseconds of the last onReceivedAd call. lastAdDelivered holds the value already handed
	 * out, so the two differ only while a received ad is unreported; both start at 0.
	 */
	private long lastAdReceived;
	private long lastAdDelivered;
	/**
	 * Guards the receive timestamp and is paired with adReceivedCond, which the view creation in
	 * setup and the SDK callbacks signal.
	 */
	private ReentrantLock adReceivedLock;
	private Condition adReceivedCond;

	public SmartMadProvider(AdManager adManager, int position) {
		super(adManager, position);
		name = "madhouse";
		adReceivedLock = new ReentrantLock();
		adReceivedCond = adReceivedLock.newCondition();
	}

	public static void setupSDK(BaseAdManager.AdManagerCallback callback) {
		if (sdkInitialised)
			return;
		sdkInitialised = true;

		SMAdManager.setApplicationId(callback.getActivity(), AdParams.SmartMad.appID);
		SMAdManager.setDebugMode(callback.getAdManager().runAdsInTestMode());
		SMAdManager.setAdRefreshInterval(Integer.MAX_VALUE);
	}

	@Override
	protected View getAdView() {
		return adView;
	}

	@Override
	public void setup() {
		// With an existing view, setup first runs scrollToIdle on the banner handler and waits for
		// it, then detaches the old view, and only then builds a new one.
		if (adView != null) {

			final Object monitor = new Object();
			// The monitor is held before posting, so the runnable's synchronized block cannot
			// notify until wait has released it, and the notify cannot be lost.
			synchronized (monitor) {

				BaseAdManager.bannerHandler.post(new Runnable() {
					@Override
					public void run() {
						scrollToIdle();
						synchronized (monitor) {
							monitor.notify();
						}
					}
				});

				try {
					// An interrupt is swallowed and setup carries on.
					monitor.wait();
				} catch (InterruptedException e) {
				}
			}

			// The removal is not awaited. When setup runs off the UI thread, this runnable is
			// queued on the same UI thread ahead of the creation runnable below, so it runs first.
			adManager.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewGroup parent = (ViewGroup) adView.getParent();
					parent.removeView(adView);
				}
			});
		} else {
			setupSDK(BaseAdManager.getAdManagerCallback());
		}

		// Taken before posting, so the runnable's own lock call blocks until await releases the
		// lock, and the signal cannot arrive before the wait.
		adReceivedLock.lock();

		try {
			adManager.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// 9 selects the 728-wide banner size, 0 the default one
					adView = new SMAdBannerView(adManager.getActivity(), AdParams.SmartMad.bannerID, width == 728 ? 9 : 0);

					SMAdBannerView.setAdAnimationType(0);
					adView.setSMAdBannerListener(SmartMadProvider.this);

					setupLayout(adView);

					adReceivedLock.lock();
					try {
						adReceivedCond.signal();
					} finally {
						adReceivedLock.unlock();
					}
				}
			});

			// Blocks until the UI thread has built the view, attached the listener and called
			// setupLayout; an interrupt is swallowed.
			adReceivedCond.await();
		} catch (InterruptedException e) {
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public boolean requestFreshAd() {
		// A pending ad is reported at once. For example, with lastAdReceived 5000 and
		// lastAdDelivered 0 the call returns true and sets lastAdDelivered to 5000, so the next
		// call finds them equal and waits.
		boolean requested = false;

		if (lastAdDelivered != lastAdReceived) {
			requested = true;
			lastAdDelivered = lastAdReceived;
		} else {

			adReceivedLock.lock();

			try {
				// An ad that arrived before the lock was taken is delivered at once. Otherwise this
				// waits up to AD_REFRESH_TIMEOUT ms for onReceivedAd or onFailedToReceiveAd to
				// signal. After a failure signal the timestamps stay equal, so false is returned
				// with failReason set by that callback.
				if (lastAdDelivered != lastAdReceived) {
					// The values differ, so the recursive call takes the first branch, marks the
					// ad delivered and returns true without locking again.
					requested = requestFreshAd();
				} else if (adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {

					if (lastAdDelivered != lastAdReceived)
						requested = requestFreshAd();
				} else {
					// The wait ran out with no callback, so the method returns false with this
					// reason.
					failReason = "fail-timeout";
				}
			} catch (InterruptedException e) {
			} finally {
				adReceivedLock.unlock();
			}
		}

		return requested;
	}

	@Override
	public void onAppResumeFromAd(SMAdBannerView bannerView) {
	}

	@Override
	public void onAppSuspendForAd(SMAdBannerView bannerView) {
	}

	@Override
	public void onAttachedToScreen(SMAdBannerView bannerView, SMRequestEventCode code) {
	}

	@Override
	public void onClickedAd() {
		// After a click, focus changes are tracked so that losing focus pauses the app and
		// regaining it resumes the app and unregisters the listener.
		BaseAdManager.getAdManagerCallback().addOnWindowFocusChangedListener(this);
		adClicked();
	}

	@Override
	public void onClosedAdExpand(SMAdBannerView bannerView) {
		// Reverses onExpandedAd: it resumes, calls decMenuDisabled, installs a back handler
		// returning false, removes backPressedListener and reports the collapse.
		AdManager.getAdManagerCallback().softResume();
		AdManager.getAdManagerCallback().decMenuDisabled();
		AdManager.getAdManagerCallback().setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
			@Override
			public boolean onBackPressed() {
				return false;
			}
		});
		AdManager.getAdManagerCallback().removeOnBackPressedListener(backPressedListener);
		adManager.bannerCollapsed();
	}

	@Override
	public void onDetachedFromScreen(SMAdBannerView bannerView) {
	}

	@Override
	public void onExpandedAd(SMAdBannerView bannerView) {
		// Paired with decMenuDisabled and softResume in onClosedAdExpand.
		AdManager.getAdManagerCallback().incMenuDisabled();
		AdManager.getAdManagerCallback().softPause();
		adManager.bannerExpanded();
		AdManager.getAdManagerCallback().setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
			@Override
			public boolean onBackPressed() {
				return true;
			}
		});
		AdManager.getAdManagerCallback().addOnBackPressedListener(backPressedListener);
	}

	@Override
	public void onFailedToReceiveAd(SMAdBannerView bannerView, SMRequestEventCode code) {
		// NO_FILL maps to fail-nofill and any other code to fail-other; the reason is set before
		// the signal, so a woken requestFreshAd can already see it.
		if (code == SMRequestEventCode.NO_FILL)
			failReason = "fail-nofill";
		else
			failReason = "fail-other";

		adReceivedLock.lock();
		try {
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onLeaveApplication(SMAdBannerView bannerView) {
	}

	@Override
	public void onReceivedAd(SMAdBannerView bannerView) {
		adReceivedLock.lock();
		try {
			// The timestamp is written under the lock, so once a waiting requestFreshAd wakes it
			// sees the value differ from lastAdDelivered.
			lastAdReceived = System.currentTimeMillis();
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing focus is treated as the ad expanding, and regaining it as the ad collapsing; only
		// the regain branch removes this listener.
		if (hasFocus) {
			adManager.bannerCollapsed();
			BaseAdManager.getAdManagerCallback().removeOnWindowFocusChangedListener(this);
			AdManager.getAdManagerCallback().softResume();
			AdManager.getAdManagerCallback().decMenuDisabled();
		} else {
			AdManager.getAdManagerCallback().incMenuDisabled();
			AdManager.getAdManagerCallback().softPause();
			adManager.bannerExpanded();
		}
	}
}
