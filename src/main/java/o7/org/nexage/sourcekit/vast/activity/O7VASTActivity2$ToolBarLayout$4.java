package o7.org.nexage.sourcekit.vast.activity;

class O7VASTActivity2$ToolBarLayout$4
	implements Runnable
{

	public void run()
	{
		layout.activity.toolbarView.setVisibility(0);
		layout.toolbarShown = true;
	}

	O7VASTActivity2$ToolBarLayout$4(O7VASTActivity2.ToolBarLayout toolbarlayout)
	{
		super();
		layout = toolbarlayout;
	}

	final O7VASTActivity2.ToolBarLayout layout;
}
