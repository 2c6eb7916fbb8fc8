/*
 * Builds one string from a JSON result by reading its "ws" array and appending, for each entry,
 * the "w" string of the first item in that entry's "cw" array. Any parse error is printed, and
 * whatever was appended so far is returned, possibly "".
 */
package com.cyrotor.cces.util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtils {
	public static String extractWords(String voiceData) {
		StringBuffer result = new StringBuffer();
		try {
			JSONTokener parser = new JSONTokener(voiceData);
			JSONArray wordsArray = new JSONObject(parser).getJSONArray("ws");
			for (int i = 0; i < wordsArray.length(); i++) {
				result.append(wordsArray.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result.toString();
	}
}
