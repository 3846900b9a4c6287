/*
 * Runs one S2S ad through fetch and show. fetchAd() loads the page on a new thread into html, then
 * reports adLoaded() or adFailed(3). showAd() posts the MRAID setup to the UI thread; the MRAID
 * callbacks then show the dialog, and on hide they clear mraid and log the close. Each instance
 * shows at most once, and newInstance() makes a fresh copy for the next ad.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import o7.org.nexage.sourcekit.mraid.MRAIDInterstitial;
import o7.org.nexage.sourcekit.mraid.MRAIDInterstitialListener;
import o7.org.nexage.sourcekit.mraid.MRAIDNativeFeatureListener;
import o7.org.nexage.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import o7.org.nexage.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;

/**
 * A plain S2S interstitial: fetch gets the ad page through the provider's template ("interstitial"
 * type, the provider's template id), show displays it full screen in an MRAID interstitial.
 */
public class S2SInterstitial extends BaseInterstitial.BaseAd implements MRAIDInterstitialListener, MRAIDNativeFeatureListener {

	private final Interstitial interstitial;
	private final String name, score, params;
	/**
	 * A main-looper handler, so showAd() and hideAd() can be called from any thread while the
	 * MRAID objects are built and hidden on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String html;
	/**
	 * Set on the UI thread in showAd(); null before that and again after the hide callback.
	 */
	MRAIDInterstitial mraid;
	private MRAIDNativeFeatureProvider featureProvider;

	public S2SInterstitial(Interstitial interstitial, String name, String score, String params) {
		// A qualified superclass constructor call: BaseAd is an inner class of BaseInterstitial,
		// so the given interstitial becomes its enclosing instance.
		interstitial.super();
		this.interstitial = interstitial;
		this.name = name;
		this.score = score;
		this.params = params;
	}

	@Override
	public String getName() {
		return "S2SInterstitial-" + name;
	}

	@Override
	public BaseInterstitial.BaseAd newInstance() {
		// Copies the name, score and params; the html, load state and show count start fresh.
		return new S2SInterstitial(interstitial, name, score, params);
	}

	@Override
	public void fetchAd() {
		// A new thread per fetch keeps the template request, with its 15000 ms timeout, off the
		// caller's thread.
		new Thread() {
			@Override
			public void run() {
				try {
					html = S2SVideoManager.getTemplateContent(AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT,
							S2STemplate.makeS2STemplate("interstitial", name, score));
				} catch (IOException e) {
					// An IOException counts the same as a null page: both end in adFailed(3).
					html = null;
				}
				if (html != null) {
					adLoaded();
				} else {
					adFailed(3);
				}
			}
		}.start();
	}

	@Override
	public boolean haveAd() {
		return adShown > 0 ? false : wasAdLoaded;
	}

	/** The page is put in the interstitial on the UI thread; the dialog shows once it loaded. */
	@Override
	public boolean showAd() {
		// With post-increment, the first call sees 0, sets adShown to 1 and goes on; every later
		// call sees 1 or more and returns false. If nothing has loaded, the short-circuit leaves
		// adShown unchanged.
		if (!wasAdLoaded || adShown++ > 0) {
			return false;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				featureProvider = new MRAIDNativeFeatureProvider(getActivity(), new MRAIDNativeFeatureManager(getActivity(),
						new ArrayList<String>(Arrays.asList(S2SAdProvider.SUPPORTED_NATIVE_FEATURES))));
				mraid = new MRAIDInterstitial(getActivity(), "http://localhost/", html, S2SAdProvider.SUPPORTED_NATIVE_FEATURES,
						S2SInterstitial.this, S2SInterstitial.this, null);
				mraid.setRootColour(Color.BLACK);
				// The lookup key is "s2s:" plus the name, for example "s2s:applovin".
				mraid.setFingerPrint(BaseInterstitial.getFingerPrint("s2s:" + name));
			}
		});
		// Returns true as soon as the work is posted, before the page has loaded or shown.
		return true;
	}

	@Override
	public void hideAd() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The check covers a hide that arrives before showAd's post has run, or after the
				// hide callback has cleared mraid.
				if (mraid != null) {
					mraid.hide();
				}
			}
		});
	}

	@Override
	public void mraidInterstitialLoaded(MRAIDInterstitial interstitial, String url) {
		interstitial.setupDlg();
		interstitial.show();
	}

	@Override
	public void mraidInterstitialShow(MRAIDInterstitial interstitial) {
	}

	@Override
	public void mraidInterstitialHide(MRAIDInterstitial interstitial) {
		// Clearing mraid makes later hideAd() calls do nothing.
		mraid = null;
		logClosedEvent();
	}

	@Override
	public void loadCancelled() {
	}

	@Override
	public void mraidNativeFeatureCallTel(String url) {
		// featureProvider is built in showAd's posted runnable; these feature callbacks pass
		// through to it.
		featureProvider.callTel(url);
	}

	@Override
	public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
		featureProvider.createCalendarEvent(eventJSON);
	}

	@Override
	public void mraidNativeFeaturePlayVideo(String url) {
		featureProvider.playVideo(url);
	}

	/** A click opens the link from the game activity and closes the ad. */
	@Override
	public void mraidNativeFeatureOpenBrowser(String url) {
		logClickedEvent();
		getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		// The check covers an ad that was already hidden, since the hide callback sets mraid to
		// null.
		if (mraid != null) {
			mraid.hide();
		}
	}

	@Override
	public void mraidNativeFeatureStorePicture(String url) {
		featureProvider.storePicture(url);
	}

	@Override
	public void mraidNativeFeatureSendSms(String url) {
		featureProvider.sendSms(url);
	}
}
