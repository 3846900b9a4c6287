package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.push.BQEventQueue;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the interstitial, runs the banner flow on a thread of its own and keeps the ad settings,
 * stats and analytics.
 */
public class AdManager extends BaseAdManager implements GACallback, EventListener {

	public static final long INTERSTITIAL_AD_REFRESH_TIMEOUT = 15000;
	public static final long AD_REFRESH_TIMEOUT = 5000;
	private static final long BANNER_REFRESH_MILLIS = 30000;

	private final AdManagerCallback callback;
	private Interstitial interstitial;
	private Tracker tracker;

	AdProviderBase banner;
	private Thread bannerThread;
	private final Object bannerLock = new Object();
	private boolean bannerExpanded;
	private volatile boolean bannersStopped;

	private static class BannerResponse implements NonObfuscatable {
		public List<String> adProviders;
	}

	/**
	 * Per provider: loads, failures, total load millis.
	 */
	private static class AdStats implements NonObfuscatable {
		public Map<String, long[]> providers = new HashMap<String, long[]>();
	}

	public AdManager(AdManagerCallback callback) {
		super(callback);
		this.callback = callback;
	}

	/**
	 * Creates and initialises the interstitial and starts the banner flow; the flow stops, and the
	 * interstitial hears no more events, when the activity is destroyed (event -6).
	 */
	public void init() {
		setInterstitial(new Interstitial(callback));
		interstitial.setGACallback(this);
		interstitial.init();
		EventBus.getInstance().addListener(-6, this);
		bannerThread = new Thread("banners") {
			public void run() {
				runBanners();
			}
		};
		bannerThread.start();
	}

	@Override
	public void onEvent(int eventId, Object param) {
		EventBus.getInstance().removeListener(-6, this);
		EventBus.getInstance().removeListener(-13, interstitial);
		bannersStopped = true;
		bannerThread.interrupt();
	}

	public void setInterstitial(BaseInterstitial interstitial) {
		this.interstitial = (Interstitial) interstitial;
	}

	public Interstitial getInterstitial() {
		return interstitial;
	}

	public Activity getActivity() {
		return callback.getActivity();
	}

	public boolean isInDebugMode() {
		return callback.isInDebugMode();
	}

	public boolean runAdsInTestMode() {
		return isInDebugMode();
	}

	@Override
	public Tracker getTracker() {
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(getActivity()).newTracker(getActivity().getString(R.string.ga_tracking_id));
		}
		return tracker;
	}

	//============================================================================================
	// Banners
	//--------------------------------------------------------------------------------------------

	/**
	 * The banner networks of the stored grid response, in order; empty when there are none.
	 */
	public List<String> getAdProvidersList() {
		BannerResponse response = null;
		try {
			response = Util.JSONToObj(getActivity(), "jsonResponse", BannerResponse.class);
		} catch (IOException e) {
		}
		return response == null || response.adProviders == null ? new ArrayList<String>() : response.adProviders;
	}

	private static AdProviderBase newBannerProvider(AdManager adManager, String name, int position) {
		if ("madhouse".equalsIgnoreCase(name)) {
			return new SmartMadProvider(adManager, position);
		}
		return null;
	}

	/**
	 * The first listed network this build has sets its banner up; then a fresh ad is requested
	 * every refresh period, and shown when it came. The refresh waits while the banner is expanded.
	 * A player who bought the game gets no banner.
	 */
	private void runBanners() {
		if (!callback.canShowInterstitial()) {
			return;
		}
		List<String> names = getAdProvidersList();
		for (int i = 0; i < names.size() && banner == null; i++) {
			banner = newBannerProvider(this, names.get(i), i + 1);
		}
		if (banner == null) {
			return;
		}
		banner.setup();
		try {
			while (!bannersStopped) {
				if (banner.requestFreshAd()) {
					final View adView = banner.getAdView();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adView.setVisibility(View.VISIBLE);
						}
					});
				} else if (!bannersStopped) {
					logEvent("banner-load-failed", "ads", "p2", banner.name, "p5", banner.failReason);
				}
				synchronized (bannerLock) {
					bannerLock.wait(BANNER_REFRESH_MILLIS);
					while (bannerExpanded) {
						bannerLock.wait();
					}
				}
			}
		} catch (InterruptedException e) {
		}
	}

	public void bannerExpanded() {
		synchronized (bannerLock) {
			bannerExpanded = true;
		}
	}

	public void bannerCollapsed() {
		synchronized (bannerLock) {
			bannerExpanded = false;
			bannerLock.notifyAll();
		}
	}

	//============================================================================================
	// Interstitial rules
	//--------------------------------------------------------------------------------------------

	/**
	 * True once the full-screen timespan has passed since the last shown interstitial.
	 */
	public boolean canShowFullPageAd() {
		long sinceShown = System.currentTimeMillis() - BaseInterstitial.getLastAdShown(getActivity());
		return sinceShown >= interstitial.getAdFullScreenTimespan() * 1000;
	}

	/**
	 * "s2s:applovin:5:{ }" becomes "s2s:applovin"; other names pass unchanged.
	 */
	public static String normaliseProvider(String provider) {
		String[] parts = parseS2SName(provider);
		return parts == null ? provider : parts[0] + ":" + parts[1];
	}

	/**
	 * Splits "s2s:name:score:param" into its 4 parts (the param may hold colons); null for other names.
	 */
	public static String[] parseS2SName(String provider) {
		if (provider == null || !provider.startsWith("s2s:")) {
			return null;
		}
		String[] parts = provider.split(":", 4);
		return parts.length == 4 ? parts : null;
	}

	/**
	 * The 1-based position of the provider in the list, 0 when absent.
	 */
	public static int getFingerPrint(String adName, String[] list) {
		String name = normaliseProvider(adName);
		for (int i = 0; i < list.length; i++) {
			if (list[i].equalsIgnoreCase(name)) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Each provider replaces the entry of the same normalised name in the list, or is added.
	 */
	public static void addOrReplaceProviders(List<String> providers, List<String> list) {
		for (String provider : providers) {
			String name = normaliseProvider(provider);
			int i = 0;
			while (i < list.size() && !normaliseProvider(list.get(i)).equalsIgnoreCase(name)) {
				i++;
			}
			if (i < list.size()) {
				list.set(i, provider);
			} else {
				list.add(provider);
			}
		}
	}

	/**
	 * The stored periodic ads response, which overrides the grid's list, or null.
	 */
	public static <T> T usePeriodicAdsOverGridAds(Activity activity, Class<T> cls) {
		try {
			return Util.JSONToObj(activity, "periodicJsonResponse", cls);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Load counts (type 0 loaded, else failed) and total load times per provider, stored in "adStats".
	 */
	public synchronized void updateStats(String name, int type, long millis) {
		AdStats stats = null;
		try {
			stats = Util.JSONToObj(getActivity(), "adStats", AdStats.class);
		} catch (IOException e) {
		}
		if (stats == null) {
			stats = new AdStats();
		}
		long[] stat = stats.providers.get(name);
		if (stat == null) {
			stat = new long[3];
			stats.providers.put(name, stat);
		}
		stat[type == 0 ? 0 : 1]++;
		stat[2] += millis;
		try {
			Util.ObjToJSON(getActivity(), "adStats", stats);
		} catch (IOException e) {
		}
	}

	/**
	 * Queues an analytics event; params are key/value pairs.
	 */
	public void logEvent(String name, String group, String... params) {
		BigQueryEvent.Builder builder = new BigQueryEvent.Builder(group, name);
		for (int i = 0; i + 1 < params.length; i += 2) {
			builder.addParam(params[i], params[i + 1]);
		}
		BQEventQueue.logEvent(getActivity(), builder.build(getActivity()));
	}

	//============================================================================================
	// Age gate, tracking and advertising id
	//--------------------------------------------------------------------------------------------

	private static SharedPreferences prefs() {
		return getAdManagerCallback().getPreferences();
	}

	/**
	 * 0 not asked, 1 passed (13 or over), 2 under 13.
	 */
	public static int getAgeGateState() {
		return prefs().getInt("ageGateState", 0);
	}

	public boolean isAgeGateOptIn() {
		return getActivity().getResources().getBoolean(R.bool.age_gate_opt_in);
	}

	public boolean canUseOver13AdPositions() {
		int state = getAgeGateState();
		return state == 1 || state == 0 && !isAgeGateOptIn();
	}

	public static boolean isAdTrackingDisabled() {
		return prefs().getBoolean("adTrackingDisabled", false);
	}

	/**
	 * Child-directed ads, for players under 13.
	 */
	public boolean useCMAds() {
		return getAgeGateState() == 2;
	}

	public boolean canUseTwitter() {
		return canUseOver13AdPositions();
	}

	/**
	 * Asks the advertising-id service where Google Play services are installed.
	 */
	public static O7AdInfo getAdInfo(Context context) {
		O7AdInfo info = new O7AdInfo();
		if (Util.isGooglePlayServicesInstalled(context)) {
			try {
				AdvertisingIdClient.Info adId = AdvertisingIdClient.getAdvertisingIdInfo(context);
				info.ID = adId.getId();
				info.isLAT = adId.isLimitAdTrackingEnabled();
			} catch (IOException e) {
			}
		}
		info.canUse = !info.isLAT && !isAdTrackingDisabled() && getAgeGateState() != 2;
		return info;
	}

	//============================================================================================
	// Google Analytics indexes (-1 when unset) and screen
	//--------------------------------------------------------------------------------------------

	public int getAdTypeDimension() {
		return getActivity().getResources().getInteger(R.integer.ga_ad_type_dimension);
	}

	public int getImpressionMetric() {
		return getActivity().getResources().getInteger(R.integer.ga_impression_metric);
	}

	public int getClickMetric() {
		return getActivity().getResources().getInteger(R.integer.ga_click_metric);
	}

	public int getGAWifiStateDimension() {
		return getActivity().getResources().getInteger(R.integer.ga_wifi_state_dimension);
	}

	private DisplayMetrics getMetrics() {
		return getActivity().getResources().getDisplayMetrics();
	}

	public int getScreenWidthLP() {
		return Math.round(getMetrics().widthPixels / getMetrics().density);
	}

	public int getScreenHeightLP() {
		return Math.round(getMetrics().heightPixels / getMetrics().density);
	}

	public float getDPI() {
		return getMetrics().density;
	}

	/**
	 * A thin row of bars, white for each 1 and black for each 0 of the fingerprint in binary.
	 */
	public static View setupBarCode(Context context, int fingerprint) {
		LinearLayout bars = new LinearLayout(context);
		String bits = Integer.toBinaryString(fingerprint);
		for (int i = 0; i < bits.length(); i++) {
			View bar = new View(context);
			bar.setBackgroundColor(bits.charAt(i) == '1' ? Color.WHITE : Color.BLACK);
			bars.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		return bars;
	}
}
