/*
 * Holds fixed option lists as pairs of arrays: each label array is followed by a code array of the
 * same length, and the two match by index.
 */
package com.cyrotor.cces.data;

public class Options {
	public final static String[] yesNoLabels = new String[] {
		"否","是"
	};
	public final static String[] yesNoValues = new String[] {
		"0","1"
	};
	/**
	 * These seven statuses are followed by sevenIndexes, whose codes start at 0, whereas lists
	 * such as taskTypes are followed by codes starting at 1.
	 */
	public final static String[] customerStatuses = new String[] {
		"待定","来电","来访","认筹","认购","合同","放款"
	};
	public final static String[] sevenIndexes = new String[] {
		"0","1","2","3","4","5","6"
	};
	public final static String[] taskTypes = new String[] {
		"CALL客", "资料完整"
	};
	public final static String[] taskTypeCodes = new String[] {
		"1", "2"
	};
	/**
	 * Codes run in reverse, so by position 高 maps to 3 and 低 to 1.
	 */
	public final static String[] levels = new String[] {
		"高", "中", "低"
	};
	public final static String[] levelCodes = new String[] {
		"3", "2", "1"
	};
	public final static String[] starRatings = new String[] {
		"一星", "二星", "三星","四星","五星"
	};
	public final static String[] fiveValues = new String[] {
		"1","2","3","4","5"
	};
	public final static String[] visitTypes = new String[] {
		"来访", "签约"
	};
	public final static String[] pairValues = new String[] {
		"1", "2"
	};
	/**
	 * The thirteen choices are followed by thirteenValues, so by position 不提醒 maps to 1 and 一个星期之前
	 * to 13.
	 */
	public final static String[] reminderOptions = new String[] {
		"不提醒",
		"15分钟之前",
		"30分钟之前",
		"45分钟之前",
		"1个小时之前",
		"1个半小时之前",
		"2个小时之前",
		"3个小时之前",
		"6个小时之前",
		"1天之前",
		"3天之前",
		"5天之前",
		"一个星期之前"
	};
	public final static String[] thirteenValues = new String[] {
		"1","2","3","4","5","6","7","8","9","10","11","12","13"
	};
	public final static String[] auditStatuses  = new String[] {
		"待审核", "已接收", "已拒绝", "已取消"
	};
	public final static String[] fourIndexes  = new String[] {
		"0", "1", "2", "3"
	};
	public final static String[] fieldTypes = new String[] {
		"数字类型","文字类型","单选","多选","日期型"
	};
	/**
	 * Holds the same five codes as fiveValues, as a separate array placed after fieldTypes.
	 */
	public final static String[] fiveValues2= new String[] {
		"1","2","3","4","5"
	};
	public final static String[] sourceTypes = new String[] {
		"来电", "自然到访", "转移", "转介", "区域分配", "公客分配", "公客拉客"
	};
	public final static String[] sevenValues = new String[] {
		"1", "2", "3", "4", "5", "6", "7"
	};
	/**
	 * Followed by fiveIndexes, so these five labels map to codes 0 through 4.
	 */
	public final static String[] existenceLabels = new String[] {
		"不存在 ", "归属本人", "归属本盘", "非本盘客户", "系统异常"
	};
	public final static String[] fiveIndexes = new String[] {
		"0","1","2","3","4"
	};
	public final static String[] platforms = new String[] {
		"PC", "Android", "iOS"
	};
	public final static String[] threeValues = new String[] {
		"1", "2", "3"
	};
}
