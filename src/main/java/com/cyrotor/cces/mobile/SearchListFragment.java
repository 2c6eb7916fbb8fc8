/*
 * Pairs a paged XListView with a bar of up to three search-condition boxes, and leaves the
 * fetching of one page to subclasses through fetchPage. The bundle keeps two things under
 * "SearchItem": getList holds the item definitions, and getOrCreate/getItem hold a node of chosen
 * values keyed by ItemCode. searchFromServer fetches the definitions on a SafeTask, from the
 * server by searchFlag/tabName or from a DataProvider, and then fetches page 1 in the same task.
 * On the UI thread, buildConditionViews fills the boxes and onPageLoaded binds the rows. Picking a
 * box option calls putCondition and reloadWithDialog, and loadPage runs fetchPage, which
 * subclasses can build from buildQueryParams. Scroll position and the selected row go into the
 * bundle backup in onStop and are put back in the next showList.
 */
package com.cyrotor.cces.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.draneren.ActionItem;
import app.draneren.ListDraneRen;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.referral.SearchFragment;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.LookupTables;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.util.SearchFilters;
import com.cyrotor.cces.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/******************************************************************************
 * 通用搜索解析 <br> 提供搜索栏解析，复合搜索的交互功能
 ******************************************************************************/
public abstract class SearchListFragment extends MobileBaseFragment implements XListView.XListViewListener {

	/**
	 * Its adapter is a SearchListAdapter, possibly wrapped in a HeaderViewListAdapter, so reach it
	 * through getListAdapter rather than listView.getAdapter.
	 */
	protected XListView listView;
	/**
	 * Holds one box fewer than conditionIds, because onActivityCreated wires the last id as the
	 * button that opens SearchFragment instead of a box.
	 */
	protected TextView[] conditionViews;
	protected FrameLayout pullDownMenu;
	protected LinearLayout conditionLayout;
	protected LinearLayout nullLayout, errorLayout;

	/**
	 * Four ids. The first three become condition boxes 0..2, and the fourth is the compound-search
	 * button handled in onClick.
	 */
	protected int[] conditionIds =	new int[] {
			R.id.condition_1,
			R.id.condition_2,
			R.id.condition_3,
			R.id.condition_4,
		};
	/**
	 * For box j, the position in the "SearchItem" definition list of the item that box shows.
	 * buildConditionViews sets it, and the pick dialogs and refreshConditionViews read it.
	 */
	protected int[] conditionIndexes;
	/**
	 * ItemCode shown in box j. An entry left null by buildConditionViews means no item was
	 * assigned, and that box is hidden.
	 */
	protected String[] conditionCodes;

	/**
	 * Last page that loaded with rows. onLoadMore asks for pageIndex + 1, and reload and
	 * reloadWithDialog reset it to 1.
	 */
	protected int pageIndex;
	/**
	 * The server's "total" for the current search, parsed as 0 when it is missing or not numeric.
	 * It drives whether pull-to-load-more is enabled.
	 */
	protected int totalCount;

	/**
	 * When set, searchFromServer wraps the items from its load call as the definitions instead of
	 * querying the session manager.
	 */
	protected DataProvider dataProvider;				// 对数据提供者的回调
	/**
	 * One-shot. After the first successful searchFromServer it receives the definition rows and is
	 * then cleared.
	 */
	protected ResultListener resultListener;

	/**
	 * searchFlag picks the server query in searchFromServer. tabName is sent as TAB_NAME only when
	 * searchFlag matches none of the named cases.
	 */
	protected String searchFlag, tabName;

	/**
	 * pageTask loads list pages and menuTask loads search definitions. Each is removed before it
	 * is replaced, and both are removed in onDestroy.
	 */
	protected SafeTask pageTask, menuTask;

	/** 条件选择的弹出菜单 */
	protected ListDraneRen popupMenu;

	/**
	 * True only while reloadWithDialog is inside loadPage, so shouldShowProgress forces a progress
	 * dialog even when the list is already visible.
	 */
	private boolean isRefreshing;

	/**
	 * Preset condition values read once from the backup child "_Data2" in onActivityCreated.
	 * searchFromServer matches them against option Values.
	 */
	private DataNode activateData;

	/** 带复合搜索的记录列表片段 */
	public SearchListFragment() {
		super();
	}

	// ================================ Abstract ================================
	protected abstract Result fetchPage(int page, boolean reload);

	/**
	 * The given items are not used here; page 1 is fetched again with reload. loadSelectedItem
	 * passes the selected row, so a subclass can override this to fetch just that row.
	 */
	protected Result loadFirstPage(DataNode... items) {
		return fetchPage(1, true);
	}

	/**
	 * Pull-to-refresh reloads page 1. isRefreshing stays false, so a progress dialog appears only
	 * if the list is hidden.
	 */
	@Override
	public void onRefresh() {
		reload();
	}

	/**
	 * Closes any open condition menu first, so a popup never stays over results that are being
	 * replaced.
	 */
	public void reload() {
		dismissPopupMenu();
		pageIndex = 1;
		loadPage(pageIndex, true);
		isRefreshing = false;
	}

	/**
	 * Always hides the list. Status 1 shows the error layout whose button fetches the definitions
	 * again, -1 shows it with a button that reloads page 1, and any other value shows the empty
	 * layout with a reload button.
	 */
	protected void showState(int status) {
		listView.setVisibility(View.INVISIBLE);
		if (status == 1) {
			nullLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
			errorLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchFromServer();
				}
			});
		} else if (status == -1) {
			// 加载失败，点击重试
			nullLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
			errorLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reloadWithDialog();
				}
			});
		} else {
			errorLayout.setVisibility(View.GONE);
			nullLayout.setVisibility(View.VISIBLE);
			nullLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reloadWithDialog();
				}
			});
		}
	};

	/**
	 * Passes the paging numbers to the list view, which formats its own paging display from them.
	 */
	public void updatePaging(int total, int pageIndex, int pageSize) {
		listView.setPageInfo(total, pageIndex, pageSize);
	}

	// ================================ Result ================================
	public void onPageLoaded(int pageIndex, boolean reload, SearchListAdapter adapter, Result result) {
		// Example with pageSize 20: total 45 on page 2 gives 45 > 40, so load-more stays on. On
		// page 3, 45 > 60 is false, so load-more turns off and the all-loaded toast shows.
		totalCount = NumberUtils.parseIntOrZero(result.getData().getRawValue("total"));
		int pageSize = QueryBuilder.getPageSize();
		updatePaging(totalCount, pageIndex, pageSize);

		if (totalCount > pageSize * pageIndex) {
			listView.setPullLoadEnable(true);
		} else {
			listView.setPullLoadEnable(false);
			// A total of 0 clears the adapter and the cached extra, shows the empty layout, and
			// returns before any rows are bound.
			if (totalCount == 0) {
				resetList();
				showState(0);
				return;
			} else {
				DialogUtils.showToast(context, "数据已加载完毕！");
			}
		}

		// A reload replaces the cached extra with this page's data and stamps PageIndex, so
		// restoreSearchState can rebuild the list later without a request.
		if (reload) {
			this.pageIndex = pageIndex;
			bundle.setExtra(result.getData());
			bundle.getExtra().putValue("PageIndex", "" + pageIndex);
			showList(adapter, bundle.getExtra().getChildren("rows"), true);
		} else {
			// When appending, the cached extra keeps the first page's rows, but its PageIndex
			// moves to the page just appended.
			bundle.getExtra().putValue("PageIndex", "" + pageIndex);
			List<DataNode> rows = result.getData().getChildren("rows");

			// A page with no rows leaves the adapter untouched and pageIndex unchanged; showList
			// with null and clear only shows the no-data toast.
			if (rows == null || rows.size() == 0) {
				showList(adapter, null, true);
			} else {
				this.pageIndex = pageIndex;
				// If the adapter was emptied in the meantime, the appended page is treated as a
				// fresh first load and is cached as the extra.
				if (adapter.getCount() == 0) {
					bundle.setExtra(result.getData());
					bundle.getExtra().putValue("PageIndex", "" + pageIndex);
					showList(adapter, rows, true);
				} else {
					showList(adapter, rows, false);
				}
			}
		}
	}

	/** 根据总数和当前页更新分页状态 */
	public void updatePagingFromData(DataNode data) {
		// Same paging rule as onPageLoaded, but taken from a stored node. A missing PageIndex
		// counts as page 1 and a missing total as 0.
		totalCount = NumberUtils.parseIntOrZero(data.getRawValue("total"));
		int pageSize = QueryBuilder.getPageSize();
		int currentPage = NumberUtils.parseIntOrDefault(data.getRawValue("PageIndex"), 1);
		updatePaging(totalCount, currentPage, pageSize);
		if (totalCount > pageSize * currentPage) {
			listView.setPullLoadEnable(true);
		} else {
			listView.setPullLoadEnable(false);
		}
	}

	protected void showCallMenu(View view, final DataNode item, ActionItem[] newItems, final ActionItem.IndexListener listener) {
		// The call and SMS entries always come first. Their selection values 10000 and 10001 are
		// caught in the callback below and never reach the caller's listener.
		List<ActionItem> actions = new ArrayList<>();

		final int CALL_NAKED = 10000, CALL_SMS = 10001;
		actions.add(ActionItem.createItem(context, 1, CALL_NAKED));
		actions.add(ActionItem.createItem(context, 2, CALL_SMS));

		// Caller items are appended after the call and SMS entries. Any selection other than those
		// two is forwarded to listener, if one was given.
		if (newItems != null && newItems.length > 0) {
			for (ActionItem actionItem : newItems)
				actions.add(actionItem);
		}
		showPullUpMenu(item, actions, new ActionItem.IndexListener() {
			@Override
			public void onSelected(int index) {
				if (index == CALL_NAKED) {
					realizeCall(item);
				} else if (index == CALL_SMS) {
					realizeSMS(item);
				} else if (listener != null) {
					listener.onSelected(index);
				}
			}
		});
	}

	// ================================ UI ================================
	public void showConditionDialog(final TextView textView, final int i) {
		// The tag holds the index of the box whose menu was last opened. Tapping the same box
		// while the menu is shown closes it instead of reopening it.
		Object tag = pullDownMenu.getTag();
		if (tag != null && pullDownMenu.isShown() && i == ((Integer)tag)) {
			dismissPopupMenu();
			return;
		} else {
			pullDownMenu.setTag(i);
		}

		// Keys that SearchFilters knows get a selection dialog searchable by "Spell" and "Name".
		// Every other key gets a plain picker.
		if (SearchFilters.isKnownKey(conditionCodes[i])) {
			final DataNode item = bundle.getList("SearchItem").get(conditionIndexes[i]);
			final List<DataNode> options = item.getChildren("SelectItem");
			// 下拉菜单弹出
			final int selected = App.indexOfByField(textView.getText().toString(), options, "Name");
			DataNode node = null;
			if (selected >= 0) {
				node = options.get(selected);
			}

			popupMenu = DialogUtils.showSelectionDialog(pullDownMenu, "请选择", node, options, "Name", new String[] { "Spell", "Name" },
				new DialogUtils.ClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 将点击相应的item的节点绑定到dataNode,  并将选中值存到viewPagerItem对应的code字段
						item.putChild("_selectItem", options.get(which));
						// Picking the option that was already selected keeps the binding, but
						// skips the text update and the reload.
						if (selected == which) {
							return;
						}
						// The box text and the stored condition both use the normalized Name, so
						// later Name lookups compare against this form.
						String value = LookupTables.normalizeFilter(options.get(which).getRawValue("Name"));
						textView.setText(value);
						putCondition(conditionCodes[i], value);
						// 通知条件改变
						onSearchChanged();
						// 发起搜索
						reloadWithDialog();
					}
				});
		} else {
			final DataNode item = bundle.getList("SearchItem").get(conditionIndexes[i]);
			final List<DataNode> options = item.getChildren("SelectItem");
			// 下拉菜单弹出
			popupMenu = DialogUtils.showPicker(pullDownMenu, "请选择", textView.getText().toString(), options, "Name", new DialogUtils.ClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 将点击相应的item的节点绑定到dataNode
						item.putChild("_selectItem", options.get(which));
						String value = LookupTables.normalizeFilter(options.get(which).getRawValue("Name"));
						textView.setText(value);
						putCondition(conditionCodes[i], value);
						// 通知条件改变
						onSearchChanged();
						// 发起搜索
						reloadWithDialog();
					}
				});
		}
	}

	/** 搜索条件改变后回调，子类可重写 */
	protected void onFilterChanged(DataNode filters) {	}

	/** 设置一次性的搜索结果监听器 */
	protected void setResultListener(ResultListener l) {
		// The next successful searchFromServer calls it once and then passes null here.
		resultListener = l;
	}

	// ================================ List Methods ================================
	public void restoreScrollPosition(SearchListAdapter adapter) {
		// Reads the "_selectIndex" and "_offsetY" values written by saveScrollPosition. They are
		// removed after use, so only the first non-empty showList after a return restores the
		// scroll.
		if (adapter.getCount() == 0 || !bundle.getBackup().containsKey("_selectIndex"))
			return;
		// 还原滚动位置
		int currentIndex = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_selectIndex"));
		int offset = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_offsetY"));
		listView.setSelectionFromTop(currentIndex, offset);
		bundle.getBackup().removeValue("_selectIndex");
		bundle.getBackup().removeValue("_offsetY");
	}

	public void showList(SearchListAdapter adapter, List<DataNode> items, boolean clear) {
		// The saved selection must be back on the adapter before rows are rebound, so the restored
		// row can be drawn as selected.
		restoreSelection();
		if (items != null) {
			if (!listView.isShown())
				listView.setVisibility(View.VISIBLE);

			if (adapter != null) {
				// clear replaces all rows and resets every check flag. Otherwise the rows are
				// appended and the existing flags are kept.
				if (clear) {
					adapter.setItems(items);
					listView.onItemsReset();
				} else {
					adapter.addItems(items);
					listView.onItemsAppended();
				}
			}
		} else if (clear) {
			DialogUtils.showToast(context, "暂无数据");
		}
		// Runs on every path, so the pull-refresh and load-more indicators stop even when nothing
		// was bound.
		refreshListState();

		restoreScrollPosition(adapter);
	}

	// ================================ Condition Methods ================================
	/** 清除所有已选条件 */
	protected void clearConditions(String newSearchBoxValue) {
		// 清除SelectItem的选中值
		DataNode node = bundle.getItem("SearchItem");
		// Removes every item's bound option, StartDate and any pending MySearchItem, then puts an
		// empty node in place of the chosen values and clears the boxes.
		List<DataNode> items = bundle.getList("SearchItem");
		for (int i = 0; i < items.size(); i++) {
			DataNode item = items.get(i);
			item.putChild("_selectItem", null);
		}
		// 清除条件
		clearStartDate(node);
		// 清空SearchItem
		bundle.putData("SearchItem", new DataNode());
		// 清空View
		refreshConditionViews();
	}

	public void applyConditions(String searchKey, DataNode filters) {
		// Registered date-section keys store ranges as "start end". Incoming values separate the
		// two ends with "$", so for those keys "$" becomes a space ("A$B" becomes "A B"); all
		// other keys are copied as they are.
		if (filters == null) return;
		DataNode dateNode = bundle.getBackup().getChild("_SearchItemDateSection");
		if (dateNode == null)
			dateNode = new DataNode();

		for (Map.Entry<String, String> newFilter : filters.getValues().entrySet()) {
			if (dateNode.containsKey(newFilter.getKey())) {
				String rawValue = newFilter.getValue();
				if (rawValue != null)
					putCondition(newFilter.getKey(), rawValue.replace("$", " "));
			} else {
				putCondition(newFilter.getKey(), newFilter.getValue());
			}
		}

		// StartDate is written again after the loop with "$" replaced by a space, because the loop
		// copies it unchanged unless it is a registered date section.
		if (filters.containsKey("StartDate")) {
			String rawValue = filters.getRawValue("StartDate");
			if (rawValue != null)
				putCondition("StartDate", rawValue.replace("$", " "));
		}
	}

	public void setSearchTab(String _searchFlag, String _tabName) {
		// Both values are read only by searchFromServer when it picks which server query to run.
		searchFlag = _searchFlag;
		tabName = _tabName;
	}

	/** 清空原有条件，只保留指定条件 */
	protected void setCondition(String code, String value, String label) {
		// Removes every bound option and the old value of every item code except _EstateID, then
		// installs a new values node.
		List<DataNode> items = bundle.getList("SearchItem");
		DataNode node = bundle.getItem("SearchItem");

		int i = 0;
		boolean existed = false;
		for (; i < items.size(); i++) {
			DataNode item = items.get(i);
			item.putChild("_selectItem", null);
			if (code.equals(item.getRawValue("ItemCode")))
				existed = true;

			if (!"_EstateID".equals(item.getRawValue("ItemCode")))	// 设置新的值之前要先清空旧的值
				node.removeValue(item.getRawValue("ItemCode"));
		}
		// 清除时间条件
		clearStartDate(node);
		// 清空SearchItem
		DataNode filters = new DataNode();
		bundle.putData("SearchItem", filters);

		// 赋值搜索项的值
		if (existed) {
			filters.putValue(code, value);
		}
		refreshConditionViews();
	}

	/**
	 * 某些搜索情况需要默认的搜索条件,只对默认的搜索条件有效
	 */
	protected void applyMySearch(List<DataNode> items) {
		// Applies the one-shot "MySearchItem" preset. For each item whose code appears in it, the
		// option whose Value equals the preset value gets IsDefaultValue "1" and its Name becomes
		// the chosen value; every other option of that item gets "0".
		DataNode mySearch = bundle.getBackup().getChild("MySearchItem");
		if (mySearch == null) return;

		DataNode filters = new DataNode();
		for (int i = 0, size = items.size(); i < size; i++) {
			DataNode item = items.get(i);
			String code = item.getRawValue("ItemCode");
			if (mySearch.containsKey(code)) {
				String value = mySearch.getRawValue(code);
				List<DataNode> selects = item.getChildren("SelectItem");
				for (int j = 0, l = selects.size(); j < l; j++) {
					// 查找指定option
					if (value.equals(selects.get(j).getRawValue("Value"))) {
						filters.putValue(code, selects.get(j).getRawValue("Name"));
						selects.get(j).putValue("IsDefaultValue", "1");
					} else {
						selects.get(j).putValue("IsDefaultValue", "0");
					}
				}
			}
		}
		// The chosen values are replaced by a node that holds only the preset entries, which drops
		// earlier choices.
		bundle.putData("SearchItem", filters);

		// 处理日期
		if (mySearch.containsKey("StartDate")) {
			String _StartDate = "";
			switch (NumberUtils.parseIntOrDefault(mySearch.getRawValue("StartDate"), -1)) {
			case 0: _StartDate = DateUtils.currentDate(); break;
			case 1: _StartDate = DateUtils.getWeekRange()[0]; break;
			case 2: _StartDate = DateUtils.firstDayOfMonth(); break;
			default: break;
			}
			filters.putValue("StartDate", _StartDate);
		}

		// 作用过一次就不再起作用
		bundle.getBackup().putChild("MySearchItem", null);
	}

	// ================================ Date Methods ================================
	/**
	 * 初始化日期区间判断<br>
	 * 存入_SearchItemDateSection
	 */
	protected void initDateSection(String[]... exclusiveDateKeys) {
		// Runs once per bundle backup. Each argument is a pair of key and value, and only key
		// membership in the stored node is read later, by applyConditions and buildQueryParams.
		if (bundle.getBackup().getChild("_SearchItemDateSection") != null)
			return;

		DataNode datesNode = new DataNode();
		if (exclusiveDateKeys != null && exclusiveDateKeys.length > 0) {
			StringBuilder stringBuilder = new StringBuilder();
			for (String[] _exclusiveDateKeys : exclusiveDateKeys) {
				// Builds ",k1,k2"; substring(1) drops the leading comma, leaving "k1,k2".
				stringBuilder.append(",").append(_exclusiveDateKeys[0]);
				datesNode.putValue(_exclusiveDateKeys[0], _exclusiveDateKeys[1]);
			}
			bundle.putBackupString("_SearchItemDateSection", stringBuilder.substring(1));
		}

		bundle.putBackup("_SearchItemDateSection",  datesNode);
	};

	/**
	 * 初始化日期时间区间判断<br>
	 * 将这些值加入_SearchItemDateTimeSection
	 */
	protected void initDateTimeSection(String[]... exclusiveDateTimeKeys) {
		// Keys that are registered here as well as in the date section are treated as date-time
		// ranges in buildQueryParams. It runs once per bundle backup, like initDateSection.
		if (bundle.getBackup().getChild("_SearchItemDateTimeSection") != null)
			return;

		DataNode datesNode = new DataNode();
		if (exclusiveDateTimeKeys != null) {
			for (String[] _exclusiveDateKeys : exclusiveDateTimeKeys) {
				datesNode.putValue(_exclusiveDateKeys[0], _exclusiveDateKeys[1]);
			}
		}
		bundle.putBackup("_SearchItemDateTimeSection",  datesNode);
	};

	/** 收集编辑过的条件 */
	protected void initEditSection(String[]... editableKeys) {
		// Keys listed here are free-text inputs. buildQueryParams adds a LIKE condition for each
		// of them that has a non-empty value.
		if (bundle.getBackup().getChild("_SearchItemEdit") != null)
			return;

		DataNode datesNode = new DataNode();
		if (editableKeys != null) {
			for (String[] keyPair : editableKeys) {
				datesNode.putValue(keyPair[0], keyPair[1]);
			}
		}
		bundle.putBackup("_SearchItemEdit",  datesNode);
	};

	protected String getCondition(String code) {
		DataNode node = bundle.getOrCreate("SearchItem");
		return node.getRawValue(code);
	}

	/**
	 * 主动加载选中的节点，并刷新其中的条目
	 */
	public void loadSelectedItem() {
		// Refreshes only the selected row. With no selection it falls back to a full reload.
		// Otherwise more than one row returned becomes a fresh page 1, exactly one row is merged
		// into the selected node in place, and none removes it from the list.
		removeTask(pageTask);
		final DataNode selected = getListAdapter().getSelected();
		if (selected == null) {
			reloadWithDialog();
			return;
		}

		pageTask = new SafeTask(context) {

			@Override
			public Result doInBackground(XmlBuilder... params) {
				return fetch(params);
			}

			public Result fetch(XmlBuilder... params) {
				return loadFirstPage(selected);
			}

			@Override
			public void onPostExecute(Result result) {
				onResult(result);
			}

			public void onResult(Result result) {
				if (result != null) {
					if (result.isSuccess()) {
						List<DataNode> rows = result.getData().getChildren("rows");
						if (rows != null && rows.size() > 0) {
							if (rows.size() > 1) {
								onPageLoaded(1, true, getListAdapter(), result);
							} else {
								DataNode row = rows.get(0);
								selected.merge(row);
							}
							getListAdapter().notifyDataSetChanged();
						} else {
							// 查不到该项时从列表中移除
							if (getListAdapter().getCount() == 1)
								showState(0);
							getListAdapter().removeItem(selected);
							// The list's count display uses the stored totalCount together with
							// the adapter count after the removal.
							listView.updateCount(totalCount, getListAdapter().getCount());
							listView.setRefreshTime(DateUtils.currentChineseTime());
						}
					} else {
						result.show(context);
					}
				}
			}

		};
		// This single-row refresh always shows a progress dialog, unlike loadPage, which checks
		// shouldShowProgress.
		pageTask.setProgressDialog("正在努力加载...");
		pageTask.execute(new XmlBuilder[] { new XmlBuilder() });
	}

	public void refreshListState() {
		// Called before every page request and again after each result, so the pull indicators
		// never stay spinning.
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateUtils.currentChineseTime());
	}

	/**
	 * isRefreshing is read synchronously inside loadPage by shouldShowProgress, so it can be reset
	 * right after the call.
	 */
	public void reloadWithDialog() {
		dismissPopupMenu();
		pageIndex = 1;
		isRefreshing = true;
		loadPage(pageIndex, true);
		isRefreshing = false;
	}

	/**
	 * Base version returns an empty QueryBuilder, with no conditions taken from the chosen values.
	 */
	protected QueryBuilder createQueryParams() {
		return new QueryBuilder();
	}

	/**
	 * Called from onEnterAnimationEnd when definitions exist but no search flag is pending.
	 */
	public void onNoSearch() {}

	/**
	 * For each definition: a bound _selectItem wins; otherwise an item whose COL_NAME is not "1"
	 * looks up its chosen Name among the options, or falls back to the default option; a COL_NAME
	 * "1" item is free text and becomes a LIKE condition.
	 */
	protected QueryBuilder buildQueryParams() {
		QueryBuilder query = new QueryBuilder();

		// 收集搜索参数
		DataNode node = bundle.getOrCreate("SearchItem");
		List<DataNode> items = bundle.getList("SearchItem");
		if (items != null) {
			Map<String, String> values = node.getValues();
			int i = 0, size= items.size();
			for (; i < size; i++) {
				DataNode item = items.get(i);

				String code = item.getRawValue("ItemCode");

				// A bound option takes priority over the chosen text, because the pick dialogs
				// bind the exact node that was picked.
				DataNode _selected = item.getChild("_selectItem");
				if (_selected == null) {

					if (!"1".equals(item.getRawValue("COL_NAME"))) {
						List<DataNode> selects = item.getChildren("SelectItem");

						// Options are scanned from the last one, so when two options share a Name,
						// the later one wins.
						if (values.containsKey(code)) {
							String value = values.get(code);
							if (value == null) value = "";
							for (int j = selects.size() -1; j >= 0; j--) {
								DataNode select = selects.get(j);
								if (value.equals(select.getRawValue("Name"))) {
									// Multi-part options split Value and Rel on "&". For example,
									// Value "A&B" with Rel ">=&<" gives code >= A and code < B.
									if(select.getRawValue("Value").indexOf("&")>-1) {
										String []sValues = select.getRawValue("Value").split("&");
										String []sRel = select.getRawValue("Rel").split("&");
										for (int k = 0, lk = sValues.length; k < lk; k++) {
											query.addCondition(code, sValues[k], sRel[k]);
										}
									} else {
										query.addCondition(code, select.getRawValue("Value"), select.getRawValue("Rel"));
									}
									break;
								}
							}
						} else {
							// No chosen value: the last option marked IsDefaultValue "1" is used,
							// and its Name is written into the chosen values so the box can show
							// it. A default with an empty Value adds no condition but still ends
							// the scan.
							for (int j = selects.size() -1; j >= 0; j--) {
								DataNode select = selects.get(j);
								if ("1".equals(select.getRawValue("IsDefaultValue"))) {
									if(!"".equals(select.getRawValue("Value"))) {
										node.putValue(code, select.getRawValue("Name"));
										if(select.getRawValue("Value").indexOf("&")>-1) {
											String []sValues = select.getRawValue("Value").split("&");
											String []sRel = select.getRawValue("Rel").split("&");
											for (int k = 0, lk = sValues.length; k < lk; k++) {
												query.addCondition(code, sValues[k], sRel[k]);
											}
										} else {
											query.addCondition(code, select.getRawValue("Value"), select.getRawValue("Rel"));
										}
									}
									break;
								}
							}
						}
					} else {
						// Free-text item: the default option's Value, or the typed text, becomes a
						// LIKE condition. Empty strings add nothing.
						if (!values.containsKey(code)) {
							List<DataNode> selects = item.getChildren("SelectItem");
							for (int j = selects.size() -1; j >= 0; j--) {
								DataNode select = selects.get(j);
								if ("1".equals(select.getRawValue("IsDefaultValue"))) {
									if(!"".equals(select.getRawValue("Value"))) {
										query.addAllLike(code, select.getRawValue("Value"));
									}
									break;
								}
							}
						} else {
							if(!"".equals(values.get(code))) {
								query.addAllLike(code, values.get(code));
							}
						}
					}
				} else {
					// A bound option with an empty Value adds no condition, so an option like that
					// selects everything.
					if(_selected.getRawValue("Value").indexOf("&")>-1){
						String []sValues = _selected.getRawValue("Value").split("&");
						String []sRel = _selected.getRawValue("Rel").split("&");
						for (int k = 0, lk = sValues.length; k < lk; k++) {
							query.addCondition(code, sValues[k], sRel[k]);
						}
					} else {
						if(!"".equals(_selected.getRawValue("Value"))) {
							query.addCondition(code, _selected.getRawValue("Value"), _selected.getRawValue("Rel"));
						}
					}
				}
			}
		}

		// When the backup "_CurType" is "4", the phone and name inputs are searched as EmpNo and
		// EmpName instead of the customer fields.
		if ("4".equals(bundle.getBackup().getRawValue("_CurType"))) {			// 以员工的方式搜索
			if(node.getRawValue("ContactNumber")!=null)
				query.addAllLike("EmpNo", node.getRawValue("ContactNumber"));
			if(node.getRawValue("CustName")!=null)
				query.addAllLike("EmpName", node.getRawValue("CustName"));
		} else {
			if(node.getRawValue("ContactNumber")!=null)
				query.addAllLike("ContactNumber", node.getRawValue("ContactNumber"));
			if(node.getRawValue("CustName")!=null)
				query.addAllLike("CustName", node.getRawValue("CustName"));
		}

		// StartDate is always handled as a date-only range, whether or not it is registered as a
		// date section.
		applyDateRange(query, node, "StartDate");

		// Each registered date key holds "start end". Date-time keys accept " END" for an upper
		// bound only, "START " for a lower bound only, or four parts "D1 T1 D2 T2". The lower end
		// gets ":00.000" and the upper end ":59.999".
		DataNode datesCodeNode = bundle.getBackup().getChild("_SearchItemDateSection");
		DataNode dateTimesCodeNode = bundle.getBackup().getChild("_SearchItemDateTimeSection");
		if (datesCodeNode != null) {
			if (dateTimesCodeNode == null) {
				dateTimesCodeNode = new DataNode();
			}
			for (Map.Entry<String, String> entry : datesCodeNode.getValues().entrySet()) {
				final String dateFrameString = node.getRawValue(entry.getKey());
				// Values that are missing or one character long are skipped, so a lone separator
				// adds no condition.
				if (dateFrameString == null || dateFrameString.length() <= 1)
					continue;

				if (dateTimesCodeNode.containsKey(entry.getKey())) {
					if (dateFrameString.startsWith(" ")) {
						query.addCondition(entry.getKey(), dateFrameString.trim() + ":59.999", "<=");
					} else if (dateFrameString.endsWith(" ")) {
						query.addCondition(entry.getKey(), dateFrameString.trim() + ":00.000", ">=");
					} else {
						String[] dateFrame = dateFrameString.split(" ");
						if (dateFrame.length == 4) {
							query.addCondition(entry.getKey(), dateFrame[0] + " " + dateFrame[1] + ":00.000", ">=");
							query.addCondition(entry.getKey(), dateFrame[2] + " " + dateFrame[3] + ":59.999", "<=");
						}
					}
				} else {
					// Date-only keys make the upper bound exclusive on the day after the end date,
					// so the whole end day is included. A single date sets only the lower bound.
					String[] dateFrame = dateFrameString.split(" ");
					if (dateFrame.length > 1) {
						if (dateFrame[0] != null)
							query.addCondition(entry.getKey(), dateFrame[0], ">=");
						if (dateFrame[1] != null)
							query.addCondition(entry.getKey(), DateUtils.nextDay(dateFrame[1]), "<");
					} else if (dateFrame[0] != null) {
						query.addCondition(entry.getKey(), dateFrame[0], ">=");
					}
				}
			}
		}

		// 可编辑输入框的条件
		DataNode editNode = bundle.getBackup().getChild("_SearchItemEdit");
		if (editNode != null) {
			for (Map.Entry<String, String> entry : editNode.getValues().entrySet()) {
				String editValue = node.getRawValue(entry.getKey());
				if (isEmpty(editValue))	continue;
				query.addAllLike(entry.getKey(), editValue);
			}
		}

		// Runs last, so preset entries fill only the keys that no earlier step has already set.
		applyMySearchCondition(query);
		return query;
	}

	public void setPullEnabled(boolean b) {
		// Turns pull-to-refresh and load-more on or off together. onPageLoaded can later switch
		// load-more on again.
		listView.setPullLoadEnable(b);
		listView.setPullRefreshEnable(b);
	}

	/**
	 * Loads the next page only when canStartTask(pageTask) returns true, so an append is not
	 * started on top of a running page task.
	 */
	@Override
	public void onLoadMore() {
		if (canStartTask(pageTask))
			loadPage(pageIndex+1, false);
	}

	public void loadPage(final int page, final boolean reload) {
		// The previous page task is removed before a new one starts, so only the latest request's
		// result is applied.
		refreshListState();

		removeTask(pageTask);
		pageTask = new SafeTask(context) {
			public Result fetch(XmlBuilder... params) {
				return fetchPage(page, reload);
			}
			public void onResult(Result result) {
				// On failure, the rows already shown are kept for an append. For a reload the list
				// is emptied and the retry error layout (status -1) is shown.
				if (result.isSuccess()) {
					hideStateLayouts();
					onPageLoaded(page, reload, getListAdapter(), result);
				} else {
					refreshListState();		// clear refreshing
					result.show(context);

					if (reload) {
						// 第一页则必须保持空性
						resetList();
						showState(-1);
					}
				}
			}
			@Override
			public Result doInBackground(XmlBuilder... params) {
				return fetch(params);
			}
			@Override
			public void onPostExecute(Result result) {
				onResult(result);
			}
			@Override
			public void onProgressDialogDismiss() {
				if (reload) {
					resetList();		// clear last data
					showState(0);
				}
			}
		};

		// Shows a progress dialog when reloadWithDialog is running or the list is not yet visible;
		// silent pull refreshes and appends on a visible list show none.
		if (shouldShowProgress())
			pageTask.setProgressDialog("正在努力加载...");
		pageTask.execute(new XmlBuilder[] { new XmlBuilder() });
	}

	protected void showMenuWithAction(View view, final DataNode item, ActionItem[] newItems, final ActionItem.IndexListener listener) {
		// Forwards every selection unchanged to listener when it is non-null, with no built-in
		// entries, unlike showCallMenu.
		showPullUpMenu(item, newItems, new ActionItem.IndexListener() {
			@Override
			public void onSelected(int index) {
				if (listener != null) {
					listener.onSelected(index);
				}
			}
		});
	}

	protected void showSimpleMenu(View view, final DataNode item, ActionItem[] newItems, final ActionItem.IndexListener listener) {
		// Behaves exactly like showMenuWithAction: each selection is passed to listener if
		// present.
		showPullUpMenu(item, newItems, new ActionItem.IndexListener() {
			@Override
			public void onSelected(int index) {
				if (listener != null) {
					listener.onSelected(index);
				}
			}
		});
	}

	/**
	 * ListView wraps its adapter in HeaderViewListAdapter when headers or footers are added, so
	 * this unwraps it before the cast.
	 */
	private SearchListAdapter getListAdapter() {
		return listView.getAdapter() instanceof HeaderViewListAdapter ?
			(SearchListAdapter) (((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter())
			: (SearchListAdapter) listView.getAdapter();
	}

	/**
	 * Base adapter over DataNode rows. It keeps checkedFlags parallel to items (flag i belongs to
	 * items.get(i)) and one selected row, which is compared by reference.
	 */
	public static abstract class SearchListAdapter extends BaseAdapter {

		/** 列表行交替背景 */
		private static final int[] ROW_BACKGROUNDS = {
			R.drawable.bg_listrow_item, R.drawable.bg_listrow_item_2
		};

		protected Context context;
		protected List<DataNode> items;
		protected LayoutInflater inflater;

		/**
		 * Compared with == in isSelected, so a restored node matches a row only if it is the same
		 * instance.
		 */
		private DataNode selectedItem;
		/**
		 * Every method that changes items rebuilds this array to the new size.
		 */
		public boolean[] checkedFlags;

		/**
		 * A null list becomes an empty ArrayList, so getCount and the check flags never deal with
		 * null.
		 */
		public SearchListAdapter(Context context, List<DataNode> items) {
			super();
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			this.items = items;
			if (this.items == null) {
				this.items = new ArrayList<>();
			}
			checkedFlags = new boolean[this.items.size()];
		};

		public DataNode getSelected() {
			return selectedItem;
		}

		public void setRowBackground(View row, int position, boolean selected) {
			if (selected) {
				row.setBackgroundResource(R.drawable.bg_listrow_item_selected);
			} else {
				// position & 1 alternates the two backgrounds: even rows get the first one and odd
				// rows the second.
				row.setBackgroundResource(ROW_BACKGROUNDS[position & 1]);
			}
		}

		/**
		 * 显示购买预算、面积、户型(Name字段)
		 */
		public void bindBuyInfo(TextView buyBudgetText, TextView buyAreaText,
				TextView buyUnitsName, DataNode item) {
			// Reads the "Name" fields. Empty or missing budget and area give blank text instead of
			// a bare unit.
			String budget = item.getRawValue("BuyBudgetName");
			if (budget != null && budget.length() > 0)
				buyBudgetText.setText(budget + "万");
			else
				buyBudgetText.setText("");

			String buyArea = item.getRawValue("BuyAreaName");
			if (buyArea != null && buyArea.length() > 0)
				buyAreaText.setText(buyArea + "㎡");
			else
				buyAreaText.setText("");

			buyUnitsName.setText(item.getRawValue("BuyUnitsName"));
		}

		public void setSelected(DataNode node) {
			selectedItem = node;
			notifyDataSetChanged();
		}

		/**
		 * 替换数据并重置勾选状态
		 */
		public void setItems(List<DataNode> items) {
			// Replacing the rows resets every check flag to false.
			this.items = items;
			if (this.items == null) {
				this.items = new ArrayList<>();
			}
			checkedFlags = new boolean[this.items.size()];
			notifyDataSetChanged();
		}

		public List<DataNode> getCheckedItems() {
			// Returns the rows whose flag is set, in list order.
			List<DataNode> selectedItems = new ArrayList<DataNode>();
			for (int i = 0, l = checkedFlags.length; i < l; i++) {
				if (checkedFlags[i])
					selectedItems.add(items.get(i));
			}
			return selectedItems;
		}

		/** 显示购买预算、面积、户型(Text字段) */
		public void bindBuyTextInfo(TextView buyBudgetText,
				TextView buyAreaText, TextView buyUnitsText, DataNode item) {
			// Same as bindBuyInfo, but reads the "Text" fields.
			String budget = item.getRawValue("BuyBudgetText");
			if (budget != null && budget.length() > 0)
				buyBudgetText.setText(budget + "万");
			else
				buyBudgetText.setText("");

			String buyArea = item.getRawValue("BuyAreaText");
			if (buyArea != null && buyArea.length() > 0)
				buyAreaText.setText(buyArea + "㎡");
			else
				buyAreaText.setText("");

			buyUnitsText.setText(item.getRawValue("BuyUnitsText"));
		}

		public void removeItems(List<DataNode> removedItems) {
			// Rows are removed by equals, and afterwards every flag is reset, so the checks on the
			// remaining rows are lost.
			if (removedItems != null) {
				for (int i = 0, size = removedItems.size(); i < size; i++) {
					items.remove(removedItems.get(i));
				}
				checkedFlags = new boolean[this.items.size()];
				notifyDataSetChanged();
			}
		}

		/** 通知更新全部checkFlag **/
		public void checkAll(boolean checked) {
			// Sets every flag to the same value and redraws.
			for (int i = 0, l = checkedFlags.length; i < l; i++) {
				checkedFlags[i] = checked;
			}
			notifyDataSetChanged();
		}

		/**
		 * 是否为当前选中项
		 */
		public boolean isSelected(DataNode item) {
			// Reference comparison, not equals.
			return selectedItem == item;
		}

		public void removeItem(DataNode item) {
			// Removing the selected row also clears the selection.
			if (selectedItem == item)
				selectedItem = null;
			// removeItem drops the removed row's flag so the others stay aligned.
			int index = items.indexOf(item);
			if (index >= 0) {
				items.remove(index);
				boolean[] arr = new boolean[this.items.size()];
				// Example: flags [t, f, t] with index 1 removed give [t, t].
				for (int i = 0, j = 0, l = checkedFlags.length; i < l && j < arr.length; i++) {
					if (i != index)
						arr[j++] = checkedFlags[i];
				}
				checkedFlags = arr;
			}
			notifyDataSetChanged();
		}

		/**
		 * Old flags are copied into a longer array, so the appended rows start unchecked.
		 */
		public void addItems(List<DataNode> newItems) {
			if (newItems != null) {
				for (int i = 0; i < newItems.size(); i++) {
					items.add(newItems.get(i));
				}
				boolean[] arr = new boolean[this.items.size()];
				for (int i = 0, l = checkedFlags.length; i < l; i++) {
					arr[i] = checkedFlags[i];
				}
				checkedFlags = arr;
				notifyDataSetChanged();
			}
		}

		protected String getPhone(DataNode item) {
			// The phone number is shown in App.maskPhone's form rather than raw.
			return App.maskPhone(item.getRawValue("ContactNumber"));
		}

		protected boolean isLowClass(DataNode item) {
			// A missing or non-numeric CustomerClass parses as 0 and therefore counts as low.
			return NumberUtils.parseIntOrZero(item.getRawValue("CustomerClass")) < 2;
		}

		public String getTransferInText(DataNode item) {
			return (new StringBuilder())
					.append(item.getRawValue("APPLYESTATENAME"))
					.append("、 ").append(item.getRawValue("APPLYEMPNAME"))
					.append("、 ").append(item.getRawValue("ApplyDates"))
					.append(" 转入").toString();
		}

		public String getTransferOutText(DataNode item) {
			return "转给 " + item.getRawValue("ACCEPTEMPNAME") + "、 "
				+ item.getRawValue("AcceptEstateName") + "、 "
				+ item.getRawValue("ApplyDates");
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row, so callers use items to get the DataNode.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	/* 作为复合搜索，需要记住界面上的当前滑动位置和被选中的项目 */
	public void saveScrollPosition() {
		// Stores the first visible position and the top offset of the first child, which
		// setSelectionFromTop needs to return to the same pixel position.
		if (getListAdapter().getCount() == 0)
			return;
		int index = listView.getFirstVisiblePosition();
		bundle.putBackupString("_selectIndex", "" + index);
		View v = listView.getChildAt(0);
		bundle.putBackupString("_offsetY", "" + v.getTop());
	}

	/**
	 * Stores the selected node in the backup; restoreSelection puts it back on the next showList
	 * and then clears it.
	 */
	private void saveSelection() {
		SearchListAdapter adapter = getListAdapter();
		if (adapter == null) {
			return;
		}
		bundle.putBackup("_selectItem", adapter.selectedItem);
	}

	private void restoreSelection() {
		DataNode selection = bundle.getBackup().getChild("_selectItem");
		if (selection != null) {
			SearchListAdapter adapter = getListAdapter();
			if (adapter != null) {
				adapter.selectedItem = selection;
			}
			bundle.putBackup("_selectItem", (DataNode) null);
		}
	}

	/** 清空列表和已缓存的结果 */
	private void resetList() {
		// Clears both the adapter and the cached extra, so restoreSearchState has no stale rows to
		// rebuild.
		getListAdapter().setItems(null);
		bundle.setExtra(null);
	}

	/** 移除起始日期条件和一次性的默认搜索条件 */
	private void clearStartDate(DataNode node) {
		// Also drops the pending MySearchItem preset, so a cleared search does not bring the
		// preset back.
		node.removeValue("StartDate");
		bundle.getBackup().putChild("MySearchItem", null);
	}

	/** 把数据提供者返回的搜索项包装成成功的结果 */
	private Result wrapAsResult(List<DataNode> items) {
		// Builds a success Result with Code "1", so provider items go through the same success
		// path as a server response.
		DataNode data = new DataNode();
		data.putValue("Code", "1");
		data.putValue("Mes", "success");
		Result result = new Result(data.getRawValue("Code"), data.getRawValue("Mes"));
		data.putChildren("Obj", items);
		result.setData(data);
		return result;
	}

	@Override
	public boolean isOK() {
		// While a condition menu is open, the first call only closes the menu and returns false;
		// the base check runs on the next call.
		if (popupMenu != null) {
			dismissPopupMenu();
			return false;
		}
		return super.isOK();
	}

	protected boolean shouldShowProgress() {
		// isRefreshing is set only by reloadWithDialog.
		return isRefreshing || !listView.isShown();
	}

	// ================================ overrides ================================
	protected void dismissPopupMenu() {
		// Hides the menu at once and drops the reference, so isOK and showConditionDialog treat it
		// as closed.
		if (popupMenu != null) {
			popupMenu.hideImmediately();
			popupMenu = null;
		}
	}

	public boolean restoreSearchState() {
		// Rebuilds the boxes and rows from the cached definitions and extra, without a request. It
		// returns false and does nothing when no definitions are cached.
		boolean hasSearchItem = hasSearchItem();
		if (hasSearchItem) {
			buildConditionViews();
			refreshConditionViews();

			if (bundle.getExtra() != null) {
				totalCount = NumberUtils.parseIntOrZero(bundle.getExtra().getRawValue("total"));
				int pageIndex = NumberUtils.parseIntOrZero(bundle.getExtra().getRawValue("PageIndex"));
				int pageSize = QueryBuilder.getPageSize();

				// The cached PageIndex becomes the current page, so the next load-more continues
				// after it.
				this.pageIndex = pageIndex;

				updatePaging(totalCount, pageIndex, pageSize);

				if (totalCount > pageSize * pageIndex) {
					showList(getListAdapter(), bundle.getExtra().getChildren("rows"), true);
					listView.setPullLoadEnable(true);
				} else {
					if (totalCount == 0) {
						listView.setPullLoadEnable(false);
						showState(0);
					} else {
						showList(getListAdapter(), bundle.getExtra().getChildren("rows"), true);
						listView.setPullLoadEnable(false);
					}
				}
			} else {
				showState(0);
			}
		}
		return hasSearchItem;
	}

	public void setSearchFlag(String searchFlag) {
		this.searchFlag = searchFlag;
	}

	protected void setConditionVisible(int index, boolean visible) {
		// Layout children alternate separators and boxes: box j is child 2j and is preceded by a
		// separator. Box 0 hides children 0 and 1, and box 2 hides children 3 and 4.
		if (index == 0) {
			conditionLayout.getChildAt(0).setVisibility(View.GONE);
			conditionLayout.getChildAt(1).setVisibility(View.GONE);
			return;
		}
		index += index;
		conditionLayout.getChildAt(index - 1).setVisibility(View.GONE);
		conditionLayout.getChildAt(index).setVisibility(View.GONE);
	}

	protected void showOthersButton(String text) {
		// Reuses the list_layout_btn id inside the list_layout_others layout to set the button
		// text.
		LinearLayout others = (LinearLayout) findViewById(R.id.list_layout_others);
		TextView btn = (TextView) others.findViewById(R.id.list_layout_btn);
		btn.setText(text);
		others.setVisibility(View.VISIBLE);
	}

	/** 隐藏空数据和错误提示 */
	protected void hideStateLayouts() {
		// Called before binding a successful result, so neither the empty nor the error layout
		// covers the rows.
		if (errorLayout.isShown()) {
			errorLayout.setVisibility(View.GONE);
		}
		if (nullLayout.isShown()) {
			nullLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * One-shot receiver for the definition rows of the next successful searchFromServer.
	 */
	public interface ResultListener {
		public void onResult(List<DataNode> items);
	}

	/**
	 * 有结果监听器时，把默认搜索条件中尚未设置的条件加入查询
	 */
	private void applyMySearchCondition(QueryBuilder query) {
		// Only while a result listener is pending: the preset's StartDate shortcut and its other
		// keys are added as equality conditions, but only for keys the query does not already
		// have.
		if (resultListener != null) {
			DataNode mySearch = bundle.getBackup().getChild("MySearchItem");
			if (mySearch != null) {
				if (!query.hasCondition("StartDate")) {
					applyStartDateShortcut(query, mySearch, "StartDate");
				}

				for (Map.Entry<String, String> entry : mySearch.getValues().entrySet()) {
					if (query.hasCondition(entry.getKey())) continue;
					query.addEquals(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * 把“开始 结束”形式的日期区间加入查询
	 */
	private void applyDateRange(QueryBuilder query, DataNode node, String dateTag) {
		// "A B" becomes >= A and < the day after B; a single value sets only the lower bound.
		// Values that are missing or one character long are ignored.
		if (node.containsKey(dateTag)) {
			String datepair = node.getRawValue(dateTag);
			if (datepair == null || datepair.length() <= 1) return;

			String[] dateRange = datepair.split(" ");

			if (dateRange.length > 1) {
				if (dateRange[0] != null)
					query.addCondition(dateTag, dateRange[0], ">=");
				if (dateRange[1] != null)
					query.addCondition(dateTag, DateUtils.nextDay(dateRange[1]), "<");
			} else {
				// 只有一个值时只限定起始日期
				if (dateRange[0] != null)
					query.addCondition(dateTag, dateRange[0], ">=");
			}
		}
	}

	/**
	 * 按快捷日期类型(0/1/2)加入起始日期条件
	 */
	private void applyStartDateShortcut(QueryBuilder query, DataNode mySearch, String tag) {
		// Shortcut codes as in applyMySearch. An unknown code adds tag <> "" and returns without a
		// lower bound.
		if (!mySearch.containsKey(tag)) return;

		String dateType = mySearch.getRawValue(tag);
		int type = NumberUtils.parseIntOrDefault(dateType, -1);
		String start = "";
		switch (type) {
		case 0: start = DateUtils.currentDate(); break;
		case 1: start = DateUtils.getWeekRange()[0]; break;
		case 2: start = DateUtils.firstDayOfMonth(); break;
		default: query.addCondition(tag, "", "<>"); return;
		}
		query.addCondition(tag, start, ">=");
	}

	/**
	 * When the fragment has one, it supplies the search-item definitions in place of the server
	 * query.
	 */
	public interface DataProvider {
		public List<DataNode> load(Context ctx);
	}

	/**
	 * 根据搜索项生成条件框并填入默认值
	 */
	protected void buildConditionViews() {
		// Fills in defaults for codes that have no chosen value, then assigns the items whose
		// IsDefault is "1" to boxes in list order, until all three boxes are used. Later items get
		// no box.
		List<DataNode> items = bundle.getList("SearchItem");
		DataNode filters = bundle.getOrCreate("SearchItem");
		for (int i = 0, size = items.size(), j = 0; i < size; i++) {
			DataNode item = items.get(i);
			String code = item.getRawValue("ItemCode");
			List<DataNode> selectList = item.getChildren("SelectItem");

			if (!filters.containsKey(code)) {
				// 从后往前取第一个默认值
				for(int k = selectList.size() -1; k >= 0 ; k--) {
					DataNode defaultItem = selectList.get(k);
					if("1".equals(defaultItem.getRawValue("IsDefaultValue"))) {
						// Free-text items (COL_NAME "1") store the raw Value. List items bind the
						// option node and store its normalized Name, matching what the pick
						// dialogs store.
						if("1".equals(item.getRawValue("COL_NAME"))){
							// 直接复制字符串就好了。
							filters.putValue(code, defaultItem.getRawValue("Value"));
						}else{
							item.putChild("_selectItem", selectList.get(k));	// 将默认节点绑定到dataNode
							filters.putValue(code, LookupTables.normalizeFilter(defaultItem.getRawValue("Name")));
						}
						break;
					}
				}
			}

			if ("1".equals(item.getRawValue("IsDefault"))) {
				if (j != conditionViews.length) {

					conditionViews[j].setHint(item.getRawValue("ItemName"));
					conditionViews[j].setText(filters.getRawValue(code));
					conditionIndexes[j] = i;
					conditionCodes[j] = code;
					j++;
				}
			}
		}

		// 隐藏无效条件框
		for (int j = conditionCodes.length -1; j >= 0; j--) {
			if (conditionCodes[j] == null) {
				setConditionVisible(j, false);
			}
		}
		if (!conditionLayout.isShown()) {
			conditionLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 把条件值回填到条件框，无值时显示提示
	 */
	protected void refreshConditionViews() {
		// Empty values clear the text and show the item's ItemName as a hint instead.
		DataNode filters = bundle.getOrCreate("SearchItem");
		for (int j = 0, l2 = conditionCodes.length; j < l2; j++) {
			String value = filters.getRawValue(conditionCodes[j]);
			if (value == null || value.length() == 0) {
				conditionViews[j].setText("");
				conditionViews[j].setHint(bundle.getList("SearchItem").get(conditionIndexes[j]).getRawValue("ItemName"));
			} else {
				conditionViews[j].setText(filters.getRawValue(conditionCodes[j]));
			}
		}
	}

	/**
	 * Views and condition arrays are set up only when ifCreateView is true. The "_handle" flag
	 * makes the "_Data2" presets apply once per bundle.
	 */
	@Override
	public void onActivityCreated(int type, Bundle savedInstanceState) {
		super.onActivityCreated(type, savedInstanceState);
		if (ifCreateView()) {
			listView = (XListView) findViewById(R.id.list);
			pullDownMenu = (FrameLayout) findViewById(R.id.pulldownmenu);
			listView.setXListViewListener(this);

			nullLayout = (LinearLayout) findViewById(R.id.list_layout_null);
			errorLayout = (LinearLayout) findViewById(R.id.list_layout_error);
			conditionLayout = (LinearLayout) findViewById(R.id.condition_layout);

			// The last id is the compound-search button, so only length - 1 boxes are created.
			conditionViews = new TextView[conditionIds.length -1];

			for (int i = 0, l1 = conditionIds.length; i < l1; i++) {
				if (i < conditionViews.length) {
					conditionViews[i] = (TextView) findViewById(conditionIds[i]);
					conditionViews[i].setOnClickListener(this);
				} else {
					// 最后一个按钮进入复合搜索页
					((TextView) findViewById(conditionIds[i])).setOnClickListener(this);
				}
			}

			conditionIndexes = new int[conditionViews.length];
			conditionCodes = new String[conditionViews.length];
		}

		if (!"1".equals(bundle.getBackup().getRawValue("_handle"))) {
			bundle.getBackup().putValue("_handle", "1");
			activateData = bundle.getBackup().getChild("_Data2");
			applyConditions(bundle.getBackup().getRawValue("_CurType2"), activateData);
		}
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		switch (vid) {
		case R.id.condition_1:
			showConditionDialog(conditionViews[0], 0);
			break;
		case R.id.condition_2:
			showConditionDialog(conditionViews[1], 1);
			break;
		case R.id.condition_3:
			showConditionDialog(conditionViews[2], 2);
			break;
		case R.id.condition_4:
			dismissPopupMenu();
			to(SearchFragment.class, bundle);
			break;
		}
	}

	/**
	 * Both tasks are removed before the base teardown, so no task result is applied to a destroyed
	 * fragment.
	 */
	@Override
	public void onDestroy() {
		removeTask(pageTask);
		removeTask(menuTask);

		super.onDestroy();
	}

	/**
	 * 没有搜索项时只复位标记；有搜索项时根据标记刷新条件并重新加载
	 */
	@Override
	public void onEnterAnimationEnd() {
		// Without definitions only the flags are reset. With them, "_OnSearchingBack" triggers a
		// full reload, and "_CanSearch", given either as a string or as an item node, refreshes
		// the selected row; with no flag set, onNoSearch is called.
		super.onEnterAnimationEnd();

		if (!hasSearchItem()) {
			if ("1".equals(bundle.getString("_OnSearchingBack"))) {
				bundle.putString("_OnSearchingBack", "0");
			} else if ("1".equals(bundle.getString("_CanSearch"))) {
				bundle.putString("_CanSearch", "0");
			} else {
				DataNode canSearch = bundle.getItem("_CanSearch");
				if (canSearch != null && "1".equals(canSearch.getRawValue("_CanSearch"))) {
					canSearch.putValue("_CanSearch", "0");
				}
			}
			return;
		}

		// 刷新面板显示 and 请求数据
		if ("1".equals(bundle.getString("_OnSearchingBack"))) {
			bundle.putString("_OnSearchingBack", "0");

			refreshConditionViews();
			onFilterChanged(bundle.getOrCreate("SearchItem"));
			reloadWithDialog();

		} else if ("1".equals(bundle.getString("_CanSearch"))) {
			bundle.putString("_CanSearch", "0");

			refreshConditionViews();
			onFilterChanged(bundle.getOrCreate("SearchItem"));
			loadSelectedItem();

		} else {
			DataNode canSearch = bundle.getItem("_CanSearch");
			if (canSearch != null && "1".equals(canSearch.getRawValue("_CanSearch"))) {
				canSearch.putValue("_CanSearch", "0");

				refreshConditionViews();
				onFilterChanged(bundle.getOrCreate("SearchItem"));
				loadSelectedItem();
			} else {
				onNoSearch();
			}
		}
	}

	/**
	 * Scroll position and selection are saved before the base onStop; the popup is closed after
	 * it.
	 */
	@Override
	public void onStop() {
		saveScrollPosition();
		saveSelection();
		super.onStop();
		dismissPopupMenu();
	}

	/**
	 * 搜索条件改变时回调，子类可重写
	 */
	public void onSearchChanged() {
	}

	public final void searchFromServer() {
		// The background step fetches the definitions, applies the "_Data2" presets, and then
		// always fetches page 1. It returns the page failure if page 1 failed, otherwise the
		// definitions result; the page result is kept in a field for onResult.
		removeTask(menuTask);

		menuTask = new SafeTask(context) {
			// Holds the page-1 result. It is separate from the local result, which holds the
			// definitions.
			Result result;
			public Result fetch(XmlBuilder ... params) {
				Result result;
				if (dataProvider == null) {
					// 把搜索框的值合并在复合条件中
					QueryBuilder query = new QueryBuilder();
					query.addEquals("SearchFlag", searchFlag);
					if ("AuthorizationInfo".equals(searchFlag)) {
						query.addEquals("TAB_NAME", "Mobile_AuthorizationInfoSearch");
						result = App.sessionManager.getMobileRefBibleSearchItem(query);
					} else if ("SJ_EmployeeInfo".equals(searchFlag)) {
						query.addEquals("TAB_NAME", "Mobile_SJ_EmployeeInfoSearch");
						result = App.sessionManager.getMobileRefBibleSearchItem(query);
					}  else if ("ContractComplete".equals(searchFlag)) {
						query.addEquals("TAB_NAME", "Mobile_ContractComplete");
						result = App.sessionManager.getMobileRefBibleSearchItem(query);
					} else if ("ContractInfo".equals(searchFlag)) {
						query.addEquals("TAB_NAME", "Mobile_ContractInfoSearch");
						result = App.sessionManager.getMobileRefBibleSearchItem(query);
					} else if ("ContractInfo_New".equals(searchFlag)) {
						QueryBuilder query_new = new QueryBuilder();
						query_new.addEquals("SearchFlag", "ContractInfo");
						query_new.addEquals("TAB_NAME", "Mobile_ContractInfoSearch");
						query_new.addEquals("ContractPageType", "ContractList");
						result = App.sessionManager.getMobileRefBibleSearchItem(query_new);
					} else if ("ContractCompleteInfo".equals(searchFlag)) {
						QueryBuilder query_new = new QueryBuilder();
						query_new.addEquals("SearchFlag", "ContractCompleteInfo");
						query_new.addEquals("TAB_NAME", "Mobile_ContractPaperComplete");
						query_new.addEquals("ContractPageType", "ContractCompleteList");
						result = App.sessionManager.getMobileRefBibleSearchItem(query_new);
					} else if ("ContractAdjustInfo".equals(searchFlag)) {
						query.addEquals("TAB_NAME", "Mobile_ContractAdjustInfoSearch");
						query.addEquals("ContractPageType", "ContractList");
						result = App.sessionManager.getMobileRefBibleSearchItem(query);
					} else if ("ContractAdjustInfo2".equals(searchFlag)) {
						QueryBuilder query_new = new QueryBuilder();
						query_new.addEquals("SearchFlag", "ContractAdjustInfo");
						query_new.addEquals("TAB_NAME",	"Mobile_ContractAdjustInfoSearch");
						result = App.sessionManager.getMobileRefBibleSearchItem(query_new);
					} else if ("BookingInfo".equals(searchFlag)) {
						query.addEquals("TAB_NAME", "Mobile_BookingListSearch");
						result = App.sessionManager.getMobileRefBibleSearchItem(query);
					} else if ("DevCommissionInfo".equals(searchFlag)) {
						query.addEquals("TAB_NAME", "Mobile_DevCommissionSearch");
						query.addEquals("ContractPageType", "DevCommissionList");
						result = App.sessionManager.getMobileRefBibleSearchItem(query);
					} else if (tabName != null) {
						query.addEquals("TAB_NAME", tabName);
						result = App.sessionManager.getMobileRefBibleSearchItem(query);
					} else {
						result = App.sessionManager.getMobileSearchItem(query.toJson(), App.buildUserParams());
					}
				} else {
					result = wrapAsResult(dataProvider.load(context));
				}

				if (result.isSuccess()) {
					List<DataNode> rows = result.getRows();
					bundle.putList("SearchItem", rows);
					// If default Value exist
					if (activateData != null) {
						// The IsSelectFrist flag is read once and removed. For CustomerClass
						// without it, the scan stops at the last matching option; otherwise all
						// matches are applied, and the lowest-index match is written last.
						boolean onlyFirstItem = activateData.isChecked("IsSelectFrist");
						activateData.removeValue("IsSelectFrist");
						for (int i = 0, size = rows.size(); i < size; i++) {
							DataNode item = rows.get(i);
							String code = item.getRawValue("ItemCode");
							if (activateData.containsKey(code)) {
								String val = activateData.getRawValue(code);
								List<DataNode> selectList = item.getChildren("SelectItem");
								for(int k = selectList.size() -1; k >= 0 ; k--) {
									DataNode selectItem = selectList.get(k);
									if (val.equals(selectItem.getRawValue("Value"))) {
										putCondition(code, selectItem.getRawValue("Name"));
										item.putChild("_selectItem", selectItem); // 将默认节点绑定到dataNode
										if ("CustomerClass".equals(code) && !onlyFirstItem) break;
									}
								}
							}
						}
					}
				}
				// Page 1 is fetched even when the definitions request failed.
				this.result = fetchPage(1, true);
				if (!this.result.isSuccess()) return this.result;
				return result;
			}

			public void onResult(Result result) {
				if (result.isSuccess()) {
					// 解析条件和表头
					hideStateLayouts();

					List<DataNode> rows = result.getRows();
					bundle.putList("SearchItem", result.getRows());
					// Called once with the definitions; the preset is then dropped and the
					// listener cleared.
					if (resultListener != null) {
						resultListener.onResult(rows);
						bundle.getBackup().putChild("MySearchItem", null);
						setResultListener(null);
					}

					buildConditionViews();
					refreshConditionViews();
					onSearchChanged();
					onPageLoaded(1, true, getListAdapter(), this.result);
				} else {
					showState(1);
					result.show(context);
				}
			}

			@Override
			public Result doInBackground(XmlBuilder... params) {
				return fetch(params);
			}

			@Override
			public void onPostExecute(Result result) {
				onResult(result);
			}

			@Override
			public void onProgressDialogDismiss() {
				showState(1);
			}
		};
		menuTask.setProgressDialog("正在努力加载...");
		menuTask.execute(new XmlBuilder[] { new XmlBuilder() });
	}

	protected void putCondition(String code, String value) {
		// Writes into the chosen-values node, creating it if needed; the definition list is left
		// untouched.
		bundle.getOrCreate("SearchItem").putValue(code, value);
	}

	public boolean hasSearchItem() {
		// Definitions count as present only once searchFromServer has stored the list;
		// restoreSearchState and onEnterAnimationEnd depend on this.
		return bundle.getList("SearchItem") != null;
	}
}
