/*
 * Serves a plain S2S interstitial template whose only link calls mraid.open, fetches it through
 * the inherited start helper and shows it. The test then checks the full flow: the page reaches
 * the MRAID WebView with the tracker address filled in, a dialog appears once the page finishes,
 * and an intercepted open call starts a view of the tracker URL and dismisses the dialog.
 */
package com.ixtenix.talkingfriends.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.ixtenix.talkingfriends.clips.S2SServed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class S2SInterstitialTest extends S2SServed {

	@Test
	public void plainS2SLoadsItsPageAndShowsItInAnMraidInterstitial() throws Exception {
		// The served path and the provider string share the name plain and the number 3, and start
		// rewrites the T/ prefix in the template to the local tracker's address.
		start(new String[] {"interstitial/plain/3", "<a onclick=\"mraid.open('T/clicked')\">ad</a>"}, "s2s:plain:3:{ }");
		assertTrue(waitFor(interstitial::haveAd));
		S2SInterstitial ad = (S2SInterstitial) interstitial.getCurrAdProvider();
		assertTrue(interstitial.showAd());
		shadowOf(Looper.getMainLooper()).idle();
		WebView wv = ad.mraid.webView;
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.endsWith("mraid.open('" + track + "/clicked')\">ad</a>"));
		// The page finish is reported by hand before the dialog is looked up, so the shown state
		// can be checked.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://localhost/");
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		// The URL arrives encoded, %2F standing for the slash, and must be decoded before the game
		// activity opens the tracker URL with it.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "mraid://open?url=" + track + "%2Fclicked"));
		assertEquals(track + "/clicked", shadowOf(main).getNextStartedActivity().getDataString());
		assertFalse(dlg.isShowing());
	}
}
