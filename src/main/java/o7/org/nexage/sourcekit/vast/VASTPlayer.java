package o7.org.nexage.sourcekit.vast;

import android.content.Context;

import com.ixtenix.funnetworks.util.Util;

import o7.org.nexage.sourcekit.util.VASTLog;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

/**
 * Loads a VAST document from a url or from text on a thread of its own, then reports ready (the
 * model is in getModel()) or an error code to its listener, from that thread.
 */
public class VASTPlayer {
	public static final int ERROR_NO_NETWORK = 1;
	public static final int ERROR_XML_PARSE = 2;

	public interface VASTPlayerListener {
		void vastReady();
		void vastError(int error);
		void vastClick();
		void vastComplete();
		void vastDismiss();
	}

	private final VASTPlayerListener listener;
	private VASTModel model;

	/** context is the caller's; loading needs none. */
	public VASTPlayer(Context context, VASTPlayerListener listener) {
		this.listener = listener;
	}

	public VASTModel getModel() {
		return model;
	}

	public void loadVideoWithUrl(final String url) {
		new Thread() {
			@Override
			public void run() {
				String xml;
				try {
					xml = Util.fetch(url, 15000);
				} catch (Exception e) {
					VASTLog.e("VASTPlayer", "fetch " + url + ": " + e);
					listener.vastError(ERROR_NO_NETWORK);
					return;
				}
				parse(xml);
			}
		}.start();
	}

	public void loadVideoWithData(final String xml) {
		new Thread() {
			@Override
			public void run() {
				parse(xml);
			}
		}.start();
	}

	private void parse(String xml) {
		try {
			model = new VASTModel(xml);
		} catch (Exception e) {
			VASTLog.e("VASTPlayer", "parse: " + e);
			listener.vastError(ERROR_XML_PARSE);
			return;
		}
		listener.vastReady();
	}
}
