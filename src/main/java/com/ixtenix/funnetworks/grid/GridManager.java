package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.funnetworks.o7interstitial.O7InterstitialManager;
import com.ixtenix.unity.R;
import com.ixtenix.unity.SoftViewHandler;
import com.ixtenix.unity.UnityHelper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the grid response (setting gridResponseUrl) on its own thread at start and stores it as
 * "jsonResponse" and "gridData".
 */
public class GridManager {

	public final GridButtonHandler gridButtonHandler = new GridButtonHandler();
	private final Activity activity;

	public GridManager(Activity activity) {
		this.activity = activity;
		new Thread() {
			@Override
			public void run() {
				fetchGridResponse();
			}
		}.start();
	}

	public static String getGridUrl(Context ctx) {
		return setting(ctx, "gridPageUrl", R.string.grid_page_url);
	}

	private static String setting(Context ctx, String key, int defaultId) {
		return ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(key, ctx.getString(defaultId));
	}

	private synchronized boolean fetchGridResponse() {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(setting(activity, "gridResponseUrl", R.string.grid_response_url)).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			String text = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			new JSONObject(text);
			write("jsonResponse", text);
			write("gridData", text);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
		// New grid data may list O7 interstitials to preload.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SoftViewHandler handler = activity instanceof UnityHelper ? ((UnityHelper) activity).getSoftViewHandler() : null;
				O7InterstitialManager manager = handler == null ? null : handler.getInterstitialManager();
				if (manager != null) {
					manager.preload();
				}
			}
		});
		return true;
	}

	private void write(String name, String text) throws Exception {
		FileOutputStream out = activity.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public class GridButtonHandler {

		/**
		 * Blocks while the grid response is fetched when none is stored yet; tells the engine the
		 * grid button can show once one is.
		 */
		public void showGridButton() {
			if (new File(activity.getFilesDir(), "gridData").exists() || fetchGridResponse()) {
				UnityHelper.unitySendMessage("_ShowGridButton", "");
			}
		}
	}
}
