/*
 * Clip provider for server-to-server video ads. playClip runs the ad template's JavaScript through
 * S2SProtocol and then blocks until a VAST listener signals ready or error, or until the load
 * timeout runs out. Ready listeners queue the ad instance on pendingClips. showNextClip takes the
 * oldest queued instance and starts its activity, and cleanUp empties the queue and releases each
 * instance's JS interface. Every access to pendingClips synchronizes on the queue itself, because
 * listener classes also offer to it. fetchUrl is a static helper that requests a link and follows
 * its redirects by recursion.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;
import android.content.Intent;

import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.S2SProtocol;
import com.ixtenix.talkingfriends.ad.S2STemplate;
import com.ixtenix.talkingfriends.ad.S2SVideoManager;
import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;
import com.ixtenix.talkingfriends.ad.video.Comm;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import o7.org.nexage.sourcekit.util.VASTLog;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class S2SClips extends ClipProvider implements S2SProtocol.JSCallback {

    /**
     * Callbacks an ad instance exposes to this provider. Queued clips are held under this type,
     * and this class uses their activity class and JS cleanup.
     */
    public interface LocalCommIF extends Comm.CommIF {
        void cleanUpJSInterface();
        void runDelayedClosingRoutine();
        float getAspectRatio();
        Class getActivityClass();
        String getAdId();
        int getAdType();
        String getInstanceId();
    }

    private static final String TAG = S2SClips.class.getName();

    /**
     * Deepest redirect hop fetchUrl will request. Depths 0 through 10 go out, so a chain makes at
     * most eleven requests.
     */
    private static final int MAX_REDIRECTS = 10;

    private String clipId;

    /**
     * Stays null if the template cannot be made in the constructor, and playClip passes it on as
     * it is.
     */
    private S2STemplate template;
    
    String templateId;
    String params;
    boolean rewarded = true;
    
    int videoType;

    /**
     * FIFO of ad instances that reported ready and are waiting to be shown, guarded by its own
     * monitor.
     */
    Queue<LocalCommIF> pendingClips = new LinkedList<LocalCommIF>();
    
    public void setIsRewarded(boolean rewarded) {
        this.rewarded = rewarded;
    }

    static Activity getActivity() {
        return AdManager.getAdManagerCallback().getActivity();
    }
    
    private static AdManager getAdManager() {
        return AdManager.getAdManagerCallback().getAdManager();
    }

    public S2SClips(String clipId, String templateId, String params) {
        // The video type defaults to VAST.
        this(clipId, templateId, params, BaseInterstitial.VIDEO_TYPE_VAST);
    }

    public S2SClips(String clipId, String templateId, String params, int videoType) {
        this.clipId = clipId;
        this.params = params;
        this.templateId = templateId;
        this.videoType = videoType;

        // VAST logging is set to verbose only when the ad manager is in debug mode.
        if (getAdManager().isInDebugMode()) {
            VASTLog.setLoggingLevel(VASTLog.LOG_LEVEL.verbose);
        }

        try {
            template = S2STemplate.makeS2STemplate("clip", clipId, templateId);
        } catch (IOException e) {
            // Can't do anything about it
        }
    }

    @Override
    public final String getName() {
        return "S2SClips-" + clipId;
    }

    @Override
    public final String getTrackingId() {
        return getId();
    }

    @Override
    public final String getId() {
        return "s2s:" + clipId;
    }

    @Override
    public final boolean hasPendingClips() {
        synchronized (pendingClips) {
            return !pendingClips.isEmpty();
        }
    }

    @Override
    public final boolean showNextClip() {
        LocalCommIF clip = pollClip();

        if (clip == null) {
            return false;
        } else {
            Intent intent = new Intent(getActivity(), clip.getActivityClass());
            // The instance travels only as the decimal string of its hash code, not as the object
            // itself.
            intent.putExtra("adInstance", "" + clip.hashCode());
            getActivity().startActivity(intent);

            // onClipShown runs only after an activity has actually been started.
            onClipShown();
            
            return true;
        }
    }

    private LocalCommIF pollClip() {
        synchronized (pendingClips) {
            return pendingClips.poll();
        }
    }

    @Override
    public void cleanUp() {
        synchronized (pendingClips) {
            // The queue is drained under its lock, and each removed instance releases its JS
            // interface.
            while (true) {
                LocalCommIF clip = pendingClips.poll();
                if (clip == null) {
                    break;
                }
                clip.cleanUpJSInterface();
            }
        }
    }

    /**
     * Sends a GET for link. For a 3xx response with a Location header, it recurses on that
     * location with nRedirect one higher. The chain stops at a depth past MAX_REDIRECTS, at a null
     * link, or at a link already in visited, which ends loops such as A to B to A. The response
     * body is never read, and any exception ends the chain.
     */
    static void fetchUrl(String link, int nRedirect, String userAgent, Set<String> visited) {
        if (nRedirect > MAX_REDIRECTS) {
            return;
        }

        if (link == null) {
            return;
        }

        if (!visited.add(link)) {
            return;
        }

        // Braces are percent-encoded because HttpGet builds a java.net.URI, which rejects them;
        // "{x}" becomes "%7Bx%7D".
        link = link.replaceAll("\\{", "%7B");
        link = link.replaceAll("\\}", "%7D");
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpParams params = httpClient.getParams();
            params.setParameter(ClientPNames.HANDLE_REDIRECTS, true);

            if (userAgent != null) {
                params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
            }

            HttpUriRequest httpRequest = new HttpGet(link);
            httpRequest.setHeader("Accept-Encoding", "gzip");
            HttpResponse response = httpClient.execute(httpRequest);
            StatusLine statusLine = response.getStatusLine();

            if (statusLine.getStatusCode() >= 300 && statusLine.getStatusCode() < 400) {
                Header locationHeader = response.getFirstHeader("Location");
                if (locationHeader != null) {
                    String location = locationHeader.getValue();
                    if (location != null) {
                        fetchUrl(location, nRedirect + 1, userAgent, visited);
                    }
                }
            }

        } catch (Exception e) {
        } finally {
            // Every call makes its own client, so each one shuts down its own connection manager,
            // recursive calls included.
            httpClient.getConnectionManager().shutdown();
        }

    }

    @Override
    public final boolean playClip() {
        // A clip that is already queued counts as success, and no further clip is loaded.
        if (hasPendingClips()) {
            return true;
        }

        long now = System.currentTimeMillis();
        // Loading the template uses up part of loadTimeout, and tmLeft is the time left for the
        // JS. Example: a 5000 ms timeout and a 1200 ms template load leave 3800 ms to wait.
        String jsContent = S2SVideoManager.getTemplateContent(loadTimeout, template);
        if (jsContent == null) {
            return false;
        }

        long tmLeft = loadTimeout - (System.currentTimeMillis() - now);

        if (tmLeft <= 0) {
            return false;
        }

        ReadyFlag readyFlag = new ReadyFlag(this);
        Lock lock = new ReentrantLock();
        Condition condition = lock.newCondition();
        ExecContext ctx = new ExecContext(this, this, readyFlag, lock, condition);
        boolean showAd = false;
        // The lock is held across execJS, so a listener on another thread cannot signal until
        // await releases the lock, and the signal is not missed.
        lock.lock();
        try {
            S2SProtocol.execJS(getActivity(), jsContent, ctx);
            // Wait until the VAST player reports ready or error, or the time runs out
            if (condition.await(tmLeft, TimeUnit.MILLISECONDS)) {
                // await returning true only means a signal came. The flag tells ready from error,
                // because the error path leaves it false.
                if (readyFlag.ready) {
                    showAd = true;
                }
            }
        } catch (InterruptedException e) {
        } finally {
            lock.unlock();
        }
        return showAd;
    }

    @Override
    public int getAdWidth() {
        // Clips have no ad size of their own, so both size getters always throw.
        throw new RuntimeException("Not applicable to clips.");
    }

    @Override
    public int getAdHeight() {
        throw new RuntimeException("Not applicable to clips.");
    }

    @Override
    public int getScreenWidth() {
        // The screen size comes from the AdManager's LP getters. CreateInterstitialTask multiplies
        // it by getDPI to size the interstitial.
        return getAdManager().getScreenWidthLP();
    }

    @Override
    public int getScreenHeight() {
        return getAdManager().getScreenHeightLP();
    }

    @Override
    public float getDPI() {
        return getAdManager().getDPI();
    }
}
