/*
 * Static helpers for DataNode lists and field nodes. The null and empty checks guard indexOfItem
 * and findItemByField. createFieldNode, clearValues and copyValues all work on the same "v1"/"v2"
 * keys. The two range formatters turn a lower and an upper value into one display phrase, and
 * convertValue hands a string to Md5Util.md5Hex.
 */
package com.cyrotor.cces.util;

import android.view.View;

import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.digest.Md5Util;

import java.util.List;
import java.util.UUID;

public class DataUtils {

	public static <T> boolean isNull(T data) {
		return data == null ? true : false;
	}

	/**
	 * 判断字符串是否为空
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0 ? true : false;
	}

	/**
	 * 判断列表是：空
	 * 
	 * @param list
	 * @return
	 */
	public static <T> boolean isEmptyList(List<T> list) {
		return list == null || list.size() == 0 ? true : false;
	}

	/**
	 * 获取item在列表中的index
	 * 
	 * @param itemList
	 * @param item
	 * @return
	 */
	public static int indexOfItem(List<DataNode> itemList, DataNode item) {
		// Returns -1 for a null or empty list or a null item; otherwise it uses List.indexOf,
		// which matches by DataNode's equals.
		return !isEmptyList(itemList) && !isNull(item) ? itemList.indexOf(item) : -1;
	}

	public static final DataNode createFieldNode(String dataValue, String dataType, String fieldCode, String value1, String value2) {
		DataNode node = new DataNode();
		node.putValue("dn", dataValue);
		node.putValue("dt", dataType);
		node.putValue("fd1", fieldCode);
		node.putValue("v1", value1);
		node.putValue("v2", value2);
		return node;
	}

	/**
	 * Linear scan that returns the first node whose raw value under field equals value, or null
	 * when the list or value is empty or nothing matches; an empty value never matches, so it
	 * cannot find a node whose field is empty.
	 */
	public static DataNode findItemByField(List<DataNode> itemList, String field, String value) {
		DataNode node = null;
		if (!isEmptyList(itemList) && !isEmpty(value)) {
			int count = itemList.size();
			for (int i = 0; i < count; i++) {
				if (value.equals(itemList.get(i).getRawValue(field))) {
					node = itemList.get(i);
					break;
				}
			}
		}
		return node;
	}

	public static final String generateUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Example: ("1","5") gives "1到5", ("1","") gives "1以后", ("","5") gives "5以前", and two empty or
	 * null values give "".
	 */
	public static String formatRange(String value1, String value2) {
		return isEmpty(value1) ? isEmpty(value2) ? "" : value2 + "以前" : isEmpty(value2) ? value1 + "以后" : value1 + "到" + value2;
	}

	public static String formatRangeWithUnit(String value1, String value2, String unit) {
		// The words for open ends differ from formatRange: only an upper value gives "以下" and only
		// a lower value gives "以上".
		return isEmpty(value1) ? isEmpty(value2) ? "" : value2 + unit + "以下" : isEmpty(value2) ? value1 + unit + "以上" : value1 + "-" + value2 + unit;
	}

	/**
	 * Empties the same v1 and v2 keys that createFieldNode fills and copyValues copies; dn, dt and
	 * fd1 are left as they are.
	 */
	public static final void clearValues(DataNode node) {
		node.putValue("v1", "");
		node.putValue("v2", "");
	}

	public static final void copyValues(DataNode destNode, DataNode srcNode) {
		destNode.putValue("v1", srcNode.getRawValue("v1"));
		destNode.putValue("v2", srcNode.getRawValue("v2"));
	}

	/**
	 * Subclasses implement onClick and read back the object given at construction through getTag.
	 */
	public abstract static class TagClickListener implements View.OnClickListener {
		private Object tag;

		public TagClickListener(Object tag) {
			this.tag = tag;
		}

		public Object getTag() {
			return tag;
		}

	}

	/**
	 * 转换报文检验码
	 * 
	 * @param signValue
	 * @return
	 */
	public static String convertValue(String signValue) {
		return Md5Util.md5Hex(signValue);
	}

}
