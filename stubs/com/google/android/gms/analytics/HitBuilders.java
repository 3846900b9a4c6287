// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics): builds a hit as a map of fields.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> hit = new LinkedHashMap<String, String>();

		public EventBuilder() {
			hit.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			hit.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			hit.put("&el", label);
			return this;
		}

		public EventBuilder setCustomDimension(int index, String dimension) {
			hit.put("&cd" + index, dimension);
			return this;
		}

		public EventBuilder setCustomMetric(int index, float metric) {
			hit.put("&cm" + index, Float.toString(metric));
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(hit);
		}
	}
}
