/*
 * Wraps a call to ExecContext.loadUrl for one context and URL in a Runnable, so the call happens
 * wherever the task is run.
 */
package com.ixtenix.talkingfriends.clips;

class LoadUrlTask implements Runnable {
    final ExecContext context;
    final String url;
    
    LoadUrlTask(ExecContext context, String url) {
        this.context = context;
        this.url = url;
    }
    
    @Override
    public void run() {
        ExecContext.loadUrl(context, url);
    }
}
