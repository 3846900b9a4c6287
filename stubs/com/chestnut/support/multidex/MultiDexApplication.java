// Stand-in for an outside SDK loader that the application runs before MultiDex.install; there is
// no outside SDK to load here, so it only logs the call.
package com.chestnut.support.multidex;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class MultiDexApplication {

	public static void loadSDK(Application application, Context base) {
		Log.i("MultiDexApplication", "loadSDK " + base.getPackageName());
	}
}
