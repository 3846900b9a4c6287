package com.ixtenix.talkingfriends.vg;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.push.BQEventQueue;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.R;

import o7.org.nexage.sourcekit.vast.activity.O7VASTActivity2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The new video gallery. The room video lists come from the "videoGalleryUrl" setting as
 * {"rooms":{"room":[{"title":..,"url":..},..]},"settings":{..}}; "settings" goes on to the player.
 */
public class VG {

	private static final String TAG = "VG";

	/** Instream ads before the videos; refreshed from the purchase state before each show. */
	public boolean showAds;

	private final Activity activity;
	private final boolean debug;
	private JSONObject rooms;
	private JSONObject settings;

	public VG(Activity activity, boolean debug, boolean showAds) {
		this.activity = activity;
		this.debug = debug;
		this.showAds = showAds;
	}

	/**
	 * Loads the room video lists. On failure the lists of the last good load stay.
	 */
	public void initVG() {
		String url = Util.getSetting(activity, "videoGalleryUrl", R.string.videoGalleryUrl);
		try {
			JSONObject response = new JSONObject(Util.fetch(url, 15000));
			rooms = response.getJSONObject("rooms");
			settings = response.optJSONObject("settings");
		} catch (Exception e) {
			if (debug) {
				Log.d(TAG, "video list not loaded from " + url + ": " + e);
			}
		}
	}

	/**
	 * Starts the player with the room's videos, or runs fallback when the room has none.
	 */
	public void show(Runnable fallback, String room) {
		JSONArray list = rooms == null || room == null ? null : rooms.optJSONArray(room);
		int n = list == null ? 0 : list.length();
		String[] urls = new String[n];
		String[] titles = new String[n];
		for (int i = 0; i < n; i++) {
			JSONObject video = list.optJSONObject(i);
			urls[i] = video == null ? null : video.optString("url", null);
			titles[i] = video == null ? "" : video.optString("title", "");
			if (urls[i] == null) {
				n = 0;
			}
		}
		if (n == 0) {
			fallback.run();
			return;
		}
		Intent intent = new Intent(activity, O7VASTActivity2.class);
		intent.putExtra("videos", urls);
		intent.putExtra("titles", titles);
		intent.putExtra("showAds", showAds);
		intent.putExtra("debug", debug);
		if (settings != null) {
			intent.putExtra("settings", settings.toString());
		}
		activity.startActivity(intent);
	}

	public void reportVGButtonImpression() {
		BQEventQueue.logEvent(activity, new BigQueryEvent.Builder("vg", "button-impression").build(activity));
	}
}
