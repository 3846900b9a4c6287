package o7.org.nexage.sourcekit.vast.activity;

import android.view.View;

class O7VASTActivity2$18
	implements android.view.View.OnClickListener
{

	public void onClick(View view)
	{
		// Toggles full-screen mode, then hides the controls container.
		activity.toggleFullScreen();
		activity.controlsContainer.hide();
	}

	O7VASTActivity2$18(O7VASTActivity2 o7vastactivity2)
	{
		super();
		activity = o7vastactivity2;
	}

	final O7VASTActivity2 activity;
}
