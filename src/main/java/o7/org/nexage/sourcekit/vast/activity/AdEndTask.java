/*
 * Restores the screen mode that was in place before the ad, when ads are forced full screen, then
 * tells the activity that ad mode has ended.
 */
package o7.org.nexage.sourcekit.vast.activity;

class AdEndTask
	implements Runnable
{

	public void run()
	{
		if(O7VASTActivity2.config.settings.forceAdsToFullScreen && !activity.fullScreenBeforeAd)
			activity.toggleFullScreen();
		activity.adPlaying = false;
		activity.onAdModeChanged(false);

	}

	AdEndTask(O7VASTActivity2 activity)
	{
		this.activity = activity;
	}

	final O7VASTActivity2 activity;
}
