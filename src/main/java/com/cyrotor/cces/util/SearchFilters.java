/*
 * Builds the filter descriptors for the app's search screens as DataNode trees, each holding
 * IsDefault, ItemName, ItemCode and a "SelectItem" list of options with Name, Rel and Value.
 * Options come from three sources: comma-separated literal lists, date offsets, or rows returned
 * by App.sessionManager queries. The server queries read the shared static fields App.companyPath,
 * App.estateID and App.empID, so those must be set before any getXxxFilters method runs. Each
 * public getter appends its filters in display order. Every builder except
 * buildSplitFilterWithDefault(..., false) puts a "不限" option with an empty Value first.
 */
package com.cyrotor.cces.util;

import android.content.Context;

import com.cyrotor.cces.App;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 过滤器构造工具类
 */
public class SearchFilters {

	/**
	 * Lookups go only through containsKey, so each entry just marks a filter code as a member and
	 * its empty value is not read here.
	 */
	private static HashMap<String, String> knownKeys= new HashMap<String, String>();
	
	static {
		knownKeys.put("EstateID", "");
		knownKeys.put("ApplyEstateID", "");
		knownKeys.put("OwnedEstateID", "");
		knownKeys.put("OwnedEmpID", "");
		knownKeys.put("AcceptEmpID", "");
		knownKeys.put("FollowEmpID", "");
		knownKeys.put("CreateEmpID", "");
		knownKeys.put("NativePlace", "");
		knownKeys.put("BuyDistrict", "");
	}
	
	/**
	 * Builds an option list from result.getRows(). On a failed result or null rows it returns a
	 * filter whose only option is "不限".
	 */
	private final static DataNode buildSelectFilter(Context context, 
			String itemName, 
			String itemCode, 
			String isDefault, 
			Result result) {
	
		DataNode filter=new DataNode();
		filter.putValue("IsDefault", isDefault);
		filter.putValue("ItemName", itemName);
		filter.putValue("ItemCode", itemCode);
		List<DataNode> items=new ArrayList<DataNode>();
		if (result.isSuccess()) {
			List<DataNode> rows=result.getRows();
			if (rows != null) {
				for (int i= 0, n= rows.size(); i < n; i++) {
					DataNode row= rows.get(i);
					// Rows with a null Name, and the "请选择" placeholder row, are skipped. Value and
					// Spell are copied as they are, even when null.
					if (null != row.getRawValue("Name") && !"请选择".equals(row.getRawValue("Name"))) {
						DataNode item=new DataNode();
						item.putValue("Name", row.getRawValue("Name"));
						item.putValue("Rel", "=");
						item.putValue("Value", row.getRawValue("Value"));
						item.putValue("Spell", row.getRawValue("Spell"));
						items.add(item);
					}
				}
			}
		}
		insertUnlimitedOption(items);
		filter.putChildren("SelectItem", items);
		return filter;
	}
	
	/**
	 * Maps employee rows to options, with EmpName as Name and EmpID as Value. Rows without EmpName
	 * are dropped.
	 */
	private final static DataNode buildEmpFilter(String itemName, 
			String itemCode, 
			String isDefault, 
			Result result) {
	
		DataNode filter=new DataNode();
		filter.putValue("IsDefault", isDefault);
		filter.putValue("ItemName", itemName);
		filter.putValue("ItemCode", itemCode);
		List<DataNode> items=new ArrayList<DataNode>();
		if (result.isSuccess()) {
			List<DataNode> rows=result.getRows();
			if (rows != null) {
				for (int i= 0, n= rows.size(); i < n; i++) {
					DataNode row=rows.get(i);
					DataNode item=new DataNode();
					if (null != row.getRawValue("EmpName")) {
						item.putValue("Name", row.getRawValue("EmpName"));
						item.putValue("Rel", "=");
						item.putValue("Value", row.getRawValue("EmpID"));
						items.add(item);
					}
				}
			}
		}
		insertUnlimitedOption(items);
		filter.putChildren("SelectItem", items);
		return filter;
	}

	/**
	 * Pairs the comma-split text and value lists by position, so value must split into at least as
	 * many parts as text. Otherwise vals[...] throws ArrayIndexOutOfBoundsException. String.split
	 * drops trailing empty parts, so "a,b," yields two names.
	 */
	private final static DataNode buildSplitFilter(String itemName, 
			String itemCode, 
			String isDefault, 
			String text,
			String value) {

		DataNode filter=new DataNode();
		filter.putValue("IsDefault", isDefault);
		filter.putValue("ItemName", itemName);
		filter.putValue("ItemCode", itemCode);
		String[] names = text.split(",");
		String[] vals = value.split(",");
		List<DataNode> items=new ArrayList<DataNode>();
		for (String name : names) {
			DataNode item=new DataNode();
			item.putValue("Name", name);
			item.putValue("Rel", "=");
			// items.size() equals the loop index here because "不限" is only inserted after the
			// loop. For "成交,未成交" with "1,0", 成交 gets 1 and 未成交 gets 0.
			item.putValue("Value", vals[items.size()]);
			items.add(item);
		}
		// The final order is [不限, 成交, 未成交], so options shift by one position relative to the input
		// lists.
		insertUnlimitedOption(items);
		filter.putChildren("SelectItem", items);
		
		return filter;
	}
	
	// defaultIndex 参数决定默认选中项；needunLimited 决定是否加入“不限”选项。
	public final static DataNode buildSplitFilterWithDefault(String itemName, 
			String itemCode, 
			String isDefault, 
			String text,
			String value,
			int defaultIndex,
			boolean needunLimited) {

		DataNode filter=new DataNode();
		filter.putValue("IsDefault", isDefault);
		filter.putValue("ItemName", itemName);
		filter.putValue("ItemCode", itemCode);
		String[] names = text.split(",");
		String[] vals = value.split(",");
		List<DataNode> items=new ArrayList<DataNode>();
		for (int i = 0, n = names.length; i < n; i++) {
			DataNode item=new DataNode();
			item.putValue("Name", names[i]);
			item.putValue("Rel", "=");
			item.putValue("Value", vals[i]);
			// defaultIndex counts parsed entries before "不限" is inserted. With needunLimited true,
			// the marked item ends up at defaultIndex + 1. A negative or out-of-range index marks
			// nothing.
			if (i == defaultIndex) {
				item.putValue("IsDefaultValue", "1");
			}
			items.add(item);
		}
		if(needunLimited)
		insertUnlimitedOption(items);
		filter.putChildren("SelectItem", items);
		
		return filter;
	}

	/**
	 * Like buildSplitFilter, but each option also takes its own Rel from the comma-split rel list.
	 * text, value and rel must all split to the same count.
	 */
	private final static DataNode buildSplitFilterWithRel(String itemName, 
			String itemCode, 
			String isDefault, 
			String text,
			String value,
			String rel) {

		DataNode filter=new DataNode();
		filter.putValue("IsDefault", isDefault);
		filter.putValue("ItemName", itemName);
		filter.putValue("ItemCode", itemCode);
		String[] names = text.split(",");
		String[] vals = value.split(",");
		// Splitting is only on commas, so compound entries such as "6&7" with ">=&<=" stay as
		// single Value and Rel strings.
		String[] rels = rel.split(",");
		List<DataNode> items=new ArrayList<DataNode>();
		for (int i = 0, n = names.length; i < n; i++) {
			DataNode item=new DataNode();
			item.putValue("Name", names[i]);
			item.putValue("Rel", rels[i]);
			item.putValue("Value", vals[i]);
			items.add(item);
		}
		insertUnlimitedOption(items);
		filter.putChildren("SelectItem", items);
		
		return filter;
	}
	
	/**
	 * names may have at most six entries, matching the pc, pv and rel tables; a seventh would
	 * index past their end.
	 */
	private final static DataNode buildRangeFilter(String itemName, 
			String itemCode, 
			String isDefault, 
			String[] names) {
	
		DataNode filter=new DataNode();
		filter.putValue("IsDefault", isDefault);
		filter.putValue("ItemName", itemName);
		filter.putValue("ItemCode", itemCode);
		// Entry i passes pc[i] and pv[i] to DateUtils.dateOffsetFromNow. Entries 4 and 5 share the
		// pair (2, -3) and differ only in Rel (">=" vs "<"), so they split the records at the same
		// date.
		int[] pc = {5, 5, 5, 2, 2, 2};
		int[] pv = {-3, -7, -15, 0, -3, -3};
		String[] rel = {">=", ">=", ">=", ">=", ">=", "<"};
		List<DataNode> items=new ArrayList<DataNode>();
		for (int i = 0, n = names.length; i < n; i++) {
			DataNode item=new DataNode();
			item.putValue("Name", names[i]);
			item.putValue("Rel", rel[i]);
			// A pv of 0 picks DateUtils.firstDayOfMonth() instead. For i = 3 ("本月") that gives Rel
			// ">=" from the first of the month.
			if (pv[i] == 0) {
				item.putValue("Value", DateUtils.firstDayOfMonth());
			} else {
				item.putValue("Value", DateUtils.dateOffsetFromNow(pc[i], pv[i]));
			}
			items.add(item);
		}
		insertUnlimitedOption(items);
		filter.putChildren("SelectItem", items);
		
		return filter;
	}
	
	/**
	 * Calls App.sessionManager once, with QueryType "1" keyed by App.empID, and returns five
	 * filters in fixed order.
	 */
	public final static List<DataNode> getApplyFilters(Context context) {
		List<DataNode> filters=new ArrayList<DataNode>();

		filters.add(buildRangeFilter("申请日期", 
				"ApplyDates", 
				"1", 
				new String[]{ "3天内", "7天内", "15天内", "本月", "三个月内", "三个月以上"}));
	
		DataNode query=new DataNode();
		query.putValue("QueryType", "1");
		query.putValue("CompanyPath", App.companyPath);
		query.putValue("ApplyEmpID", App.empID);
		Result result=App.sessionManager.queryAcceptEstateInfo(query.toJsonString(), App.buildUserParams());
		filters.add(buildSelectFilter(context, "项目", "EstateID", "1", result));

		filters.add(buildSplitFilter("审核状态", "Status", "1", "待确认,已确认,转介拒绝,已取消", "0,1,2,3"));
		
		filters.add(buildSplitFilter("报备状态", "RecordStatus", "0", "报备待接收,报备成功,报备失败", "0,1,2"));

		filters.add(buildSplitFilter("是否成交", "IsContract", "0", "成交,未成交", "1,0"));

		return filters;
	}
	
	/**
	 * Inserts at index 0 so "不限" is always the first option. Its empty Value marks the option that
	 * applies no constraint. A null list is left alone.
	 */
	private static final void insertUnlimitedOption(List<DataNode> items) {
		if (null != items) {
			final DataNode unlimited=new DataNode();
			unlimited.putValue("Name", "不限");
			unlimited.putValue("Rel", "=");
			unlimited.putValue("Value", "");
			items.add(0, unlimited);
		}
	}
	
	public static boolean isKnownKey(String key) {
		return knownKeys.containsKey(key);
	}
	
	/**
	 * Same filtering as buildSelectFilter, but it reads rows from the result object's "rows" child
	 * instead of getRows(). getItemValueNew results are routed here for that reason.
	 */
	private final static DataNode buildRowsFilter(String itemName, 
			String itemCode, 
			String isDefault, 
			Result result) {
	
		DataNode filter=new DataNode();
		filter.putValue("IsDefault", isDefault);
		filter.putValue("ItemName", itemName);
		filter.putValue("ItemCode", itemCode);
		List<DataNode> items=new ArrayList<DataNode>();
		if (result.isSuccess()) {
			List<DataNode> rows=result.getObj().getChildren("rows");
			if (rows != null) {
				for (int i= 0, n= rows.size(); i < n; i++) {
					DataNode row= rows.get(i);
					if (null != row.getRawValue("Name") && !"请选择".equals(row.getRawValue("Name"))) {
						DataNode item=new DataNode();
						item.putValue("Name", row.getRawValue("Name"));
						item.putValue("Rel", "=");
						item.putValue("Value", row.getRawValue("Value"));
						item.putValue("Spell", row.getRawValue("Spell"));
						items.add(item);
					}
				}
			}
		}
		insertUnlimitedOption(items);
		filter.putChildren("SelectItem", items);
		return filter;
	}
	
	/**
	 * Makes two session calls, both scoped by App.estateID: one lists accepting employees, the
	 * other lists applying estates with QueryType "2".
	 */
	public final static List<DataNode> getAcceptFilters(Context context) {
		List<DataNode> filters=new ArrayList<DataNode>();

		filters.add(buildRangeFilter("申请日期", 
				"ApplyDate", 
				"1", 
				new String[]{ "3天内", "7天内", "15天内", "本月", "三个月内", "三个月以上"}));

		filters.add(buildSplitFilter("审核状态", "Status", "1", "待确认,已确认,转介拒绝,已取消", "0,1,2,3"));
	
		// EstateID, CompanyPath
		DataNode param=new DataNode();
		param.putValue("EstateID", App.estateID);
		param.putValue("CompanyPath", App.companyPath);
		
		Result result=App.sessionManager.queryProjectCustAcceptEmp(param.toJsonString(), App.buildUserParams());

		filters.add(buildEmpFilter("接收顾问", "AcceptEmpID", "1", result));

		// QueryType: 1 用 ApplyEmpID, 2 用 AcceptEstateID
		DataNode query=new DataNode();
		query.putValue("QueryType", "2");
		query.putValue("CompanyPath", App.companyPath);
		query.putValue("AcceptEstateID", App.estateID);
		result=App.sessionManager.queryAcceptEstateInfo(query.toJsonString(), App.buildUserParams());

		filters.add(buildSelectFilter(context, "申请项目", "ApplyEstateID", "0", result));
		
		filters.add(buildSplitFilter("报备状态", "RecordStatus", "0", "报备待接收,报备成功,报备失败", "0,1,2"));
		
		return filters;
	}
	
	public final static List<DataNode> getFollowFilters(Context context) {
		List<DataNode> filters=new ArrayList<DataNode>();

		// The follow-type options come back under the result object's "rows" child, so they go
		// through buildRowsFilter.
		Result result=App.sessionManager.getItemValueNew("FollowType", 
				"<r></r>");

		filters.add(buildRowsFilter("跟进方式", "FollowFlag", "1", result));

		//customer_source
		String customerName="来电客,自然到访,跨盘转移,转介客,同类盘分配客,公客,公客分配客,公客拉客,扫码登记";
		// Value, name and rel lists line up by position. Entry 6 ("公客") gets Value "6&7" and Rel
		// ">=&<=", while entries 7 and 8 match 6 and 7 with "=".
		String customerValue="1,2,3,4,5,6&7,6,7,12"; 
		String customerRel=  "=,=,=,=,=,>=&<=,=,=,=";
		
		filters.add(buildSplitFilterWithRel("客户来源", "CustomerSource", "1", customerName, customerValue, customerRel));

		return filters;
	}
	
	/**
	 * Only the employee filter needs a server call; the other three are literal lists.
	 */
	public final static List<DataNode> getPropertyFilters(Context context) {
		List<DataNode> filters=new ArrayList<DataNode>();
	
		// EstateID, CompanyPath
		DataNode param=new DataNode();
		param.putValue("EstateID", App.estateID);
		param.putValue("CompanyPath", App.companyPath);
		
		Result result=App.sessionManager.queryProjectCustAcceptEmp(param.toJsonString(), App.buildUserParams());

		filters.add(buildEmpFilter("物业顾问", "AcceptEmpID", "1", result));

		filters.add(buildSplitFilter("审核状态", "Status", "1", "待确认,已确认,转介拒绝,已取消", "0,1,2,3"));

		filters.add(buildSplitFilter("报备状态", "RecordStatus", "1", "报备待接收,报备成功,报备失败", "0,1,2"));

		filters.add(buildSplitFilter("是否成交", "IsContract", "0", "成交,未成交", "1,0"));
		
		return filters;
	}

	/**
	 * Makes two session calls, employees for App.estateID and follow types, before adding the
	 * literal customer-source filter.
	 */
	public final static List<DataNode> getFollowPropertyFilters(Context context) {
		List<DataNode> filters=new ArrayList<DataNode>();
	
		// EstateID, CompanyPath
		DataNode param=new DataNode();
		param.putValue("EstateID", App.estateID);
		param.putValue("CompanyPath", App.companyPath);
		
		Result result=App.sessionManager.queryProjectCustAcceptEmp(param.toJsonString(), App.buildUserParams());
		filters.add(buildEmpFilter("物业顾问", "FollowEmpID", "1", result));

		result=App.sessionManager.getItemValueNew("FollowType", "<r></r>");
		filters.add(buildRowsFilter("跟进方式", "FollowFlag", "1", result));

		//customer_source
		String customerName="来电客,自然到访,跨盘转移,转介客,同类盘分配客,公客,公客分配客,公客拉客,扫码登记";
		String customerValue="1,2,3,4,5,6&7,6,7,12"; 
		String customerRel=  "=,=,=,=,=,>=&<=,=,=,=";
		
		filters.add(buildSplitFilterWithRel("客户来源", "CustomerSource", "1", customerName, customerValue, customerRel));
		
		return filters;
	}
	
	/**
	 * The employee filter uses code CreateEmpID. The reserve type and completion filters match
	 * getReserveFilters.
	 */
	public final static List<DataNode> getCreateFilters(Context context) {
		List<DataNode> filters=new ArrayList<DataNode>();
	
		// EstateID, CompanyPath
		DataNode param=new DataNode();
		param.putValue("EstateID", App.estateID);
		param.putValue("CompanyPath", App.companyPath);
		
		Result result=App.sessionManager.queryProjectCustAcceptEmp(param.toJsonString(), App.buildUserParams());

		filters.add(buildEmpFilter("物业顾问", "CreateEmpID", "1", result));

		filters.add(buildSplitFilter("预约类型", "ReserveFlag", "1", "来访,签约", "1,2"));
		
		filters.add(buildSplitFilter("是否完成", "Status", "1", "已完成,未完成,已取消", "2,1,0"));
		
		return filters;
	}
	
	/**
	 * Built entirely from literals, with no server call and no dependence on App state.
	 */
	public final static List<DataNode> getReserveFilters(Context context) {
		List<DataNode> filters=new ArrayList<DataNode>();
	
		filters.add(buildSplitFilter("预约类型", "ReserveFlag", "1", "来访,签约", "1,2"));
		
		filters.add(buildSplitFilter("是否完成", "Status", "1", "已完成,未完成,已取消", "2,1,0"));
		
		return filters;
	}

	public final static List<DataNode> getTaskFilters(Context context) {
		List<DataNode> filters=new ArrayList<DataNode>();
	
		// Both options carry App.empID as Value and differ only in Rel: "=" selects the current
		// user, "<>" everyone else.
		filters.add(buildSplitFilterWithRel("创建人", "CreateEmpID", "1", "本人,非本人", App.empID + "," + App.empID, "=,<>"));
		
		filters.add(buildSplitFilter("是否完成", "IsFlow", "1", "已完成,未完成,已取消", "1,0,2"));
		
		filters.add(buildSplitFilter("优先级", "Priority", "1", "高,中,低", "3,2,1"));
		
		filters.add(buildSplitFilter("任务类别", "TaskType", "0", "CALL客,资料完善", "1,2"));
		
		return filters;
	}

	/**
	 * Same as getTaskFilters plus an accepting-employee filter from one session call. Priority
	 * here is not marked default ("0").
	 */
	public final static List<DataNode> getTaskFiltersWithAccept(Context context) {
		List<DataNode> filters=new ArrayList<DataNode>();
	
		filters.add(buildSplitFilterWithRel("创建人", "CreateEmpID", "1", "本人,非本人", App.empID + "," + App.empID, "=,<>"));
		
		// EstateID, CompanyPath
		DataNode param=new DataNode();
		param.putValue("EstateID", App.estateID);
		param.putValue("CompanyPath", App.companyPath);
		
		Result result=App.sessionManager.queryProjectCustAcceptEmp(param.toJsonString(), App.buildUserParams());

		filters.add(buildEmpFilter("接收顾问", "AcceptEmpID", "1", result));

		filters.add(buildSplitFilter("是否完成", "IsFlow", "1", "已完成,未完成,已取消", "1,0,2"));
		
		filters.add(buildSplitFilter("优先级", "Priority", "0", "高,中,低", "3,2,1"));
		
		filters.add(buildSplitFilter("任务类别", "TaskType", "0", "CALL客,资料完善", "1,2"));
		
		return filters;
	}

}
