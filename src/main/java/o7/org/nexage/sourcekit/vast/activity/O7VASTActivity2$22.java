package o7.org.nexage.sourcekit.vast.activity;

import android.view.View;

class O7VASTActivity2$22
	implements android.view.View.OnClickListener
{

	public void onClick(View view)
	{
		// performClick runs linkedButton's click listener; then the controls are hidden.
		activity.linkedButton.performClick();
		activity.controlsContainer.hide();
	}

	O7VASTActivity2$22(O7VASTActivity2 o7vastactivity2)
	{
		super();
		activity = o7vastactivity2;
	}

	final O7VASTActivity2 activity;
}
