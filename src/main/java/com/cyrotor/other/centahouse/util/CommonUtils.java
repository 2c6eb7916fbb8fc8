/*
 * Null-tolerant helpers that treat null and empty lists and strings the same way. Also builds
 * search-condition nodes and range labels, and makes shallow list copies.
 */
package com.cyrotor.other.centahouse.util;

import com.cyrotor.cces.data.DataNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CommonUtils {

    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static <T> boolean isEmptyList(List<T> list) {
        return list == null || list.size() == 0;
    }

    public static <T> boolean isNull(T object) {
        return object == null;
    }

    public static int indexOfItem(List<DataNode> list, DataNode node) {
        // Returns -1 for a null or empty list or a null node; otherwise it uses List.indexOf,
        // which relies on DataNode equality.
        return isEmptyList(list) || isNull(node) ? -1 : list.indexOf(node);
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Builds one condition node with the keys Name, Value, Rel and OpField.
     */
    public static DataNode buildOpFieldCondition(String opField, String fieldName, String value, String rel) {
        DataNode node = new DataNode();
        node.putValue("Name", fieldName);
        node.putValue("Value", value);
        node.putValue("Rel", rel);
        node.putValue("OpField", opField);
        return node;
    }

    public static String formatRange(int startValue, int endValue) {
        if (startValue == 0 && endValue == 0) {
            return "";
        }
        // Zero means an open end: (0,0) gives "", (0,500) gives "-500", (100,0) gives "100-" and
        // (100,500) gives "100-500".
        return startValue == 0 ? "-" + endValue : endValue == 0 ? startValue + "-" : startValue + "-" + endValue;
    }

    /**
     * 格式化范围描述。
     * @param startValue 开始的值。
     * @param endValue 结束的值。
     * @param unit 单位。
     * @return 描述。
     */
    public static String formatRangeWithUnit(int startValue, int endValue, String unit) {
        if (unit == null) unit = "";
        // A null unit counts as "". With unit "m": (0,0) gives "", (0,300) gives "300m以下", (100,0)
        // gives "100m以上" and (100,300) gives "100-300m".
        if (startValue == 0) return endValue == 0 ? "" : endValue + unit + "以下";
        return endValue == 0 ? startValue + unit + "以上" : startValue + "-" + endValue + unit;
    }

    public static String normalizeAnyValue(String value) {
        if (value == null || value.length() == 0) {
            value = "";
        }
        else if ("不限".equals(value)) {
            value = "";
        }
        return value;
    }

    /**
     * Always returns a new list, empty for null input. The elements are the same references as in
     * the source list.
     */
    public static <T> List<T> copyList(List<T> list) {
        List<T> newList = new ArrayList<T>();
        if (!isEmptyList(list)) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                newList.add(list.get(i));
            }
        }
        return newList;
    }

}
