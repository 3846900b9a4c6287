package o7.org.nexage.sourcekit.vast.activity;

class O7VASTActivity2$5
	implements Runnable
{

	public void run()
	{
		// Shows the primary and secondary containers together.
		activity.primaryContainer.show();
		activity.secondaryContainer.show();
		if(activity.overlayMode)
		{
		}
	}

	O7VASTActivity2$5(O7VASTActivity2 o7vastactivity2)
	{
		super();
		activity = o7vastactivity2;
	}

	final O7VASTActivity2 activity;
}
