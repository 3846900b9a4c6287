/*
 * Makes the activity's toolbar view visible and records that on the given layout's toolbarShown
 * flag.
 */
package o7.org.nexage.sourcekit.vast.activity;

import android.view.View;

class ShowToolbarTask
	implements Runnable
{

	public void run()
	{
		layout.activity.toolbarView.setVisibility(View.VISIBLE);
		layout.toolbarShown = true;
	}

	ShowToolbarTask(O7VASTActivity2.ToolBarLayout layout)
	{
		this.layout = layout;
	}

	final O7VASTActivity2.ToolBarLayout layout;
}
