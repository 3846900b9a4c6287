/*
 * Robolectric tests for the interstitial waterfall: fetching tries the configured providers in
 * order, rules can block a fetch, a loaded ad shows once, and provider lists can come from
 * settings. start seeds the jsonResponse file and a Wi-Fi network before building UnityHelper.
 * Results are read back through events from the bqEventQueue file the code writes. The static
 * controller, activity and BaseInterstitial.adProviders are shared with BannerTest and replaced on
 * each start. TestAd, registered under the key nofill, fails every fetch after running an optional
 * hook.
 */
package com.ixtenix.talkingfriends.ad;

import static com.ixtenix.talkingfriends.ad.interstitials.AdNetworksTest.set;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.unity.UnityHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

	static ActivityController<UnityHelper> controller;
	static UnityHelper act;
	Interstitial ad;

	/** A provider that never fills; it runs its hook first. */
	static class TestAd extends BaseInterstitial.BaseAd {
		/**
		 * Runs inside fetchAd before the failure, so a test can stop fetching or pause the
		 * activity partway through a fetch.
		 */
		final Runnable hook;

		TestAd(Interstitial i, Runnable hook) {
			// BaseAd is an inner class of BaseInterstitial, so each instance is bound to the
			// Interstitial passed in.
			i.super();
			this.hook = hook;
		}

		public void fetchAd() {
			if (hook != null) hook.run();
			// Every fetch fails; the events record it as load-failed with no-fill.
			adFailed(1);
		}

		public boolean showAd() { return false; }

		/**
		 * Returns the same instance, so the hook given by the test reaches the provider that the
		 * waterfall uses.
		 */
		public BaseInterstitial.Ads newInstance() { return this; }

		public boolean haveAd() { return false; }
	}

	static void write(String name, String text) throws Exception {
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, Context.MODE_PRIVATE);
		out.write(text.getBytes());
		out.close();
	}

	static UnityHelper start(String response) throws Exception {
		// Deleting the queue first means events only sees entries from this start.
		RuntimeEnvironment.getApplication().deleteFile("bqEventQueue");
		write("jsonResponse", response);
		// Wi-Fi by default, because the tests expect a slow mobile connection to block fetching.
		net(ConnectivityManager.TYPE_WIFI, 0);
		controller = Robolectric.buildActivity(UnityHelper.class).setup();
		return act = controller.get();
	}

	static void net(int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type clears the active network, which simulates being offline.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	public static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; !done.call(); i++) {
			// At most 2000 rounds of 50 ms fake looper time plus 5 ms real sleep, about 10 s of
			// real time, before the test fails.
			assertTrue("timed out", i < 2000);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(5);
		}
	}

	/** The events, as "name p2 p4 p5" without "interstitial-", of the names starting with the prefix. */
	static List<String> events(String prefix) throws Exception {
		List<String> list = new ArrayList<String>();
		JSONArray queue;
		try {
			// A missing queue file reads as an empty array.
			queue = new JSONArray(new java.io.File(act.getFilesDir(), "bqEventQueue").exists() ? Util.readFile(act, "bqEventQueue") : "[]");
		} catch (org.json.JSONException e) {
			// A parse failure here means the file was read while it was being written, so it is
			// read again.
			return events(prefix); // read while being written
		}
		for (int i = 0; i < queue.length(); i++) {
			JSONObject e = queue.getJSONObject(i), p = e.getJSONObject("params");
			// Every "interstitial-" is removed. For example, interstitial-requested with p2
			// TestAd, p4 0 and an empty p5 becomes "requested TestAd 0" after the trim.
			String name = e.getString("name").replace("interstitial-", "");
			if (name.startsWith(prefix)) {
				list.add((name + " " + p.optString("p2") + " "
						+ p.optString("p4") + " " + p.optString("p5")).trim());
			}
		}
		return list;
	}

	void startWith(String providers, String more) throws Exception {
		start("{\"fullPageAdProviders\":[" + providers + "]" + more + "}");
		ad = act.getAdManagerCallback().getAdManager().getInterstitial();
		// Registered after start, so it replaces the entry from any earlier test and binds to this
		// test's Interstitial.
		BaseInterstitial.adProviders.put("nofill", new TestAd(ad, null));
	}

	void fetchAndLoad() throws Exception {
		ad.fetchAd();
		// Waits until a loaded ad is held, failing after about 10 s.
		until(() -> ad.haveAd());
	}

	/** Fetches and waits a while: returns whether any provider was asked. */
	boolean fetchRequests() throws Exception {
		int before = events("requested").size();
		ad.fetchAd();
		// Gives the fetch about 1.5 s, 30 rounds of 50 ms, to log a new request.
		for (int i = 0; i < 30 && events("requested").size() == before; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return events("requested").size() > before;
	}

	/** Fetches until the first failure, then gives the fetch time to go on. */
	void fetchOneFailure() throws Exception {
		ad.fetchAd();
		until(() -> events("load-failed").size() == 1);
		// The extra 300 ms lets a fetch that goes on log its next request, so the caller can tell
		// whether the fetch stopped.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fetchTriesProvidersInOrderUntilOneLoads() throws Exception {
		startWith("\"nofill\",\"smartmad\",\"admob\"", "");
		fetchAndLoad();
		// TestAd fails first, so the second provider in the list loads and the third is never
		// asked.
		assertTrue(ad.getCurrAdProvider() instanceof com.ixtenix.talkingfriends.ad.interstitials.SmartmadInterstitial);
		assertEquals(Arrays.asList("requested TestAd 0", "load-failed TestAd 0 no-fill",
				"requested SmartmadInterstitial 1", "loaded SmartmadInterstitial 1"), events(""));
		// a waiting ad blocks the next fetch
		assertFalse(fetchRequests());
	}

	@Test
	public void fetchDoesNothingWhenRulesSayNo() throws Exception {
		startWith("", "");
		// The test expects each of these to refuse a fetch: an empty list, a timespan of -1, a
		// purchased account, and a slow mobile connection unless debugMode is set. So do a
		// timespan of 0 with an ad just shown, and a timespan of 60 s with an ad shown 5 s
		// earlier.
		assertFalse(fetchRequests());
		startWith("\"smartmad\"", ",\"adFullScreenTimespan\":-1");
		assertFalse(fetchRequests());
		startWith("\"smartmad\"", "");
		act.getSharedPreferences("prefs", 0).edit().putBoolean("vcaAccountTotalPurchased", true).commit();
		assertFalse(fetchRequests());
		act.getSharedPreferences("prefs", 0).edit().putBoolean("vcaAccountTotalPurchased", false).commit();
		net(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS);
		assertFalse(fetchRequests());
		act.getSharedPreferences("prefs", 0).edit().putBoolean("debugMode", true).commit();
		assertTrue(fetchRequests());
		act.getSharedPreferences("prefs", 0).edit().putBoolean("debugMode", false).commit();
		startWith("\"smartmad\"", ",\"adFullScreenTimespan\":0");
		act.getSharedPreferences("prefs", 0).edit().putLong("Interstital.lastInterstitialShown", System.currentTimeMillis()).commit();
		assertFalse(fetchRequests());
		startWith("\"smartmad\"", ",\"adFullScreenTimespan\":60");
		act.getSharedPreferences("prefs", 0).edit().putLong("Interstital.lastInterstitialShown", System.currentTimeMillis() - 5000).commit();
		assertFalse(fetchRequests());
	}

	@Test
	public void fetchStopsOnPauseAndStopFetching() throws Exception {
		startWith("\"stop\",\"smartmad\"", "");
		BaseInterstitial.adProviders.put("stop", new TestAd(ad, () -> ad.stopFetching()));
		fetchOneFailure();
		assertEquals(Arrays.asList("requested TestAd 0", "load-failed TestAd 0 no-fill"), events(""));
		startWith("\"pause\",\"smartmad\"", "");
		BaseInterstitial.adProviders.put("pause", new TestAd(ad, () -> controller.pause()));
		fetchOneFailure();
		assertEquals(Arrays.asList("requested TestAd 0", "load-failed TestAd 0 no-fill"), events(""));
		// an offline fetch, which tries nothing, ends too: no fetch is left in progress
		startWith("\"smartmad\"", ",\"dontShowFullPageAdsOnSlowConnection\":false");
		// The activity is paused before an offline fetch. After Wi-Fi returns, showAd must still
		// fail and no failure event may have been logged.
		controller.pause();
		net(-1, 0);
		ad.fetchAd();
		Thread.sleep(300);
		net(ConnectivityManager.TYPE_WIFI, 0);
		assertFalse(ad.showAd());
		assertEquals(Arrays.asList(), events("failed"));
	}

	/**
	 * Disables every provider except nofill and SmartmadInterstitial's key, selects All available,
	 * and stores tried as the only provider already tried.
	 */
	void allAvailable(String tried) throws Exception {
		startWith("\"admob\"", "");
		for (String key : BaseInterstitial.getAdProviderList().keySet()) {
			if (!key.matches("nofill|smartmad")) ad.disableProvider(key);
		}
		act.getSharedPreferences("prefs", 0).edit().putString("interstitialProvidersManualList", "All available").commit();
		Util.ObjToJSON(act, "interstitial.lastAdProviders", Arrays.asList(tried));
	}

	@Test
	public void allAvailableSkipsTriedAndPeriodicListWins() throws Exception {
		allAvailable("none");
		fetchAndLoad();
		assertTrue(events("loaded").get(0).startsWith("loaded SmartmadInterstitial"));
		// With SmartmadInterstitial's class stored as tried, only TestAd should be requested.
		allAvailable(com.ixtenix.talkingfriends.ad.interstitials.SmartmadInterstitial.class.getName());
		fetchOneFailure();
		controller.pause();
		assertEquals(1, events("requested").size());
		assertTrue(events("requested").get(0).startsWith("requested TestAd "));

		startWith("\"nofill\"", "");
		// With Grid defined, the provider list in periodicJsonResponse wins over the one in
		// jsonResponse.
		act.getSharedPreferences("prefs", 0).edit().putString("interstitialProvidersManualList", "Grid defined").commit();
		write("periodicJsonResponse", "{\"fullPageAdProviders\":[\"smartmad\"]}");
		fetchAndLoad();
		assertEquals(Arrays.asList("requested SmartmadInterstitial 0"), events("requested"));
	}

	@Test
	public void showAdShowsOnceLogsAndCounts() throws Exception {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		startWith("\"smartmad\"", ",\"adFullScreenTimespan\":0");
		fetchAndLoad();
		set(act.getAdManagerCallback(), "recording", true);
		assertFalse(ad.showAd());
		set(act.getAdManagerCallback(), "recording", false);
		net(-1, 0);
		assertFalse(ad.showAd());
		net(ConnectivityManager.TYPE_WIFI, 0);
		assertTrue(ad.showAd());
		// The ad was shown once, so a second show fails.
		assertFalse(ad.showAd());
		assertEquals(Arrays.asList("shown SmartmadInterstitial 0"), events("shown"));
		assertTrue(BaseInterstitial.getLastAdShown(act) > System.currentTimeMillis() - 5000);
		// The Tracker log should hold an Impressions hit labelled with the provider class.
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("&ea=Impressions, &el=SmartmadInterstitial, &cd1=interstitial, &cm1=1.0"));
		// the default timespan of 300 s now refuses the next ad
		startWith("\"smartmad\"", "");
		assertEquals(300, ad.getAdFullScreenTimespan());
		assertFalse(act.getAdManagerCallback().getAdManager().canShowFullPageAd());
	}

	@Test
	public void newIntentEventClosesLeadboltAndHideAdChartboost() throws Exception {
		// Each provider's shown ad is closed by a different route: EventBus event -13 for the
		// first, hideAd for the second.
		for (String p : new String[] {"leadbolt", "chartboost"}) {
			startWith("\"" + p + "\"", ",\"adFullScreenTimespan\":0");
			// Setting debugMode and removing the last-shown time keep the fetch rules from
			// refusing.
			act.getSharedPreferences("prefs", 0).edit().putBoolean("debugMode", true).remove("Interstital.lastInterstitialShown").commit();
			fetchAndLoad();
			assertTrue(ad.showAd());
			shadowOf(Looper.getMainLooper()).idle();
			if (p.equals("leadbolt")) EventBus.getInstance().fireEvent(-13, null); else ad.hideAd();
			until(() -> events("closed").size() == 1);
		}
	}

	@Test
	public void providerListQueriesAndForcedReload() throws Exception {
		startWith("\"facebook\",\"o7interstitial\"", ",\"adFullScreenTimespan\":42");
		assertEquals(42, ad.getAdFullScreenTimespan());
		assertTrue(BaseInterstitial.shouldUseO7Interstitials(act));
		String[] names = BaseInterstitial.getAvailableProviders();
		// The list opens with the two selection modes and one more entry ahead of the provider
		// names. The test also checks that one name is left out and that two others keep their
		// relative order.
		assertEquals(Arrays.asList("Grid defined", "All available", "nointerstitial", "admob"), Arrays.asList(names).subList(0, 4));
		assertFalse(Arrays.asList(names).contains("millenialmedia"));
		assertTrue(Arrays.asList(names).indexOf("supersonic") < Arrays.asList(names).indexOf("s2s:adsyolo"));
		try {
			// An unknown key is rejected with IllegalArgumentException.
			ad.disableProvider("nosuch");
			fail();
		} catch (IllegalArgumentException e) {
		}
		assertFalse(ad.haveAd());
		fetchAndLoad();
		// Facebook's ad, invalidated by the age gate, is fetched again
		ad.ageGateForceLoadNewAd();
		// ageGateForceLoadNewAd is expected to cause a second load from the same provider.
		until(() -> events("loaded").size() == 2);
		startWith("\"smartmad\"", "");
		assertFalse(BaseInterstitial.shouldUseO7Interstitials(act));
		// so is any other network's
		fetchAndLoad();
		ad.ageGateForceLoadNewAd();
		until(() -> events("loaded").size() == 2);
	}
}
