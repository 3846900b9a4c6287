package com.ixtenix.talkingfriends.clips;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;

import com.ixtenix.talkingfriends.ad.S2SProtocol;
import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;
import com.ixtenix.talkingfriends.ad.video.Comm;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import o7.org.nexage.sourcekit.mraid.MRAIDInterstitial;
import o7.org.nexage.sourcekit.vast.VASTPlayer;
import o7.org.nexage.sourcekit.vast.activity.O7VASTActivity2;

/**
 * What one run of a template script works with. Its public methods are the natives the script
 * sees as "o7"; its instance data is the clip that is queued, registered with Comm under the key
 * showNextClip sends.
 */
public class ExecContext {
    final S2SClips clips;
    final S2SProtocol.JSCallback callback;
    final ReadyFlag readyFlag;
    final Lock lock;
    final Condition condition;
    public final InstanceData instanceData;
    MRAIDInterstitial interstitial;
    private Activity activity;
    private S2SProtocol.Script script;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * The clip the player activity reaches through Comm.
     */
    public static class InstanceData implements S2SClips.LocalCommIF {
        final ExecContext context;
        public VASTPlayer vastPlayer;
        Comm.O7VideoAdActivityInterface adActivity;
        Class activityClass = O7VASTActivity2.class;
        String clickUrl;
        String adParams;
        String mediaFile;
        float aspectRatio;
        int skippableAfterSeconds;

        InstanceData(ExecContext context) {
            this.context = context;
        }

        @Override
        public VASTPlayer getVastPlayer() {
            return vastPlayer;
        }

        @Override
        public void execJS(String js) {
            if (context.script != null) {
                context.script.eval(js);
            }
        }

        @Override
        public void setTarget(Comm.O7VideoAdActivityInterface target) {
            adActivity = target;
        }

        @Override
        public int getFingerprint() {
            return BaseInterstitial.getFingerPrint(context.clips.getId());
        }

        @Override
        public void cleanUpJSInterface() {
            context.unregister();
        }

        /**
         * The end card stays over the player until the player is gone; then it is dismissed and
         * the instance is released.
         */
        @Override
        public void runDelayedClosingRoutine() {
            final MRAIDInterstitial i = context.interstitial;
            if (i != null) {
                context.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        i.closeDelayed();
                    }
                });
            }
            context.unregister();
        }

        @Override
        public float getAspectRatio() {
            return aspectRatio;
        }

        @Override
        public Class getActivityClass() {
            return activityClass;
        }

        @Override
        public String getAdId() {
            return adParams;
        }

        @Override
        public int getAdType() {
            return skippableAfterSeconds;
        }

        @Override
        public String getInstanceId() {
            return mediaFile;
        }
    }

    ExecContext(S2SClips clips, S2SProtocol.JSCallback callback, ReadyFlag readyFlag, Lock lock, Condition condition) {
        this.clips = clips;
        this.callback = callback;
        this.readyFlag = readyFlag;
        this.lock = lock;
        this.condition = condition;
        instanceData = new InstanceData(this);
        Comm.register(String.valueOf(instanceData.hashCode()), instanceData);
    }

    /** Called by S2SProtocol.execJS before the script runs. */
    public void start(Activity activity, S2SProtocol.Script script) {
        this.activity = activity;
        this.script = script;
    }

    /** Drops the instance from Comm and ends its script. */
    void unregister() {
        Comm.unregister(String.valueOf(instanceData.hashCode()));
        if (script != null) {
            script.close();
        }
    }

    static void loadUrl(ExecContext context, String url) {
        if (context.interstitial != null) {
            context.interstitial.webView.loadUrl(url);
        }
    }

    /** Loads url fresh from the server, not from the cache. */
    static void reload(ExecContext context, String url) {
        if (context.interstitial != null) {
            context.interstitial.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            context.interstitial.webView.loadUrl(url);
        }
    }

    // Natives of the template script.

    /** Loads the clip's VAST from url; the VPAID clip type fills the instance data when ready. */
    public void loadVAST(String url) {
        newPlayer().loadVideoWithUrl(url);
    }

    public void loadVASTData(String xml) {
        newPlayer().loadVideoWithData(xml);
    }

    private VASTPlayer newPlayer() {
        VASTPlayer.VASTPlayerListener listener = clips.videoType == BaseInterstitial.VIDEO_TYPE_VPAID
                ? new VastReadyListener(this) : new VastListener(this);
        instanceData.vastPlayer = new VASTPlayer(activity, listener);
        return instanceData.vastPlayer;
    }

    /** Puts an MRAID interstitial with html over the player; sizes are numbers as text. */
    public void createInterstitial(String html, String width, String height) {
        uiHandler.post(new CreateInterstitialTask(this, html, width, height));
    }

    public void loadUrl(String url) {
        uiHandler.post(new LoadUrlTask(this, url));
    }

    public void reload(String url) {
        uiHandler.post(new ReloadTask(this, url));
    }

    public void setClickUrl(String url) {
        instanceData.clickUrl = url;
    }

    /** Seconds after which the VPAID player lets the clip be closed (0: when the clip says). */
    public void setSkippableAfter(int seconds) {
        instanceData.skippableAfterSeconds = seconds;
    }

    /** The clip's parameters from the provider name (its last part). */
    public String getParams() {
        return clips.params;
    }

    public int getAdWidth() {
        return callback.getAdWidth();
    }

    public int getAdHeight() {
        return callback.getAdHeight();
    }

    public int getScreenWidth() {
        return callback.getScreenWidth();
    }

    public int getScreenHeight() {
        return callback.getScreenHeight();
    }

    public float getDPI() {
        return callback.getDPI();
    }
}
