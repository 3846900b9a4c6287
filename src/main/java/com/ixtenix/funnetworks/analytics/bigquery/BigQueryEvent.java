/*
 * A Builder collects parameters in the order they are added. Building an event copies them into
 * the event's own map and stamps the wall-clock time at that moment.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One analytics event: a group, a name, its parameters (p1, p2, ...) and the time it was made.
 */
public class BigQueryEvent {

	public final String group;
	public final String name;
	public final Map<String, String> params;
	public final long time;

	BigQueryEvent(Builder builder) {
		group = builder.group;
		name = builder.name;
		// The copy means later addParam calls on the same Builder leave an event that is already
		// built unchanged.
		params = new LinkedHashMap<String, String>(builder.params);
		time = System.currentTimeMillis();
	}

	public static class Builder {
		private final String group;
		private final String name;
		private final Map<String, String> params = new LinkedHashMap<String, String>();

		public Builder(String group, String name) {
			this.group = group;
			this.name = name;
		}

		/**
		 * A repeated key replaces its value but keeps the key's first position.
		 */
		public Builder addParam(String key, String value) {
			params.put(key, value);
			return this;
		}

		public BigQueryEvent build(Context context) {
			return new BigQueryEvent(this);
		}
	}
}
