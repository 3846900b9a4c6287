/*
 * Robolectric tests for the banner that SmartMadProvider builds. They reuse InterstitialTest's
 * start, until and events helpers, plus get and engine from AdNetworksTest. Each test starts the
 * activity with a response that names one banner network. It then drives the provider's expand
 * callbacks or the activity's back and focus events, and checks the engine state and the
 * callback's menuDisabled value.
 */
package com.ixtenix.talkingfriends.ad;

import static com.ixtenix.talkingfriends.ad.InterstitialTest.*;
import static com.ixtenix.talkingfriends.ad.interstitials.AdNetworksTest.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.unity.R;
import com.ixtenix.unity.ads.UnityAdManagerCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.smartmad.ads.android.SMAdBannerView;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

	SmartMadProvider banner;
	UnityAdManagerCallback cb;

	/** Starts the game with madhouse as the banner network and waits for the banner to show. */
	View startBanner() throws Exception {
		start("{\"adProviders\":[\"madhouse\"]}");
		cb = act.getAdManagerCallback();
		final ViewGroup container = (ViewGroup) act.findViewById(R.id.bannerContainer);
		// The banner is attached asynchronously, so until idles the main looper until the
		// container holds one visible child.
		until(() -> container.getChildCount() == 1 && container.getChildAt(0).getVisibility() == View.VISIBLE);
		banner = (SmartMadProvider) cb.getAdManager().banner;
		return container.getChildAt(0);
	}

	@Test
	public void gridBannerIsSetUpAndShown() throws Exception {
		assertTrue(startBanner() instanceof SMAdBannerView);
		assertEquals("madhouse", banner.name);
	}

	@Test
	public void aPurchasedPlayerGetsNoBanner() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putBoolean("vcaAccountTotalPurchased", true).commit();
		start("{\"adProviders\":[\"madhouse\"]}");
		((Thread) get(act.getAdManagerCallback().getAdManager(), "bannerThread")).join(5000);
		assertNull(act.getAdManagerCallback().getAdManager().banner);
	}

	@Test
	public void requestFreshAdFailsWithoutAnAd() throws Exception {
		startBanner();
		assertFalse(banner.requestFreshAd());
		// With no ad loaded, a fresh request is expected to fail and record fail-timeout.
		assertEquals("fail-timeout", banner.failReason);
		String id = AdParams.SmartMad.bannerID;
		// Clearing the banner id is expected to make the load fail with fail-nofill; the finally
		// block restores the id for later tests.
		AdParams.SmartMad.bannerID = "";
		try {
			start("{\"adProviders\":[\"madhouse\"]}");
			until(() -> events("banner-load-failed").size() == 1);
			assertEquals("banner-load-failed madhouse  fail-nofill", events("banner").get(0));
		} finally {
			AdParams.SmartMad.bannerID = id;
		}
	}

	@Test
	public void expandedBannerPausesGameAndTakesBackPresses() throws Exception {
		SMAdBannerView view = (SMAdBannerView) startBanner();
		banner.onExpandedAd(view);
		assertEquals("pause", engine());
		assertEquals(1, get(cb, "menuDisabled"));
		// While the banner is expanded, back is consumed and the activity keeps running. After the
		// expand closes, back finishes the activity.
		act.onBackPressed();
		assertFalse(act.isFinishing());
		banner.onClosedAdExpand(view);
		assertEquals("resume", engine());
		assertEquals(0, get(cb, "menuDisabled"));
		act.onBackPressed();
		assertTrue(act.isFinishing());
	}

	@Test
	public void clickThenFocusLossCountsAsExpanded() throws Exception {
		startBanner().performClick();
		assertEquals("banner-clicked madhouse 1", events("banner").get(0));
		// A focus loss after a click counts as expansion. The later loss at the end leaves
		// menuDisabled at 0, so the click counts only once.
		act.onWindowFocusChanged(false);
		assertEquals("pause", engine());
		assertEquals(1, get(cb, "menuDisabled"));
		act.onWindowFocusChanged(true);
		assertEquals("resume", engine());
		assertEquals(0, get(cb, "menuDisabled"));
		act.onWindowFocusChanged(false);
		assertEquals(0, get(cb, "menuDisabled"));
	}
}
