/*
 * Parses JSON text into an object of a given class through one shared Gson instance.
 */
package com.telririo.talkcal.utils;

import com.google.gson.Gson;

public class JsonTools {

	public static Gson gson = new Gson();

	public static <T> T fromJson(String json, Class<T> cls) {
		return gson.fromJson(json, cls);
	}
}
