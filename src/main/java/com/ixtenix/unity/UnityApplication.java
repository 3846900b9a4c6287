/*
 * Application subclass that holds process-wide statics. These are the application context captured
 * in onCreate, the top-level exception handler and the current UnityHelper activity. The activity
 * reference is cleared by cleanupStaticReferencesOnMainActivityDestroy. MultiDex setup happens in
 * attachBaseContext, which runs before onCreate.
 */
package com.ixtenix.unity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import com.chestnut.support.multidex.MultiDexApplication;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingfriends.ad.postitial.O7Postitial;
import com.ixtenix.unity.exceptions.TopExceptionHandler;

public class UnityApplication extends Application {

	protected static TopExceptionHandler mTopExceptionHandler;

	private static Context appContext;
	public static UnityHelper nativeActivity;

	private static final String TAG = UnityApplication.class.getName();

	@Override
	public void startActivity(Intent intent) {
		if (intent != null) {
			// Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK, so
			// it is added to the existing flags; a null intent is passed on unchanged.
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		super.startActivity(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this.getApplicationContext();
		
		mTopExceptionHandler = new TopExceptionHandler(this);
		
		FunNetworks.flurryEnabled(false);
		O7Postitial.init(this);
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs before onCreate, so classes in secondary dex files can be loaded by the time
		// onCreate uses them.
		MultiDexApplication.loadSDK(this, base);
		MultiDex.install(this);
	}

	/**
	 * Null until onCreate has run.
	 */
	public static Context getAppContext() {
		return appContext;
	}
	
	public static void cleanupStaticReferencesOnMainActivityDestroy(){
		nativeActivity = null;
	}

	public static void stopAnrWatchdog() {
	}
	
	public static void restartAnrWatchdog() {
	}
	
	public static TopExceptionHandler getTopExceptionHandler() {
		return mTopExceptionHandler;
	}
	
}
