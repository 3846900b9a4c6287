/*
 * Builds a soft view with a text line about earning above a web view that shows the page named by
 * the offersUrl setting. The constructor stacks the two vertically, hands the layout to the base
 * helper and starts loading the page at once. The text line can be hidden or shown later, and
 * hiding the view is left to the main activity's soft view handler.
 */
package com.ixtenix.talkingfriends.gui.view.nonwardrobe;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.ui.SoftViewHelper;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.R;
import com.ixtenix.unity.UnityHelper;

/**
 * The offers page (setting offersUrl) under a line telling how to earn.
 */
public class OffersViewHelper extends SoftViewHelper {

	private final TextView earnTextView;

	public OffersViewHelper(Activity activity, int placeholderId) {
		super(activity, placeholderId);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		earnTextView = new TextView(activity);
		earnTextView.setText(R.string.offers_earn);
		content.addView(earnTextView);
		// Height 0 with weight 1 lets the web view take all the height the text line leaves.
		content.addView(createWebView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContent(content);
		load(Util.getSetting(activity, "offersUrl", R.string.offers_url));
	}

	public void setHideEarnTextView(boolean hide) {
		earnTextView.setVisibility(hide ? View.GONE : View.VISIBLE);
	}

	/**
	 * The activity must be a UnityHelper or the cast fails; hiding passes -4 to its soft view
	 * handler.
	 */
	@Override
	protected void hideImpl() {
		((UnityHelper) activity).getSoftViewHandler().checkAndCloseSoftView(-4);
	}
}
