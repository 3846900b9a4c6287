package com.ixtenix.talkingfriends.ad.postitial;

import android.app.Application;
import android.util.Log;

/**
 * Keeps the application for later use by the postitial ads.
 */
public class O7Postitial {

	private static Application application;

	public static void init(Application app) {
		application = app;
		Log.i("O7Postitial", "init " + app.getClass().getName());
	}
}
