package o7.org.nexage.sourcekit.vast.activity;

import android.view.View;

class O7VASTActivity2$23
	implements android.view.View.OnClickListener
{

	public void onClick(View view)
	{
		// Runs the secondary action, then hides the controls container.
		activity.performSecondaryAction();
		activity.controlsContainer.hide();
	}

	O7VASTActivity2$23(O7VASTActivity2 o7vastactivity2)
	{
		super();
		activity = o7vastactivity2;
	}

	final O7VASTActivity2 activity;
}
