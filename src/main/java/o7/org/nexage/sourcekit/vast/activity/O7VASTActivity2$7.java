package o7.org.nexage.sourcekit.vast.activity;

class O7VASTActivity2$7
	implements Runnable
{

	public void run()
	{
		O7VASTActivity2.RelContainer container = activity.primaryContainer;
		// Skipped while shutting down; otherwise the container task runs on the UI thread.
		if(!container.activity.isShuttingDown())
			container.activity.runOnUiThread(new O7VASTActivity2$RelContainer$5(container));
	}

	O7VASTActivity2$7(O7VASTActivity2 o7vastactivity2)
	{
		super();
		activity = o7vastactivity2;
	}

	final O7VASTActivity2 activity;
}
