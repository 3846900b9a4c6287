package o7.org.nexage.sourcekit.vast.activity;

import android.view.View;

class HideContainerTask
	implements Runnable
{

	public void run()
	{
		// The container hides and counts as not shown.
		container.shown = false;
		container.setVisibility(View.GONE);
	}

	HideContainerTask(O7VASTActivity2.RelContainer container)
	{
		this.container = container;
	}

	final O7VASTActivity2.RelContainer container;
}
