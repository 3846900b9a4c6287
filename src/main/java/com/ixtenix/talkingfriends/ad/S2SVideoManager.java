package com.ixtenix.talkingfriends.ad;

import android.content.Context;

import com.ixtenix.unity.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
		String base = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("s2sTemplateUrl",
				ctx.getString(R.string.s2s_template_url));
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(base + template.path).openConnection();
			conn.setConnectTimeout((int) timeout);
			conn.setReadTimeout((int) timeout);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			String content = out.toString("UTF-8");
			return content.trim().length() == 0 ? null : content;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
