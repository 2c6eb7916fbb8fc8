/*
 * Maps status, source and type codes, which arrive as strings, to display labels, drawable
 * resource IDs and ARGB colors, using static tables filled once when the class loads. Paired
 * String arrays hold code lists for pickers, matched by index. Lookups either read the HashMap
 * directly or fall back to the entry stored under the null key, which HashMap permits. Array-pair
 * lookups go through App.indexOfInArray and yield "" when no index is found.
 */
package com.cyrotor.cces.util;

import android.graphics.Color;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;

import java.util.HashMap;

public class LookupTables {

	/**
	 * The empty string, "0" and null all resolve to the first star, so a missing rating still
	 * yields a drawable.
	 */
	public static final HashMap<String, Integer> starIconResources = new HashMap<String, Integer>();
	static {
		starIconResources.put("1", R.drawable.ic_star_1);
		starIconResources.put("2", R.drawable.ic_star_2);
		starIconResources.put("3", R.drawable.ic_star_3);
		starIconResources.put("4", R.drawable.ic_star_4);
		starIconResources.put("5", R.drawable.ic_star_5);
		starIconResources.put("", R.drawable.ic_star_1);
		starIconResources.put("0", R.drawable.ic_star_1);
		starIconResources.put(null, R.drawable.ic_star_1);
	}

	/**
	 * There is no key "3", so getCustomerSourceLabel("3") falls back to the null entry.
	 */
	public static final HashMap<String, String> customerSourceLabels = new HashMap<String, String>();
	static {
		customerSourceLabels.put("1", "来电客");
		customerSourceLabels.put("2", "到访客");
		customerSourceLabels.put("4", "转介客");
		customerSourceLabels.put("5", "同类盘分配客");
		customerSourceLabels.put("6", "公客分配客");
		customerSourceLabels.put("7", "公客拉客");
		customerSourceLabels.put("", "到访客");
		customerSourceLabels.put(null, "到访客");
	}

	public static final HashMap<String, String> auditStatusLabels = new HashMap<String, String>();
	static {
		auditStatusLabels.put("0", "待确认");
		auditStatusLabels.put("1", "已确认");
		auditStatusLabels.put("2", "已拒绝");
		auditStatusLabels.put("3", "已取消");
		auditStatusLabels.put("", "待审核");
		auditStatusLabels.put(null, "待审核");
	}

	public static final HashMap<String, Integer> statusTextColors = new HashMap<String, Integer>();
	public static final HashMap<String, Integer> statusSealIcons = new HashMap<String, Integer>();
	static {
		// Values are packed ARGB ints from Color.parseColor, sharing the Integer type with the
		// drawable maps.
		statusTextColors.put(null, Color.parseColor("#ffffff"));
		statusTextColors.put("0", Color.parseColor("#ff9900"));
		statusTextColors.put("1", Color.parseColor("#009900"));
		statusTextColors.put("2", Color.parseColor("#ff0000"));
		statusTextColors.put("3", Color.parseColor("#393939"));

		statusSealIcons.put(null, Color.parseColor("#ffffff"));
		statusSealIcons.put("0", R.drawable.ic_seal_daiqueren);
		statusSealIcons.put("1", R.drawable.ic_seal_yiqueren);
		statusSealIcons.put("2", R.drawable.ic_seal_yijujue);
		statusSealIcons.put("3", R.drawable.ic_seal_yiquxiao);
	}

	public static final HashMap<String, Integer> dealStatusColors = new HashMap<String, Integer>();
	public static final HashMap<String, Integer> finishStatusSealIcons = new HashMap<String, Integer>();
	static {
		dealStatusColors.put(null, Color.parseColor("#ffffff"));
		dealStatusColors.put("0", Color.parseColor("#ff9900"));
		dealStatusColors.put("1", Color.parseColor("#009900"));
		dealStatusColors.put("2", Color.parseColor("#009900"));

		finishStatusSealIcons.put(null, Color.parseColor("#ffffff"));
		// This second put under null replaces the color stored just above, so the fallback used by
		// getFinishSealIcon is ic_seal_weiwancheng.
		finishStatusSealIcons.put(null, R.drawable.ic_seal_weiwancheng);
		finishStatusSealIcons.put("0", R.drawable.ic_seal_weiwancheng);
		finishStatusSealIcons.put("1", R.drawable.ic_seal_yiwancheng);
		finishStatusSealIcons.put("2", R.drawable.ic_seal_yiquxiao);
	}
 
	public static final HashMap<String, Integer> followUpSealIcons = new HashMap<String, Integer>();
	static {
		followUpSealIcons.put(null, Color.parseColor("#ffffff"));
		// As in finishStatusSealIcons, this replaces the null entry from the line above. Here code
		// "0" maps to ic_seal_yiquxiao rather than to the pending seal.
		followUpSealIcons.put(null, R.drawable.ic_seal_weiwancheng);
		followUpSealIcons.put("1", R.drawable.ic_seal_weiwancheng);
		followUpSealIcons.put("2", R.drawable.ic_seal_yiwancheng);
		followUpSealIcons.put("0", R.drawable.ic_seal_yiquxiao);
	}

	public static final HashMap<String, Integer> tagColors = new HashMap<String, Integer>();
	static {
		tagColors.put(null, Color.parseColor("#066dbb"));
		tagColors.put("0", Color.parseColor("#066dbb"));
		tagColors.put("1", Color.parseColor("#af2326"));
		tagColors.put("2", Color.parseColor("#9a9a9a"));
	}

	/**
	 * Paired with visitTypeCodes by index: the name at position i has the code at position i.
	 */
	public static final String[] visitTypeNames = new String[] { "来访", "签约" };
	public static final String[] visitTypeCodes = new String[] { "1", "2" };

	/**
	 * Returns the shared array itself, so writes by a caller change the table for every user.
	 */
	public static final String[] getVisitTypeNames() {
		return visitTypeNames;
	}

	/**
	 * The 13 labels line up by index with the 13 entries of reminderCodes, so the label at index 0
	 * has code "1".
	 */
	public static final String[] reminderOptions = new String[] { "不提醒",
			"15分钟之前", "30分钟之前", "45分钟之前", "1个小时之前", "1个半小时之前", "2个小时之前","3个小时之前","6个小时之前",
			"1天之前", "3天之前", "5天之前", "一个星期之前" };
	
	public static final String[] reminderCodes = new String[] { "1", "2", "3", "4","5", "6", "7", "8","9", "10", "11", "12","13" };	

	public static final String getDefaultReminderLabel() {
		return reminderOptions[0];
	}

	public static final String[] getReminderOptions() {
		return reminderOptions;
	}

	public final static String[] followUpStatusNames = { "待定", "来电", "来访", "认筹",
			"认购", "合同", "放款" };
	public final static String[] followUpStatusCodes = { "0", "1", "2", "3",
			"4", "5", "6" };
	public static final String[] contactMethodNames = { "电话", "短信", "再次跟进", "再次到访" };
	public static final String[] contactMethodCodes = { "1", "2", "3", "4" };

	public static final String[] checkItemNames = { "CALL客", "资料完善" };
	public static final String[] checkItemCodes = { "1", "2" };

	/**
	 * Looks up value among checkItemCodes and returns the name at that index, e.g. "2" gives
	 * "资料完善". Unknown codes give "".
	 */
	public static final String getCheckItemName(final String value) {
		return mapFromValue(checkItemNames, checkItemCodes, value);
	}

	// Finds code in values and returns the label at the same index, or "" if absent.
	private final static String mapFromCode(final String[] values,
			final String[] labels, final String code) {
		final int idx = App.indexOfInArray(code, values);
		return idx < 0 ? "" : labels[idx];
	}

	// Finds value in values and returns the label at the same index, or "" if absent.
	private final static String mapFromValue(final String[] labels,
			final String[] values, final String value) {
		final int idx = App.indexOfInArray(value, values);
		return idx < 0 ? "" : labels[idx];
	}

	/**
	 * containsKey decides the fallback, e.g. key "5" is absent and gives the null entry, #066dbb.
	 * The stored Integer is unboxed into the int return value.
	 */
	public static final int getTagColor(String key) {
		if (tagColors.containsKey(key))
			return tagColors.get(key);
		else
			return tagColors.get(null);
	}

	public static final int getFinishSealIcon(String key) {
		if (finishStatusSealIcons.containsKey(key))
			return finishStatusSealIcons.get(key);
		else
			return finishStatusSealIcons.get(null);
	}

	public static final int getFollowUpSealIcon(String key) {
		if (followUpSealIcons.containsKey(key))
			return followUpSealIcons.get(key);
		else
			return followUpSealIcons.get(null);
	}

	/**
	 * Both null and the "不限" option become "", so callers receive a single value for no filter.
	 */
	public static final String normalizeFilter(String value) {
		if (value == null)
			return "";
		if ("不限".equals(value))
			return "";
		return value;
	}

	public static final String getCustomerSourceLabel(String value) {
		// Because get returns null for both absent keys and null values, any unknown code, "" or
		// null ends at the null-key label.
		final String label = customerSourceLabels.get(value);
		return label == null ? customerSourceLabels.get(null) : label;
	}

	public static final String getVisitTypeCode(String name) {
		// Searches visitTypeNames for name and returns the code at the same index, e.g. "签约" gives
		// "2". A name not in the list gives "".
		return mapFromCode(visitTypeNames, visitTypeCodes, name);
	}

}
