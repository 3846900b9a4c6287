/*
 * Loads and shows a full-screen interstitial through the Google Mobile Ads SDK, for one of three
 * ad unit variants chosen by AdMobType. fetchAd builds a fresh InterstitialAd and attaches a
 * listener. The listener maps load, failure, close and leave-application events onto the base
 * class's adLoaded, adFailed and logging methods, and fetchAd then issues the request. showAd does
 * its work on the UI thread and, when called from another thread, waits for the result. adShown
 * limits each instance to one showing, and newInstance supplies a fresh instance of the same
 * variant.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.AmAdProvider;
import com.ixtenix.talkingfriends.ad.Interstitial;

public class AdmobInterstitial extends BaseInterstitial.BaseAd implements BaseInterstitial.Ads {
	private static final String TAG = "AdmobInterstitial";

	private Interstitial mInterstitial;
	private InterstitialAd mAdmob;
	private final AdMobType type;

	/**
	 * Each variant pairs an ad unit id with a suffix for getName; ADX, for example, yields the
	 * base name followed by "-adx".
	 */
	public enum AdMobType {
		ADMOB(AdParams.AdMob.interstitialLicenceKey, ""),
		ADX(AdParams.AdMob.adXInterstitialID, "-adx"),
		ADX_2ND(AdParams.AdMob.adX_2nd_InterstitialID, "-adx-2nd");

		final String id;
		final String nameSuffix;

		AdMobType(String id, String nameSuffix) {
			this.id = id;
			this.nameSuffix = nameSuffix;
		}
	}

	public AdmobInterstitial(Interstitial interstitial, AdMobType type) {
		interstitial.super();
		this.mInterstitial = interstitial;
		this.type = type;
		// A variant with no configured id disables the instance as soon as it is built.
		if (type.id == null) {
			disable();
		}
	}

	@Override
	public AdmobInterstitial newInstance() {
		return new AdmobInterstitial(mInterstitial, type);
	}

	@Override
	public void fetchAd() {
		Activity activity = mInterstitial.getAdManagerCallback().getActivity();

		mAdmob = new InterstitialAd(activity);
		mAdmob.setAdUnitId(type.id);
		mAdmob.setAdListener(new AdListener() {

			public void onAdClosed() {
				logClosedEvent();
			}

			public void onAdFailedToLoad(int error) {
				// No fill reports code 1, and any other load error reports code 3.
				adFailed(error == AdRequest.ERROR_CODE_NO_FILL ? 1 : 3);
			}

			public void onAdLeftApplication() {
				logClickedEvent();
			}

			public void onAdOpened() {
			}

			@Override
			public void onAdLoaded() {
				adLoaded();
			}
		});

		Bundle extras = new Bundle();
		// When useCMAds is true, the request carries the child-directed tag set to 1.
		if (mInterstitial.getAdManagerCallback().getAdManager().useCMAds())
			extras.putInt("tag_for_child_directed_treatment", 1);
		AdMobExtras admobExtras = new AdMobExtras(extras);

		AdRequest.Builder builder = new AdRequest.Builder();
		builder.addNetworkExtras(admobExtras);
		if (mInterstitial.getAdManagerCallback().getAdManager().runAdsInTestMode()) {
			// In test mode, the id that AmAdProvider returns is registered as a test device.
			builder.addTestDevice(AmAdProvider.getAndSetDeviceIdinMD5());
		}
		AdRequest adRequest = builder.build();
		mAdmob.loadAd(adRequest);
	}

	@Override
	public String getName() {
		return super.getName() + type.nameSuffix;
	}

	@Override
	public boolean showAd() {
		// The array lets the UI runnable hand back a result and also serves as the monitor. It is
		// locked before posting, so notify cannot fire before a background caller starts to wait.
		final boolean[] success = new boolean[] { false };
		synchronized (success) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Thanks to short-circuiting, adShown is incremented only when an ad is
					// loaded. With adShown at 0 the test passes and leaves 1; the next call sees 1
					// <= 0 as false.
					if (mAdmob.isLoaded() && adShown++ <= 0) {
						mInterstitial.getAdManagerCallback().logEvent("FullPageAdShown", "adProvider", "admob");
						mAdmob.show();
						success[0] = true;
					} else {
						success[0] = false;
					}
					synchronized (success) {
						success.notify();
					}
				}
			});
			// On the main thread this returns at once with whatever success[0] holds at that moment.
			if (!Util.isMainThread()) {
				try {
					success.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return success[0];
		}
	}

	@Override
	public boolean haveAd() {
		// The same test as in showAd, without the increment.
		return mAdmob.isLoaded() && adShown <= 0;
	}

}
