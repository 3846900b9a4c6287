/*
 * Wraps a call to ExecContext.reload for one context and URL in a Runnable, so the call happens
 * wherever the task is run.
 */
package com.ixtenix.talkingfriends.clips;

class ReloadTask implements Runnable {
    final ExecContext context;
    final String url;
    
    ReloadTask(ExecContext context, String url) {
        this.context = context;
        this.url = url;
    }
    
    @Override
    public void run() {
        ExecContext.reload(context, url);
    }
}
