/*
 * Turns JSON text into DataNode trees. Each object becomes a node: nested objects become child
 * nodes, arrays become child lists, and other values become text. parseRowList expects an array
 * and returns an empty list on any failure, while parseRow expects an object and lets parsing
 * errors reach the caller.
 */
package com.cyrotor.bagencyold.old.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.cyrotor.cces.data.DataNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	private static DataNode jsonObjectToRow(JSONObject jsonObject) throws JSONException {
		DataNode row = new DataNode();
		Iterator<?> it = jsonObject.keys();

		while (it.hasNext()) {
			String key = it.next().toString();
			Object value = jsonObject.get(key);
			if (value instanceof JSONObject) {
				row.putChild(key, jsonObjectToRow(((JSONObject) value)));
			} else if (value instanceof JSONArray) {
				row.putChildren(key, jsonArrayToRows(((JSONArray) value)));
			} else {
				String text = value.toString();
				// JSON null and the literal string "null" both have the text "null", so either one
				// is stored as an empty value.
				if (text.equals("null"))
					text = "";
				row.putValue(key, text);
			}
		}
		return row;
	}

	public static List<DataNode> parseRowList(String json) {
		try {
			JSONArray ja = new JSONArray(json);
			return jsonArrayToRows(ja);
		} catch (Exception e) {
		}
		return new ArrayList<DataNode>();
	}

	private static List<DataNode> jsonArrayToRows(JSONArray ja) throws JSONException {
		List<DataNode> list = new ArrayList<DataNode>();
		if (ja != null) {
			int size = ja.length();
			for (int i = 0; i < size; i++) {
				Object obj = ja.get(i);
				// Array elements that are not objects, such as numbers, strings or nested arrays,
				// are skipped, so [{"a":1},5] yields a single row.
				if (obj instanceof JSONObject) {
					JSONObject row = (JSONObject) obj;
					DataNode dn = jsonObjectToRow(row);
					list.add(dn);
				}
			}
		}
		return list;
	}

	public static DataNode parseRow(String json) throws Exception {
		JSONObject jo = new JSONObject(json);
		return jsonObjectToRow(jo);
	}

}
