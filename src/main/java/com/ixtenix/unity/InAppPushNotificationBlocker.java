/*
 * Catches the app's own push broadcasts while the Unity activity is not paused and forwards them
 * to it as JSON, so no system notification stays behind. It listens on the EventBus for three
 * events. On -1 it registers this receiver for the PUSH action, and also for REWARDEDPUSH when
 * blockRewarded is set. On -2 it unregisters, and on -6 it drops the activity reference. Each
 * accepted broadcast clears shown notifications, expanded push notifications and local reminders,
 * then hands the extras to main.onPushNotification.
 */
package com.ixtenix.unity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.reminder.LocalReReminder;

public class InAppPushNotificationBlocker extends BroadcastReceiver implements EventListener {

    private UnityHelper main;
    /**
     * When true, the receiver also takes the REWARDEDPUSH action; the one-argument constructor
     * leaves it false.
     */
    private boolean blockRewarded;

    public InAppPushNotificationBlocker(UnityHelper main) {
        this(main, false);
    }

    public InAppPushNotificationBlocker(UnityHelper main, boolean blockRewarded) {
        this.main = main;
        this.blockRewarded = blockRewarded;
        // Subscribes to events -1, -2 and -6 only; onEvent throws IllegalStateException for any
        // other id.
        EventBus.getInstance().addListener(-1, this);
        EventBus.getInstance().addListener(-2, this);
        EventBus.getInstance().addListener(-6, this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive while the activity reports paused are ignored and leave
        // notifications untouched.
        if (!main.isPaused()) {
            NotificationManager notificationManager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            PushHandler.clearExpandedNotifications(context);
            LocalReReminder.clearReminders(context);
            Bundle payLoad = intent.getExtras();
            if(payLoad != null) {
                JsonObject o = new JsonObject();
                for(String key : payLoad.keySet()) {
                    Object value = payLoad.get(key);
                    // Null extras are skipped; every other value is stored as its toString text.
                    if(value != null) {
                        o.addProperty(key, value.toString());
                    }
                }
                // The id defaults to "remote". A payload with a reminder key uses its altId
                // string, which is null if that extra is missing or not a string. A pnd payload
                // becomes e.g. "remote-42" for pnd "42", and reminder wins when both keys are
                // present.
                String id = "remote";
                if(payLoad.containsKey("reminder")) {
                    id = payLoad.getString("altId");
                } else if(payLoad.containsKey("pnd")) {
                    id = "remote-" + payLoad.getString("pnd");
                }
                o.addProperty("id", id);
                main.onPushNotification(o);
            }
        }
    }

    @Override
    public void onEvent(int eventId, Object param) {
        switch (eventId) {
            case -6:
                main = null;
                break;
            case -2:
                main.unregisterReceiver(this);
                break;
            case -1:
                IntentFilter filter = new IntentFilter();
                filter.addAction(main.getPackageName() + ".PUSH");
                if(blockRewarded) {
                    filter.addAction(main.getPackageName() + ".REWARDEDPUSH");
                }
                // Only senders holding the app's signature permission reach this receiver.
                main.registerReceiver(this, filter, main.getPackageName() + ".permission.PUSH", null);
                break;
            default:
                throw new IllegalStateException("Unhandeled event in InAppPushNotificationBlocker: " + eventId);
        }

    }

}
