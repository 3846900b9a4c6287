package o7.org.nexage.sourcekit.vast.activity;

class O7VASTActivity2$33
	implements Runnable
{

	public void run()
	{
		// 0 is VISIBLE and 8 is GONE: only the ready view remains shown.
		activity.readyView.setVisibility(0);
		activity.loadingView.setVisibility(8);
		activity.errorView.setVisibility(8);
		activity.stateListener.onReady();
		activity.controlsContainer.show();
	}

	O7VASTActivity2$33(O7VASTActivity2 o7vastactivity2)
	{
		super();
		activity = o7vastactivity2;
	}

	final O7VASTActivity2 activity;
}
