package com.ixtenix.funnetworks.push;

import android.content.Context;

/**
 * Push notifications of the app. The texts of the expanded (stacked) notification are kept in the
 * prefs under EXPANDED_NOTIFICATIONS.
 */
public class PushHandler {

	public static final String EXPANDED_NOTIFICATIONS = "expandedNotifications";

	/** Forgets the stacked texts, so the next push starts a new stack. */
	public static void clearExpandedNotifications(Context context) {
		context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().remove(EXPANDED_NOTIFICATIONS).commit();
	}
}
