/*
 * Parses a VAST XML string once, in the constructor, into fields that the getters then hand out.
 * Elements are found by tag name at any depth below the root, so nesting is ignored. Every
 * Impression, Error and ClickTracking text that is not blank after trimming is collected, and
 * Tracking urls are grouped by their event attribute. Only the first AdParameters and the first
 * MediaFile count. The getters return the fields themselves, not copies.
 */
package o7.org.nexage.sourcekit.vast.model;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One parsed VAST document: its first media file (with size), AdParameters, tracking,
 * click-tracking, impression and error urls.
 */
public class VASTModel {
	/**
	 * Read from the first MediaFile's width and height attributes; 0 when an attribute is missing
	 * or is not an integer.
	 */
	public int width, height;
	private String mediaFile;
	private String adParameters;
	/**
	 * Maps each event type to its urls in document order. A type has an entry only if some
	 * Tracking element named it, so get can return null.
	 */
	private final HashMap<TRACKING_EVENTS_TYPE, List<String>> tracking = new HashMap<TRACKING_EVENTS_TYPE, List<String>>();
	private final VideoClicks videoClicks = new VideoClicks();
	private final List<String> impressions = new ArrayList<String>();
	private final List<String> errors = new ArrayList<String>();

	/**
	 * Parses VAST XML. Throws when the text is not XML or holds no media file.
	 */
	public VASTModel(String xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		Element root = doc.getDocumentElement();
		// Checked before anything is collected, so well-formed XML with any other root element
		// throws.
		if (!"VAST".equals(root.getNodeName())) {
			throw new Exception("not a VAST document");
		}
		addTexts(root, "Impression", impressions);
		addTexts(root, "Error", errors);
		addTexts(root, "ClickTracking", videoClicks.clickTracking);
		NodeList list = root.getElementsByTagName("AdParameters");
		if (list.getLength() > 0) {
			adParameters = text(list.item(0));
		}
		list = root.getElementsByTagName("Tracking");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			try {
				// valueOf is case-sensitive and throws IllegalArgumentException for any name that
				// is not exactly an enum constant, including a missing attribute.
				TRACKING_EVENTS_TYPE type = TRACKING_EVENTS_TYPE.valueOf(e.getAttribute("event"));
				List<String> urls = tracking.get(type);
				if (urls == null) {
					urls = new ArrayList<String>();
					tracking.put(type, urls);
				}
				// Unlike addTexts, this keeps an empty url.
				urls.add(text(e));
			} catch (IllegalArgumentException ex) {
				// An event this player does not know is skipped.
			}
		}
		list = root.getElementsByTagName("MediaFile");
		// Checked only after every list is filled; throwing here discards the whole model.
		if (list.getLength() == 0) {
			throw new Exception("no media file");
		}
		Element media = (Element) list.item(0);
		mediaFile = text(media);
		width = toInt(media.getAttribute("width"));
		height = toInt(media.getAttribute("height"));
	}

	/**
	 * Appends the trimmed text of every element with the tag, in document order, and skips blank
	 * texts.
	 */
	private static void addTexts(Element root, String tag, List<String> out) {
		NodeList list = root.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			String s = text(list.item(i));
			if (s.length() > 0) {
				out.add(s);
			}
		}
	}

	private static String text(Node n) {
		return n.getTextContent().trim();
	}

	/**
	 * Surrounding spaces are allowed: " 640 " gives 640, while "640px" gives 0.
	 */
	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getMediaFile() {
		return mediaFile;
	}

	public HashMap<TRACKING_EVENTS_TYPE, List<String>> getTracking() {
		return tracking;
	}

	public VideoClicks getVideoClicks() {
		return videoClicks;
	}

	public List<String> getImpressions() {
		return impressions;
	}

	public List<String> getErrors() {
		return errors;
	}

	public String getAdParameters() {
		return adParameters;
	}
}
