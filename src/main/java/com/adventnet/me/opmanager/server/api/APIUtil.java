/*
 * Turns a map into JSON text through org.json's JSONObject, through one shared instance.
 */
package com.adventnet.me.opmanager.server.api;

import java.util.Map;

import org.json.JSONObject;

public class APIUtil {

	private static final APIUtil INSTANCE = new APIUtil();

	public static APIUtil getInstance() {
		return INSTANCE;
	}

	public String mapToJSON(Map map) {
		return new JSONObject(map).toString();
	}
}
