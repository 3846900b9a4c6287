/*
 * Shows both the primary and the secondary containers of the activity.
 */
package o7.org.nexage.sourcekit.vast.activity;

class ShowPanelsTask
	implements Runnable
{

	public void run()
	{
		activity.primaryContainer.show();
		activity.secondaryContainer.show();
	}

	ShowPanelsTask(O7VASTActivity2 activity)
	{
		this.activity = activity;
	}

	final O7VASTActivity2 activity;
}
