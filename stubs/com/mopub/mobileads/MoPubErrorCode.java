// Stand-in for the MoPub SDK's MoPubErrorCode (an outside ad service).
package com.mopub.mobileads;

public enum MoPubErrorCode { NO_FILL }
