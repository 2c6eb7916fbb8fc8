/*
 * Holds a tree of string fields, single named child nodes and named lists of child nodes, and
 * turns it into JSON text, XML-style text, or shallow or deep copies. The field map is created
 * with the object, while the two child maps are created only when first written or, through
 * getChild and getChildren, first read. The JSON, XML and copy routines all walk the same three
 * maps recursively, so a change to how children are stored touches each of them.
 */
package com.cyrotor.cces.data;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据节点:以树的结构为基础，构造层次化数据。
 * <br/>数据节点中的多个子节点使用key不同及唯一确定。在获得多个子节点时，把子节点放在一个列表(List<DataNode>)里，根据每个子节点的特征来定位需要的子节点。
 */
public class DataNode implements Serializable {
	/**
	 * Keyed single sub-nodes; its keys are separate from those of values and childLists, so one
	 * key can appear in more than one map.
	 */
	private HashMap<String, DataNode> children;
	private HashMap<String, String> values = new HashMap<String, String>(8, 1f);
	private HashMap<String, List<DataNode>> childLists;
	
	public DataNode(){
		
	}
	
	public void putChild(String key, DataNode child) {
		if (children == null) children = new HashMap<String, DataNode>(2, 1f);
		children.put(key, child);
	}

	public void putValue(String key, String value) {
		values.put(key, value);
	}

	public void putChildren(String key, List<DataNode> list) {
		if (childLists == null) childLists = new HashMap<String, List<DataNode>>(2, 1f);
		childLists.put(key, list);
	}

	
	
	/**
	 * 将列表数据转换成json字符串。
	 * @param list
	 */
	public static String toJsonArray(List<DataNode> list) {
		// Any failure, including a null list, is swallowed: the result is the array built up to
		// that point, e.g. "[]" for a null list.
		JSONArray array = new JSONArray();
		try {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				DataNode node = list.get(i);
				array.put(i, node.toJsonObject());
			}
		} catch (Exception e) {
		}
		return array.toString();
	}
	
	/**
	 * 将复杂的数据节点转换成json对象
	 */
	private JSONObject toJsonObject() throws Exception {
		JSONObject jobj = new JSONObject();
		// Fields go in first, then single children, then lists; JSONObject.put replaces an
		// existing key, so a list under key k hides a field or child also named k.
		for (Map.Entry<String, String> entry : values.entrySet()) {
			jobj.put(entry.getKey(), entry.getValue());
		}
		if (children!=null) {
			for (Map.Entry<String, DataNode> entry : children.entrySet()) {
				jobj.put(entry.getKey(), entry.getValue().toJsonObject());
			}
		}
		if (childLists!=null) {
			for (Map.Entry<String, List<DataNode>> entry : childLists.entrySet()) {
				JSONArray array = new JSONArray();
				int count = entry.getValue().size();
				for (int i = 0; i < count; i++) {
					DataNode node = entry.getValue().get(i);
					array.put(i, node.toJsonObject());
				}
				jobj.put(entry.getKey(), array);
			}
		}
		return jobj;
	}

	public String toJsonString() {
		// Returned unchanged if conversion throws.
		String jsonstring = "{}";
		try {
			JSONObject jobj = this.toJsonObject();
			jsonstring = jobj.toString();
		} catch (Exception e) {
		}
		return jsonstring;
	}

	/**
	 * 深度复制一个节点，利用递归。
	 * @param node
	 * @return 返回复制得到的节点
	 */
	public static final DataNode deepCopy(DataNode node) {
		DataNode result = null;
		if (node == null) result = null;
		else {
			// Copies the field entries into a fresh node; the recursion below rebuilds the
			// children so no map is shared with the source.
			result = node.shallowCopy();
			if (node.children != null) {
				result.children = new HashMap<String, DataNode>();
				for (Map.Entry<String, DataNode> entry : node.children.entrySet()) {
					result.children.put(entry.getKey(), deepCopy(entry.getValue()));
				}
			}
			if (node.childLists != null) {
				result.childLists = new HashMap<String, List<DataNode>>();
				for (Map.Entry<String, List<DataNode>> entry : node.childLists.entrySet()) {
					// A null list in childLists stays null, and null nodes inside a list stay null
					// through deepCopy.
					result.childLists.put(entry.getKey(), deepCopyList(entry.getValue()));
				}
			}
		}
		return result;
	}

	/**
	 * 复制一个节点列表，处理单个节点时使用浅复制方式。
	 * @param list
	 */
	public static final List<DataNode> copyList(List<DataNode> list) {
		List<DataNode> result = null;
		if (list == null) result = null;
		else {
			result = new ArrayList<DataNode>();
			int count = list.size();
			for (int i = 0; i < count; i++) {
				// Each copy keeps only the fields of its source; children and lists are dropped.
				result.add(list.get(i).shallowCopy());
			}
		}
		return result;
	}

	/**
	 * 深度复制一个节点列表，处理单个节点时使用深度复制方式。
	 * @param list
	 */
	public static final List<DataNode> deepCopyList(List<DataNode> list) {
		List<DataNode> result = null;
		if (list == null) result = null;
		else {
			result = new ArrayList<DataNode>();
			int count = list.size();
			for (int i = 0; i < count; i++) {
				result.add(deepCopy(list.get(i)));
			}
		}
		return result;
	}

	/**
	 * 浅复制一个节点，只对单个节点有效，不包括其子节点。
	 */
	public final DataNode shallowCopy() {
		DataNode newNode = new DataNode();
		// Strings are immutable, so copying the entries is enough to make the field map
		// independent.
		newNode.values.putAll(this.values);
		return newNode;
	}

	public String getValue(String key) {
		String ret = values.get(key);
		// The marker value "不限" reads as an empty string here; getRawValue returns it as stored.
		if ("不限".equals(ret)) ret = "";
		return ret;
	}

	/**
	 * 合并两个节点的内容
	 * @param anotherNode
	 */
	public DataNode merge(DataNode anotherNode) {
		// Fields of the argument overwrite same-named fields here; its children and lists are not
		// copied, and the argument itself, not this node, is returned.
		for (Map.Entry<String, String> entry : anotherNode.values.entrySet()) {
			values.put(entry.getKey(), entry.getValue());
		}
		return anotherNode;
	}

	public String toXml(String rootName) {
		if (rootName == null) rootName = "r";
		StringBuilder ret = new StringBuilder("");
		// A null root becomes "r"; an empty root writes no wrapper, which is how nested nodes
		// below are emitted. For fields {a:1} and list rows of two nodes {b:2},{b:3}, toXml(null)
		// gives <r><a>1</a><rows><b>2</b><b>3</b></rows></r>, with key order set by the HashMap.
		if (!"".equals(rootName)) ret.append("<").append(rootName).append(">");
		for (Map.Entry<String, String> entry : values.entrySet()) {
			ret.append("<").append(entry.getKey()).append(">")
				.append(entry.getValue()).append("</")
				.append(entry.getKey()).append(">");
		}
		if (children!=null) {
			for (Map.Entry<String, DataNode> entry : children.entrySet()) {
				ret.append("<").append(entry.getKey()).append(">")
					.append(entry.getValue().toXml(""))
					.append("</").append(entry.getKey()).append(">");
			}
		}
		if (childLists!=null) {
			for (Map.Entry<String, List<DataNode>> entry : childLists.entrySet()) {
				ret.append("<").append(entry.getKey()).append(">");
				int count = entry.getValue().size();
				for (int i = 0; i < count; i++) {
					ret.append(entry.getValue().get(i).toXml(""));
				}
				ret.append("</").append(entry.getKey()).append(">");
			}
		}
		if (!"".equals(rootName)) ret.append("</").append(rootName).append(">");
		return ret.toString();
	}

	public void setValues(HashMap<String, String> values) {
		// Keeps the caller's map itself, so later changes on either side are shared; null is
		// ignored.
		if (values != null) this.values = values;
	}

	public boolean isEmpty(String key) {
		return TextUtils.isEmpty(getRawValue(key));
	}

	public HashMap<String, String> getValues() {
		return values;
	}

	public int size() {
		return values.size();
	}

	/**
	 * 与{@link DataNode#getValue(String)} 不同，不对"不限"作处理
	 * @param key
	 */
	public String getRawValue(String key) {
		return values.get(key);
	}

	public void addChild(String key, DataNode child) {
		if (childLists == null) childLists = new HashMap<String, List<DataNode>>(2, 1f);
		if (childLists.get(key) == null){
			List newList = new ArrayList<DataNode>();
			newList.add(child);
			childLists.put(key, newList);
		}
		else {
			childLists.get(key).add(child);
		}
	}

	public void addChildren(String key, List<DataNode> addList) {
		if (childLists == null) childLists = new HashMap<String, List<DataNode>>(2, 1f);
		if (childLists.get(key) == null){
			// Stores the passed list itself, so later addChild calls on this key also add to the
			// caller's list.
			childLists.put(key, addList);
		}
		else {
			List oldList = childLists.get(key);
			int count = addList.size();
			for (int i = 0; i < count; i++) {
				oldList.add(addList.get(i));
			}
		}
	}

	public boolean isChecked(String key) {
		// Only the exact string "1" counts; "true" or "01" do not.
		return "1".equals(getRawValue(key));
	}

	public boolean isNotChecked(String key) {
		return !"1".equals(getRawValue(key));
	}

	public void removeValue(String key) {
		values.remove(key);
	}

	public void removeChildren(String key) {
		if (childLists != null) childLists.remove(key);
	}

	public DataNode getChild(String key) {
		// Creates the empty map even on a read; a missing key still returns null.
		if (children == null) children = new HashMap<String, DataNode>(2, 1f);
		return children.get(key);
	}

	public void setChildLists(HashMap<String, List<DataNode>> childLists) {
		if (childLists != null) this.childLists = childLists;
	}

	public DataNode copy() {
		// Same result as shallowCopy: fields only, built through putValue.
		DataNode clone = new DataNode();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			clone.putValue(entry.getKey(), entry.getValue());
		}
		return clone;
	}

	public String getValueOrEmpty(String key) {
		// Unlike getValue, the "不限" marker is returned as stored.
		String ret = values.get(key);
		if (ret == null) ret = "";
		return ret;
	}

	public List<DataNode> getChildren(String key) {
		if (childLists == null) childLists = new HashMap<String, List<DataNode>>(2, 1f);
		return childLists.get(key);
	}

	public void setChildren(HashMap<String, DataNode> children) {
		if (children!=null) this.children = children;
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}
}
