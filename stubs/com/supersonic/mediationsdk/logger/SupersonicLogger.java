// Stand-in for the Supersonic mediation SDK's SupersonicLogger (an outside ad service): its log tags.
package com.supersonic.mediationsdk.logger;

public class SupersonicLogger {
	public enum SupersonicTag { API }
}
