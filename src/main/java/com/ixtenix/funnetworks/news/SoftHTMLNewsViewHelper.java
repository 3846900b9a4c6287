package com.ixtenix.funnetworks.news;

import android.app.Activity;

import com.ixtenix.funnetworks.ui.SoftViewHelper;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.R;

/**
 * The news page (setting newsUrl), preloaded in a web view when the helper is made.
 */
public abstract class SoftHTMLNewsViewHelper extends SoftViewHelper {

	public SoftHTMLNewsViewHelper(Activity activity, int placeholderId) {
		super(activity, placeholderId);
		setContent(createWebView());
		load(Util.getSetting(activity, "newsUrl", R.string.news_url));
	}
}
