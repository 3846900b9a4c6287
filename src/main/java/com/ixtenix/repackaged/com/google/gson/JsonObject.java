package com.ixtenix.repackaged.com.google.gson;

/**
 * The repackaged gson JsonObject: hands on to gson's own.
 */
public class JsonObject {

	private final com.google.gson.JsonObject object = new com.google.gson.JsonObject();

	public void addProperty(String property, String value) {
		object.addProperty(property, value);
	}

	@Override
	public String toString() {
		return object.toString();
	}
}
