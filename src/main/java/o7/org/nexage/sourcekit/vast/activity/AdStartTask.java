/*
 * Enters ad mode. When ads are forced full screen, it saves the current full-screen state in
 * fullScreenBeforeAd for AdEndTask to restore.
 */
package o7.org.nexage.sourcekit.vast.activity;

class AdStartTask
	implements Runnable
{

	public void run()
	{
		if(O7VASTActivity2.config.settings.forceAdsToFullScreen)
		{
			activity.fullScreenBeforeAd = activity.fullScreen;
			if(!activity.fullScreen)
				activity.toggleFullScreen();
		}
		activity.adPlaying = true;
		activity.onAdModeChanged(true);
	}

	AdStartTask(O7VASTActivity2 activity)
	{
		this.activity = activity;
	}

	final O7VASTActivity2 activity;
}
