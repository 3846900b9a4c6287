/*
 * Waits under the watchdog's lock for playback to start within the configured seconds. On timeout
 * it logs what was being played and calls the activity's onPlaybackTimeout.
 */
package o7.org.nexage.sourcekit.vast.activity;

import java.util.concurrent.TimeUnit;

class WatchDogThread extends Thread
{

	public void run()
	{
		watchDog.lock.lock();
		try {
			// The signal is sent while holding the lock. The await below releases the lock while
			// it waits, which lets playbackStarted be signalled.
			watchDog.watchDogStarted.signal();
			if(!watchDog.playbackStarted.await(O7VASTActivity2.config.settings.watchDogLimitSeconds, TimeUnit.SECONDS)) {
				final StringBuilder builder = new StringBuilder("watch dog timeout trying to play ");
				builder.append(watchDog.activity.currentPlayback.isAd ? "an ad" : (
						(watchDog.activity.currentPlayback.video == null || watchDog.activity.currentPlayback.video.title == null) ? "an unknown video" : watchDog.activity.currentPlayback.video.title
					));
				O7VASTActivity2.log(builder.toString());
				watchDog.activity.onPlaybackTimeout();
			}
		} catch (InterruptedException ex) {} finally {
				watchDog.lock.unlock();
			}
	}

	WatchDogThread(O7VASTActivity2.PlayWatchDog watchDog)
	{
		this.watchDog = watchDog;
	}

	final O7VASTActivity2.PlayWatchDog watchDog;
}
