package o7.org.nexage.sourcekit.vast.activity;

import android.view.View;

class O7VASTActivity2$21
	implements android.view.View.OnClickListener
{

	public void onClick(View view)
	{
		// prepareAction runs before performAction; controls are hidden after both.
		activity.prepareAction();
		activity.performAction();
		activity.controlsContainer.hide();
	}

	O7VASTActivity2$21(O7VASTActivity2 o7vastactivity2)
	{
		super();
		activity = o7vastactivity2;
	}

	final O7VASTActivity2 activity;
}
