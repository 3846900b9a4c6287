/*
 * Checks how push broadcasts reach the game engine through the in-app blocker. The blocker
 * receives the package's PUSH action only while UnityHelper is resumed and the store is installed.
 * send broadcasts an intent, runs main-looper work and returns the single _OnPushNotification
 * payload logged for the engine, or null when nothing was logged. While resumed, a push also
 * clears shown notifications, the stored expanded-notification and re-reminder preferences, and
 * pending alarms. Pausing unregisters the blocker, and destroying the activity clears the
 * blocker's main field.
 */
package com.ixtenix.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppPushTest {

	private Application app;
	private String push;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		push = app.getPackageName() + ".PUSH";
	}

	private JSONObject send(Intent intent) throws Exception {
		return send(app, intent);
	}

	/**
	 * The log is cleared first, so only lines caused by this broadcast are seen; the JSON is cut
	 * from the first {.
	 */
	private JSONObject send(Context from, Intent intent) throws Exception {
		ShadowLog.clear();
		from.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> log = UnityStartTest.engineLog();
		if (log.isEmpty()) {
			return null;
		}
		assertEquals(1, log.size());
		assertTrue(log.get(0).startsWith("NativeBridge _OnPushNotification {"));
		return new JSONObject(log.get(0).substring(log.get(0).indexOf('{')));
	}

	@Test
	public void pushGoesToTheEngineWhileResumed() throws Exception {
		Start.installStore(app);
		ActivityController<UnityHelper> c = Robolectric.buildActivity(UnityHelper.class).setup();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(1, new Notification());
		SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		prefs.edit().putString("expandedNotifications", "[\"a\"]").putString("localReReminder", "r").commit();
		PendingIntent alarm = PendingIntent.getBroadcast(app, 0,
				new Intent(app.getPackageName() + ".REREMINDER").setPackage(app.getPackageName()), 0);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, 1000L, alarm);

		// pnd 42 gives the id remote-42, and the extra n arrives as the string 7.
		JSONObject o = send(new Intent(push).putExtra("pnd", "42").putExtra("text", "hi").putExtra("n", 7));
		assertEquals("remote-42", o.getString("id"));
		assertEquals("7", o.getString("n"));
		assertEquals(0, shadowOf(nm).size());
		assertFalse(prefs.contains("expandedNotifications") || prefs.contains("localReReminder"));
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

		// An altId replaces the remote id, and a push without pnd gets the bare id remote.
		assertEquals("r-1", send(new Intent(push).putExtra("pnd", "1").putExtra("reminder", "x").putExtra("altId", "r-1")).getString("id"));
		assertEquals("remote", send(new Intent(push).putExtra("text", "t")).getString("id"));
		// another app's broadcast of the same action does not reach the blocker
		android.content.pm.PackageInfo other = new android.content.pm.PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		// The same action sent from another package's context logs nothing, so send returns null.
		assertNull(send(app.createPackageContext(other.packageName, 0), new Intent(push).putExtra("pnd", "9")));
		c.pause().stop().destroy();
	}

	@Test
	public void pausedOrDestroyedActivityGetsNoPush() throws Exception {
		Start.installStore(app);
		ActivityController<UnityHelper> c = Robolectric.buildActivity(UnityHelper.class).setup();
		// The receiver is captured while resumed, because pausing unregisters it.
		BroadcastReceiver blocker = shadowOf(app).getReceiversForIntent(new Intent(push)).get(0);
		c.pause();
		assertNull(send(new Intent(push).putExtra("pnd", "1")));
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(push)).isEmpty());
		// Even a direct call on the captured receiver must reach the engine no more after the
		// pause.
		blocker.onReceive(app, new Intent(push).putExtra("pnd", "1"));
		assertTrue(UnityStartTest.engineLog().isEmpty());
		c.stop().destroy();
		java.lang.reflect.Field f = InAppPushNotificationBlocker.class.getDeclaredField("main");
		f.setAccessible(true);
		assertNull(f.get(blocker));
	}

	@Test
	public void noStoreNoBlocker() throws Exception {
		// installStore is not called, so no blocker is registered and a push reaches the engine
		// not at all.
		ActivityController<UnityHelper> c = Robolectric.buildActivity(UnityHelper.class).setup();
		assertNull(send(new Intent(push).putExtra("pnd", "1")));
		c.pause().stop().destroy();
	}
}
