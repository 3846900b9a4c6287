// Stand-in for the AppLovin SDK's AppLovinErrorCodes (an outside ad service).
package com.applovin.sdk;

public class AppLovinErrorCodes {
	public static final int NO_FILL = 204;
	public static final int FETCH_AD_TIMEOUT = -102;
}
