// Stand-in for the Chartboost SDK's CBError (an outside ad service): its error codes.
package com.chartboost.sdk.Model;

public class CBError {
	public enum CBImpressionError { NO_AD_FOUND, SESSION_NOT_STARTED }

	public enum CBClickError { URI_INVALID }
}
