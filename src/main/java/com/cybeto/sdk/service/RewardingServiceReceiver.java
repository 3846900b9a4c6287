/*
 * Handles only broadcasts whose action is CustomNotificationManager.ACTION_CUSTOM_NOTIFICATION and
 * ignores the rest. For those it passes the intent's extras to the manager's shared instance,
 * which builds and fires the notification.
 */
package com.cybeto.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cybeto.sdk.publisher.CustomNotificationManager;

/**
 * Receives the custom notification alarms and fires the notification they carry.
 */
public class RewardingServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (CustomNotificationManager.ACTION_CUSTOM_NOTIFICATION.equals(intent.getAction())) {
            CustomNotificationManager.getIt().createAndFireNotification(context, intent.getExtras());
        }
    }
}
