// Stand-in for the Millennial Media SDK's MMSDK (an outside ad service): initialisation and app info.
package com.millennialmedia;

import android.content.Context;

public class MMSDK {
	static volatile boolean initialised;
	static AppInfo appInfo;

	public static void initialize(Context context) {
		initialised = true;
	}

	public static void setAppInfo(AppInfo info) throws MMException {
		if (!initialised) {
			throw new MMException("MMSDK not initialised");
		}
		appInfo = info;
	}
}
