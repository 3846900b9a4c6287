// Stand-in for the AppLovin SDK (an outside ad service). Its key is the application's meta-data
// "applovin.sdk.key", read when the SDK is initialised.
package com.applovin.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AppLovinSdk {
	private static AppLovinSdk instance;

	String sdkKey;
	private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
	private final AppLovinAdService adService = new AppLovinAdService(this);

	public static synchronized void initializeSdk(Context context) {
		Bundle metaData = null;
		try {
			metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
		}
		getInstance(context).sdkKey = metaData == null ? null : metaData.getString("applovin.sdk.key");
	}

	public static synchronized AppLovinSdk getInstance(Context context) {
		if (instance == null) {
			instance = new AppLovinSdk();
		}
		return instance;
	}

	public AppLovinSdkSettings getSettings() {
		return settings;
	}

	public AppLovinAdService getAdService() {
		return adService;
	}
}
