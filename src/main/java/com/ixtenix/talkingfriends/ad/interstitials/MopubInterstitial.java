/*
 * Adapts MoPub interstitials to the app's BaseAd lifecycle for five unit kinds, choosing the ad
 * unit ID from the kind, the tablet width and test mode. fetchAd reads ad info on a worker thread.
 * On the UI thread it then either fails TWITTER kinds that may not run, or calls setup and loads
 * with a static keyword string. setup creates the MoPubInterstitial once and also hands it to the
 * instance registered in Interstitial's provider list, so that instance's newInstance can destroy
 * it before building a replacement.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.O7AdInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MopubInterstitial extends BaseInterstitial.BaseAd implements MoPubInterstitial.InterstitialAdListener,
        BaseInterstitial.Ads {
    private static final String TAG = "MopubInterstitial";

    public static enum MopubType {
        FIRST,
        VIDEO,
        NORMAL,
        TWITTER,
        TWITTER_VIDEO
    }


    @Override
    public MopubInterstitial newInstance() {
        // Destroys the current SDK object before its replacement is built; setup stores it on the
        // registered instance even when setup ran on another one.
        if (mMopub != null)
            mMopub.destroy();

        // Because mopubKwd is static, the keywords are computed once and shared by every instance.
        if(null == mopubKwd) {
            mopubKwd = getKeywords();
        }
        
        return new MopubInterstitial(mInterstitial, mType);
    }

    private MoPubInterstitial mMopub;
    private Interstitial mInterstitial;
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();
    private volatile MopubType mType = MopubType.NORMAL;

    /**
     * Holds the comma-joined key:value keyword string; it is filled only by newInstance, so
     * fetchAd passes null until newInstance has run once.
     */
    private static String mopubKwd;

    public MopubInterstitial(Interstitial parent, MopubType type) {
        parent.super();
        mInterstitial = parent;
        mType = type;

        // Each kind is disabled when its required unit IDs are missing, and the TWITTER kinds are
        // also disabled when the ad manager forbids Twitter use. NORMAL is never disabled, and
        // only a missing FIRST setup shows a message.
        if (type == MopubType.VIDEO && !haveVideo()) {
            disable();
        } else if (type == MopubType.FIRST && !haveMoPubFirst()) {
            disable();
            mInterstitial.showMsg("DANGER, Will Robinson. INFORM AD DEV. MISSING MOPUB FIRST");
        } else if (type == MopubType.TWITTER && !haveTwitterIDs()) {
            disable();
        } else if (type == MopubType.TWITTER && !canUseTwitter()) {
            disable();
        } else if (type == MopubType.TWITTER_VIDEO && !haveTwitterVideoIDs()) {
            disable();
        } else if (type == MopubType.TWITTER_VIDEO && !canUseTwitter()) {
            disable();
        }
    }

    private boolean haveVideo() {
        return AdParams.MoPub.interstitialVideoUnitID != null
                && AdParams.MoPub.interstitialVideoUnit768x1024ID != null;
    }

    private boolean haveMoPubFirst() {
        return AdParams.MoPub.interstitialMopubFirstUnitID != null
                && AdParams.MoPub.interstitialMopubFirstUnit768x1024ID != null;
    }

    private boolean haveTwitterIDs() {
        return AdParams.MoPub.twitterInterstitialUnitID != null;
    }

    private boolean haveTwitterVideoIDs() {
        return AdParams.MoPub.twitterInterstitialVideoUnitID != null;
    }

    private boolean canUseTwitter() {
        return mInterstitial.adManagerCallback.getAdManager().canUseTwitter();
    }

    protected String getUserID() {
        return Util.getUserId(mInterstitial.adManagerCallback.getActivity());
    }

    /**
     * Maps each comma-separated ad keyword to "1", then adds version, language, Wi-Fi state and
     * package name, plus o7uid when ad info allows it. For example, keywords "a,b" yield a:1 and
     * b:1 alongside the o7 entries. A duplicate keyword keeps one entry, and HashMap iteration
     * leaves the output order unspecified.
     */
    private String getKeywords() {
        Map<String,String> kwdMap = new HashMap<String, String>();

        // An IOException here skips only the ad keywords; the o7 entries below are still added.
        try {
            Util.readFile(mInterstitial.adManagerCallback.getActivity(), "gridData");
            String vals = Util.getAdKeywords(mInterstitial.adManagerCallback.getActivity());
            if(null != vals) {
                String[] arr = vals.split(",");
                for(String keyword: arr) {
                    kwdMap.put(keyword, "1");
                }
            }
        } catch (IOException e) {
        }

        kwdMap.put("o7v", FunNetworks.getVersion());
        kwdMap.put("o7lc", Locale.getDefault().getLanguage());

        Activity activity = mInterstitial.adManagerCallback.getActivity();

        kwdMap.put("o7wifi", Util.isWifiConnected(activity) + "");
        kwdMap.put("o7appid", activity.getPackageName());

        O7AdInfo adInfo = AdManager.getAdInfo(activity);
        // o7uid is sent only when the ad info may be used, preferring its ID and falling back to
        // the stored user ID.
        if (adInfo.canUse) {
            if (adInfo.ID != null) {
                kwdMap.put("o7uid", adInfo.ID);
            } else {
                kwdMap.put("o7uid", getUserID());
            }
        }

        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String,String> entry : kwdMap.entrySet()) {
            sb.append(entry.getKey()).append(":").append(entry.getValue()).append(",");
        }

        if(sb.length() > 0) {
            sb.setLength(sb.length() - 1);//truncate the last ,
        }

        return sb.toString();
    }

    private class Helper {

        boolean isTablet() {
            // A width of 768 or more selects the 768x1024 tablet units, so 800 counts as a tablet
            // and 767 does not.
            return mInterstitial.adWidthLP >= 768;
        }

    }

    private String getMopubId() {
        String id = null;
        Helper helper = new Helper();

        switch (mType) {
        // FIRST picks a unit by width, then isInTestMode overrides it with the phone test unit,
        // even on tablets.
        case FIRST:
            id = helper.isTablet() ? AdParams.MoPub.interstitialMopubFirstUnit768x1024ID : AdParams.MoPub.interstitialMopubFirstUnitID;
            if(isInTestMode()) {
                id = AdParams.MoPub.testInterstitialUnitID;
            }
            break;

        case NORMAL:
            id = helper.isTablet() ? (mInterstitial.isTestMode() ? AdParams.MoPub.testInterstitialUnit768x1024ID :
                    AdParams.MoPub.interstitialUnit768x1024ID) :
                    (mInterstitial.isTestMode() ? AdParams.MoPub.testInterstitialUnitID: AdParams.MoPub.interstitialUnitID);
            break;

        case VIDEO:
            id = helper.isTablet() ? (mInterstitial.isTestMode() ? AdParams.MoPub.testInterstitialVideoUnit768x1024ID :
                    AdParams.MoPub.interstitialVideoUnit768x1024ID) :
                    (mInterstitial.isTestMode() ? AdParams.MoPub.testInterstitialVideoUnitID : AdParams.MoPub.interstitialVideoUnitID);
            break;

        // On tablets the TWITTER kinds fall back to the phone Twitter unit when no tablet unit is
        // set; in test mode they use the generic test units.
        case TWITTER:
            if (helper.isTablet()) {
                if (mInterstitial.isTestMode()) {
                    id = AdParams.MoPub.testInterstitialUnit768x1024ID;
                } else {
                    id = AdParams.MoPub.twitterInterstitialUnit768x1024ID != null
                            ? AdParams.MoPub.twitterInterstitialUnit768x1024ID
                            : AdParams.MoPub.twitterInterstitialUnitID;
                }
            } else {
                id = mInterstitial.isTestMode() ? AdParams.MoPub.testInterstitialUnitID: AdParams.MoPub.twitterInterstitialUnitID;
            }
            break;

        case TWITTER_VIDEO:
            if (helper.isTablet()) {
                if (mInterstitial.isTestMode()) {
                    id = AdParams.MoPub.testInterstitialVideoUnit768x1024ID;
                } else {
                    id = AdParams.MoPub.twitterInterstitialVideoUnit768x1024ID != null
                            ? AdParams.MoPub.twitterInterstitialVideoUnit768x1024ID
                            : AdParams.MoPub.twitterInterstitialVideoUnitID;
                }
            } else {
                id = mInterstitial.isTestMode() ? AdParams.MoPub.testInterstitialVideoUnitID : AdParams.MoPub.twitterInterstitialVideoUnitID;
            }
            break;
        }

        // Null when the selected AdParams field is null.
        return id;
    }

    /**
     * Synchronized and guarded by the null check, so the SDK object is made once per instance. The
     * registry key is "mopub" for NORMAL and "mopub-" plus the lower-case kind otherwise, so
     * TWITTER_VIDEO gives "mopub-twitter_video".
     */
    private synchronized void setup() {
        if(null == mMopub) {
            Activity activity = mInterstitial.adManagerCallback.getActivity();
            mMopub = new MoPubInterstitial(activity, getMopubId());

            String type = "mopub" + (MopubType.NORMAL != mType ? "-"+mType.name().toLowerCase(Locale.US) : "");
            MopubInterstitial instance = (MopubInterstitial) Interstitial.getAdProviderList().get(type);
            instance.mMopub = mMopub;

            mMopub.setInterstitialAdListener(this);
        }
    }

    @Override
    public void fetchAd() {
        // Ad info is read off the UI thread, and the SDK calls are posted back to the UI thread
        // with runOnUiThread.
        new Thread( new Runnable() {
            @Override
            public void run() {
                final O7AdInfo o7AdInfo = AdManager.getAdInfo(mInterstitial.adManagerCallback.getActivity());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // TWITTER kinds fail with code 3 when canUseTwitter is false or
                        // o7AdInfo.isLAT is true, without creating the SDK object.
                        if ((mType == MopubType.TWITTER || mType == MopubType.TWITTER_VIDEO) && (!canUseTwitter() || o7AdInfo.isLAT)) {
                            adFailed(3);
                        } else {
                            setup();
                            mMopub.setKeywords(mopubKwd);
                            mMopub.load();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean showAd() {
        // mMopub is set only by setup, so nothing is shown before a fetch; adShown is bumped only
        // when the ad is ready, which lets the first ready call through.
        if(null != mMopub) {
            if(mMopub.isReady() && adShown++ <= 0) {
                mMopub.show();
                mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "mopub");
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean haveAd() {
        return null != mMopub && mMopub.isReady() && adShown <= 0;
    }

    @Override
    public String getName() {
        // Adds the same suffix as the registry key in setup, so VIDEO appends "-video" and NORMAL
        // adds nothing.
        return super.getName() + (MopubType.NORMAL != mType ? "-"+mType.name().toLowerCase(Locale.US) : "");
    }

    //MoPub Interstitial Listener
    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        adLoaded();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // NO_FILL maps to failure code 1 and every other error to 3.
        adFailed(errorCode == MoPubErrorCode.NO_FILL ? 1 : 3);
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        logClickedEvent();
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        logClosedEvent();
    }
}
