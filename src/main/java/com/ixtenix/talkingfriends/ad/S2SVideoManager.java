package com.ixtenix.talkingfriends.ad;

import android.content.Context;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.R;

/**
 * Fetches S2S templates from the template server (setting "s2sTemplateUrl").
 */
public class S2SVideoManager {

	/**
	 * Returns the template's text, or null when there is no template, the server does not answer
	 * 200 within timeout milliseconds, or the answer is empty.
	 */
	public static String getTemplateContent(long timeout, S2STemplate template) {
		if (template == null) {
			return null;
		}
		Context ctx = AdManager.getAdManagerCallback().getActivity();
		String base = Util.getSetting(ctx, "s2sTemplateUrl", R.string.s2s_template_url);
		try {
			String content = Util.fetch(base + template.path, (int) timeout);
			return content.trim().length() == 0 ? null : content;
		} catch (Exception e) {
			return null;
		}
	}
}
