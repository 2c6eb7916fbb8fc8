/*
 * Collects keyed string values and writes them as flat XML elements inside an optional root, like
 * DataNode.toXml but without children.
 */
package com.cyrotor.cces.data;

import com.cyrotor.cces.util.NetUtils;

import java.util.HashMap;
import java.util.Map;

public class XmlBuilder {
	private HashMap<String, String> values = new HashMap<String, String>();

	private HashMap<String, Boolean> escaped = new HashMap<String, Boolean>();

	public XmlBuilder() {
	}

	/**
	 * @param rootName 根节点名称，为null时使用"r"，为空字符串时不输出根节点
	 */
	public String toXml(String rootName) {
		if (rootName == null) rootName = "r";
		StringBuilder ret = new StringBuilder("");
		if (!"".equals(rootName)) ret.append("<").append(rootName).append(">");
		for (Map.Entry<String, String> entry : values.entrySet()) {
			// A value goes through NetUtils.wrapCdata only when its key is flagged; since put
			// always sets the flag to true, every stored value takes that path.
			if (escaped.get(entry.getKey()) == null || !escaped.get(entry.getKey())) {
				ret.append("<").append(entry.getKey()).append(">")
					.append(entry.getValue()).append("</")
					.append(entry.getKey()).append(">");
			}
			else {
				ret.append("<").append(entry.getKey()).append(">")
					.append(NetUtils.wrapCdata(entry.getValue())).append("</")
					.append(entry.getKey()).append(">");
			}
		}
		if (!"".equals(rootName)) ret.append("</").append(rootName).append(">");
		return ret.toString();
	}

	public void put(String key, String value) {
		values.put(key, value);
		// Flag set for each key, so toXml wraps every value put here.
		escaped.put(key, true);
	}
}
