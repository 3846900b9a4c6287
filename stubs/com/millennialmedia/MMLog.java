// Stand-in for the Millennial Media SDK's MMLog (an outside ad service): its log level.
package com.millennialmedia;

public class MMLog {
	static int logLevel;

	public static void setLogLevel(int level) {
		logLevel = level;
	}
}
