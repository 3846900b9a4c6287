package o7.org.nexage.sourcekit.vast.activity;

import android.widget.Toast;

class O7VASTActivity2$4
	implements Runnable
{

	public void run()
	{
		// Created lazily with duration 0 (LENGTH_SHORT) and reused, so each message replaces the
		// shown text.
		if(activity.toast == null)
			activity.toast = Toast.makeText(activity.getApplicationContext(), "", 0);
		activity.toast.setText(message);
		activity.toast.show();
	}

	O7VASTActivity2$4(O7VASTActivity2 o7vastactivity2, String s)
	{
		super();
		activity = o7vastactivity2;
		message = s;
	}

	final O7VASTActivity2 activity;
	final String message;
}
