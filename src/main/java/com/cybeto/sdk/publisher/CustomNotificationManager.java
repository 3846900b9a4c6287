/*
 * Schedules and shows one local reminder notification for the host app. scheduleNewNotifications
 * cancels the alarms recorded in shared preferences, picks the earliest qualifying entry from a
 * JSON map of minute offsets and texts, and sets an RTC wakeup alarm. That alarm's broadcast to
 * RewardingServiceReceiver carries the entry as a JSON string. The alarm records are persisted so
 * that reScheduleNotifications can re-arm them and clearCustomNotification can cancel them.
 * createAndFireNotification turns a delivered record back into a system notification, and all
 * public work goes through one lazily created instance whose methods are synchronized, so these
 * steps run one at a time.
 */
package com.cybeto.sdk.publisher;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.service.RewardingServiceReceiver;
import com.cybeto.sdk.service.SessionsTracker;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the class which process Custom Notifications functionality.
 */
public class CustomNotificationManager {
    private final String TAG           = getClass().getName();

    /**
     * Keys of the JSON record built for each alarm; the same record travels as the KEY_DATA extra
     * and is persisted in shared preferences.
     */
    public static final String KEY_APPID = "com.cybeto.sdk.publisher.appId";
    public static final String KEY_ICON = "com.cybeto.sdk.publisher.icon";
    public static final String KEY_SMALL_ICON = "com.cybeto.sdk.publisher.smallIcon";
    public static final String KEY_SOUND = "com.cybeto.sdk.publisher.sound";
    public static final String KEY_COLOR = "com.cybeto.sdk.publisher.color";
    public static final String KEY_RANDOM_TXT = "com.cybeto.sdk.publisher.randomTxt";
    public static final String KEY_TIMESTAMP = "com.cybeto.sdk.publisher.timestamp";
    public static final String KEY_REQUEST_CODE = "com.cybeto.sdk.publisher.requestCode";
    /**
     * Fixed id for the shown notification, so a new notification replaces the previous one and
     * clearCustomNotification can find it.
     */
    private static final int NOTIFICATION_ID = 432221231;
    /**
     * Setting and cancelling alarms must use this same action, because PendingIntent matching
     * compares action and component but not extras.
     */
    public static final String ACTION_CUSTOM_NOTIFICATION = "bee7.intent.action.ACTION_CUSTOM_NOTIFICATION";
    public static final String KEY_DATA = "com.cybeto.sdk.publisher.data";

    private static CustomNotificationManager instance = null;

    private CustomNotificationManager() { }

    /**
     * Locks on the class object so that concurrent first calls still create only one instance.
     */
    public static CustomNotificationManager getIt() {
        synchronized (CustomNotificationManager.class) {
            if (instance == null) {
                instance = new CustomNotificationManager();
            }
            return instance;
        }
    }

    /**
     * Does nothing without a context, a configuration and a non-empty JSON string, so the previous
     * alarms stay armed in that case.
     */
    public synchronized void scheduleNewNotifications(Context context, PublisherConfiguration configuration, String notificationsJ, long gwOpenTs) {
        if ((context == null) || (configuration == null) || !Utils.hasText(notificationsJ)) {
            Logger.debug(TAG, "schedule disabled");
            return;
        }
        Logger.debug(TAG, "schedule custom notifications {0}", notificationsJ);
        // Old alarms are cancelled and their stored list is cleared first, so the list saved by
        // setNewAlarms describes only the alarms from this call.
        removeOldAlarms(context);
        final JSONArray alarmData = getAlarmData(context, notificationsJ, gwOpenTs, configuration);
        setNewAlarms(context, alarmData);
    }

    public synchronized void reScheduleNotifications(Context context) {
        final long prevTs = SharedPreferencesHelper.getPendingCustomNotificationRequestsTs(context);
        if (prevTs != 0) {
            final long currentTs = SystemClock.elapsedRealtime();
            // Re-arms when the clock reads below the stored value or more than six hours
            // (21,600,000 ms) past it. elapsedRealtime counts from boot, so a reading below the
            // stored one is what a reboot gives, and a reboot also drops AlarmManager alarms.
            if ((currentTs < prevTs) || ((currentTs - prevTs) > (6 * 60 * 60 * 1000))) {
                Logger.debug(TAG, "reScheduleNotifications {0} {1}", prevTs, currentTs);
                final JSONArray notifications = removeOldAlarms(context);
                setNewAlarms(context, notifications);
            }
        }
    }

    /**
     * Arms one alarm per stored record and then persists the whole array, which removeOldAlarms
     * later reads to cancel the alarms.
     */
    private synchronized void setNewAlarms(Context context, JSONArray notificationsArray) {
        // set new alarms
        if ((notificationsArray != null) && (notificationsArray.length() > 0)) { 
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (int i = 0; i < notificationsArray.length(); i++) {
                try {
                    final JSONObject jsonObject = notificationsArray.getJSONObject(i);
                    final long ts = jsonObject.getLong(KEY_TIMESTAMP);
                    // Records whose time has already passed get no alarm, but they stay in the
                    // saved array below.
                    if (ts >= System.currentTimeMillis()) {
                        final Intent intent = new Intent(context, RewardingServiceReceiver.class);
                        intent.setAction(ACTION_CUSTOM_NOTIFICATION);
                        intent.putExtra(KEY_DATA, jsonObject.toString());
                        // The request code from the record, together with action and component,
                        // identifies the alarm. FLAG_UPDATE_CURRENT swaps the extras of an
                        // existing PendingIntent with the same code.
                        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, jsonObject.getInt(KEY_REQUEST_CODE), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, ts, pendingIntent);
                        
                        Logger.debug(TAG, "setNewAlarm {0} {1}", jsonObject.getInt(KEY_REQUEST_CODE), ts);
                    }
                } catch (JSONException e) {
                    Logger.error(TAG, e, "Can't set alarm.");
                }
            }
        }
        // Runs even for a null or empty array, which replaces whatever was stored before.
        SharedPreferencesHelper.savePendingCustomNotificationRequests(context, notificationsArray);
    }

    /**
     * Cancels every alarm in the stored list, then clears the list and returns it so that callers
     * can re-arm the same records.
     */
    private synchronized JSONArray removeOldAlarms(Context context) {
        // remove previous alarms
        final JSONArray jsonArray = SharedPreferencesHelper.getPendingCustomNotificationRequests(context);
        if ((jsonArray != null) && (jsonArray.length() > 0)) {
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    final long requestCode = jsonObject.getLong(KEY_REQUEST_CODE);
                    final Intent intent_remove = new Intent(context, RewardingServiceReceiver.class);
                    intent_remove.setAction(ACTION_CUSTOM_NOTIFICATION);
                    // The rebuilt intent has no extras but still matches the armed one.
                    // FLAG_CANCEL_CURRENT drops the old PendingIntent and yields one that
                    // AlarmManager.cancel can match.
                    final PendingIntent pendingIntent_remove = PendingIntent.getBroadcast(context, (int) requestCode, intent_remove, PendingIntent.FLAG_CANCEL_CURRENT);
                    alarmManager.cancel(pendingIntent_remove);
                    Logger.debug(TAG, "removeOldAlarms {0}", requestCode);
                } catch (JSONException e) {
                    Logger.error(TAG, e, "Can't remove alarm.");
                }
            }
        }
        SharedPreferencesHelper.clearPendingCustomNotificationRequests(context);
        return jsonArray;
    }

    /**
     * Returns an array with at most one record, or an empty one when there are no notification
     * assets or parsing fails.
     */
    private JSONArray getAlarmData(Context ctx, String notificationsJ, long gwOpenTs, PublisherConfiguration configuration) {
        final JSONArray res = new JSONArray();
        if (configuration.getNotificationAssets() != null) {
            final long now = System.currentTimeMillis();
            JSONObject notificationJ = null;
            long notificationTs = 0;
            try {
                final JSONObject notificationsMap = new JSONObject(notificationsJ);
                final Iterator<String> keys = notificationsMap.keys();
                while(keys.hasNext()) {
                    final String notificationId = keys.next();
                    final JSONObject tmpNotification = notificationsMap.getJSONObject(notificationId);
                    if (tmpNotification.has("time") && tmpNotification.has("text")) {
                        // The "time" value is in minutes after gwOpenTs. For example, time 30 with
                        // gwOpenTs T gives T + 1,800,000 ms.
                        final long tmpNotificationTs = gwOpenTs + tmpNotification.getInt("time") * 60 * 1000L;
                        // The margin is in seconds. With now = T + 5 min and a margin of 60, an
                        // entry at T + 10 min (600,000 ms) passes because 600,000 > 360,000, while
                        // one at T + 5 min does not.
                        if (tmpNotificationTs > now + configuration.getCustomNotificationsMargin() * 1000) {
                            // A zero notificationTs means nothing has been picked yet; after that,
                            // only an earlier timestamp replaces the current choice, so the
                            // earliest qualifying entry wins.
                            if ((notificationTs == 0) || (notificationTs > tmpNotificationTs)) {
                                notificationTs = tmpNotificationTs;
                                notificationJ = tmpNotification;
                            }
                        }
                    }
                }
                if ((notificationJ != null) && (notificationTs > 0)) {
                    Logger.debug(TAG, "scheduled custom notification {0} {1}", notificationJ.getString("text"), notificationTs);                    
                    final JSONObject jExtras = new JSONObject();
                    // Every record gets the same request code, so each new schedule replaces the
                    // previous alarm instead of adding one.
                    jExtras.put(KEY_REQUEST_CODE, 6001);
                    jExtras.put(KEY_APPID, ctx.getPackageName());
                    jExtras.put(KEY_ICON, configuration.getNotificationAssets().getIcon());
                    jExtras.put(KEY_SMALL_ICON, configuration.getNotificationAssets().getSmallIcon());
                    jExtras.put(KEY_SOUND, configuration.getNotificationAssets().getSound());
                    jExtras.put(KEY_COLOR, configuration.getNotificationAssets().getColor());
                    jExtras.put(KEY_RANDOM_TXT, notificationJ.getString("text"));
                    jExtras.put(KEY_TIMESTAMP, notificationTs);

                    res.put(jExtras);
                }
            } catch (JSONException e) {
                Logger.debug(TAG, "Failed to parse custom notifications {0}", notificationsJ);
            }
        }
        return res;
    }

    /**
     * Expects the extras of the alarm broadcast. KEY_DATA must hold a record built by
     * getAlarmData, and missing required keys end in the JSONException log.
     */
    public synchronized void createAndFireNotification(final Context context, final Bundle extras) {
        if ((context == null) || (extras == null) || !extras.containsKey(KEY_DATA)) {
            Logger.debug(TAG, "Failed to create notification, no data");
            return;
        }
        JSONObject jsonDataObject;
        try {
            jsonDataObject = new JSONObject(extras.getString(KEY_DATA));
            Logger.debug(TAG, "createAndFireNotification intent: " + jsonDataObject.getString(KEY_REQUEST_CODE));
            final String appId = jsonDataObject.getString(KEY_APPID);
            final long when = System.currentTimeMillis();
            // Tapping the notification opens the app's launch activity; without one, nothing is
            // shown.
            final Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(appId);
            if (notificationIntent == null) {
                Logger.debug(TAG, "Cannot find launcher activity class");
                return;
            }
            int icon;
            int smallIcon;
            int soundId = 0;
            int color = 0;
            try {
                // The app's own icon is the default for both icons until named resources override
                // it below.
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(appId, PackageManager.GET_META_DATA);
                icon = ai.icon;
                smallIcon = ai.icon;
            } catch (PackageManager.NameNotFoundException ex) {
                Logger.error(TAG, ex, "Can't load icon");
                return;
            }
            String appName = "";
            try {
                // Resource names from the record are looked up in the package named by appId. A
                // name that is not found gives id 0 and keeps the default.
                final int appNameId = context.getResources().getIdentifier("app_name", "string", appId);
                if (appNameId != 0) {
                    appName = context.getResources().getString(appNameId);
                }
                // optString with a null fallback is null only when the key is missing, so absent
                // assets are skipped.
                if (jsonDataObject.optString(KEY_SOUND, null) != null) {
                    soundId = context.getResources().getIdentifier(jsonDataObject.getString(KEY_SOUND), "raw", appId);
                }
                int id;
                if (jsonDataObject.optString(KEY_ICON, null) != null) {                    
                    id = context.getResources().getIdentifier(jsonDataObject.getString(KEY_ICON), "drawable", appId);
                    if (id != 0) {
                        icon = id;
                        smallIcon = id;
                    }
                }
                if (jsonDataObject.optString(KEY_SMALL_ICON, null) != null) {                    
                    id = context.getResources().getIdentifier(jsonDataObject.getString(KEY_SMALL_ICON), "drawable", appId);
                    if (id != 0) {
                        smallIcon = id;
                    }
                }
                if (jsonDataObject.optString(KEY_COLOR, null) != null) {
                    id = context.getResources().getIdentifier(jsonDataObject.getString(KEY_COLOR), "color", appId);
                    if (id != 0) {
                        color = context.getResources().getColor(id);
                    }
                }
            } catch (Exception ex) {
                Logger.debug(TAG, ex, "Failed to get resources");
            }

            if (icon == 0) {
                Logger.error(TAG, "Can't find icon");
                return;
            }
            Uri sound = null;
            // A custom sound is set only when the named raw resource resolved to a positive id.
            if (soundId > 0) {
                try {
                    sound = Uri.parse("android.resource://" + appId + "/raw/" + jsonDataObject.getString(KEY_SOUND));
                } catch (Exception ex) {
                    Logger.debug(TAG, ex, "Failed to get custom notification sound");
                    soundId = 0;
                }
            }
            // The current time masked to its low 28 bits gives a non-negative request code that
            // varies per call, so a new content intent does not reuse an earlier one.
            final PendingIntent contentIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 0xfffffffL), notificationIntent, PendingIntent.FLAG_ONE_SHOT);
            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            // From Lollipop on, the small icon is forced to the main icon and no large icon is
            // set; earlier versions get the main icon as a decoded large bitmap below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                smallIcon = icon;
            }
            mBuilder.setSmallIcon(smallIcon);
            mBuilder.setWhen(when);
            // The default sound is requested only when there is no custom sound id.
            if (soundId != 0) {            
                mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
            } else {
                mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
            }
            mBuilder.setAutoCancel(true);
            // NoSuchMethodError is caught so that a runtime without setVisibility still shows the
            // notification.
            try {
                mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            } catch (NoSuchMethodError ex) {
                Logger.debug(TAG, ex, "Failed call to setVisibility");
            }
            if (color != 0) {
                mBuilder.setColor(color);
            }
            if (sound != null) {
                mBuilder.setSound(sound);
            }
            mBuilder.setContentIntent(contentIntent);
            final String randomTxt =  jsonDataObject.getString(KEY_RANDOM_TXT);
            mBuilder.setTicker(randomTxt);
            // The app name becomes the title when found; otherwise the text is used for both title
            // and body.
            if (Utils.hasText(appName)) {
                mBuilder.setContentTitle(appName);
            } else {
                mBuilder.setContentTitle(randomTxt);
            }
            mBuilder.setContentText(randomTxt);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
            }
            final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final Notification notification = mBuilder.build();
            // The lights flag is added to the built notification, because the builder's defaults
            // alone don't set it.
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            mNotificationManager.cancel(NOTIFICATION_ID);
            Logger.debug(TAG, "createAndFireNotification notify");
            mNotificationManager.notify(SessionsTracker.DUMMY_APP, NOTIFICATION_ID, notification);

        } catch (JSONException e) {
            Logger.error(TAG, e, "Can't create alarm.");
        }
    }

    /**
     * Dismisses the shown notification and cancels all stored alarms. Each step is guarded on its
     * own, so a failure in the first still lets the second run.
     */
    public synchronized void clearCustomNotification(Context context) {
        try {
            Logger.debug(TAG, "Clear notification");
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(SessionsTracker.DUMMY_APP, NOTIFICATION_ID);
        } catch (Exception ex) {
            Logger.debug(TAG, ex, "Failed to clear notification");
        }
        try {
            removeOldAlarms(context);
        } catch (Exception ex) {
            Logger.debug(TAG, ex, "Failed to clear alarms");
        }
    }
}
