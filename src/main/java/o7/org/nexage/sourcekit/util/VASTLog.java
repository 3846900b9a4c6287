package o7.org.nexage.sourcekit.util;

import android.util.Log;

/**
 * Log switch of the VAST player: messages below the set level are dropped.
 */
public class VASTLog {
	public enum LOG_LEVEL {
		verbose, debug, info, warning, error, none
	}

	private static LOG_LEVEL level = LOG_LEVEL.error;

	public static void setLoggingLevel(LOG_LEVEL l) {
		level = l;
	}

	public static void e(String tag, String msg) {
		if (level.compareTo(LOG_LEVEL.error) <= 0) {
			Log.e(tag, msg);
		}
	}
}
