/*
 * Hides both the primary and the secondary containers of the activity.
 */
package o7.org.nexage.sourcekit.vast.activity;

class HidePanelsTask
	implements Runnable
{

	public void run()
	{
		activity.primaryContainer.hide();
		activity.secondaryContainer.hide();
	}

	HidePanelsTask(O7VASTActivity2 activity)
	{
		this.activity = activity;
	}

	final O7VASTActivity2 activity;
}
