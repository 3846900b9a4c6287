package o7.org.nexage.sourcekit.vast.activity;

import android.view.View;

class O7VASTActivity2$19
	implements android.view.View.OnClickListener
{

	public void onClick(View view)
	{
		// Same as the other full-screen button: toggle, then hide the controls.
		activity.toggleFullScreen();
		activity.controlsContainer.hide();
	}

	O7VASTActivity2$19(O7VASTActivity2 o7vastactivity2)
	{
		super();
		activity = o7vastactivity2;
	}

	final O7VASTActivity2 activity;
}
