/*
 * Turns JSON text into DataNode trees: parse expects one object and parseList an array, and both
 * go through the recursive parseObject and parseArray pair.
 */
package com.cyrotor.cces.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON解析器
 */
public class JsonParser {
	/**
	 * 解析json字符串
	 * @param json
	 */
	public static DataNode parse(String json) throws Exception {
		// Throws when the text is not a JSON object.
		return parseObject(new JSONObject(json));
	}

	/**
	 * 解析单个对象(JSONObject)
	 * @param json
	 */
	private static DataNode parseObject(JSONObject json) throws JSONException {
		DataNode node = new DataNode();
		for (Iterator<?> i = json.keys(); i.hasNext();) {
			String key = i.next().toString();
			Object jsonValue = json.get(key);
			// A nested object becomes a single child and an array becomes a child list; anything
			// else is stored as its string text.
			if (jsonValue instanceof JSONObject) {
				node.putChild(key, parseObject((JSONObject)jsonValue));
			} else if (jsonValue instanceof JSONArray) {
				node.putChildren(key, parseArray((JSONArray)jsonValue));
			} else { // String, Number, Boolean, null
				String value = jsonValue.toString();
				// JSON null prints as null, so it is stored as an empty string; a string whose
				// text is null is emptied as well.
				if (value.equals("null")) value = "";
				node.putValue(key, value);
			}
		}
		return node;
	}

	/**
	 * 解析节点列表(JSONArray)
	 * @param jsonList
	 */
	private static List<DataNode> parseArray(JSONArray jsonList) throws JSONException {
		List<DataNode> list = new ArrayList<DataNode>();
		if (jsonList == null) return list;
		int size = jsonList.length();
		for (int i = 0; i < size; i++) {
			Object obj = jsonList.get(i);
			// Only object elements are kept; strings, numbers and nested arrays inside an array
			// are dropped.
			if (obj instanceof JSONObject) list.add(parseObject((JSONObject)obj));
		}
		return list;
	}

	/**
	 * 解析节点列表(返回空列表如果解析失败)
	 * @param json
	 */
	public static List<DataNode> parseList(String json) {
		List<DataNode> list;
		try {
			list = parseArray(new JSONArray(json));
		} catch (Exception e) {
			list = new ArrayList<DataNode>();
		}
		return list;
	}
}
