package com.ralnenix.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON object that never throws: bad text gives an empty object, a missing key gives 0, "", an
 * empty Json or an empty array.
 */
public class Json {
	private JSONObject obj;

	public Json(String text) {
		try {
			obj = new JSONObject(text);
		} catch (Exception e) {
			obj = new JSONObject();
		}
	}

	private Json(JSONObject o) {
		obj = o == null ? new JSONObject() : o;
	}

	/** Numbers and numeric strings; 0 when missing or not a number. */
	public int getInt(String key) {
		return obj.optInt(key, 0);
	}

	/** Numbers come back as text; "" when missing. */
	public String getString(String key) {
		return obj.optString(key, "");
	}

	public Json getJson(String key) {
		return new Json(obj.optJSONObject(key));
	}

	public Json[] getJsonArray(String key) {
		JSONArray a = obj.optJSONArray(key);
		if (a == null)
			return new Json[0];
		Json[] rs = new Json[a.length()];
		for (int i = 0; i < rs.length; i++) {
			rs[i] = new Json(a.optJSONObject(i));
		}
		return rs;
	}

	public String toNormalString() {
		return obj.toString();
	}
}
