// Stand-in for the Supersonic mediation SDK's LogListener (an outside ad service).
package com.supersonic.mediationsdk.logger;

public interface LogListener {
	void onLog(SupersonicLogger.SupersonicTag tag, String message, int logLevel);
}
