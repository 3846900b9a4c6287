package o7.org.nexage.sourcekit.vast.activity;

class O7VASTActivity2$RelContainer$5
	implements Runnable
{

	public void run()
	{
		// 8 is GONE: the container hides and counts as not shown.
		container.shown = false;
		container.setVisibility(8);
	}

	O7VASTActivity2$RelContainer$5(O7VASTActivity2.RelContainer relcontainer)
	{
		super();
		container = relcontainer;
	}

	final O7VASTActivity2.RelContainer container;
}
