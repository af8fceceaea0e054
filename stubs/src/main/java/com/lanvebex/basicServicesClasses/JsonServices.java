/* Stand-in for the platform's JSON helpers. An absent object or string is null, an absent array is empty. */
package com.lanvebex.basicServicesClasses;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.List;

public class JsonServices {

	public static JsonObject getJsonObject(String json) {
		try (JsonReader reader = Json.createReader(new StringReader(json))) {
			return reader.readObject();
		}
	}

	public static JsonObject getJsonObject(JsonObject json, String key) {
		return json.get(key) instanceof JsonObject object ? object : null;
	}

	public static String getString(JsonObject json, String key) {
		return json.getString(key, null);
	}

	public static JsonArray getArray(JsonObject json, String key) {
		return json.get(key) instanceof JsonArray array ? array : JsonValue.EMPTY_JSON_ARRAY;
	}

	public static List<String> getArrayToList(JsonObject json, String key) {
		return getArray(json, key).getValuesAs(JsonString::getString);
	}
}
