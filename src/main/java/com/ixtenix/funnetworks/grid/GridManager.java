package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.funnetworks.o7interstitial.O7InterstitialManager;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.R;
import com.ixtenix.unity.SoftViewHandler;
import com.ixtenix.unity.UnityHelper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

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
		return Util.getSetting(ctx, "gridPageUrl", R.string.grid_page_url);
	}

	private synchronized boolean fetchGridResponse() {
		try {
			String text = Util.fetch(Util.getSetting(activity, "gridResponseUrl", R.string.grid_response_url), 15000);
			new JSONObject(text);
			write("jsonResponse", text);
			write("gridData", text);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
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
