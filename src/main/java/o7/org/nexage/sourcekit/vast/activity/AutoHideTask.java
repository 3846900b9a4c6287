/*
 * Hides the activity's primary container on the UI thread, unless the activity reports that it is
 * shutting down.
 */
package o7.org.nexage.sourcekit.vast.activity;

class AutoHideTask
	implements Runnable
{

	public void run()
	{
		O7VASTActivity2.RelContainer container = activity.primaryContainer;
		if(!container.activity.isShuttingDown())
			container.activity.runOnUiThread(new HideContainerTask(container));
	}

	AutoHideTask(O7VASTActivity2 activity)
	{
		this.activity = activity;
	}

	final O7VASTActivity2 activity;
}
