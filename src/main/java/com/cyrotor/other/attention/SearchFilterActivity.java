/*
 * A filter screen with a free-text search bar plus one picker row per filter item; it writes the
 * chosen criteria into the caller's search node. Each filter item in "__SearchList" carries an
 * ItemCode, an ItemName and "SelectItem" options, and is indexed by code for the pickers. In type
 * 1 the text is an estate name. In other types all-digit text goes to ContactNumber and other text
 * to CustName. The search button merges the criteria into searchItem, flags the caller to refresh
 * and leaves. A destroy without back instead stashes the inputs in "__Data", which the next
 * onActivityCreated applies.
 */
package com.cyrotor.other.attention;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ClearButtonWatcher;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.LookupTables;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.util.SearchFilters;
import com.cyrotor.other.form.BaseFragment;
import com.cyrotor.other.form.ItemFormBuilder;

import java.util.HashMap;
import java.util.List;

public class SearchFilterActivity extends BaseFragment {
	
	private DataNode searchItem;
	private List<DataNode> searchItems;
	/**
	 * Filled in setupViews so showSelector can find each item's options by the row tag.
	 */
	private HashMap<String, DataNode> itemsByCode;
	
	private LinearLayout container;
	private ItemFormBuilder form;
	private EditText searchInput;
	private ImageView clearButton;
	
	/**
	 * Cleared by back, so onDestroy stores the inputs only when the screen is destroyed without
	 * going back.
	 */
	private boolean dataReady;
	private String selectTip;
	private int curType;
	/**
	 * 1 adds a registration date row; createArgs leaves the flag absent, which parses to 0.
	 */
	private int dateType;


	/**
	 * 回调参数：
	 * __SearchList		筛选项清单
	 * __SearchItem		上次的查询条件
	 * __Data			本次筛选条件
	 * _CurType			1：楼盘方式，2，客户方式
	 */
	public static final DataHolder createArgs (DataNode baseParam, DataNode searchItem, List<DataNode> searchItems, String type) {
		// Same as createArgsWithDate except that no date flag is set.
		DataHolder args = new DataHolder();
		setBaseItemParam(args, baseParam);
		args.getBackup().putChild("__SearchItem", searchItem);
		args.getBackup().putChildren("__SearchList", searchItems);
		args.getBackup().putValue("_CurType", type);
		return args;
	}
	
	public static final DataHolder createArgsWithDate (DataNode baseParam, DataNode searchItem, List<DataNode> searchItems, String type,String dateType) {
		DataHolder args = new DataHolder();
		setBaseItemParam(args, baseParam);
		args.getBackup().putChild("__SearchItem", searchItem);
		args.getBackup().putChildren("__SearchList", searchItems);
		args.getBackup().putValue("_CurType", type);
		args.getBackup().putValue("_DateType", dateType);
		return args;
	}
	
	/**
	 * Builds the search bar, then an optional date row and one select row per filter item, all
	 * tagged by their field key.
	 */
	private void setupViews() {
		setTitle(R.string.title_filtration);
		setTitleLeftBtn(R.string.btn_back);
		setTitleRightBtn(R.string.btn_search);
		// 搜索条
		container = addLinearLayoutParent();
		View searchView = getLayoutInflater().inflate(R.layout.nh__include_search, null);
		container.addView(searchView);
		searchInput = (EditText) searchView.findViewById(R.id.searchbar_content);
		clearButton = (ImageView) searchView.findViewById(R.id.searchbar_btn_del);
		searchInput.addTextChangedListener(new ClearButtonWatcher(clearButton));
		clearButton.setOnClickListener(this);
		addEditListItem(searchInput);
		// Mode 1 searches by estate name; any other mode searches by phone number or customer
		// name.
		if (curType == 1) {
			searchInput.setHint("请输入楼盘名");
		} else {
			searchInput.setHint("请输入手机号码或姓名");
		}
		// 创建筛选项目
		form = new ItemFormBuilder(this, container);
		itemsByCode = new HashMap<String, DataNode>();
		DataNode tmpData = searchItem;
		if (dateType==1) {
			String StartDate = tmpData.getRawValue("StartDate");
			if (StartDate == null) StartDate = "";
			form.addDateRow("登记日期", StartDate, "StartDate", false);
		}
		int cnt = searchItems.size();
		for (int i = 0; i < cnt; i++) {
			DataNode item = searchItems.get(i);
			String itemCode = item.getRawValue("ItemCode");
			itemsByCode.put(itemCode, item);
			// A row starts with the value from the last query when that query contains its code;
			// otherwise it starts blank.
			if (tmpData.containsKey(itemCode))
				form.addSelectRow(item.getRawValue("ItemName"), tmpData.getRawValue(itemCode), selectTip, itemCode, false);
			else
				form.addSelectRow(item.getRawValue("ItemName"), "", selectTip, itemCode, false);
		}
		// 绑定筛选事件
		form.setPrimaryClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String tag = v.getTag().toString();
				TextView txvItem = (TextView) v;
				onItemClick(txvItem, tag);
			}
		});
	}
	
	/**
	 * Codes that SearchFilters.isKnownKey accepts get a searchable picker; all others get a plain
	 * list.
	 */
	public void onItemClick (TextView txv, String itemCode) {
		if (SearchFilters.isKnownKey(itemCode)) {
			showSelector(txv, itemCode, true);
		} else {
			showSelector(txv, itemCode, false);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void showSelector (final TextView txv, final String itemCode, boolean searchInput) {
		if (searchInput) {
			final List<DataNode> items = (List<DataNode>) itemsByCode.get(itemCode).getChildren("SelectItem");
			// Matches the current text against Name to preselect an entry; -1 leaves nothing
			// selected.
			final int index = App.indexOfByField(txv.getText().toString(), items, "Name");
			DataNode obj = null;
			if (index >= 0) {
				obj = items.get(index);
			}
			DialogUtils.showPickerWithSelection(context, "请选择", obj, items, 
					"Name", new String[] { "Spell", "Name" },
					new DialogUtils.ClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Choosing the preselected entry leaves the text as it is.
							if (index == which) return;
							// The shown text is the chosen Name as returned by normalizeFilter.
							String result = LookupTables.normalizeFilter(items.get(which).getRawValue("Name"));
							txv.setText(result);
						}
					});
		} else {
			final List<DataNode> items = (List<DataNode>) itemsByCode.get(itemCode).getChildren("SelectItem");
			DialogUtils.showListSelection(context, "请选择", txv.getText().toString(), 
					items, "Name", new DialogUtils.ClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String result = LookupTables.normalizeFilter(items.get(which).getRawValue("Name"));
							txv.setText(result);
						}
					});
		}
	}
	
	/**
	 * Clearing dataReady first keeps onDestroy from stashing the inputs of a screen the user left.
	 */
	@Override
	public void back() {
		dataReady = false;
		super.back();
	}

	@Override
	public void onActivityCreated(int code, Bundle data) {
		super.onActivityCreated(code, data);
		curType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
		dateType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_DateType"));
		selectTip = getString(R.string.warn_select);
		searchItem = bundle.getBackup().getChild("__SearchItem");
		searchItems = bundle.getBackup().getChildren("__SearchList");
		if (ifCreateView()) {
			setupViews();
		}
		dataReady = true;
		DataNode oldData = bundle.getItem("__Data");
		if (oldData != null) {
// Stashed inputs win over the last query and are removed after use, so they are applied only once.
SAFE:		do {
				// 复位数据
				form.fillValues(oldData);
				bundle.putData("__Data", (DataNode) null);
				// Restores the search text; in customer mode ContactNumber wins over CustName.
				if (curType == 1) {
					if (!isEmpty(oldData.getRawValue("EstateName")))
						searchInput.setText(oldData.getRawValue("EstateName"));
				} else {
					if (!isEmpty(oldData.getRawValue("ContactNumber")))
						searchInput.setText(oldData.getRawValue("ContactNumber"));
					else if (!isEmpty(oldData.getRawValue("CustName")))
						searchInput.setText(oldData.getRawValue("CustName"));
				}
			} while (false);
		} else {
SAFE:		do {
				// 第一次打开，复位数据
				DataNode tmpData = searchItem;
				// First opening: refills everything from the last query, if one was passed.
				if (tmpData != null) {
					form.fillValues(tmpData);
					if (curType == 1) {
						if (!isEmpty(tmpData.getRawValue("EstateName")))
							searchInput.setText(tmpData.getRawValue("EstateName"));
					} else {
						if (!isEmpty(tmpData.getRawValue("ContactNumber")))
							searchInput.setText(tmpData.getRawValue("ContactNumber"));
						else if (!isEmpty(tmpData.getRawValue("CustName")))
							searchInput.setText(tmpData.getRawValue("CustName"));
					}
				}
			} while (false);
		}
	}

	/**
	 * Search builds the criteria, flags the caller to refresh, merges into searchItem and leaves.
	 * The delete button just clears the text.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
SAFE:		do {
				String txt = searchInput.getText().toString().trim();
				DataNode data = form.buildFormData();
				if (curType == 1) {
					if (txt.length() > 0)
						data.putValue("EstateName", txt);
				} else {
					if (txt.length() > 0) {
						// "12345" sets ContactNumber and clears CustName; "Li3" sets CustName and
						// clears ContactNumber. Empty text clears both.
						if (txt.matches("^[0-9]*$")) {
							data.putValue("ContactNumber", txt);
							data.putValue("CustName", (String) null);
						} else {
							data.putValue("ContactNumber", (String) null);
							data.putValue("CustName", txt);
						}
					} else {
						data.putValue("ContactNumber", (String) null);
						data.putValue("CustName", (String) null);
					}
				}
				setCanSearch(getBaseItemParam(), true);
				// 复位数据
				searchItem.merge(data);
			} while (false);
			back();
			break;
		case R.id.searchbar_btn_del:
			searchInput.setText("");
			break;
		}
	}

	/**
	 * Stashes the current inputs in "__Data" for the next creation. Unlike the search button,
	 * estate mode always writes EstateName, even when it is empty.
	 */
	@Override
	public void onDestroy() {
		if (dataReady) {
SAFE:		do {
				String txt = searchInput.getText().toString().trim();
				DataNode data = form.buildFormData();
				if (curType == 1) {
					data.putValue("EstateName", txt);
				} else {
					if (txt.length() > 0) {
						if (txt.matches("^[0-9]*$")) {
							data.putValue("ContactNumber", txt);
							data.putValue("CustName", (String) null);
						} else {
							data.putValue("ContactNumber", (String) null);
							data.putValue("CustName", txt);
						}
					} else {
						data.putValue("ContactNumber", (String) null);
						data.putValue("CustName", (String) null);
					}
				}
				bundle.putData("__Data", data);
			} while (false);
		}
		super.onDestroy();
	}
	
}
