/*
 * Fills the interstitial's provider table. The base constructor calls setupProviders(), which
 * builds the Chartboost and Leadbolt managers and then registers 22 provider objects, each under
 * its own key. Several keys share one class and differ by a type or flag: three AdmobInterstitial,
 * four MillennialmediaInterstitial, five MopubInterstitial and two InmobiInterstitial.
 * onNewIntent() adds a Leadbolt step after the base has handled the intent.
 */
package com.ixtenix.talkingfriends.ad;

import com.ixtenix.talkingfriends.ad.interstitials.AdmobInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.ApplifierInterstitials;
import com.ixtenix.talkingfriends.ad.interstitials.ApplovinInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.ChartboostInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.ChartboostInterstitialManager;
import com.ixtenix.talkingfriends.ad.interstitials.FacebookInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.InmobiInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.IqzoneInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.LeadboltInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.LeadboltInterstitialManager;
import com.ixtenix.talkingfriends.ad.interstitials.MillennialmediaInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.MopubInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.SmartmadInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.SupersonicInterstitial;

/**
 * The app's interstitial: every ad network registered under its lower-case key.
 */
public class Interstitial extends BaseInterstitial {

	// No initialisers: BaseInterstitial's constructor sets these through setupProviders().
	public ChartboostInterstitialManager cbManager;
	public LeadboltInterstitialManager lbManager;

	/**
	 * Because setupProviders() runs inside this super call, Interstitial has no constructor work
	 * of its own. Anything the override needs must already be set up by the base.
	 */
	public Interstitial(BaseAdManager.AdManagerCallback adManagerCallback) {
		super(adManagerCallback);
	}

	@Override
	public void setupProviders() {
		// Called before any puts, so the base does its own setup before the networks below are
		// added.
		super.setupProviders();
		// The two managers are assigned before any provider is built, so both fields are already
		// set on this object when each provider's constructor receives it.
		cbManager = new ChartboostInterstitialManager(this);
		lbManager = new LeadboltInterstitialManager(this);
		adProviders.put("admob", new AdmobInterstitial(this, AdmobInterstitial.AdMobType.ADMOB));
		adProviders.put("admob-adx", new AdmobInterstitial(this, AdmobInterstitial.AdMobType.ADX));
		adProviders.put("admob-adx-2nd", new AdmobInterstitial(this, AdmobInterstitial.AdMobType.ADX_2ND));
		adProviders.put("applifier", new ApplifierInterstitials(this));
		adProviders.put("applovin", new ApplovinInterstitial(this));
		adProviders.put("chartboost", new ChartboostInterstitial(this));
		adProviders.put("facebook", new FacebookInterstitial(this));
		// The same class gives two providers: the flag is false for "inmobi" and true for
		// "inmobi-13plus".
		adProviders.put("inmobi", new InmobiInterstitial(this, false));
		adProviders.put("inmobi-13plus", new InmobiInterstitial(this, true));
		adProviders.put("iqzone", new IqzoneInterstitial(this));
		adProviders.put("leadbolt", new LeadboltInterstitial(this));
		adProviders.put("millenialmedia", new MillennialmediaInterstitial(this, MillennialmediaInterstitial.MMType.MMEDIA));
		adProviders.put("millenialmedia-premium", new MillennialmediaInterstitial(this, MillennialmediaInterstitial.MMType.MMEDIA_PREMIUM));
		// Both Nexage keys use MillennialmediaInterstitial, so four keys map to that one class.
		adProviders.put("nexage", new MillennialmediaInterstitial(this, MillennialmediaInterstitial.MMType.NEXAGE));
		adProviders.put("nexage-rtb", new MillennialmediaInterstitial(this, MillennialmediaInterstitial.MMType.NEXAGE_RTB));
		// The five MoPub keys differ only in the MopubType they pass.
		adProviders.put("mopub", new MopubInterstitial(this, MopubInterstitial.MopubType.NORMAL));
		adProviders.put("mopub-first", new MopubInterstitial(this, MopubInterstitial.MopubType.FIRST));
		adProviders.put("mopub-video", new MopubInterstitial(this, MopubInterstitial.MopubType.VIDEO));
		adProviders.put("mopub-twitter", new MopubInterstitial(this, MopubInterstitial.MopubType.TWITTER));
		adProviders.put("mopub-twitter_video", new MopubInterstitial(this, MopubInterstitial.MopubType.TWITTER_VIDEO));
		adProviders.put("smartmad", new SmartmadInterstitial(this));
		adProviders.put("supersonic", new SupersonicInterstitial(this));
	}

	@Override
	public void onNewIntent() {
		super.onNewIntent();
		// Only the Leadbolt manager hears of the new intent here, and only once haveInterstitials
		// is true.
		if (haveInterstitials) {
			lbManager.onNewIntent();
		}
	}
}
