/*
 * Builds the MRAID interstitial for one ad from its HTML and stores it on the shared ExecContext.
 * A single InterstitialListener is passed in as both the interstitial listener and the
 * native-feature listener. When the width and height texts parse to positive integers, the
 * interstitial is also sized to the largest box that fits the screen at the ad's aspect ratio,
 * multiplied by the DPI factor. Otherwise the interstitial keeps its default size.
 */
package com.ixtenix.talkingfriends.clips;

import android.graphics.Color;

import com.ixtenix.talkingfriends.ad.S2SAdProvider;

import o7.org.nexage.sourcekit.mraid.MRAIDInterstitial;

class CreateInterstitialTask implements Runnable {
    final ExecContext context;
    final String html;
    final String widthText, heightText;

    
    CreateInterstitialTask(ExecContext context, String html, String widthText, String heightText) {
        this.context = context;
        this.html = html;
        this.widthText = widthText;
        this.heightText = heightText;
    }
    
    @Override
    public void run() {
        // One instance serves both callback roles, so the feature provider and the interstitial
        // work from the same context.
        InterstitialListener listener = new InterstitialListener(context);
        context.interstitial = new MRAIDInterstitial(context.instanceData.adActivity.getContext(), "http://localhost/",
                html, S2SAdProvider.SUPPORTED_NATIVE_FEATURES, listener, listener, null);
        context.interstitial.enableDelayedClosing();
        context.interstitial.setRootColour(Color.BLACK);
        
        context.interstitial.setFingerPrint(context.instanceData.getFingerprint());
        
        try {
            // Text that is not a number throws here and is caught below, which leaves the size
            // unset.
            int w = Integer.parseInt(widthText);
            int h = Integer.parseInt(heightText);

            if (w > 0 && h > 0) {
                // Scale the ad to fit the screen while keeping its aspect ratio
                float scale = (float) context.clips.getScreenWidth() / w;
                float heightScale = (float) context.clips.getScreenHeight() / h;
                // Example: a 320x480 ad on a 360x640 screen gives a width scale of 1.125 and a
                // height scale of about 1.33. The smaller scale, 1.125, is kept, giving 360x540,
                // which fits on both axes.
                if (scale > heightScale) {
                    scale = heightScale;
                }
                context.interstitial.setWidth((int) (w * scale * context.clips.getDPI()));
                context.interstitial.setHeight((int) (h * scale * context.clips.getDPI()));
            }
        } catch (Throwable t) {
        }

    }
}
