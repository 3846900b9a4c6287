package o7.org.nexage.sourcekit.vast.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The VideoClicks element of a VAST ad: its click-tracking urls.
 */
public class VideoClicks {
	final List<String> clickTracking = new ArrayList<String>();

	public List<String> getClickTracking() {
		return clickTracking;
	}
}
