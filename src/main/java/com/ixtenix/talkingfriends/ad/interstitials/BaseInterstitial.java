/*
 * Coordinates full-page ad providers: a static registry maps lowercase provider keys to Ads
 * objects, and each fetch builds an ordered provider list from the stored "jsonResponse"
 * configuration, the user's manual choice and, in debug mode, a built-in server-to-server list.
 * fetchAd starts a background thread that walks that list, creating a fresh provider for each
 * attempt and blocking in BaseAd.loadAd until the provider reports loaded or failed, or the load
 * times out. The first provider whose adLoaded runs becomes currAdProvider under adLock, and
 * showAd later displays it and, outside debug mode, clears it. The counter nShown, the last fetch
 * time and the persisted last-shown timestamp together decide when a new fetch may start.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixtenix.funnetworks.util.Connectivity;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdProviderBase;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.GACallback;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.S2SInterstitial;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lifecycle methods and the public fetch and show entry points check the static haveInterstitials
 * flag first, so after disable() they do nothing.
 */
public abstract class BaseInterstitial implements NonObfuscatable, EventListener {

	/**
	 * A fetch that starts within this many milliseconds of the stored last-shown time returns at
	 * once.
	 */
	private static final long MIN_TIME_SINCE_LAST_SHOWN_MILLIS = 1000;
	/**
	 * Pause after a pass over the provider list that produced no ad, before the next pass begins.
	 */
	private static final long SLEEP_BETWEEN_CYCLES_SECONDS = 10;
	
	private static final String TAG = "BaseInterstitial";

	/**
	 * Global switch shared by all instances; disable() clears it and nothing in this class sets it
	 * back to true.
	 */
	public static boolean haveInterstitials = true;

	/**
	 * Set when an ad is shown; the click and close logs report the time elapsed since then.
	 */
	private long shownTime;

	/**
	 * Class names of providers already tried, persisted under "interstitial.lastAdProviders"; in
	 * "All available" mode these are skipped until a pass ends without an ad.
	 */
	private static Set<String> lastAdProviders;
	/**
	 * Static, so all instances share one registry; keys are normalised lowercase names or
	 * "s2s:name" pairs.
	 */
	public static final Map<String, Ads> adProviders = new HashMap<String, Ads>();

	/**
	 * Main-thread handler: provider fetches and toasts are posted here, while the fetch loop
	 * itself runs on a worker thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Ad that is loaded and ready to show; written under adLock by adLoaded and
	 * resetCurrAdProvider, and adLoaded stores a provider only while this is null.
	 */
	private Ads currAdProvider;
	public boolean fake;
	private Lock adLock = new ReentrantLock();
	/**
	 * Stop generation counter: each fetch thread captures its value, and stopFetching raises it so
	 * that running loops see a larger value and exit.
	 */
	private int nStopFetching;

	public BaseAdManager.AdManagerCallback getAdManagerCallback() {
		return adManagerCallback;
	}

	public static void disable() {
		BaseInterstitial.haveInterstitials = false;
	}

	public BaseAdManager.AdManagerCallback adManagerCallback;

	private boolean isResumed;

	public static final int VIDEO_TYPE_VAST = 0;
	public static final int VIDEO_TYPE_VPAID = 1;
	/**
	 * 0 means an ad was loaded and not yet shown, which blocks new fetches; resetShownFlag sets it
	 * to 1 and each successful show increments it.
	 */
	private int nShown = 1;
	private long lastFetchTime;

	private Toast toast;

	/**
	 * Screen width in density-independent units, set by measureWidth.
	 */
	public int adWidthLP;

	private static final String VPAID_VIDEO_SUFFIX = "_clip_vpaid";

	@Deprecated
	public static List<String> s2sProviders; 

	/**
	 * Fingerprint list handed to AdManager.getFingerPrint.
	 */
	private static String[] fullPageFingerPrints = new String[] {
			"s2s:adsyolo",
			"s2s:applovin",
			"s2s:dmg",
			"s2s:lifestreet",
			"s2s:loopme",
			"s2s:nasmedia",
			"s2s:smaato",
			"s2s:tapsense",
			"s2s:todacell",
			"s2s:vserv",
			"s2s:wapstart"
	}; 

	/**
	 * Kind of the last failure reported through adFailed; logged as p5, where 1, 2 and 3 are
	 * written as no-fill, timeout and error.
	 */
	private int failedType;
	/**
	 * True while fetchInterstitial runs its provider loop; showInterstitial reads it to decide
	 * whether to log a "failed" show attempt.
	 */
	private boolean fetchInProgress;
	private GACallback gaCallback;
	private boolean ignoreOnePerSessionRule;

	/**
	 * Full constructor: registers this instance with the ad manager and as listener for event -13,
	 * which onEvent routes to onNewIntent.
	 */
	public BaseInterstitial(BaseAdManager.AdManagerCallback adManagerCallback) {

		if (BaseInterstitial.haveInterstitials) {
			this.adManagerCallback = adManagerCallback;
			measureWidth();
			setupProviders();
			adManagerCallback.getAdManager().setInterstitial(this);
			EventBus.getInstance().addListener(-13, this);
		}
	}

	/**
	 * Example: 1080 px wide at density 3.0 gives Math.round(360.0) = 360.
	 */
	private void measureWidth() {
		Activity act = adManagerCallback.getActivity();
		Display display = act.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPx = outMetrics.widthPixels;
		float density = outMetrics.density;

		adWidthLP = Math.round(widthPx / density);
	}

	/**
	 * Constructor without a callback: it only marks the instance as fake and registers providers,
	 * leaving adManagerCallback unset.
	 */
	public BaseInterstitial() {
		if (BaseInterstitial.haveInterstitials) {
			fake = true;
			setupProviders();
		}
	}

	public void onPause(Activity act) {
		if (BaseInterstitial.haveInterstitials) {
			isResumed = false;
			// Only BaseAd providers receive pause and resume; isResumed also ends a running fetch
			// loop at its next check.
			if (currAdProvider != null && currAdProvider instanceof BaseAd) {
				((BaseAd) currAdProvider).onPause();
			}
		}
	}

	public void onResume(Activity act) {
		if (BaseInterstitial.haveInterstitials) {
			isResumed = true;
	        
			if (currAdProvider != null && currAdProvider instanceof BaseAd) {
				((BaseAd) currAdProvider).onResume();
			}
		}
	}

	public void onStart(Activity activity) {
		if (!BaseInterstitial.haveInterstitials) {
			return;
		}
	}

	public void onStop(Activity activity) {
		if (!BaseInterstitial.haveInterstitials) {
			return;
		}
	}

	public void onDestroy(Activity activity) {
		if (!BaseInterstitial.haveInterstitials) {
			return;
		}
	}

	public void onNewIntent() {
		if (!BaseInterstitial.haveInterstitials) {
			return;
		}
	}

	//============================================================================================
	// EventListener
	//--------------------------------------------------------------------------------------------

	@Override
	public void onEvent(int event, Object eventData) {
        
		switch (event) {
		case -13: {
			onNewIntent();
		}
        
		}
	}

	public static Map<String, Ads> getAdProviderList() {
		return adProviders;
	}

	public void setupProviders() {
		adProviders.put("nointerstitial", new NoInterstitialAds());
	}

	/**
	 * Looks up the normalised lowercase key and throws for unknown names. The disabled flag
	 * survives later fetches because setupS2S does not replace disabled entries.
	 */
	public void disableProvider(String provider) {
		String normalisedProvider = AdManager.normaliseProvider(provider);
		Ads ads = adProviders.get(normalisedProvider.toLowerCase(Locale.US));
		if (ads == null) {
			throw new IllegalArgumentException(provider + " does not exist.");
		}
		ads.disable();
	}

	/**
	 * Builds the choices for the manual provider setting: registered keys plus the first two
	 * parsed fields of each built-in s2s entry joined by a colon, deduplicated, sorted, with the
	 * two special entries placed first.
	 */
	public static String[] getAvailableProviders() {
		// to turn unique values into a new list, easiest to use a HashSet
		Set<String> result = new HashSet<String>(adProviders.keySet());
        
		for (String p : _s2sProviders) {
			final String[] s2sInfo = AdManager.parseS2SName(p);
			if (s2sInfo != null && s2sInfo.length >= 2) {
				result.add(s2sInfo[0] + ":" + s2sInfo[1]);
			}
		}
        
		final List<String> res = new LinkedList<String>(result);
        
		// and so, we sort them
		Collections.sort(res, new Comparator<String>() {

			@Override
			public int compare(String s1, String s2) {
				// Order: "NoInterstitial" in any case first, then names not starting with "s2s",
				// then s2s names, each group compared case-insensitively. Example: s2s:b,
				// nointerstitial, abc sorts to nointerstitial, abc, s2s:b.
				return s1.equalsIgnoreCase("NoInterstitial") ? -1 : s2
						.equalsIgnoreCase("NoInterstitial") ? 1 : s1
						.startsWith("s2s") && !s2.startsWith("s2s") ? 1
						: s1.startsWith("s2s") || !s2.startsWith("s2s") ? s1
								.compareToIgnoreCase(s2) : -1;
			}
		});

		// Both are inserted at index 0 after sorting, so the final array begins "Grid defined",
		// "All available".
		res.add(0, "All available");
		res.add(0, "Grid defined");
		res.remove("millenialmedia");
		res.remove("millenialmedia-premium");

		return res.toArray(new String[0]);

	}
    
	/**
	 * Shape of the stored configuration under "jsonResponse"; the field initialisers are the
	 * values used when no stored object can be read.
	 */
	private static class JSONResponse implements NonObfuscatable {

		public static class Ad implements NonObfuscatable {
			/**
			 * Cached ad lifetime in seconds; fetchInterstitial multiplies by 1000, so the default
			 * 120 s becomes 120000 ms.
			 */
			public long maxInterstitialCachingTimeSeconds = 2 * 60;
		};

		public List<String> fullPageAdProviders;
		public long adFullScreenTimespan = 5 * 60;
		public boolean dontShowFullPageAdsOnSlowConnection = true;
		public Ad ad = new Ad();

	}

	/**
	 * Built-in s2s entries, merged into the provider list only in debug mode and also listed by
	 * getAvailableProviders. Each is parsed by AdManager.parseS2SName, whose fields 1, 2 and 3
	 * become the name, score and param passed to newS2SInterstitial.
	 */
	private static List<String> _s2sProviders = new ArrayList<String>(Arrays.asList(new String[]{
		"s2s:adsyolo:5:{ }",
		"s2s:applovin:5:{ }",
		"s2s:dmg:4:{ }",

		"s2s:inmobi:2:{ }",
		"s2s:inmobi_13plus:2:{ }",
		"s2s:lifestreet:4:{ }",
		"s2s:loopme:5:{ }",
		"s2s:nasmedia:3:{ }",
		"s2s:pml:5:{ }",
		"s2s:seventynine:4:{ }",
		"s2s:smaato:11:{ }",
		"s2s:smaato_2nd:11:{ }",
		"s2s:smadex:4:{ }",
		"s2s:tapsense:7:{ }",
		"s2s:taptica:4:{ }",

		"s2s:thirdpresence_clip:2:{ }",
		"s2s:vdopia:2:{ }",
		"s2s:vdopia_clip:1:{ }",

		"s2s:vserv:4:{ }",

		"s2s:superawesome_clip:2:{ }",

		"s2s:tremor_clip:2:{ }",

		"s2s:ironsource_clip:7:{ }",

		"s2s:thirdpresence_clip_vpaid:2:{ }",
		
		"s2s:inneractive_clip:1:{ }",
		"s2s:inneractive:1:{ }",
		
	}));

	/**
	 * Calls init on each registered provider named by the stored config once the manual selection
	 * is applied; names not in the registry are skipped. Does nothing when the stored config has
	 * no provider list.
	 */
	public void init() {
		if (BaseInterstitial.haveInterstitials) {
			JSONResponse jsonResponse = getJsonResponse();
			if (jsonResponse.fullPageAdProviders == null) {
				return;
			}
			final String userDefinedProvider = getManuallySelectedProvider();
			setFullPageAdProviders(jsonResponse, userDefinedProvider);
			for (int i = 0; i < jsonResponse.fullPageAdProviders.size(); i++) {
				String provider = jsonResponse.fullPageAdProviders.get(i);
				provider = AdManager.normaliseProvider(provider);
				Ads ads = adProviders.get(provider.toLowerCase(Locale.US));
				if (ads != null) {
					ads.init();
				}
			}
		}
	}

	private void logWithScene(String type, String scene) {
		logWithDurationAndScene(type, null, -1, 0, scene);
	}

	/**
	 * Builds flat key/value pairs for logEvent. Example: type "loaded", provider X, index 2,
	 * duration 850 ms and an empty carrier give interstitial-loaded with p2 X, p3 850, p4 2; the
	 * p1 carrier pair is added only when the carrier is non-empty.
	 */
	private void logWithDurationAndScene(String type, String provider,
			int index, long duration, String scene) {
		type = "interstitial-" + type;

		List<String> list = new ArrayList<>();
		final String carrier = AdProviderBase.getCarrier();
		if (carrier.length() > 0) {
			list.add("p1");
			list.add(carrier);
		}
		list.add("p2");
		list.add(provider);
		// Only these four event types carry a duration in p3; the rest carry just provider and
		// index.
		if ("interstitial-loaded".equals(type) ||
				"interstitial-load-failed".equals(type) ||
				"interstitial-clicked".equals(type) ||
				"interstitial-closed".equals(type)) {
			list.add("p3");
			list.add(""+duration);
		}
		list.add("p4");
		list.add(""+index);

		if ("interstitial-load-failed".equals(type)) {
			list.add("p5");
			switch (failedType) {
			case 1:
				list.add("no-fill");
				break;
			case 2:
				list.add("timeout");
				break;
			case 3:
				list.add("error");
				break;
			}
		}
		
		adManagerCallback.getAdManager().logEvent(type, "ads",
				list.toArray(new String[] {}));
	}

	public Ads getCurrAdProvider() {
		return currAdProvider;
	}

	/**
	 * Done under adLock so it cannot interleave with adLoaded storing a provider or
	 * showInterstitial using one.
	 */
	private void resetCurrAdProvider() {
		adLock.lock();
		try {
			currAdProvider = null;
		} finally {
			adLock.unlock();
		}
	}

	/**
	 * Falls back to the JSONResponse default of 5*60 when the stored config cannot be read.
	 */
	public long getAdFullScreenTimespan() {
		final Activity activity = adManagerCallback.getActivity();
		JSONResponse response = null;
		try {
			response = Util.JSONToObj(activity, "jsonResponse", JSONResponse.class);
		} catch (IOException e) {
		}
		return response == null ? new JSONResponse().adFullScreenTimespan : response.adFullScreenTimespan;
	}

	/**
	 * True only when a stored config exists and its provider list contains "o7interstitial".
	 */
	public static boolean shouldUseO7Interstitials(Activity activity) {
		if (!haveInterstitials) {
			return false;
		}
		JSONResponse lastJsonResponse = null;
		try {
			lastJsonResponse = Util.JSONToObj(activity, "jsonResponse",
					JSONResponse.class);
		} catch (IOException e) {
		}
		if (lastJsonResponse == null) {
			return false;
		}
		if (lastJsonResponse.fullPageAdProviders == null) {
			return false;
		}
		return (lastJsonResponse.fullPageAdProviders.contains("o7interstitial"));
	}

	/**
	 * Re-opens fetching, since fetchInterstitial returns early while nShown is 0.
	 */
	public synchronized void resetShownFlag() {
		nShown = 1;
	}

	/**
	 * The suffix "_clip" (5 chars) selects VAST video and "_clip_vpaid" selects VPAID, each
	 * stripped from the name; e.g. abc_clip becomes abc with VAST. Testing "_clip" first is sound
	 * because a name ending in "_clip_vpaid" does not end in "_clip".
	 */
	private BaseAd newS2SInterstitial(String ad, String score, String param) {
		if (ad.endsWith("_clip")) {
			return new S2SClipInterstitial(
					(Interstitial) this,
					ad.substring(0, ad.length() - 5),
					score, param, VIDEO_TYPE_VAST
					);
		}
		if (ad.endsWith(VPAID_VIDEO_SUFFIX)) {
			return new S2SClipInterstitial(
					(Interstitial) this,
					ad.substring(0, ad.length() - VPAID_VIDEO_SUFFIX.length()),
					score, param, VIDEO_TYPE_VPAID
					);
		}
		return new S2SInterstitial((Interstitial) this, ad, score, param);
	}

	/**
	 * Registers one s2s provider per parsable entry under "field0:field1", replacing any earlier
	 * enabled instance with a new one.
	 */
	private void setupS2S(List<String> ads) {
		if (ads != null) {
			for (String s : ads) {
				final String[] parse = AdManager.parseS2SName(s);
				if (parse != null) {
					// VPAID clips are not registered on API level 18 and below.
					if (parse[1].endsWith(VPAID_VIDEO_SUFFIX) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						continue;
					}
					// A disabled entry stays, so a later fetch does not undo the disable.
					Ads registered = adProviders.get(parse[0] + ":" + parse[1]);
					if (registered != null && registered.disabled()) {
						continue;
					}
					adProviders.put(parse[0] + ":" + parse[1], newS2SInterstitial(parse[1], parse[2], parse[3]));
				}
			}
		}
	}

	public boolean shouldIgnoreOnePerSessionRule() {
		return ignoreOnePerSessionRule;
	}

	/**
	 * Runs on a worker thread from fetchAd; being synchronized, one loop per instance runs at a
	 * time and later threads wait. Order: expire a stale cached ad, apply the gates (recent show,
	 * pending ad, slow network, permission), build the list, then loop.
	 */
	private synchronized void fetchInterstitial(int nStopFetching, 
			boolean ignoreOnePerSessionRule, String scene) {
		JSONResponse jsonResponse = getJsonResponse();
		long now = System.currentTimeMillis();
		// lastFetchTime starts at 0, so the first fetch always takes this branch. With the 120 s
		// default, a fetch 121 s after the last load expires the old ad and allows a new one.
		if (now - lastFetchTime > jsonResponse.ad.maxInterstitialCachingTimeSeconds * 1000) {
			if (currAdProvider != null) {
				currAdProvider.expire();
			}
			resetShownFlag();
		}
		// Example: last shown 500 ms ago is below 1000, so nothing is fetched.
		if (now - getLastAdShown() < MIN_TIME_SINCE_LAST_SHOWN_MILLIS) {
			return;
		}
		// An ad is loaded, not yet shown and not expired, so it is kept.
		if (nShown == 0) {
			return;
		}
		// Cleared before the loop so the check after each loadAd only sees an ad loaded during
		// this run.
		resetCurrAdProvider();
		try {
			lastAdProviders = Util.JSONToObj(adManagerCallback.getActivity(),
					"interstitial.lastAdProviders", HashSet.class);
		} catch (IOException e) {
		}
		if (lastAdProviders == null) {
			lastAdProviders = new HashSet<String>();
		}
		// Slow connections stop the fetch unless in debug mode or the config turns this rule off.
		if (jsonResponse.dontShowFullPageAdsOnSlowConnection
				&& !Connectivity.isFastConnection(adManagerCallback.getActivity())
				&& !adManagerCallback.isInDebugMode()) {
			return;
		}

		// Stored before the permission checks, so shouldIgnoreOnePerSessionRule reflects this call
		// even when it returns early below.
		this.ignoreOnePerSessionRule = ignoreOnePerSessionRule;
		
		if (!adManagerCallback.canShowInterstitial() && !adManagerCallback.isInDebugMode()) {
			return;
		}
		if (!adManagerCallback.getAdManager().canShowFullPageAd()) {
			return;
		}
		// Prepare periodic ads list.
		JSONResponse periodicJR = AdManager.usePeriodicAdsOverGridAds(adManagerCallback.getActivity(), JSONResponse.class);
		if (periodicJR != null) {
			jsonResponse.fullPageAdProviders = periodicJR.fullPageAdProviders;
		}
		if (adManagerCallback.isInDebugMode()) {
			// add s2sProviders to FPs
			if (jsonResponse.fullPageAdProviders == null) {
				jsonResponse.fullPageAdProviders = new ArrayList<String>();
			}
			AdManager.addOrReplaceProviders(_s2sProviders, jsonResponse.fullPageAdProviders);
		}
		// s2s entries must be registered before the loop looks them up in adProviders.
		setupS2S(jsonResponse.fullPageAdProviders);
		final String userDefinedProvider = getManuallySelectedProvider();
		setFullPageAdProviders(jsonResponse, userDefinedProvider);

		// Check for empty provider list.
		if (jsonResponse.fullPageAdProviders == null || jsonResponse.fullPageAdProviders.size() == 0) {
			return;
		}

		// Check if adFullScreenTimespan is less than 0. That will disable all
		// ads
		if (jsonResponse.adFullScreenTimespan < 0) {
			return;
		}

		try {
			fetchInProgress = true;
			// This loop ends only through the breaks below: the activity is paused, a stop was
			// requested, or a provider has set currAdProvider. The first two are checked again
			// after each pass, which tries nothing while offline. After each full pass without an
			// ad, the skip set is cleared and the thread sleeps 10 s before trying again.
			outer: while (true) {
				// The loop condition also ends a pass as soon as the network is lost.
				for (int i = 0; i < jsonResponse.fullPageAdProviders.size()
						&& Util.isNetworkConnected(adManagerCallback.getActivity()); i++) {
					if (!isResumed) {
						break outer;
					}
					if (BaseInterstitial.this.nStopFetching > nStopFetching) {
						break outer;
					}
	        
					String provider = jsonResponse.fullPageAdProviders.get(i);
					provider = AdManager.normaliseProvider(provider);
					Ads ads = adProviders.get(provider.toLowerCase(Locale.US));
					if (ads == null) {
						continue;
					}

					if (ads.disabled()) {
						continue;
					}
					// In "All available" mode each provider class is tried at most once per pass.
					if ("All available".equalsIgnoreCase(userDefinedProvider) &&
							lastAdProviders.contains(ads.getClass().getName())) {
						continue;
					}
					// A provider that cannot fetch ends this cycle
					if (!ads.canFetchNewAd()) {
						break;
					}
					// Each attempt uses a fresh instance, leaving the registered entry as a
					// template; the new instance is checked for disabled as well.
					ads = ads.newInstance();
					if (ads.disabled()) {
						continue;
					}
	          
					// Saved before loading, so the skip set persists even if the load never
					// returns.
					lastAdProviders.add(ads.getClass().getName());
					try {
						Util.ObjToJSON(adManagerCallback.getActivity(),
								"interstitial.lastAdProviders", lastAdProviders);
					} catch (IOException e) {
					}

					showMsg("Try interstitial " + ads.getName());
	          
					final long currentTime = System.currentTimeMillis();
	          
					ads.setScene(scene);
					// Blocks until the provider reports loaded or failed, or the load times out.
					ads.loadAd(i);
	          
					// Set by adLoaded; nShown 0 then blocks further fetches until the ad is shown
					// or its cache time runs out.
					if (currAdProvider != null) {
						this.nShown = 0;
						this.lastFetchTime = currentTime;
						break outer;
					}
				}
				if (!isResumed || BaseInterstitial.this.nStopFetching > nStopFetching) {
					break;
				}
				lastAdProviders = new HashSet<String>();
				try {
					Thread.sleep(SLEEP_BETWEEN_CYCLES_SECONDS * 1000); // sleep for 10 seconds
				} catch (final InterruptedException e) {
				}
			}
		} finally {
			// Cleared on every exit path, including early breaks and exceptions.
			fetchInProgress = false;
		}
	}

	/**
	 * Example: a stored choice of "s2s:abc" replaces the list with that single key, while "All
	 * available" takes every registered key in the map's iteration order.
	 */
	private void setFullPageAdProviders(JSONResponse jsonResponse, String userDefinedProvider) {
		if ("Grid defined".equalsIgnoreCase(userDefinedProvider)) {
			// There is no need to change jsonResponse.fullPageAdProviders.
		} else if ("All available".equalsIgnoreCase(userDefinedProvider)) {
			jsonResponse.fullPageAdProviders = new ArrayList<String>(adProviders.keySet());
		} else {
			jsonResponse.fullPageAdProviders = new ArrayList<String>();
			jsonResponse.fullPageAdProviders.add(userDefinedProvider);
		}
	}

	/**
	 * Reads the manual choice from the callback's preferences; the default "Grid defined" keeps
	 * the configured list.
	 */
	@NonNull
	private String getManuallySelectedProvider() {
		return adManagerCallback.getPreferences().getString("interstitialProvidersManualList", "Grid defined");
	}

	/**
	 * Never null: a missing or unreadable config yields a JSONResponse holding the field defaults.
	 */
	@NonNull
	private JSONResponse getJsonResponse() {
		JSONResponse jsonResponse = null;
		try {
			jsonResponse = Util.JSONToObj(adManagerCallback.getActivity(),
					"jsonResponse", JSONResponse.class);
		} catch (IOException e) {
		}
		if (jsonResponse == null) {
			jsonResponse = new JSONResponse();
		}
		return jsonResponse;
	}

	/**
	 * Debug-mode feedback, posted to the main thread; one Toast is reused so each message replaces
	 * the last.
	 */
	public void showMsg(final String msg) {
		if (adManagerCallback.isInDebugMode()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (toast == null) {
						toast = Toast.makeText(adManagerCallback.getActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					}
					toast.setText(msg);
					toast.show();
				}
			});
		}
	}

	/**
	 * Holds adLock throughout so the provider cannot be replaced between the checks and showAd.
	 */
	private boolean showInterstitial(String scene) {
		adLock.lock();
		try {
			if (adManagerCallback.isRecording()) {
				return false;
			}
			if (!Util.isNetworkConnected(adManagerCallback.getActivity())) {
				return false;
			}
			if (!(adManagerCallback.canShowInterstitial() || adManagerCallback.isInDebugMode())) {
				return false;
			}
			if (!adManagerCallback.getAdManager().canShowFullPageAd()) {
				return false;
			}
			if (currAdProvider == null) {
				// A show request while a fetch runs but nothing is loaded is logged as
				// interstitial-failed, with a null provider and index -1.
				if (fetchInProgress) {
					logWithScene("failed", scene);
				}
				return false;
			}
			if (currAdProvider.showAd()) {
				currAdProvider.logShownEvent(scene);
				nShown++;
				setLastAdShown();
				// In debug mode the loaded ad is kept so it can be shown again.
				if (!adManagerCallback.isInDebugMode()) {
					resetCurrAdProvider();
				}

				return true;

			}
		} finally {
			adLock.unlock();
		}

		return false;

	}

	/**
	 * Persists the time in "prefs" with commit under the key read by getLastAdShown(Context),
	 * which feeds the 1000 ms gate in fetchInterstitial.
	 */
	private void setLastAdShown() {
		final SharedPreferences.Editor editor = adManagerCallback.getActivity().getSharedPreferences("prefs", Activity.MODE_PRIVATE).edit();
		editor.putLong("Interstital.lastInterstitialShown", System.currentTimeMillis());
		editor.commit();
		adManagerCallback.interstitialShown();
	}

	public long getLastAdShown() {
		return getLastAdShown(adManagerCallback.getActivity());
	}
	
	/**
	 * Returns 0 when nothing was recorded, which always passes the minimum-interval check.
	 */
	public static long getLastAdShown(Context context) {
		final SharedPreferences preferences = context.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
		return preferences.getLong("Interstital.lastInterstitialShown", 0);
	}

	/**
	 * Plain fetchAd ignores the one-per-session rule; fetchAdWithScene passes false and keeps it.
	 */
	public void fetchAd() {
		fetchAd(true);
	}

	public void fetchAdWithScene(String scene) {
		fetchAd(false, scene);
	}

	public void fetchAd(final boolean ignoreOnePerSessionRule) {
		fetchAd(ignoreOnePerSessionRule, null);
	}
	
	/**
	 * The stop counter is read when the worker thread runs, so only stopFetching calls after that
	 * point end its loop.
	 */
	public void fetchAd(final boolean ignoreOnePerSessionRule, final String scene) {
		if (BaseInterstitial.haveInterstitials) {
			new Thread() {
				public void run() {
					fetchInterstitial(nStopFetching, ignoreOnePerSessionRule, scene);
				};
			}.start();
		}
	}

	/**
	 * Ends earlier fetch loops at their next check; a load already waiting inside loadAd still
	 * runs to its result or timeout.
	 */
	public void stopFetching() {
		nStopFetching++;
	}

	public boolean showAd() {
		return showAdWithScene(null);
	}
	
	public boolean showAdWithScene(String scene) {
		return !BaseInterstitial.haveInterstitials ? false
				: showInterstitial(scene);
	}

	public boolean hasReturned(Intent data) {
		return false;
	}

	public void hideAd() {
		if (BaseInterstitial.haveInterstitials && currAdProvider != null) {
			currAdProvider.hideAd();
		}
	}

	/**
	 * False when interstitials are disabled or nothing is loaded; otherwise the provider decides.
	 */
	public boolean haveAd() {
		return BaseInterstitial.haveInterstitials && currAdProvider != null ? currAdProvider
				.haveAd() : false;
	}

	/**
	 * Invalidates the current ad, if any, and fetches a new one.
	 */
	public void ageGateForceLoadNewAd() {
		// Runs off the caller's thread and does nothing without a current ad; for a BaseAd,
		// invalidate resets nShown to 1 so the fetch started here is not blocked by the pending
		// ad.
		new Thread() {
			public void run() {
				adLock.lock();
				try {
					if (currAdProvider == null) {
						return;
					}
					currAdProvider.invalidate();
					fetchAd();
				} finally {
					adLock.unlock();
				}
			}
		}.start();
	}

	public boolean isTestMode() {
		return adManagerCallback.getAdManager().runAdsInTestMode();
	}

	/**
	 * Placeholder provider that never has an ad: each fetch reports failure type 1, logged as
	 * no-fill.
	 */
	private class NoInterstitialAds extends BaseAd {

		@Override
		public void fetchAd() {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// nextInt(5) gives a delay of 0 to 4 ms.
						Thread.sleep(new Random().nextInt(5));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					adFailed(1);
				}
			}).start();

		}

		@Override
		public boolean showAd() {
			return false;
		}

		@Override
		public Ads newInstance() {
			return new NoInterstitialAds();
		}

		@Override
		public boolean haveAd() {
			return false;
		}

	}

	/**
	 * Base for concrete providers: subclasses implement fetchAd and report the outcome through
	 * adLoaded or adFailed, which wake the thread waiting in loadAd.
	 */
	public abstract class BaseAd implements Ads {

		protected boolean wasAdLoaded;
		private Lock loadLock = new ReentrantLock();
		private Condition loadCond = loadLock.newCondition();
		/**
		 * Start of the pending fetch, 0 when none; the first of adLoaded or adFailed to see it
		 * non-zero records stats and resets it, so later callbacks for the same load are not
		 * counted again.
		 */
		private long loadStartMillis;
		private int index;
		private String scene;
		private boolean disabled;
		private boolean mIsCurrentAdProviderFetchInProgress;
		protected int adShown;

		public boolean canFetchNewAd() {
			return true;
		}

		@Override
		public String getName() {
			return getClass().getSimpleName();
		}

		/**
		 * Example: class Foo loaded at list index 3 gives "interstitial:Foo:3".
		 */
		public String getStatsName() {
			return "interstitial:" + getName() + ":" + index;
		}

		@Override
		public void loadAd(int index) {
			this.index = index;
			// Taking loadLock before posting fetchAd means a callback cannot signal until await
			// has released the lock, so the signal is not lost.
			loadLock.lock();
			try {
				mIsCurrentAdProviderFetchInProgress = true;
				logWithScene("requested", scene);
				handler.post(new Runnable() {
					public void run() {
						loadStartMillis = System.currentTimeMillis();
						fetchAd();
					}
				});
				try {
					// On timeout this reports failure type 2, logged as timeout, and the thread
					// returns to the fetch loop.
					if (!loadCond.await(AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT,
							TimeUnit.MILLISECONDS)) {
						adFailed(2);
					}
				} catch (InterruptedException e) {
				}
			} finally {
				mIsCurrentAdProviderFetchInProgress = false;
				loadLock.unlock();
			}
		}

		protected boolean isCurrentAdProviderFetchInProgress() {
			return mIsCurrentAdProviderFetchInProgress;
		}

		/**
		 * Called by subclasses when their ad was loaded
		 */
		public void adLoaded() {
			// The statistic records the delay capped at the refresh timeout, while the log keeps
			// the raw delay.
			synchronized(this) {
				if (loadStartMillis != 0) {
					long delta = System.currentTimeMillis() - loadStartMillis;
					loadStartMillis = 0;
					adManagerCallback.getAdManager().updateStats(getStatsName(),
							0,
							delta < AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT? delta: AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT);
					logWithDuration("loaded", delta);
				}
			}
			adLock.lock();
			try {
				// Only the first provider to load becomes current; a later load leaves
				// currAdProvider unchanged.
				if (currAdProvider == null) {
					currAdProvider = this;
					showMsg("Loaded interstitial " + getName());
					adManagerCallback.interstitialLoaded();
					wasAdLoaded = true;
				}
			} finally {
				adLock.unlock();
			}
			loadLock.lock();
			try {
				loadCond.signal();
			} finally {
				loadLock.unlock();
			}
		}

		/**
		 * Called by subclasses when loading their ad failed
		 */
		public void adFailed(int type) {
			synchronized(this) {
				if (loadStartMillis != 0) {
					long delta = System.currentTimeMillis() - loadStartMillis;
					loadStartMillis = 0;
					adManagerCallback.getAdManager().updateStats(getStatsName(),
							type,
							delta < AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT? delta: AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT);
					// Set before logging so this failure's kind is the p5 value; it is stored on
					// the outer object and shared by all providers.
					failedType = type;
					logWithDuration("load-failed", delta);
				}
			}
			showMsg("Failed interstitial " + getName());
			loadLock.lock();
			try {
				loadCond.signal();
			} finally {
				loadLock.unlock();
			}
		}

		@Override
		public void hideAd() {
		}

		@Override
		public void init() {

		}

		@Override
		public boolean disabled() {
			return disabled;
		}

		@Override
		public void disable() {
			disabled = true;
		}

		/**
		 * Resets nShown instead of dropping the ad, which lets a new fetch run.
		 */
		@Override
		public void invalidate() {
			resetShownFlag();
		}

		@Override
		public void logShownEvent(String scene) {
			// The analytics hit is sent only when a tracker is available; shownTime and the
			// internal "shown" log are updated either way.
			if (getTracker() != null) {
				final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
						.setCategory("Ads").setAction("Impressions")
						.setLabel(getName())
						.setCustomDimension(adManagerCallback.getAdManager().getAdTypeDimension(), "interstitial")
						.setCustomMetric(adManagerCallback.getAdManager().getImpressionMetric(), 1);
				// A dimension index of -1 skips the connection-type dimension.
				if (adManagerCallback.getAdManager().getGAWifiStateDimension() != -1) {
					builder.setCustomDimension(adManagerCallback.getAdManager().getGAWifiStateDimension(), AdProviderBase.getConnTypeForGA(adManagerCallback.getAdManager().getActivity()));
				}
				getTracker().send(builder.build());
			}
			shownTime = System.currentTimeMillis();
			logWithScene("shown", scene);
		}

		@Override
		public void logClickedEvent() {
			if (getTracker() != null) {
				final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("Ads")
						.setAction("Clicks").setLabel(getName())
						.setCustomDimension(adManagerCallback.getAdManager().getAdTypeDimension(), "interstitial")
						.setCustomMetric(adManagerCallback.getAdManager().getClickMetric(), 1);
				if (adManagerCallback.getAdManager().getGAWifiStateDimension() != -1) {
					builder.setCustomDimension(adManagerCallback.getAdManager().getGAWifiStateDimension(), AdProviderBase.getConnTypeForGA(adManagerCallback.getAdManager().getActivity()));
				}
				getTracker().send(builder.build());
			}
			// Example: a click 4000 ms after the ad was shown logs p3 4000.
			logWithDuration("clicked", System.currentTimeMillis() - shownTime);
		}

		@Override
		public void logClosedEvent() {
			logWithDuration("closed", System.currentTimeMillis() - shownTime);
		}

		private void log(String eventName) {
			logWithDuration(eventName, 0);
		}

		private void logWithScene(String type, String scene) {
			logWithDurationAndScene(type, 0, scene);
		}

		private void logWithDuration(String type, long duration) {
			logWithDurationAndScene(type, duration, null);
		}

		private void logWithDurationAndScene(String type, long duration,
				String scene) {
			BaseInterstitial.this.logWithDurationAndScene(type, getName(),
					index, duration, scene);
		}

		@Override
		public void setScene(String scene) {
			this.scene = scene;
		}

		@Override
		public void expire() {
		}

		@Override
		public void onResume() {
		}

		@Override
		public void onPause() {
		}

		public Activity getActivity() {
			return BaseInterstitial.this.getAdManagerCallback().getActivity();
		}

		public boolean isInTestMode() {
			return BaseInterstitial.this.getAdManagerCallback()
					.getAdManager().runAdsInTestMode();
		}

		protected void logD(String tag, String msg) {
			android.util.Log.d(tag, msg);
		}

	}

	/**
	 * Contract the registry and fetch loop use; only implementations extending BaseAd are paused
	 * and resumed by the outer lifecycle calls.
	 */
	public interface Ads {

		String getName();

		boolean disabled();

		void disable();

		void fetchAd();

		boolean showAd();

		Ads newInstance();

		boolean haveAd();

		boolean canFetchNewAd();

		void hideAd();

		void init();

		void loadAd(int index);

		void invalidate();

		void logShownEvent(String scene);

		void logClickedEvent();

		void logClosedEvent();

		void expire();

		void onResume();

		void onPause();

		void setScene(String scene);

		String getStatsName();

	}

	public static int getFingerPrint(String adName) {
		return AdManager.getFingerPrint(adName, fullPageFingerPrints);
	}

	public void setGACallback(GACallback gaCallback) {
		this.gaCallback = gaCallback;
	}
    
	/**
	 * Null unless a GACallback is set and Play Services is installed, in which case analytics hits
	 * are skipped.
	 */
	private Tracker getTracker() {
		return gaCallback != null && Util.isGooglePlayServicesInstalled(adManagerCallback.getActivity())? gaCallback.getTracker(): null;
	}

}
