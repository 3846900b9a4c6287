package com.ixtenix.unity.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The local re-reminder: one alarm (a broadcast with action ACTION) and its reminder kept in the
 * prefs under REMINDER.
 */
public class LocalReReminder {

	public static final String ACTION = ".REREMINDER";
	public static final String REMINDER = "localReReminder";

	public static void clearReminders(Context context) {
		Intent intent = new Intent(context.getPackageName() + ACTION).setPackage(context.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
			pendingIntent.cancel();
		}
		context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().remove(REMINDER).commit();
	}
}
