/*
 * Robolectric tests for how CustomNotificationManager turns a JSON map of entries into one alarm,
 * the notification that alarm posts, clearing, and rescheduling from stored data. Each entry
 * carries a time in minutes and a text. The tests inspect the shadow AlarmManager and the shadow
 * NotificationManager. The chosen entry travels in the alarm intent's KEY_DATA extra, which
 * scheduled() parses back.
 */
package com.cybeto.sdk.publisher;

import static com.cybeto.sdk.publisher.CustomNotificationManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.cybeto.sdk.service.SessionsTracker;
import com.ixtenix.unity.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CustomNotificationManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf(am);
    private final CustomNotificationManager manager = getIt();
    /**
     * Captured once per test instance. The expected trigger times are millisecond offsets from
     * this value, so the manager must be given the same value.
     */
    private final long now = System.currentTimeMillis();
    private final PublisherConfiguration config = new PublisherConfiguration(
            new PublisherConfiguration.NotificationAssets("ic_chat_head", "ic_trash_fixed", "none", "none"), 120);
    /**
     * Entries a and b have times 600 and 500, c has time 1, d has no time and e has no text. The
     * test expects only b, the earliest entry the manager accepts, to be scheduled.
     */
    private static final String JSON = "{\"a\":{\"time\":600,\"text\":\"Later\"},\"b\":{\"time\":500,\"text\":\"Back\"},"
            + "\"c\":{\"time\":1,\"text\":\"Margin\"},\"d\":{\"text\":\"No time\"},\"e\":{\"time\":5}}";

    private JSONObject scheduled() throws Exception {
        // Reads the PendingIntent of the earliest alarm and parses its KEY_DATA extra back into
        // JSON.
        return new JSONObject(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra(KEY_DATA));
    }

    @Test
    public void schedulesEarliestEntryPastMargin() throws Exception {
        manager.scheduleNewNotifications(app, config, JSON, now);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // 500 minutes times 60000 ms is 30,000,000 ms after now, which shows the entry time is
        // read as minutes.
        assertEquals(now + 500 * 60000L, alarms.peekNextScheduledAlarm().triggerAtTime);
        JSONObject data = scheduled();
        assertEquals("Back", data.getString(KEY_RANDOM_TXT));
        assertEquals("ic_chat_head", data.getString(KEY_ICON));
    }

    @Test
    public void missingAssetsOrBadJsonLeaveNothingScheduled() {
        manager.scheduleNewNotifications(app, config, JSON, now);
        // The configuration with null assets must also cancel the alarm set by the line before,
        // not merely schedule nothing.
        manager.scheduleNewNotifications(app, new PublisherConfiguration(null, 120), JSON, now);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        manager.scheduleNewNotifications(app, config, JSON, now);
        // Unparseable JSON likewise leaves the earlier alarm cancelled.
        manager.scheduleNewNotifications(app, config, "{bad", now);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmPostsNotificationAndClearRemovesAll() throws Exception {
        manager.scheduleNewNotifications(app, config, JSON, now);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The fired alarm's broadcast is delivered through the main looper, so the looper must be
        // idled before the notification exists.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager nm = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Looked up by the tag SessionsTracker.DUMMY_APP and a fixed id.
        Notification notification = nm.getNotification(SessionsTracker.DUMMY_APP, 432221231);
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification is expected to open the app's launcher activity.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());

        manager.clearCustomNotification(app);
        // Clearing must remove the posted notification and also cancel every alarm.
        assertEquals(0, nm.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void entryWeeksAheadIsScheduledAndUnknownIconTakesTheAppIcon() throws Exception {
        PublisherConfiguration unknownIcon = new PublisherConfiguration(
                new PublisherConfiguration.NotificationAssets("no_such_icon", "no_such_icon", "none", "none"), 120);
        manager.scheduleNewNotifications(app, unknownIcon, "{\"f\":{\"time\":40000,\"text\":\"Far\"}}", now);
        // 40000 minutes is 2,400,000,000 ms, which is past Integer.MAX_VALUE, so the delay only
        // matches if it is computed in long arithmetic, as 60000L is here.
        assertEquals(now + 40000 * 60000L, alarms.peekNextScheduledAlarm().triggerAtTime);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager nm = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // An icon name with no matching drawable falls back to R.drawable.app_icon.
        assertEquals(R.drawable.app_icon, nm.getNotification(SessionsTracker.DUMMY_APP, 432221231).getSmallIcon().getResId());
    }

    @Test
    public void rescheduleSetsStoredAlarmsAfterSixHoursOrWhenTheClockWentBack() throws Exception {
        manager.scheduleNewNotifications(app, config, JSON, now);
        // Cancelled by hand, so any alarm that shows up later must come from
        // reScheduleNotifications.
        am.cancel(alarms.peekNextScheduledAlarm().operation);
        manager.reScheduleNotifications(app);
        // A reschedule right after scheduling is expected to set nothing.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The shadowed SystemClock.sleep advances fake elapsed time at once, here by 21,600,001
        // ms, which is six hours plus 1 ms.
        SystemClock.sleep(6 * 3600 * 1000 + 1);
        manager.reScheduleNotifications(app);
        assertEquals("Back", scheduled().getString(KEY_RANDOM_TXT));
        am.cancel(alarms.peekNextScheduledAlarm().operation);
        // A stored request time 1 ms ahead of elapsedRealtime looks like a clock that went back,
        // and the test expects that to force a reschedule as well.
        app.getSharedPreferences("com.cybeto.sdk", 0).edit()
                .putLong("pendingCustomNotificationRequestsTs", SystemClock.elapsedRealtime() + 1).commit();
        manager.reScheduleNotifications(app);
        assertEquals("Back", scheduled().getString(KEY_RANDOM_TXT));
    }
}
