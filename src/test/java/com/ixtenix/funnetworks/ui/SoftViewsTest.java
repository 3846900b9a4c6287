/*
 * Robolectric tests for the soft views that the UnityHelper activity's SoftViewHandler opens in a
 * dialog by negative id, and for the engine pause and resume that go with them. The engine is seen
 * only through the UnityPlayer log tag: count tallies messages containing a text, and engineState
 * finds the latest pause or resume. Pages are never really fetched. loaded drives the shadow
 * WebViewClient by hand, and the grid test serves a JSON file from a local FileServer and waits
 * for background work with sleeps.
 */
package com.ixtenix.funnetworks.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.ixtenix.unity.R;
import com.ixtenix.unity.SoftViewHandler;
import com.ixtenix.unity.UnityHelper;

import com.ixtenix.funnetworks.o7interstitial.O7InterstitialManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class SoftViewsTest {

	private ActivityController<UnityHelper> controller;
	private FileServer server;

	@After
	public void tearDown() {
		// Only the grid test starts a server; the other tests leave this null.
		if (server != null) {
			server.stop();
		}
	}

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	private SoftViewHandler start() {
		// setup() takes the activity through create, start and resume, so the handler is used from
		// a resumed activity.
		controller = Robolectric.buildActivity(UnityHelper.class).setup();
		return controller.get().getSoftViewHandler();
	}

	private long count(String text) {
		// Matches by containment, so a message with parameters appended still counts.
		return ShadowLog.getLogsForTag("UnityPlayer").stream().filter(l -> l.msg.contains(text)).count();
	}

	private String engineState() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
		// Scans backwards so that the most recent of the two states wins; returns null when
		// neither was logged.
		for (int i = logs.size() - 1; i >= 0; i--) {
			if (logs.get(i).msg.equals("pause") || logs.get(i).msg.equals("resume")) {
				return logs.get(i).msg;
			}
		}
		return null;
	}

	private void assertShown(SoftViewHelper helper) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The helper's view must be a direct child of the dialog's placeholder.
		assertSame(dialog.findViewById(R.id.softViewPlaceholder), helper.view.getParent());
		assertEquals("pause", engineState());
	}

	private void assertClosed(SoftViewHelper helper, String engine) {
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(helper.view.getParent());
		assertEquals(engine, engineState());
	}

	private static void loaded(WebView webView, boolean ok) {
		// When ok is false, an error is reported before the finish callback, the way a failed load
		// would arrive; onPageFinished gets the last loaded url.
		if (!ok) {
			shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "down", "");
		}
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
	}

	private static void waitFor(File file) throws InterruptedException {
		// Polls at most 100 times 50 ms, about 5 s, and returns silently either way; the caller's
		// assertions catch a miss.
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void opensOneViewAtATimeAndClosesByBackOrCloseButton() {
		SoftViewHandler handler = start();
		int n = 0;
		for (int id : new int[] {-2, -3, -4, -5}) {
			if (id == -2) {
				// View -2 can open only after its news page has finished loading, as
				// newsOpensOnlyOncePreloaded shows.
				loaded(handler.getNewsHTMLViewHelper().webView, true);
			}
			SoftViewHelper helper = handler.checkAndOpenSoftView(id);
			assertShown(helper);
			// While one view is open, any other request returns null. -4 is tried, except while -4
			// itself is open, when -3 is tried.
			assertNull(handler.checkAndOpenSoftView(id == -4 ? -3 : -4));
			if (id == -4) {
				// Pausing and resuming the activity must leave view -4 shown and the engine
				// paused.
				controller.pause().resume();
				assertShown(helper);
			}
			// Alternates the way of closing: back press when n is 0 or 2, close button when n is 1
			// or 3.
			if (n++ % 2 == 0) {
				controller.get().onBackPressed();
			} else {
				helper.closeButton.performClick();
			}
			assertClosed(helper, "resume");
		}
		assertFalse(handler.isAppSoftPaused());
	}

	@Test
	public void unknownIdOrPausedActivityOpensNothing() {
		SoftViewHandler handler = start();
		// An unknown id, and any request while the activity is paused, return null and show no
		// dialog.
		assertNull(handler.checkAndOpenSoftView(-9));
		controller.pause();
		assertNull(handler.checkAndOpenSoftView(-3));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void newsOpensOnlyOncePreloaded() {
		// Nothing listens on port 1 of loopback; only the requested url matters until loaded fakes
		// the result.
		prefs().edit().putString("newsUrl", "http://127.0.0.1:1/n.html").commit();
		SoftViewHandler handler = start();
		WebView news = handler.getNewsHTMLViewHelper().webView;
		assertEquals("http://127.0.0.1:1/n.html", shadowOf(news).getLastLoadedUrl());
		// Opening before the page has finished is refused and reported to the engine once as
		// _NativeDialogCancelled.
		assertNull(handler.checkAndOpenSoftView(-2));
		assertEquals(1, count("_NativeDialogCancelled"));
		assertNull(ShadowDialog.getLatestDialog());
		loaded(news, true);
		assertShown(handler.checkAndOpenSoftView(-2));
	}

	@Test
	public void gridResponseIsFetchedAndLoadedO7InterstitialReachesEngine() throws Exception {
		File folder = Files.createTempDirectory("grid").toFile();
		String json = "{\"adKeywords\":\"a\",\"o7Interstitials\":[{\"placementId\":\"p1\",\"interstitialId\":\"i1\",\"url\":\"http://127.0.0.1:1/a\"},"
				+ "{\"placementId\":\"p2\",\"interstitialId\":\"i2\",\"url\":\"http://127.0.0.1:1/b\"}]}";
		Files.write(new File(folder, "grid.json").toPath(), json.getBytes("UTF-8"));
		server = new FileServer(folder);
		prefs().edit().putString("gridResponseUrl", "http://127.0.0.1:" + server.start() + "/grid.json").commit();
		SoftViewHandler handler = start();
		File files = controller.get().getFilesDir();
		// The grid response is fetched in the background. The extra 200 ms gives it time to finish
		// writing both files after gridData appears.
		waitFor(new File(files, "gridData"));
		Thread.sleep(200);
		assertEquals(json, new String(Files.readAllBytes(new File(files, "gridData").toPath()), "UTF-8"));
		assertEquals(json, new String(Files.readAllBytes(new File(files, "jsonResponse").toPath()), "UTF-8"));
		// Idling runs the main-thread work queued after the fetch, which loads the first
		// interstitial url.
		shadowOf(Looper.getMainLooper()).idle();

		// viewHelper is private in O7InterstitialManager, so reflection reads it.
		Field field = O7InterstitialManager.class.getDeclaredField("viewHelper");
		field.setAccessible(true);
		WebView page = ((SoftViewHelper) field.get(handler.getInterstitialManager())).webView;
		assertEquals("http://127.0.0.1:1/a", shadowOf(page).getLastLoadedUrl());
		assertNull(handler.checkAndOpenSoftView(-7));
		assertEquals(1, count("_NativeDialogCancelled"));
		// After the first entry fails, the manager loads the second entry's url in the same web
		// view. Only the successful load is reported as ready, with that entry's placement and
		// interstitial ids.
		loaded(page, false);
		assertNull(handler.checkAndOpenSoftView(-7));
		assertEquals(2, count("_NativeDialogCancelled"));
		assertEquals("http://127.0.0.1:1/b", shadowOf(page).getLastLoadedUrl());
		assertEquals(0, count("_O7InterstitialAdReady"));
		loaded(page, true);
		assertEquals(1, count("_O7InterstitialAdReady {\"placementId\":\"p2\",\"interstitialId\":\"i2\",\"ready\":true}"));
		assertShown(handler.checkAndOpenSoftView(-7));
	}

	@Test
	public void closingGridDropsStoredPageAtOrPastButtonCount() throws Exception {
		// With page 2 stored and three buttons, the grid url is loaded with ?page=2.
		prefs().edit().putString("gridPageUrl", "http://127.0.0.1:1/g").putString("buttons", "[1,2,3]").putInt("gridPage", 2).commit();
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gridData").toPath(), "{}".getBytes());
		SoftViewHandler handler = start();
		SoftViewHelper grid = handler.checkAndOpenSoftView(-3);
		assertEquals("http://127.0.0.1:1/g?page=2", shadowOf(grid.webView).getLastLoadedUrl());
		grid.closeButton.performClick();
		// Closing keeps page 2 because it is below the button count of 3.
		assertEquals(2, prefs().getInt("gridPage", -1));
		prefs().edit().putInt("gridPage", 3).commit();
		handler.checkAndOpenSoftView(-3);
		controller.get().onBackPressed();
		// Page 3 equals the button count, so closing this time removes the stored page.
		assertFalse(prefs().contains("gridPage"));
		// The _ShowGridButton messages can arrive later, so the test polls for up to about 5 s
		// until both are logged.
		for (int i = 0; i < 100 && count("_ShowGridButton") < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, count("_ShowGridButton"));
	}

	@Test
	public void videoGalleryPlaysThroughDeeplinkAndClosesOnPauseWithoutResume() throws Exception {
		prefs().edit().putString("videoSharingGalleryUrl", "http://127.0.0.1:1/v").putString("videoGalleryUrl", "http://127.0.0.1:1/l").commit();
		SoftViewHandler handler = start();
		SoftVideoSharingGalleryView gallery = handler.getVideoGalleryView();
		handler.openVideoGalleryView("dl?x?y", null);
		assertShown(gallery);
		// Text before the first ? becomes the deeplink and the rest becomes the video id, whose
		// own ? is encoded as %3F.
		assertEquals("http://127.0.0.1:1/v?deeplink=dl&vid=x%3Fy", shadowOf(gallery.webView).getLastLoadedUrl());
		handler.openVideoGalleryView("v2", null);
		// A second open while the gallery is showing is cancelled instead.
		assertEquals(1, count("_NativeDialogCancelled"));
		gallery.closeButton.performClick();
		assertClosed(gallery, "resume");
		handler.openVideoGalleryView("v2", null);
		// With no ?, the whole argument is the video id and no deeplink parameter is sent.
		assertEquals("http://127.0.0.1:1/v?vid=v2", shadowOf(gallery.webView).getLastLoadedUrl());
		gallery.closeButton.performClick();
		// no vid and no VG videos: VG's thread falls back to this gallery
		handler.openVideoGalleryView(null, "room");
		// Polls for up to about 5 s, idling the main looper each round, until the gallery view is
		// attached.
		for (int i = 0; i < 100 && gallery.view.getParent() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertShown(gallery);
		long resumes = count("resume");
		// Pausing closes the gallery without logging a resume, so the engine stays paused and the
		// resume count does not change.
		controller.pause();
		assertClosed(gallery, "pause");
		assertEquals(resumes, count("resume"));
		assertFalse(handler.isAppSoftPaused());
	}
}
