/*
 * Appends an event by reading the whole file, adding one object and rewriting the file. Because
 * the method is synchronized, two calls through it cannot interleave their read and rewrite.
 */
package com.ixtenix.funnetworks.push;

import android.content.Context;
import android.util.Log;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The queue of analytics events waiting to be sent, kept as a JSON array in the app file "bqEventQueue".
 */
public class BQEventQueue {

	private static final String TAG = BQEventQueue.class.getName();
	private static final String FILE = "bqEventQueue";

	public static synchronized void logEvent(Context context, BigQueryEvent event) {
		try {
			JSONArray queue;
			// A missing or unreadable file starts an empty queue. Text that is not a JSON array
			// throws JSONException, which drops the event and leaves the file untouched.
			try {
				queue = new JSONArray(Util.readFile(context, FILE));
			} catch (IOException e) {
				queue = new JSONArray();
			}
			queue.put(new JSONObject().put("group", event.group).put("name", event.name).put("time", event.time)
					.put("params", new JSONObject(event.params)));
			FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), FILE));
			try {
				out.write(queue.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "event not queued", e);
		} catch (JSONException e) {
			Log.e(TAG, "event not queued", e);
		}
	}
}
