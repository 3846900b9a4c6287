// Stand-in for the SmartMad SDK's request result codes (cn.smartmad.ads.android).
package cn.smartmad.ads.android;

public enum SMRequestEventCode {
	SUCCESS,
	NO_FILL,
	NETWORK_ERROR
}
