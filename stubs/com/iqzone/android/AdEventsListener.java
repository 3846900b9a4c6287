// Stand-in for the IQzone SDK's AdEventsListener (an outside ad service).
package com.iqzone.android;

public interface AdEventsListener {
	void adImpression();

	void adFailedToLoad();

	void videoStarted();

	void videoCompleted(boolean success);

	void adLoaded();
}
