/*
 * Runs the app end to end under Robolectric and prints what it finds rather than asserting
 * anything. It serves the test resource folder over local HTTP, writes each URL setting into the
 * "prefs" store so the app fetches from that server, and registers a store app. It then builds the
 * main activity through its full start, draws the splash once, and pumps the main looper until the
 * grid response file appears. Finally it prints the application state, log lines at INFO and
 * above, and the view tree, and tears everything down. Each finding goes to standard out with a
 * "[start]" prefix.
 */
package com.ixtenix.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.splash.SplashView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubserver.FileServer;

/** The start (README): serves src/test/resources/server on 127.0.0.1, points the URL settings at it,
 * launches the main activity as Android would and prints what happened and what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		FileServer server = new FileServer(new File(Start.class.getResource("/server").toURI()));
		// start() returns the port the server listens on; every URL setting below is this base
		// plus a file name in the served folder.
		String base = "http://127.0.0.1:" + server.start() + "/";
		Application app = RuntimeEnvironment.getApplication();
		// getClass() on the default uncaught-exception handler throws a NullPointerException if
		// application start-up installed none.
		say("application created: " + app.getClass().getName() + ", app context set: "
				+ (UnityApplication.getAppContext() != null) + ", crash handler: "
				+ Thread.getDefaultUncaughtExceptionHandler().getClass().getSimpleName());
		SharedPreferences.Editor prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
		// Each entry is key=file name; the key is taken from split("=")[0], and the file name from
		// split("=", 2)[1].
		for (String url : new String[] {"gridResponseUrl=grid.json", "gridPageUrl=grid.html", "newsUrl=news.html",
				"videoGalleryUrl=vg.json", "vastAdUrl=vast.xml", "s2sTemplateUrl="}) {
			// The limit of 2 keeps a second element even when nothing follows the '=', as in
			// "s2sTemplateUrl=", so index 1 never throws.
			prefs.putString(url.split("=")[0], base + url.split("=", 2)[1]);
		}
		// commit() writes synchronously, so the settings are in place before the activity below
		// reads them.
		prefs.commit();
		say("server data at " + base);
		installStore(app);
		say("a store app is installed, so push is allowed");

		// setup() runs create, start, postCreate, resume and visible in turn, so the activity is
		// resumed when it returns.
		ActivityController<UnityHelper> c = Robolectric.buildActivity(UnityHelper.class).setup();
		UnityHelper main = c.get();
		say("activity " + main.getClass().getSimpleName() + " created and resumed, nativeActivity set: "
				+ (UnityApplication.nativeActivity == main) + ", paused: " + main.isPaused());
		say("parts: " + main.getGridManager().getClass().getSimpleName() + ", "
				+ main.getSoftViewHandler().getClass().getSimpleName() + ", "
				+ main.getAdManagerCallback().getClass().getSimpleName() + " -> "
				+ main.getAdManagerCallback().getAdManager().getInterstitial().getClass().getSimpleName());
		SplashView splash = (SplashView) main.findViewById(R.id.splashView);
		splash.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		say("splash drawn once (Robolectric draws no frames itself)");
		// Polls at most 50 rounds, about five seconds. Each round runs queued main-thread work and
		// then sleeps 100 ms so work on other threads can progress, and the loop stops as soon as
		// jsonResponse exists in the activity's files folder.
		for (int i = 0; i < 50 && !new File(main.getFilesDir(), "jsonResponse").exists(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// The loop exits right after it sees the file, so one last idle runs whatever was posted
		// during that final round.
		shadowOf(Looper.getMainLooper()).idle();
		// If the file never appeared, readFile fails; that failure is printed as a line rather
		// than ending the run.
		try {
			say("grid response stored: " + Util.readFile(main, "jsonResponse").length() + " chars, ad keywords: "
					+ Util.getAdKeywords(main));
		} catch (Exception e) {
			say("grid response not stored: " + e);
		}
		say("log:");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Log.INFO is 4, so this keeps INFO, WARN, ERROR and ASSERT lines and drops VERBOSE
			// and DEBUG.
			if (item.type >= android.util.Log.INFO) {
				say("  " + item.tag + ": " + item.msg);
			}
		}
		say("main screen:");
		print(main.findViewById(android.R.id.content), "  ");
		// Going through the controller runs the callbacks Android would, so the next line can see
		// whether destroy cleared nativeActivity.
		c.pause().stop().destroy();
		// Takes the last message under the UnityPlayer tag; with no such messages, size() - 1 is
		// -1 and get throws.
		say("activity paused and destroyed, nativeActivity cleared: " + (UnityApplication.nativeActivity == null)
				+ ", engine got: " + ShadowLog.getLogsForTag("UnityPlayer").get(ShadowLog.getLogsForTag("UnityPlayer").size() - 1).msg);
		server.stop();
	}

	/** A store app that opens market:// links, so that AppSettings allows push. */
	static void installStore(Application app) {
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())), store);
	}

	/**
	 * Prints one line per view, depth first, with two more spaces of indent per level. Views whose
	 * id is 0 or below, such as View.NO_ID (-1), print "-" in place of a resource name. Width and
	 * height are the laid-out sizes, and TextViews add their text in quotes.
	 */
	private static void print(View view, String indent) {
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-";
		String visibility = view.getVisibility() == View.VISIBLE ? "visible"
				: view.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		say(indent + view.getClass().getSimpleName() + " #" + id + " " + visibility + " " + view.getWidth() + "x"
				+ view.getHeight() + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	private static void say(String line) {
		System.out.println("[start] " + line);
	}
}
