/*
 * Drives each ad network's interstitial through the Interstitial that the game's ad manager
 * builds, with analytics events read back from the queued event file. start tears down the
 * previous activity and writes the provider list as the stored server response. It also clears the
 * event queue, fakes a connected Wi-Fi network and forgets the last-shown time before building a
 * fresh activity. fetch then polls until a provider is chosen. Reflection helpers set and read
 * private and static fields to blank ids, reset SDK state and inspect SDK objects, and the tests
 * restore the old values in finally blocks.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import static com.ixtenix.talkingfriends.ad.InterstitialTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinErrorCodes;
import com.apptracker.android.track.AppTracker;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ChartboostManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.unity.UnityHelper;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Each network's interstitial through the Interstitial that UnityHelper's ad manager creates. */
@RunWith(RobolectricTestRunner.class)
public class AdNetworksTest {

	/**
	 * The Robolectric application, whose preferences and private files the game under test shares.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Both fields are replaced on each start, so every table row works against its own activity
	 * and Interstitial.
	 */
	private ActivityController<UnityHelper> c;
	private Interstitial i;

	@After
	public void stop() {
		// This is also called from start, so one test can start many times; c stays null until the
		// first start.
		if (c != null) c.pause().stop().destroy();
	}

	private SharedPreferences prefs() {
		return ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	/**
	 * Builds a new game activity whose interstitial knows only the given provider keys, in the
	 * given order.
	 */
	private Interstitial start(String... providers) throws Exception {
		stop();
		Map<String, Object> r = new HashMap<>();
		r.put("fullPageAdProviders", Arrays.asList(providers));
		// Written before the activity is built, so the provider list is already stored when the ad
		// manager is created.
		Util.ObjToJSON(ctx, "jsonResponse", r);
		// Clears the event queue so that events() and last() see only what this run queued.
		ctx.deleteFile("bqEventQueue");
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Clears the time of the last shown interstitial, which an earlier row or test may have
		// stored.
		prefs().edit().remove("Interstital.lastInterstitialShown").commit();
		c = Robolectric.buildActivity(UnityHelper.class).setup();
		return i = c.get().getAdManagerCallback().getAdManager().getInterstitial();
	}

	/**
	 * Polls with InterstitialTest.until until a provider is chosen, then returns that provider.
	 */
	private BaseInterstitial.Ads fetch() throws Exception {
		i.fetchAd();
		until(() -> i.getCurrAdProvider() != null);
		return i.getCurrAdProvider();
	}

	/**
	 * Reads the whole queue as a JSON array and returns the params of each event with the given
	 * name, in queue order. If the file is missing, the IOException leaves the list empty.
	 */
	private List<JSONObject> events(String name) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		try {
			JSONArray a = new JSONArray(Util.readFile(ctx, "bqEventQueue"));
			for (int n = 0; n < a.length(); n++) {
				if (name.equals(a.getJSONObject(n).getString("name"))) out.add(a.getJSONObject(n).getJSONObject("params"));
			}
		} catch (IOException e) {
		}
		return out;
	}

	/**
	 * An empty list makes get(-1) throw, so callers first wait for the event or expect it to be
	 * queued already.
	 */
	private JSONObject last(String name) throws Exception {
		List<JSONObject> e = events(name);
		return e.get(e.size() - 1);
	}

	/**
	 * Returns the message of the newest log entry under the tag UnityPlayer, and throws when there
	 * is none. Tests read its last word, pause or resume.
	 */
	public static String engine() {
		List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag("UnityPlayer");
		return l.get(l.size() - 1).msg;
	}

	/**
	 * Walks from the object's class, or from the Class itself when one is passed, up the
	 * superclass chain to the first class declaring the field. If no class declares it, k becomes
	 * null after Object and getDeclaredField throws a NullPointerException.
	 */
	static Field field(Object o, String name) throws Exception {
		for (Class<?> k = o instanceof Class ? (Class<?>) o : o.getClass(); ; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
	}

	public static void set(Object o, String name, Object v) throws Exception {
		// A Class argument means the field is static, so null is passed as the target.
		field(o, name).set(o instanceof Class ? null : o, v);
	}

	public static Object get(Object o, String name) throws Exception {
		// For a static field, Field.get ignores the object argument, so passing the Class there
		// does no harm.
		return field(o, name).get(o);
	}

	/** The reason logged when a provider in the middle of a load gets this answer. */
	private String failReason(Callable<BaseInterstitial.Ads> answer) throws Exception {
		// The queue is cleared first, so the last load-failed event can only come from this
		// answer.
		ctx.deleteFile("bqEventQueue");
		answer.call();
		return last("interstitial-load-failed").getString("p5");
	}

	private BaseInterstitial.Ads loading(String key) throws Exception {
		// The instance is new and its load start time is now, so the failure callbacks treat it as
		// a load in progress.
		BaseInterstitial.Ads ad = Interstitial.getAdProviderList().get(key).newInstance();
		set(ad, "loadStartMillis", System.currentTimeMillis());
		return ad;
	}

	@Test
	public void eachProviderLoadsShowsOnceAndCloses() throws Exception {
		set(SupersonicInterstitial.class, "mIsInit", false);
		Object[][] table = {
				// key, name in FullPageAdShown, the user's close (null: the network reports none), pauses the game
				{"admob", "admob", (Runnable) com.google.android.gms.ads.InterstitialAd::userClose, false},
				{"admob-adx-2nd", "admob", (Runnable) com.google.android.gms.ads.InterstitialAd::userClose, false},
				{"applifier", "applifier", null, false},
				{"applovin", "applovin", (Runnable) AppLovinInterstitialAdDialog::userClose, true},
				{"chartboost", "chartboost", (Runnable) () -> c.get().onBackPressed(), true},
				{"facebook", "facebook", (Runnable) com.facebook.ads.InterstitialAd::userClose, false},
				{"inmobi", "inmobi", (Runnable) com.inmobi.ads.InMobiInterstitial::userClose, false},
				{"iqzone", "iqzone", null, false},
				{"leadbolt", "leadbolt", (Runnable) AppTracker::userClose, false},
				{"nexage-rtb", "millennialmedia", (Runnable) com.millennialmedia.InterstitialAd::userClose, false},
				{"mopub", "mopub", (Runnable) com.mopub.mobileads.MoPubInterstitial::userClose, false},
				{"smartmad", "smartmad", (Runnable) cn.smartmad.ads.android.SMAdInterstitial::userClose, true},
				{"supersonic", "supersonic", (Runnable) SupersonicFactory::userClose, false},
		};
		// Rows run one after another in the same test, each with a freshly started activity.
		for (Object[] row : table) {
			String key = (String) row[0];
			start(key);
			// Runs the startup work queued on the main looper before the fetch begins.
			shadowOf(Looper.getMainLooper()).idle();
			BaseInterstitial.Ads first = fetch();
			// The key is the assertion message; the fetched provider must be exactly the class
			// registered under the key, not a subclass or another provider.
			assertSame(key, Interstitial.getAdProviderList().get(key).getClass(), first.getClass());
			assertTrue(key, i.haveAd());
			assertTrue(key, i.showAd());
			// The shown event is queued asynchronously, so the test waits for it.
			until(() -> !events("FullPageAdShown").isEmpty());
			assertEquals(key, row[1], last("FullPageAdShown").getString("adProvider"));
			// An interstitial shows only once: after the show there is no ad, and a second showAd
			// is refused.
			assertFalse(key, i.haveAd());
			assertFalse(key, i.showAd());
			// menuDisabled is 1 only for networks marked as pausing the game. For example, the
			// applovin row expects 1 and the word pause, and the admob row expects 0 and resume.
			assertEquals(key, (Boolean) row[3] ? 1 : 0, get(c.get().getAdManagerCallback(), "menuDisabled"));
			assertEquals(key, (Boolean) row[3] ? "pause" : "resume", engine().substring(engine().lastIndexOf(' ') + 1));
			// Rows with no close callback stop here, because those networks report no user close.
			if (row[2] != null) {
				((Runnable) row[2]).run();
				// For Chartboost the close is a back press, and it must be taken by the shown ad
				// rather than finish the activity.
				assertFalse(key, c.get().isFinishing()); // Chartboost's close is a back press the shown ad takes
				until(() -> events("interstitial-closed").size() == 1);
				assertEquals(key, 0, get(c.get().getAdManagerCallback(), "menuDisabled"));
				assertTrue(key, engine().endsWith("resume"));
				// Only these two networks are fetched again. The show just made stored a new
				// last-shown time, so it is cleared again, and the second fetch must produce a new
				// instance of the same class.
				if (key.matches("leadbolt|supersonic")) { // the closed ad stops no next fetch, whose own ad loads
					prefs().edit().remove("Interstital.lastInterstitialShown").commit();
					BaseInterstitial.Ads next = fetch();
					assertSame(key, first.getClass(), next.getClass());
					assertNotSame(key, first, next);
				}
				// no back listener is left behind
				c.get().onBackPressed();
				// With the ad closed, a back press reaches the activity and finishes it.
				assertTrue(key, c.get().isFinishing());
			}
		}
	}

	@Test
	public void noFillReportsOneAndTheFetchMovesOn() throws Exception {
		// Columns: provider key, the object holding the id (an AdParams class or an enum
		// constant), and the id field's name.
		Object[][] table = {
				{"admob", AdmobInterstitial.AdMobType.ADMOB, "id"},
				{"applifier", AdParams.Applifier.class, "appID"},
				{"facebook", AdParams.FBAds.class, "interstitialID"},
				{"inmobi", AdParams.InMobi.class, "interstitialPlacement"},
				{"iqzone", AdParams.IQzone.class, "interstitialID"},
				{"leadbolt", AdParams.LeadBolt.class, "interstitialPosition"},
				{"millenialmedia", get(MillennialmediaInterstitial.MMType.class, "MMEDIA"), "id"},
				{"mopub", AdParams.MoPub.class, "interstitialUnitID"},
				{"supersonic", AdParams.Supersonic.class, "appId"},
		};
		for (Object[] row : table) {
			// Long ids are blanked as 0L and every other id as the empty string, so the provider
			// fails to fill instead of being disabled. The old value is put back in finally.
			Object was = get(row[1], (String) row[2]);
			set(row[1], (String) row[2], was instanceof Long ? (Object) 0L : "");
			try {
				set(SupersonicInterstitial.class, "mIsInit", false);
				// admob-adx follows as a second provider. A no-fill from the first must move the
				// fetch on to ADX, whose type the fetched provider reports.
				start((String) row[0], "admob-adx");
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals((String) row[0], "ADX", get(fetch(), "type").toString());
				assertEquals((String) row[0], "no-fill", last("interstitial-load-failed").getString("p5"));
			} finally {
				set(row[1], (String) row[2], was);
			}
		}
		// The AppLovin key is read from the manifest metadata, so it is blanked there and put back
		// to the test key afterwards.
		Bundle meta = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData;
		meta.putString("applovin.sdk.key", "");
		try {
			start("applovin", "admob-adx");
			assertEquals("ADX", get(fetch(), "type").toString());
			assertEquals("no-fill", last("interstitial-load-failed").getString("p5"));
		} finally {
			meta.putString("applovin.sdk.key", "applovin-sdk-key");
		}
	}

	@Test
	public void aMissingIdDisablesTheProvider() throws Exception {
		// Unlike the no-fill table, these ids are set to null, and that marks the provider
		// disabled as soon as the game starts.
		Object[][] table = {
				{"admob-adx", AdmobInterstitial.AdMobType.ADX, "id"},
				{"applifier", AdParams.Applifier.class, "appID"},
				{"facebook", AdParams.FBAds.class, "interstitialID"},
				{"inmobi", AdParams.InMobi.class, "interstitialPlacement"},
				{"smartmad", AdParams.SmartMad.class, "interstitialID"},
		};
		for (Object[] row : table) {
			Object was = get(row[1], (String) row[2]);
			set(row[1], (String) row[2], null);
			try {
				start((String) row[0]);
				assertTrue((String) row[0], Interstitial.getAdProviderList().get(row[0]).disabled());
			} finally {
				set(row[1], (String) row[2], was);
			}
		}
		start("admob");
		// Once any game start has run, these variant keys are disabled with the ids the test setup
		// gives them, while plain mopub stays enabled.
		for (String key : new String[] {"millenialmedia-premium", "mopub-first", "mopub-video", "mopub-twitter", "mopub-twitter_video"}) {
			assertTrue(key, Interstitial.getAdProviderList().get(key).disabled());
		}
		assertFalse(Interstitial.getAdProviderList().get("mopub").disabled());
		String was = AdParams.Supersonic.appId;
		// Supersonic is disabled only after its own fetch finds no app id, so the test fetches and
		// waits rather than checking at start.
		AdParams.Supersonic.appId = null;
		try {
			start("supersonic");
			BaseInterstitial.Ads ad = Interstitial.getAdProviderList().get("supersonic");
			ad.fetchAd();
			until(ad::disabled);
		} finally {
			AdParams.Supersonic.appId = was;
		}
	}

	@Test
	public void facebookAndInmobi13PlusFollowTheAgeGateAndTracking() throws Exception {
		// Rows: ageGateState, adTrackingDisabled, expected facebook disabled, expected
		// inmobi-13plus disabled. For example, state 1 with tracking on leaves both enabled, and
		// state 2 disables both. State 1 with tracking disabled disables only facebook.
		Object[][] table = {{1, false, false, false}, {2, false, true, true}, {1, true, true, false}};
		for (Object[] row : table) {
			prefs().edit().putInt("ageGateState", (Integer) row[0]).putBoolean("adTrackingDisabled", (Boolean) row[1]).commit();
			start("facebook");
			assertEquals(row[2], Interstitial.getAdProviderList().get("facebook").disabled());
			assertEquals(row[3], Interstitial.getAdProviderList().get("inmobi-13plus").disabled());
		}
	}

	@Test
	public void mopubUnitIdFollowsTypeTabletAndTestModeAndSendsKeywords() throws Exception {
		// The adKeywords value kids,cats must reach MoPub as kids:1 and cats:1 next to o7appid and
		// the package name. The static keyword cache is cleared, so it is rebuilt from this grid
		// data.
		Util.ObjToJSON(ctx, "gridData", java.util.Collections.singletonMap("adKeywords", "kids,cats"));
		set(MopubInterstitial.class, "mopubKwd", null);
		start("mopub");
		Object sdk = get(fetch(), "mMopub");
		assertEquals("mopub-interstitial", get(sdk, "adUnitId"));
		String kwd = (String) get(sdk, "keywords");
		assertTrue(kwd, kwd.contains("kids:1") && kwd.contains("cats:1") && kwd.contains("o7appid:com.ixtenix.unity"));

		// An 800 by 1280 dp screen together with debugMode selects the 768x1024 test unit. The id
		// is set here and nulled in finally.
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
		prefs().edit().putBoolean("debugMode", true).commit();
		AdParams.MoPub.testInterstitialUnit768x1024ID = "mopub-test-tablet";
		AdParams.MoPub.twitterInterstitialUnitID = "mopub-twitter";
		try {
			start("mopub");
			assertEquals("mopub-test-tablet", get(get(fetch(), "mMopub"), "adUnitId"));
			// With debug off, the twitter key takes its own unit id rather than the plain MoPub
			// one.
			prefs().edit().putBoolean("debugMode", false).commit();
			start("mopub-twitter");
			assertEquals("mopub-twitter", get(get(fetch(), "mMopub"), "adUnitId"));
		} finally {
			AdParams.MoPub.testInterstitialUnit768x1024ID = null;
			AdParams.MoPub.twitterInterstitialUnitID = null;
		}
	}

	@Test
	public void millennialUsesTestIdsInTestMode() throws Exception {
		// debugMode switches both the millenialmedia and the nexage keys to their test placement
		// ids.
		prefs().edit().putBoolean("debugMode", true).commit();
		start("millenialmedia");
		assertEquals("mm-test-interstitial", get(((MillennialmediaInterstitial) fetch()).interstitial, "placementId"));
		start("nexage");
		assertEquals("test_nexage-interstitial", get(((MillennialmediaInterstitial) fetch()).interstitial, "placementId"));
	}

	@Test
	public void chartboostFailsWithErrorWhenNotStarted() throws Exception {
		// Two ways to be not started: a null app id with a signature, and an app id with an empty
		// signature. Each must report error. The test ids are restored in finally.
		for (String[] ids : new String[][] {{null, "s"}, {"a", ""}}) {
			ChartboostManager.appID = ids[0];
			ChartboostManager.appSignature = ids[1];
			try {
				start("chartboost");
				i.fetchAd();
				until(() -> !events("interstitial-load-failed").isEmpty());
				assertEquals("error", last("interstitial-load-failed").getString("p5"));
			} finally {
				ChartboostManager.appID = "chartboost-app";
				ChartboostManager.appSignature = "chartboost-signature";
			}
		}
	}

	@Test
	public void failureCodesMapToNoFillTimeoutOrError() throws Exception {
		start("applovin");
		// Reasons and codes pair by index, and -1 stands for any other code, which must map to
		// error.
		String[] reasons = {"no-fill", "timeout", "error"};
		int[] codes = {AppLovinErrorCodes.NO_FILL, AppLovinErrorCodes.FETCH_AD_TIMEOUT, -1};
		for (int n = 0; n < 3; n++) {
			ApplovinInterstitial a = (ApplovinInterstitial) loading("applovin");
			int code = codes[n];
			assertEquals(reasons[n], failReason(() -> { a.failedToReceiveAd(code); return a; }));
		}
		LeadboltInterstitial lb = (LeadboltInterstitial) loading("leadbolt");
		// Only the lower-case message no fill maps to no-fill, while No Fill with capitals maps to
		// error.
		assertEquals("no-fill", failReason(() -> { lb.onModuleFailed("p", "no fill", true); return lb; }));
		LeadboltInterstitial lb2 = (LeadboltInterstitial) loading("leadbolt");
		assertEquals("error", failReason(() -> { lb2.onModuleFailed("p", "No Fill", true); return lb2; }));
		SupersonicInterstitial ss = (SupersonicInterstitial) loading("supersonic");
		// Supersonic error code 510 maps to error.
		assertEquals("error", failReason(() -> { ss.onInterstitialLoadFailed(new SupersonicError(510, "x")); return ss; }));
	}
}
