/*
 * Loads grid URLs into a web view and skips the reload when the URL matches the one last loaded.
 * For the default grid, the stored page number is added as the page query parameter.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ixtenix.funnetworks.ui.SoftViewHelper;

/**
 * The grid page in a web view. The default grid opens at the stored "gridPage".
 */
public abstract class GridSoftViewHelper extends SoftViewHelper {

	private String loadedUrl;

	public GridSoftViewHelper(Activity activity, int placeholderId) {
		super(activity, placeholderId);
		setContent(createWebView());
	}

	public void setLoadUrl(String url, boolean isDefault) {
		SharedPreferences p = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// For example, "grid" with gridPage 3 stored becomes "grid?page=3"; when gridPage is
		// absent, the URL is used as given.
		if (isDefault && p.contains("gridPage")) {
			url = Uri.parse(url).buildUpon().appendQueryParameter("page", String.valueOf(p.getInt("gridPage", 0))).toString();
		}
		if (!url.equals(loadedUrl)) {
			loadedUrl = url;
			load(url);
		}
	}

	public void setCloseButton(int drawableId) {
		closeButton.setBackgroundResource(drawableId);
	}
}
