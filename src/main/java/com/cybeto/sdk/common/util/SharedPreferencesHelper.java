package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The SDK's stored values, kept in its own SharedPreferences file.
 */
public class SharedPreferencesHelper {
    private static final String TAG = SharedPreferencesHelper.class.getName();
    private static final String PREFS = "com.cybeto.sdk";
    private static final String KEY_PENDING_REQUESTS = "pendingCustomNotificationRequests";
    private static final String KEY_PENDING_REQUESTS_TS = "pendingCustomNotificationRequestsTs";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Stores the requests with the elapsed realtime of this save; a null array stores no requests.
     */
    public static void savePendingCustomNotificationRequests(Context context, JSONArray requests) {
        getPrefs(context).edit()
                .putString(KEY_PENDING_REQUESTS, (requests != null) ? requests.toString() : null)
                .putLong(KEY_PENDING_REQUESTS_TS, SystemClock.elapsedRealtime())
                .commit();
    }

    /**
     * The stored requests, or null when none are stored or they can't be read.
     */
    public static JSONArray getPendingCustomNotificationRequests(Context context) {
        final String requests = getPrefs(context).getString(KEY_PENDING_REQUESTS, null);
        if (requests == null) {
            return null;
        }
        try {
            return new JSONArray(requests);
        } catch (JSONException e) {
            Logger.error(TAG, e, "Can't read pending custom notification requests");
            return null;
        }
    }

    public static void clearPendingCustomNotificationRequests(Context context) {
        getPrefs(context).edit().remove(KEY_PENDING_REQUESTS).remove(KEY_PENDING_REQUESTS_TS).commit();
    }

    /**
     * The elapsed realtime of the last save, 0 when none.
     */
    public static long getPendingCustomNotificationRequestsTs(Context context) {
        return getPrefs(context).getLong(KEY_PENDING_REQUESTS_TS, 0);
    }
}
