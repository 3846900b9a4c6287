package o7.org.nexage.sourcekit.vast.activity;

class O7VASTActivity2$6
	implements Runnable
{

	public void run()
	{
		// Hides the primary and secondary containers together.
		activity.primaryContainer.hide();
		activity.secondaryContainer.hide();
		if(activity.overlayMode)
		{
		}
	}

	O7VASTActivity2$6(O7VASTActivity2 o7vastactivity2)
	{
		super();
		activity = o7vastactivity2;
	}

	final O7VASTActivity2 activity;
}
