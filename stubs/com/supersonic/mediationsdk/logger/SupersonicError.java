// Stand-in for the Supersonic mediation SDK's SupersonicError (an outside ad service).
package com.supersonic.mediationsdk.logger;

public class SupersonicError {
	public static final int ERROR_CODE_NO_ADS_TO_SHOW = 509;
	public static final int ERROR_CODE_INIT_FAILED = 508;

	private final int errorCode;
	private final String errorMessage;

	public SupersonicError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String toString() {
		return errorCode + " " + errorMessage;
	}
}
