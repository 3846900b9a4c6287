package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Named JSON and text files in the app's files folder, and small device checks.
 */
public class Util {

	private static final Gson gson = new Gson();

	/**
	 * Reads the named file as JSON into the class. Returns null when the file does not exist.
	 */
	public static <T> T JSONToObj(Context context, String name, Class<T> cls) throws IOException {
		File file = new File(context.getFilesDir(), name);
		if (!file.exists()) {
			return null;
		}
		try {
			return gson.fromJson(readFile(context, name), cls);
		} catch (RuntimeException e) {
			throw new IOException(e);
		}
	}

	public static synchronized void ObjToJSON(Context context, String name, Object obj) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name));
		try {
			out.write(gson.toJson(obj).getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads the named file as text. Throws FileNotFoundException when it does not exist.
	 */
	public static synchronized String readFile(Context context, String name) throws IOException {
		return readStream(new FileInputStream(new File(context.getFilesDir(), name)));
	}

	/** A setting: the "prefs" value under key, else the string resource defaultId. */
	public static String getSetting(Context context, String key, int defaultId) {
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(key, context.getString(defaultId));
	}

	/**
	 * GETs the url and returns its body as text. Throws IOException on a failed connection or an
	 * answer other than 200.
	 */
	public static String fetch(String url, int timeoutMillis) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeoutMillis);
			conn.setReadTimeout(timeoutMillis);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			return readStream(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	public static String readRawResourceAsString(int resId, Context context) throws IOException {
		return readStream(context.getResources().openRawResource(resId));
	}

	private static String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Whether the device has a connected network.
	 */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * Whether this is the main (UI) thread.
	 */
	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Whether Google Play services are installed.
	 */
	public static boolean isGooglePlayServicesInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The device's ANDROID_ID, or an id made once and kept in the prefs where the device has none.
	 */
	public static String getUserId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null) {
			return id;
		}
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		id = prefs.getString("userId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("userId", id).apply();
		}
		return id;
	}

	/**
	 * The comma-separated ad keywords of the stored grid data, or null when there are none.
	 */
	public static String getAdKeywords(Context context) {
		try {
			return new JSONObject(readFile(context, "gridData")).optString("adKeywords", null);
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	public static float dpToPx(DisplayMetrics metrics, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	}

	public static void enableImmersiveMode(Activity activity) {
		enableImmersiveMode(activity.getWindow());
	}

	public static void enableImmersiveMode(Window window) {
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
