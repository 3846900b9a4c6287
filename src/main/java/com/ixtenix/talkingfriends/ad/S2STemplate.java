package com.ixtenix.talkingfriends.ad;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Names one S2S template on the template server: its type ("clip" or "interstitial"), the
 * provider id and the template id.
 */
public class S2STemplate {
	final String path;

	private S2STemplate(String path) {
		this.path = path;
	}

	/** Throws when a part cannot be put into a url. */
	public static S2STemplate makeS2STemplate(String type, String id, String templateId) throws IOException {
		if (type == null || id == null || templateId == null) {
			throw new IOException("incomplete template name");
		}
		return new S2STemplate(URLEncoder.encode(type, "UTF-8") + "/" + URLEncoder.encode(id, "UTF-8") + "/"
				+ URLEncoder.encode(templateId, "UTF-8"));
	}

	@Override
	public String toString() {
		return path;
	}
}
