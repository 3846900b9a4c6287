/*
 * Holds tracking state (index, recorded points and the activity's play watchdog, captured at
 * construction), and on each run posts a new TrackingStep built on this task to the activity's
 * handler.
 */
package o7.org.nexage.sourcekit.vast.activity;

import java.util.LinkedList;

class TrackingTask implements Runnable
{

	TrackingTask(O7VASTActivity2 activity)
	{
		this.activity = activity;
		monitor = activity.playWatchDog;
		trackedPoints = new LinkedList<>();
	}

	public void run()
	{
		activity.handler.post(new TrackingStep(this));
	}

	private static final int MAX_VIDEO_TRACKING_POINTS = 20;
	int trackingIndex;
	O7VASTActivity2.PlayWatchDog monitor;
	LinkedList<Integer> trackedPoints;
	final O7VASTActivity2 activity;

}
