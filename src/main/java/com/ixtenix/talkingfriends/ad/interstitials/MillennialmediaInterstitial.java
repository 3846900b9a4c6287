/*
 * Adapts the Millennial Media SDK interstitial to the app's BaseAd lifecycle for four placements,
 * two Millennial and two Nexage. fetchAd initializes the SDK, picks a placement ID from the type
 * and test mode, and starts a load with this object as listener. The SDK callbacks then report
 * back through adLoaded, adFailed and the click and close loggers. showAd and haveAd read the SDK
 * object that fetchAd creates, so fetchAd must run first.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.millennialmedia.AppInfo;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMLog;
import com.millennialmedia.MMSDK;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.Interstitial;

public class MillennialmediaInterstitial extends BaseInterstitial.BaseAd implements InterstitialAd.InterstitialListener,
        BaseInterstitial.Ads {
    private static final String TAG = "MillennialmediaInterstitial";

    /**
     * Each constant carries a placement ID, the Nexage DCN passed to the SDK as site ID (null for
     * the Millennial types), and the name that getName reports.
     */
    public static enum MMType {
        MMEDIA(AdParams.MillennialMedia.interstitialID, null, "MMAds"),
        MMEDIA_PREMIUM(AdParams.MillennialMedia.interstitialIDPremium, null, "MMAds-premium"),
        NEXAGE(AdParams.Nexage.interstitialPosition, AdParams.Nexage.DCN, "NexageAds"),
        NEXAGE_RTB(AdParams.Nexage.interstitialRTBPosition, AdParams.Nexage.DCN, "NexageAds-RTB");

        private String id;
        private String nexageDCN;
        private String analyticsName;

        private MMType(String id, String nexageDCN, String analyticsName) {
            this.id = id;
            this.nexageDCN = nexageDCN;
            this.analyticsName = analyticsName;
        }
    }

    @Override
    public MillennialmediaInterstitial newInstance() {
        // Returns a fresh adapter for the same parent and type; its SDK instance stays unset until
        // its own fetchAd runs.
        return new MillennialmediaInterstitial(mInterstitial, type);
    }

    private Interstitial mInterstitial;
    private final MMType type;
    InterstitialAd interstitial;

    public MillennialmediaInterstitial(Interstitial parent, MMType type) {
        parent.super();
        mInterstitial = parent;
        this.type = type;

        // A premium placement with no configured premium ID is disabled at construction; no other
        // type is disabled here.
        if(MMType.MMEDIA_PREMIUM == type && !havePremium()) {
            disable();
        }
    }

    private boolean havePremium() {
        return AdParams.MillennialMedia.interstitialIDPremium != null;
    }


    private String getId() {
        String id;
        // In test mode the Nexage types put a "test_" prefix on their own position, so a position
        // "p" becomes "test_p", while the Millennial types switch to the shared test interstitial
        // ID.
        if(MMType.MMEDIA != type && MMType.MMEDIA_PREMIUM != type) {
            id = mInterstitial.isTestMode() ? "test_" + type.id : type.id;
        } else {
            id = mInterstitial.isTestMode() ? AdParams.MillennialMedia.testInterstitialID : type.id;
        }
        return id;
    }

    @Override
    public void fetchAd() {
        try {
            MMSDK.initialize( mInterstitial.adManagerCallback.getActivity() );
            // The site ID is the type's DCN, which is null for the Millennial types, and the COPPA
            // flag follows the ad manager's useCMAds value.
            MMSDK.setAppInfo(new AppInfo().setSiteId(type.nexageDCN)
                    .setCoppa(AdManager.getAdManagerCallback().getAdManager().useCMAds()));


            String id = getId();

            if (mInterstitial.adManagerCallback.getAdManager().isInDebugMode()) {
                MMLog.setLogLevel(2);
            } else {
                MMLog.setLogLevel(5);
            }

            // Each fetch replaces any earlier SDK instance, and the listener is set before load so
            // the load callbacks reach this object.
            interstitial = InterstitialAd.createInstance(id);
            interstitial.setListener( this );
            interstitial.load(mInterstitial.adManagerCallback.getActivity(),  null);

        } catch (Exception ex) {
            // Any exception during setup, including one from SDK initialization, is reported as
            // failure code 3.
            adFailed(3);
        }
    }

    @Override
    public boolean showAd() {
        // isReady is checked first, so adShown is bumped only when an ad is ready; with adShown at
        // 0 the first call passes and leaves it at 1, which blocks later calls. If show throws
        // MMException, the counter stays bumped and false is returned.
        if( interstitial.isReady() && adShown++ <= 0 ) {
            try {
                interstitial.show( mInterstitial.adManagerCallback.getActivity() );
                mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "millennialmedia");
                return true;
            } catch (MMException e) {
            }
        }
        return false;
    }

    @Override
    public boolean haveAd() {
        // Relies on fetchAd having created interstitial; unlike showAd, it reads adShown without
        // changing it.
        return interstitial.isReady() && adShown <= 0;
    }

    @Override
    public String getName() {
        return type.analyticsName;
    }


    // Interstitial Listener

    //Notification that the interstitial ad has loaded.
    @Override
    public void onLoaded( InterstitialAd ad ) {
        adLoaded();
    }

    //Error status for the request that was made to load the interstitial ad.
    @Override
    public void onLoadFailed( InterstitialAd ad, InterstitialAd.InterstitialErrorStatus status ) {
        // SDK error code 5 maps to 1 and any other code to 3.
        adFailed(status.getErrorCode() == 5 ? 1 : 3);
    }

    //Notification that an interstitial placement's ad has been shown.
    @Override
    public void onShown( InterstitialAd ad ) {
    }

    //Notification that an interstitial placement failed to show.
    @Override
    public void onShowFailed( InterstitialAd ad, InterstitialAd.InterstitialErrorStatus status ) {
    }

    //Notification that an interstitial placement has been dismissed.
    @Override
    public void onClosed( InterstitialAd ad ) {
        logClosedEvent();
    }

    //Notification that an interstitial placement has been clicked.
    @Override
    public void onClicked( InterstitialAd ad ) {
        logClickedEvent();
    }

    //Notification that an interstitial placement has expired.
    @Override
    public void onExpired( InterstitialAd ad ) {
    }

    @Override
    public void onAdLeftApplication(InterstitialAd ad) {}
}
