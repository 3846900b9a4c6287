package o7.org.nexage.sourcekit.vast.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The VideoClicks element of a VAST ad: click-tracking urls and the click-through url.
 */
public class VideoClicks {
	final List<String> clickTracking = new ArrayList<String>();
	String clickThrough;

	public List<String> a() {
		return clickTracking;
	}

	public String b() {
		return clickThrough;
	}
}
