package o7.org.nexage.sourcekit.vast.activity;

import android.view.View;

class O7VASTActivity2$15
	implements android.view.View.OnClickListener
{

	public void onClick(View view)
	{
		// Closes only with no playback or one that allows it; result -1 is RESULT_OK.
		if(activity.currentPlayback == null || activity.currentPlayback.canClose())
		{
			activity.prepareToClose();
			activity.setResult(-1);
			activity.finish();
		}
	}

	O7VASTActivity2$15(O7VASTActivity2 o7vastactivity2)
	{
		super();
		activity = o7vastactivity2;
	}

	final O7VASTActivity2 activity;
}
