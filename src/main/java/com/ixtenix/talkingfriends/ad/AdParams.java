/*
 * Groups the app's ad ids as static fields, one nested class per network, with no logic of their
 * own. The fields are public, static and not final, so code anywhere in the app can replace an id
 * at run time.
 */
package com.ixtenix.talkingfriends.ad;

/**
 * The app's ad ids per network. Ids left null are optional: the providers that need them disable
 * themselves.
 */
public class AdParams {

	/**
	 * Three interstitial ids; Interstitial registers three AdmobInterstitial providers, of types
	 * ADMOB, ADX and ADX_2ND.
	 */
	public static class AdMob {
		public static String interstitialLicenceKey = "admob-interstitial";
		public static String adXInterstitialID = "admob-adx-interstitial";
		public static String adX_2nd_InterstitialID = "admob-adx-2nd-interstitial";
	}

	public static class Applifier {
		public static String appID = "applifier-app";
	}

	public static class FBAds {
		public static String interstitialID = "facebook-interstitial";
		public static String interstitial728x90ID = null;
	}

	public static class IQzone {
		public static String interstitialID = "iqzone-interstitial";
		public static String testInterstitialID = "iqzone-test-interstitial";
	}

	public static class InMobi {
		/**
		 * Boxed Long, not long, so a placement can be null like the string ids. The L suffix is
		 * needed even though 1000000001 fits in an int, because an int literal cannot be boxed to
		 * Long.
		 */
		public static Long interstitialPlacement = 1000000001L;
		public static Long interstitialPlacement13Plus = 1000000002L;
	}

	public static class LeadBolt {
		public static String interstitialPosition = "leadbolt-interstitial";
	}

	public static class MillennialMedia {
		public static String interstitialID = "mm-interstitial";
		public static String interstitialIDPremium = null;
		public static String testInterstitialID = "mm-test-interstitial";
	}

	/**
	 * Interstitial builds its "nexage" and "nexage-rtb" providers from
	 * MillennialmediaInterstitial, with the types NEXAGE and NEXAGE_RTB.
	 */
	public static class Nexage {
		public static String DCN = "nexage-dcn";
		public static String interstitialPosition = "nexage-interstitial";
		public static String interstitialRTBPosition = "nexage-rtb-interstitial";
	}

	/**
	 * Each id comes with a 768x1024 variant. Of the 14 fields, only interstitialUnitID and
	 * testInterstitialUnitID are set; the other 12 are null.
	 */
	public static class MoPub {
		public static String interstitialUnitID = "mopub-interstitial";
		public static String interstitialUnit768x1024ID = null;
		public static String testInterstitialUnitID = "mopub-test-interstitial";
		public static String testInterstitialUnit768x1024ID = null;
		public static String interstitialMopubFirstUnitID = null;
		public static String interstitialMopubFirstUnit768x1024ID = null;
		public static String interstitialVideoUnitID = null;
		public static String interstitialVideoUnit768x1024ID = null;
		public static String testInterstitialVideoUnitID = null;
		public static String testInterstitialVideoUnit768x1024ID = null;
		public static String twitterInterstitialUnitID = null;
		public static String twitterInterstitialUnit768x1024ID = null;
		public static String twitterInterstitialVideoUnitID = null;
		public static String twitterInterstitialVideoUnit768x1024ID = null;
	}

	public static class SmartMad {
		public static String appID = "smartmad-app";
		public static String bannerID = "smartmad-banner";
		public static String interstitialID = "smartmad-interstitial";
	}

	public static class Supersonic {
		public static String appId = "supersonic-app";
		public static String appIdTest = "supersonic-test-app";
	}
}
