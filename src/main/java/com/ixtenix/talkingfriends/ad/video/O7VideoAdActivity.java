package com.ixtenix.talkingfriends.ad.video;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Video ad helpers shared by the ad activities.
 */
public class O7VideoAdActivity {

	/**
	 * Requests each url (tracking pixels) on a thread of its own; the answers are not read.
	 */
	public static void fireUrls(final List<String> urls) {
		if (urls == null) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				for (String url : urls) {
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
						conn.getResponseCode();
						conn.disconnect();
					} catch (Exception e) {
						// A url that fails does not stop the others.
					}
				}
			}
		}.start();
	}
}
