// Stand-in for Google Play services' advertising-id client (com.google.android.gms.ads.identifier): the
// device's advertising id is made once and kept, with the limit-ad-tracking switch, in the prefs file "adid".
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences("adid", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return new Info(id, prefs.getBoolean("limitAdTracking", false));
	}

	public static final class Info {
		private final String id;
		private final boolean limitAdTracking;

		Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}
}
