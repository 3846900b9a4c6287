/*
 * Runs S2S clip providers end to end against a local file server and tracker, both set up by
 * S2SServed. VPAID clips open O7VpaidAdActivity, and VAST clips open O7VASTActivity2. The tests
 * check player layout, progress and close controls, tracking hits, and the end card that the
 * template's complete() builds. The tests reach the clip's ExecContext through Comm.submitCall
 * with the intent's adInstance, which exposes the end-card interstitial. Failure cases cover a
 * missing template, a VAST with an empty Ad and a template that loads no VAST. A last test covers
 * fetchUrl's redirect handling.
 */
package com.ixtenix.talkingfriends.clips;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.video.Comm;
import com.ixtenix.talkingfriends.ad.video.O7VpaidAdActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import o7.org.nexage.sourcekit.vast.activity.O7VASTActivity2;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class S2SClipsTest extends S2SServed {

	/** Loads a VPAID clip through the interstitial, shows it and lets the player page load. */
	ActivityController<O7VpaidAdActivity> showVpaid(String template) throws Exception {
		// The template is served at clip/vp/2 and the VAST at vast.xml. The template's F/ prefix
		// points the page at the served VAST.
		start(new String[] {"clip/vp/2", template, "vast.xml", VAST}, "s2s:vp_clip_vpaid:2:{ }");
		assertTrue(waitFor(interstitial::haveAd));
		assertTrue(interstitial.showAd());
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(O7VpaidAdActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<O7VpaidAdActivity> c = Robolectric.buildActivity(O7VpaidAdActivity.class, intent).setup();
		// Advances the main looper clock by 600 ms, so delayed work posted while the activity
		// starts can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return c;
	}

	@Test
	public void vpaidClipLoadsShowsAndThePageDrivesIt() throws Exception {
		ActivityController<O7VpaidAdActivity> c = showVpaid("o7.loadVAST('F/vast.xml');");
		O7VpaidAdActivity act = c.get();
		ViewGroup root = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		WebView wv = find(root, WebView.class);
		String page = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("s.src = '" + files + "/creative.js'"));
		// The AdParameters text {"a":, a newline, then 1} must reach the page with the newline
		// removed, inside quotes.
		assertTrue(page.contains("{ AdParameters: '{\"a\":1}' }"));
		// aspect ratio 640/320: blanks above and below the player
		int h = root.getHeight() - (int) (act.getResources().getDisplayMetrics().density * 20);
		assertEquals((int) ((h - root.getWidth() / 2f) / 2f), root.getPaddingTop());

		// progress bar and close button follow tick; back closes only once close is allowed
		ViewGroup bar = (ViewGroup) root.getChildAt(1);
		// After this tick the bar's first child is shown with 10 segments and the close button
		// stays invisible, so back is ignored. The tick with true makes close visible, and then
		// back finishes.
		act.tick(10, 8, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, bar.getChildAt(0).getVisibility());
		assertEquals(10, ((ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(0)).getChildCount());
		assertEquals(View.INVISIBLE, bar.getChildAt(1).getVisibility());
		act.onBackPressed();
		assertFalse(act.isFinishing());
		act.tick(10, 4, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, bar.getChildAt(1).getVisibility());
		act.onBackPressed();
		assertTrue(act.isFinishing());

		// Each call must reach the matching tracker path from the VAST. error also finishes the
		// activity.
		act.impression();
		act.fireTrackingEvent("start");
		act.clickTracking();
		act.error();
		assertTrue(waitFor(() -> hits.containsAll(List.of("/imp", "/start", "/click", "/err")) && act.isFinishing()));
		c.pause().stop().destroy();
	}

	@Test
	public void endCardBlanksThePlayerAndItsClickOpensTheStoreAndCloses() throws Exception {
		ActivityController<O7VpaidAdActivity> c = showVpaid("o7.loadVAST('F/vast.xml');\nfunction complete() {"
				+ " o7.setClickUrl('com.example.game'); o7.createInterstitial('<p>end</p>', '320', '480'); }");
		O7VpaidAdActivity act = c.get();
		View root = ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		// The intent's adInstance names the running clip; submitCall hands over its ExecContext,
		// whose interstitial field is set once the end card exists.
		String hash = act.getIntent().getStringExtra("adInstance");
		ExecContext[] ctx = new ExecContext[1];
		Comm.submitCall(hash, commIF -> ctx[0] = ((ExecContext.InstanceData) commIF).context);
		act.fireTrackingEvent("complete");
		assertTrue(waitFor(() -> ctx[0].interstitial != null));
		WebView card = ctx[0].interstitial.webView;
		shadowOf(card).getWebViewClient().onPageFinished(card, "http://localhost/");
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		// While the end card's dialog is up, the player's root view is GONE.
		assertEquals(View.GONE, root.getVisibility());

		assertTrue(shadowOf(card).getWebViewClient().shouldOverrideUrlLoading(card, "mraid://open?url=" + track + "/go"));
		// The click opens the store page for the package given to setClickUrl rather than the
		// tracker URL. The activity finishes, but the dialog stays up until the activity is
		// destroyed; after that the /go hit arrives.
		assertEquals("market://details?id=com.example.game", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(act.isFinishing());
		assertTrue(dlg.isShowing());
		c.pause().stop().destroy();
		assertTrue(waitFor(() -> !dlg.isShowing() && hits.contains("/go")));
	}

	@Test
	public void vastClipPlaysInTheVastPlayerAndItsEndCardOpensTheStoreAndCloses() throws Exception {
		start(new String[] {"clip/va/1", "o7.loadVAST('F/vast.xml');\nfunction complete() {"
				+ " o7.setClickUrl('com.example.game'); o7.createInterstitial('<p>end</p>', '320', '480'); }",
				"vast.xml", VAST.replace(".js", ".mp4")}, "s2s:va_clip:1:{ }");
		assertTrue(waitFor(interstitial::haveAd));
		assertTrue(interstitial.showAd());
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(O7VASTActivity2.class.getName(), intent.getComponent().getClassName());
		O7VASTActivity2 act = Robolectric.buildActivity(O7VASTActivity2.class, intent).setup().get();
		assertEquals(files + "/creative.mp4", shadowOf(find(act.getWindow().getDecorView(), VideoView.class)).getVideoURIString());
		ExecContext[] ctx = new ExecContext[1];
		Comm.submitCall(intent.getStringExtra("adInstance"), commIF -> ctx[0] = ((ExecContext.InstanceData) commIF).context);
		// Ending playback runs the template's complete(), which builds the end card.
		act.onCompletion(null);
		assertTrue(waitFor(() -> ctx[0].interstitial != null));
		WebView card = ctx[0].interstitial.webView;
		shadowOf(card).getWebViewClient().onPageFinished(card, "http://localhost/");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0).getVisibility());
		// Unlike the VPAID case, the player keeps running behind the card and finishes only after
		// the click.
		assertFalse(act.isFinishing());
		assertTrue(shadowOf(card).getWebViewClient().shouldOverrideUrlLoading(card, "mraid://open?url=" + track + "/go"));
		assertEquals("market://details?id=com.example.game", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(waitFor(act::isFinishing));
	}

	@Test
	public void missingTemplateBrokenVastOrNoVastFail() throws Exception {
		// missing_clip has no template served at all, broken_clip loads a VAST with an empty Ad,
		// and the none template loads no VAST. Only the first two are fetched, and each must queue
		// one load-failed event with reason error.
		start(new String[] {"clip/broken/1", "o7.loadVASTData('<VAST><Ad/></VAST>');", "clip/none/1", "var x = 1;"},
				"s2s:missing_clip:1:{ }", "s2s:broken_clip:1:{ }");
		assertTrue(waitFor(() -> {
			try {
				JSONArray q = new JSONArray(Util.readFile(main, "bqEventQueue"));
				int failed = 0;
				for (int i = 0; i < q.length(); i++) {
					if (q.getJSONObject(i).getString("name").equals("interstitial-load-failed")
							&& q.getJSONObject(i).getJSONObject("params").getString("p5").equals("error")) {
						failed++;
					}
				}
				return failed == 2;
			} catch (Exception e) {
				return false;
			}
		}));
		assertFalse(interstitial.haveAd());
		// Built directly with a 1000 ms load timeout; a template that never loads a VAST must give
		// no clip and leave nothing pending.
		S2SClips none = new S2SClips("none", "1", "{ }");
		none.loadTimeout = 1000;
		assertFalse(none.playClip());
		assertFalse(none.hasPendingClips());
	}

	@Test
	public void fetchUrlFollowsAbsoluteAndRelativeRedirectsAndStopsOnALoop() throws Exception {
		// Each .redirect entry is served with the target that follows it. c/0 through c/10 form 11
		// absolute hops, then c/11 hops to the tracker's /end, giving 12 in all. rel points at the
		// relative /c/11, and loop0 and loop1 point at each other.
		List<String> served = new ArrayList<>(List.of("loop0.redirect", "F/loop1", "loop1.redirect", "F/loop0",
				"rel.redirect", "/c/11", "c/11.redirect", "T/end"));
		for (int i = 0; i < 11; i++) {
			served.addAll(List.of("c/" + i + ".redirect", "F/c/" + (i + 1)));
		}
		start(served.toArray(new String[0]));
		S2SClips.fetchUrl(files + "/c/0", 0, null, new HashSet<>());
		// Only the final target hits the tracker, so the first chain leaves exactly one /end.
		assertEquals(List.of("/end"), hits);
		S2SClips.fetchUrl(files + "/rel", 0, "ua", new HashSet<>());
		S2SClips.fetchUrl(files + "/loop0", 0, "ua", new HashSet<>());
		// The loop ends without reaching the tracker, so the list still holds only the two /end
		// hits.
		assertEquals(List.of("/end", "/end"), hits);
	}
}
