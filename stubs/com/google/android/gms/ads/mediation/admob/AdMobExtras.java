// Stand-in for the Google Mobile Ads (AdMob) SDK's AdMobExtras (an outside ad service): extra request values.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public class AdMobExtras {
	private final Bundle extras;

	public AdMobExtras(Bundle extras) {
		this.extras = extras;
	}
}
