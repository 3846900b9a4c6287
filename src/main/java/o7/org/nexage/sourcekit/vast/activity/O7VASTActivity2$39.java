package o7.org.nexage.sourcekit.vast.activity;

import java.util.LinkedList;

class O7VASTActivity2$39 implements Runnable
{

	O7VASTActivity2$39(O7VASTActivity2 o7vastactivity2)
	{
		super();
		activity = o7vastactivity2;
		monitor = activity.playWatchDog;
		trackedPoints = new LinkedList<>();
	}

	public void run()
	{
		// run only posts the tracking step to activity.handler, so it executes on that handler's
		// thread.
		activity.handler.post(new O7VASTActivity2$39$1(this));
	}

	private static final int MAX_VIDEO_TRACKING_POINTS = 20;
	int trackingIndex;
	O7VASTActivity2.PlayWatchDog monitor;
	LinkedList<Integer> trackedPoints;
	final O7VASTActivity2 activity;

}
