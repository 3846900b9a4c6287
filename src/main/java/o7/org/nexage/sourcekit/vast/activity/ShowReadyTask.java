/*
 * Puts the player into its ready state on the activity: shows the ready view, hides the loading
 * and error views, notifies the state listener, then reveals the controls container.
 */
package o7.org.nexage.sourcekit.vast.activity;

import android.view.View;

class ShowReadyTask
	implements Runnable
{

	public void run()
	{
		// Only the ready view remains shown.
		activity.readyView.setVisibility(View.VISIBLE);
		activity.loadingView.setVisibility(View.GONE);
		activity.errorView.setVisibility(View.GONE);
		// The listener hears onReady only after the view visibility has already switched.
		activity.stateListener.onReady();
		activity.controlsContainer.show();
	}

	ShowReadyTask(O7VASTActivity2 activity)
	{
		this.activity = activity;
	}

	final O7VASTActivity2 activity;
}
