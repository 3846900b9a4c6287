// Stand-in for the Leadbolt (AppTracker) SDK's AppModuleListener (an outside ad service).
package com.apptracker.android.listener;

public interface AppModuleListener {
	void onModuleLoaded(String placement);

	void onMediaFinished(boolean viewCompleted);

	void onModuleFailed(String placement, String error, boolean isCache);

	void onModuleClosed(String placement);

	void onModuleCached(String placement);

	void onModuleClicked(String placement);
}
