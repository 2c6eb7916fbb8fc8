/*
 * Converts JSON text into DataNode trees with org.json. Each object key becomes a child node for a
 * nested object, a list of child nodes for an array, or a string value for anything else. toRecord
 * and toRecords call each other to follow nested structures to any depth. parseList returns an
 * empty list on any error, while parseRecord lets parse errors reach the caller.
 */
package com.cyrotor.bagency.api;

import com.cyrotor.cces.data.DataNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    private static DataNode toRecord(JSONObject json) throws JSONException {
        DataNode item = new DataNode();
        Iterator<?> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                item.putChild(key, toRecord((JSONObject) value));
            } else if (value instanceof JSONArray) {
                item.putChildren(key, toRecords((JSONArray) value));
            } else {
                // Scalars are stored as text from toString. JSON null prints as "null" and is
                // stored as "", and so is a literal string "null".
                String s = value.toString();
                if (s.equals("null")) {
                    s = "";
                }
                item.putValue(key, s);
            }

        }
        return item;
    }

    public static List<DataNode> parseList(String responseBody) {
        List<DataNode> items;
        try {
            items = toRecords(new JSONArray(responseBody));
        } catch (Exception e) {
            items = new ArrayList<DataNode>();
        }
        return items;
    }

    private static List<DataNode> toRecords(JSONArray ja) throws JSONException {
        List<DataNode> items = new ArrayList<DataNode>();
        if (ja != null) {
            int length = ja.length();
            // Array elements that are not objects are skipped; for example, [{"a":1}, 2] yields a
            // single node.
            for (int i = 0; i < length; i++) {
                Object o = ja.get(i);
                if (o instanceof JSONObject) {
                    JSONObject json = (JSONObject) o;
                    items.add(toRecord(json));
                }
            }
        }
        return items;
    }

    public static DataNode parseRecord(String responseBody) throws Exception {
        DataNode item = null;
        JSONObject json = new JSONObject(responseBody);
        item = toRecord(json);
        return item;
    }
}
