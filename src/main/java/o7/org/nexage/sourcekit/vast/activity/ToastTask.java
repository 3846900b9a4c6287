package o7.org.nexage.sourcekit.vast.activity;

import android.widget.Toast;

class ToastTask
	implements Runnable
{

	public void run()
	{
		// Created lazily and reused, so each message replaces the shown text.
		if(activity.toast == null)
			activity.toast = Toast.makeText(activity.getApplicationContext(), "", Toast.LENGTH_SHORT);
		activity.toast.setText(message);
		activity.toast.show();
	}

	ToastTask(O7VASTActivity2 activity, String message)
	{
		this.activity = activity;
		this.message = message;
	}

	final O7VASTActivity2 activity;
	final String message;
}
