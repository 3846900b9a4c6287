/*
 * Base for S2S tests: it serves templates and VAST files from a temporary folder and records
 * requests on a small local tracker server. It then starts the game with the given full-page
 * providers and begins a fetch. start must run before any field other than tmp and hits is used;
 * stop stops the fetch and both servers after each test. waitFor polls a condition while running
 * main-looper work, and find searches a view tree for the first view of a type.
 */
package com.ixtenix.talkingfriends.clips;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.unity.UnityHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import stubserver.FileServer;

/** Serves S2S templates and VAST from a temp folder, starts the game and fetches an interstitial. */
public abstract class S2SServed {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	protected FileServer server;
	protected HttpServer tracker;
	/**
	 * Synchronized because the tracker's handler threads add paths while the test thread reads the
	 * list.
	 */
	protected final List<String> hits = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Base URLs of the file server and the tracker, which replace the F/ and T/ prefixes in served
	 * content.
	 */
	protected String files, track;
	protected UnityHelper main;
	protected Interstitial interstitial;

	/**
	 * F/ and T/ stay as prefixes here and are replaced when start writes the content.
	 */
	static final String VAST = "<VAST version=\"2.0\"><Ad><InLine><Impression>T/imp</Impression><Error>T/err</Error>"
			+ "<Creatives><Creative><Linear><AdParameters>{\"a\":\n1}</AdParameters>"
			+ "<TrackingEvents><Tracking event=\"start\">T/start</Tracking></TrackingEvents>"
			+ "<VideoClicks><ClickTracking>T/click</ClickTracking></VideoClicks>"
			+ "<MediaFiles><MediaFile type=\"application/javascript\" width=\"640\" height=\"320\">F/creative.js</MediaFile>"
			+ "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

	/** Serves the files (name, content, ...), starts the game and fetches an interstitial from providers. */
	protected void start(String[] served, String... providers) throws Exception {
		// Port 0 lets the system pick a free port. The handler records only the request path and
		// answers 204 with no body.
		tracker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tracker.createContext("/", ex -> { hits.add(ex.getRequestURI().getPath()); ex.sendResponseHeaders(204, -1); ex.close(); });
		tracker.start();
		server = new FileServer(tmp.getRoot());
		files = "http://127.0.0.1:" + server.start();
		track = "http://127.0.0.1:" + tracker.getAddress().getPort();
		// served holds name and content pairs, so it must have an even length.
		for (int i = 0; i < served.length; i += 2) {
			File f = new File(tmp.getRoot(), served[i]);
			f.getParentFile().mkdirs();
			// Every F/ and T/ in the content is rewritten to the live server addresses before the
			// file is written.
			Files.write(f.toPath(), served[i + 1].replace("F/", files + "/").replace("T/", track + "/").getBytes("UTF-8"));
		}
		main = Robolectric.buildActivity(UnityHelper.class).setup().get();
		// Set after the activity is built and before the fetch, so the S2S providers load
		// templates from the file server.
		main.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("s2sTemplateUrl", files + "/").commit();
		try (FileOutputStream out = main.openFileOutput("jsonResponse", Context.MODE_PRIVATE)) {
			// Written directly as the stored response, with the providers as a JSON array, before
			// fetchAd runs.
			out.write(("{\"dontShowFullPageAdsOnSlowConnection\":false,\"adFullScreenTimespan\":0,\"fullPageAdProviders\":"
					+ new JSONArray(providers) + "}").getBytes("UTF-8"));
		}
		interstitial = main.getAdManagerCallback().getAdManager().getInterstitial();
		interstitial.fetchAd();
	}

	@After
	public void stop() {
		// Either field stays null when start was never called, so each is checked before use.
		if (interstitial != null) {
			interstitial.stopFetching();
		}
		if (server != null) {
			server.stop();
			tracker.stop(0);
		}
	}

	/**
	 * Checks up to 200 times, 50 ms apart, which is about 10 seconds. Main-looper work runs before
	 * every check, so posted callbacks can make the condition true.
	 */
	protected static boolean waitFor(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Depth-first search that returns v itself when it matches, otherwise the first match among
	 * its children in order, or null.
	 */
	protected static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) {
				return t;
			}
		}
		return null;
	}
}
