/*
 * Tests the video gallery player activity against a local file server rooted in a temporary
 * folder. setUp writes a one-ad VAST 2.0 document, starts a plain host Activity, and points
 * videoGalleryUrl and vastAdUrl at the server. open() writes a room list with the watchdog limit
 * under test and launches the gallery, either through a VG object or through the main activity's
 * soft view handler. It then builds the started O7VASTActivity2 from the intent the host recorded.
 * The mp4 files are never written to the folder, so the tests drive prepare and completion through
 * Robolectric's VideoView shadow and read the player's fields directly.
 */
package o7.org.nexage.sourcekit.vast.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.vg.VG;
import com.ixtenix.unity.UnityHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class VideoGalleryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private FileServer server;
	private String base;
	private Activity host;
	/**
	 * Null until open() builds it; tearDown destroys it only in that case.
	 */
	private ActivityController<O7VASTActivity2> player;

	@Before
	public void setUp() throws Exception {
		server = new FileServer(folder.getRoot());
		// start() returns the port; both settings and every URL inside the served files are built
		// on this base.
		base = "http://127.0.0.1:" + server.start() + "/";
		write("ad.xml", "<VAST version=\"2.0\"><Ad><InLine><Impression>" + base + "imp</Impression><Creatives><Creative>"
				+ "<Linear><MediaFiles><MediaFile width=\"16\" height=\"9\">" + base + "ad.mp4</MediaFile></MediaFiles>"
				+ "</Linear></Creative></Creatives></InLine></Ad></VAST>");
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// Mode 0 is MODE_PRIVATE, and commit writes at once, before open() reads these settings.
		host.getSharedPreferences("prefs", 0).edit().putString("videoGalleryUrl", base + "videos.json")
				.putString("vastAdUrl", base + "ad.xml").commit();
	}

	@After
	public void tearDown() {
		if (player != null) {
			player.destroy();
		}
		server.stop();
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private O7VASTActivity2 open(Boolean ads, int watchDogSeconds) throws Exception {
		// Room kitchen holds two videos, One and Two; the watchdog limit is the only value that
		// varies between calls.
		write("videos.json", "{\"rooms\":{\"kitchen\":[{\"title\":\"One\",\"url\":\"" + base + "one.mp4\"},"
				+ "{\"title\":\"Two\",\"url\":\"" + base + "two.mp4\"}]},\"settings\":{\"watchDogLimitSeconds\":" + watchDogSeconds + "}}");
		// A null ads flag requires the host to be the main activity, since it is cast to
		// UnityHelper. Here the start is not immediate, so the code waits up to five seconds for a
		// started activity.
		if (ads == null) {
			// the game's own path: SoftViewHandler takes showAds from the purchase state
			((UnityHelper) host).getSoftViewHandler().openVideoGalleryView(null, "kitchen");
			waitFor(5000, () -> shadowOf(host).peekNextStartedActivity() != null);
		} else {
			VG vg = new VG(host, false, true);
			vg.showAds = ads;
			vg.initVG();
			// The fallback fails the test, because room kitchen exists and the player must start.
			vg.show(() -> fail("fallback"), "kitchen");
		}
		// getNextStartedActivity also removes the intent from Robolectric's list, so a later check
		// sees only newer starts.
		player = Robolectric.buildActivity(O7VASTActivity2.class, shadowOf(host).getNextStartedActivity()).setup();
		return player.get();
	}

	private String playing(O7VASTActivity2 a) {
		return shadowOf(a.videoView).getVideoURIString();
	}

	private static void waitFor(long ms, BooleanSupplier done) throws Exception {
		// Polls every 50 ms until done or out of time, and never fails by itself; callers assert
		// afterwards. waitFor(2600, () -> false) is therefore a plain 2.6 s wait that keeps idling
		// the main looper.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void vgStartsThePlayerWithTheRoomVideosElseRunsTheFallback() throws Exception {
		O7VASTActivity2 a = open(false, 30);
		// The list holds both titles in order, and the first video starts at once.
		assertEquals(2, a.listAdapter.getCount());
		assertEquals("Two", a.listAdapter.getItem(1));
		assertEquals(base + "one.mp4", playing(a));

		VG vg = new VG(host, false, false);
		vg.initVG();
		boolean[] fallback = { false };
		// A room missing from the list runs the fallback before show returns and starts no
		// activity.
		vg.show(() -> fallback[0] = true, "attic");
		assertTrue(fallback[0]);
		assertNull(shadowOf(host).getNextStartedActivity());

		vg.reportVGButtonImpression();
		// The button impression is queued as the first event in bqEventQueue.
		assertEquals("button-impression", new JSONArray(Util.readFile(host, "bqEventQueue")).getJSONObject(0).getString("name"));
	}

	@Test
	public void listClickPlaysTheCheckedVideoAndNextWrapsAround() throws Exception {
		O7VASTActivity2 a = open(false, 30);
		// Position 1 and id 1 select Two. The secondary action then moves on from that last item
		// back to position 0.
		a.listView.performItemClick(null, 1, 1);
		assertEquals(base + "two.mp4", playing(a));
		a.performSecondaryAction();
		assertEquals(0, a.listView.getCheckedItemPosition());
		assertEquals(base + "one.mp4", playing(a));
	}

	@Test
	public void closeFinishesWithResultOk() throws Exception {
		O7VASTActivity2 a = open(false, 30);
		a.closeButton.performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void fullScreenTogglesAndTheContainersFollow() throws Exception {
		O7VASTActivity2 a = open(false, 30);
		shadowOf(Looper.getMainLooper()).idle();
		// Heights are read after an idle so layout has run; in normal mode the player takes less
		// than the root height.
		int rootHeight = a.rootLayout.getHeight();
		assertTrue(a.playerLayout.getLayoutParams().height < rootHeight);
		a.fullScreenButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.fullScreen);
		// Full screen gives the player the whole root height and hides the three containers around
		// it.
		assertEquals(rootHeight, a.playerLayout.getLayoutParams().height);
		assertEquals(View.GONE, a.secondaryContainer.getVisibility());
		assertEquals(View.GONE, a.primaryContainer.getVisibility());
		assertEquals(View.GONE, a.controlsContainer.getVisibility());

		a.videoView.performClick();
		// Tapping the video in full screen brings back only the primary container.
		assertEquals(View.VISIBLE, a.primaryContainer.getVisibility());
		a.fullScreenButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.fullScreen);
		assertEquals(View.VISIBLE, a.secondaryContainer.getVisibility());
		assertTrue(a.playerLayout.getLayoutParams().height < rootHeight);
	}

	@Test
	public void theWatchDogReportsAPlaybackThatDoesNotStart() throws Exception {
		O7VASTActivity2 a = open(false, 1);
		// With a 1 s limit and a video that never prepares, the watchdog is expected within the 3
		// s wait. It clears currentPlayback and shows the error view and a toast.
		waitFor(3000, () -> a.errorView.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, a.errorView.getVisibility());
		assertNull(a.currentPlayback);
		assertEquals("This video cannot be played", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withAdsTheAdPlaysFirstWithItsCountdown() throws Exception {
		O7VASTActivity2 a = open(true, 2);
		// Waits up to five seconds for the ad to be fetched and started.
		waitFor(5000, () -> a.adPlaying);
		assertEquals(base + "ad.mp4", playing(a));
		assertEquals(View.GONE, a.toolbarView.getVisibility());
		a.closeButton.performClick();
		// While the ad plays, the close button does not finish the activity.
		assertFalse(a.isFinishing());

		shadowOf(a.videoView).setDuration(5000);
		shadowOf(a.videoView).getOnPreparedListener().onPrepared(null);
		// Preparing a 5000 ms ad and seeking to 1000 ms marks playback as started and leaves 4 s,
		// the top of the range the countdown may show below.
		a.videoView.seekTo(1000);
		// The ad started within the watchdog's limit, so it keeps playing past it.
		waitFor(2600, () -> false);
		assertTrue(a.adPlaying);
		String countdown = ((TextView) a.adInfoLayout.countdownView).getText().toString();
		assertTrue(countdown, countdown.matches("Your video starts in [1-4] s"));

		// Completing the ad switches to the first room video and shows the toolbar again.
		shadowOf(a.videoView).getOnCompletionListener().onCompletion(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.adPlaying);
		assertEquals(base + "one.mp4", playing(a));
		assertEquals(View.VISIBLE, a.toolbarView.getVisibility());
	}

	@Test
	public void withThePurchaseSetNoAdIsRequested() throws Exception {
		UnityHelper main = Robolectric.buildActivity(UnityHelper.class).setup().get();
		// With vcaAccountTotalPurchased set in the main activity's prefs, opening through the soft
		// view handler must skip the ad request and play the first video.
		main.getSharedPreferences("prefs", 0).edit().putBoolean("vcaAccountTotalPurchased", true).commit();
		host = main;
		O7VASTActivity2 a = open(null, 30);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.adRequested);
		assertFalse(a.adPlaying);
		assertEquals(base + "one.mp4", playing(a));
	}
}
