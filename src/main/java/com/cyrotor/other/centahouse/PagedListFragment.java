/*
 * Abstract base fragment that loads a list of DataNode rows into an XListView one 20-row page at a
 * time. Pull-to-refresh, load-more, retry taps and restoreState all go through loadPage or
 * handleResult: a SafeTask runs requestPage, and a successful Result goes to handleResult, which
 * fills or appends to the adapter and turns pull-to-load on or off. An empty or failed first page
 * clears the list and shows errorLayout through showState. Page loads and detail loads share the
 * loadTask field. initViews, called from onActivityCreated, must run before any loading method,
 * because they all use listView, adapter and errorLayout.
 */
package com.cyrotor.other.centahouse;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ItemListAdapter;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.XListView;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;
import com.cyrotor.other.centahouse.util.SearchQuery;

import java.util.List;

public abstract class PagedListFragment extends BaseFragment implements
		ItemListAdapter.ViewFactory<DataNode>, XListView.XListViewListener {
	/**
	 * The "Obj" node of the latest replacing load. Appended pages only update its "total", which
	 * decides whether more pages remain.
	 */
	private DataNode pageData;
	protected XListView listView;
	protected View contentView;
	protected LinearLayout errorLayout;
	protected FrameLayout pulldownMenuLayout;
	protected ItemListAdapter<DataNode> adapter;
	/**
	 * Passes each scroll-state change to one of three empty hooks that subclasses can override;
	 * onScroll does nothing.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					onScrollFling();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					onScrollIdle();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					onScrollTouch();
					break;
				default:
					break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Runs on the task's background thread. The page index starts at 1. loadPage reads the
	 * returned Result without a null check.
	 */
	protected abstract Result requestPage(SafeTask task, int index,
			boolean replace);

	/**
	 * The default null result makes fetchDetail leave the row unchanged.
	 */
	protected Result requestItem(SafeTask task, DataNode root) {
		return null;
	}

	/**
	 * The last page that loaded successfully, starting at 1. loadPage updates it only on success,
	 * so after a failed load-more, onLoadMore asks for the same page again.
	 */
	protected int pageIndex;
	private boolean reloading;

	public SearchQuery.QueryBuilder createPullDownMenu() {
		return new SearchQuery.QueryBuilder();
	}

	@Override
	public void onRefresh() {
		// While the error layout is showing, refreshIfEmpty hides it first; otherwise page 1 is
		// reloaded and replaces the list.
		pageIndex = 1;
		if (errorLayout.getVisibility() == View.VISIBLE) {
			refreshIfEmpty();
		} else {
			loadPage(pageIndex, true);
			reloading = false;
		}
	}

	public void retryLoad() {
		pageIndex = 1;
		reloading = true;
		if (errorLayout.getVisibility() == View.VISIBLE) {
			refreshIfEmpty();
		} else {
			loadPage(pageIndex, true);
			reloading = false;
		}
	}

	/**
	 * With null or empty input, a replacing call clears the adapter and an appending call keeps
	 * the current rows. Either way, the refresh and load-more indicators are stopped.
	 */
	public void showItems(List<DataNode> listNodes, boolean replace) {
		if (listNodes == null || listNodes.size() <= 0) {
			if (replace) {
				adapter.setItems(null);
			}
		} else {
			if (!listView.isShown()) {
				listView.setVisibility(View.VISIBLE);
			}
			if (replace) {
				adapter.setItems(listNodes);
			} else {
				adapter.addItems(listNodes);
				listView.onItemsAppended();
			}
		}
		finishRefresh();
	}

	protected void refreshList(boolean showToast) {
		if (showToast) {
			DialogUtils.showToast(context, "正在刷新数据！");
		}
		if (!listView.isShown()) {
			listView.setVisibility(View.VISIBLE);
		}
		// After the lines above, the visibility is VISIBLE, so the refresh always starts; if there
		// are rows, the list jumps to row 0 first.
		if (listView.getVisibility() == View.VISIBLE) {
			if (adapter.getCount() > 0) {
				listView.setSelection(0);
				listView.startRefresh();
			} else {
				listView.startRefresh();
			}
		}
	}

	public void finishRefresh() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateUtils.currentDateTime());
	}

	public void handleResult(boolean error, boolean replace, Result result) {
		onPageLoaded(result);
		if (replace) {
			// Caches the raw data of each replacing page so that restoreState can replay it.
			bundle.setExtra(result.getData());
		}
		DataNode data = result.getData().getChild("Obj");
		// An empty first page shows the empty state and leaves pageData as it was.
		if (replace && pageIndex == 1
				&& (CommonUtils.isNull(data) || CommonUtils.isEmptyList(data.getChildren("rows")))) {
			finishRefresh();
			showState(0);
		} else {
			hideErrorLayout();
			// A null data node is treated as a page with no rows. An appended page keeps
			// pageData from the first page and only refreshes its "total".
			if (replace || pageData == null) {
				pageData = data;
				showItems(data == null ? null : data.getChildren("rows"), true);
			} else if (data != null) {
				showItems(data.getChildren("rows"), false);
				pageData.putValue("total", data.getRawValue("total"));
			} else {
				showItems(null, false);
			}

			// A missing or unparsable "total" becomes 0, which turns pull-to-load off.
			int total = pageData == null ? 0 : NumberUtils.parseIntOrZero(pageData.getRawValue("total"));
			// 20 items per page
			if (pageIndex * 20 < total) {
				listView.setPullLoadEnable(true);
			} else {
				listView.setPullLoadEnable(false);
				if (!error) {
					if (adapter.getCount() > 0){
					}
				}
			}
			updatePaging(total, pageIndex, 20);
		}
	}

	protected void loadDetail(final DataNode node) {
		fetchDetail(node, true);
	}

	/**
	 * Copies the values of the first returned row into node and redraws the list. If the response
	 * has no rows, node is removed from the adapter. A failed or null result changes nothing.
	 */
	protected void fetchDetail(final DataNode node, boolean progress) {
		if (CommonUtils.isNull(node))
			return;
		// Overwrites loadTask without removing the earlier task, unlike loadPage.
		loadTask = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				return requestItem(this, node);
			}

			@Override
			public void onPostExecute(Result result) {
				if (result != null && result.isSuccess()) {
					DataNode data = result.getData().getChild("Obj");
					if (CommonUtils.isNull(data) || CommonUtils.isEmptyList(data.getChildren("rows"))) {
						adapter.removeItem(node);
					} else {
						List<DataNode> listNodes = data.getChildren("rows");
						node.setValues(listNodes.get(0).getValues());
						adapter.notifyDataSetChanged();
					}
				}
			}
		};
		if (progress) {
			loadTask.setProgressDialog("正在加载中");
		}
		loadTask.execute();
	}

	protected SafeTask loadTask;

	public void onPageLoaded(Result result) {
	}

	protected void onListReady(XListView listView) {
	}

	public void loadPage(final int page, final boolean replace) {
		// Removes the previous task, so an earlier page or detail load no longer owns loadTask.
		removeTask(loadTask);
		loadTask = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				return requestPage(this, page, replace);
			}

			@Override
			public void onPostExecute(Result result) {
				if (result.isSuccess()) {
					pageIndex = page;
					handleResult(false, replace, result);
				} else {
					finishRefresh();
					// pageIndex still holds the last successful page here. A failed request for
					// page 2 after page 1 therefore shows the full error state instead of a
					// message.
					if (pageIndex == 1) {
						showState(-1);
					} else {
						result.show(context);
					}
				}
			}

			@Override
			public void onProgressDialogDismiss() {
				if (replace) {
				}
			}
		};
		loadTask.execute();
	}

	public void updatePaging(int total, int pageIndex, int pageSize) {
		listView.setPageInfo(total, pageIndex, pageSize);
	}

	public void initViews() {
		// Builds the views only once; later calls do nothing. An adapter set earlier through
		// setAdapter is kept.
		if (listView == null) {
			contentView = getLayoutInflater().inflate(R.layout.ch____listview,
					null);
			listView = (XListView) contentView.findViewById(R.id.list);
			errorLayout = (LinearLayout) contentView
					.findViewById(R.id.list_layout_error);
			pulldownMenuLayout = (FrameLayout) contentView
					.findViewById(R.id.pulldownmenu);

			// ListView
			listView.setXListViewListener(this);
			// Runs before the adapter is attached, so subclasses can add headers or change the
			// list first.
			onListReady(listView);
			if (adapter == null) {
				adapter = new ItemListAdapter<DataNode>(context, null, this);
			}
			listView.setAdapter(adapter);
			listView.setDivider(new ColorDrawable(ColorPalette.SMOKE_WHITE));
			listView.setDividerHeight(
					ScreenUtils.getDimensionSize(R.dimen.line));
			// Pull-to-load stays off until handleResult finds more rows than the loaded pages
			// hold.
			listView.setPullLoadEnable(false);
			listView.setPullRefreshEnable(true);

			// A height of 0 with weight 1 makes the content fill the space left in layoutRoot.
			LinearLayout.LayoutParams params = ScreenUtils.createWeightedLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					0, 1);
			params.weight = 1;
			layoutRoot.addView(contentView, params);
		}
	}

	public void setAdapter(ItemListAdapter<DataNode> adapter) {
		this.adapter = adapter;
	}

	/**
	 * Every state clears the rows and paging and turns pull-to-load off. State -1 shows the
	 * failure text and state 0 shows getEmptyText; in both, a tap calls retryLoad. Any other value
	 * only clears.
	 */
	protected void showState(final int state) {
		errorLayout.setBackgroundDrawable(listView.getBackground());
		adapter.setItems(null);
		updatePaging(-1, 0, 0);
		if (state == -1) {
			errorLayout.setVisibility(View.VISIBLE);
			TextView errorView = (TextView) errorLayout
					.findViewById(R.id.inner_text);
			errorView.setText("加载失败，点我刷新");
			errorLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					retryLoad();
				}
			});
		} else if (state == 0) {
			errorLayout.setVisibility(View.VISIBLE);
			TextView errorView = (TextView) errorLayout
					.findViewById(R.id.inner_text);
			errorView.setText(getEmptyText());
			errorLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					retryLoad();
				}
			});
		}
		listView.setPullLoadEnable(false);
	}

	@Override
	public void onLoadMore() {
		// Requests the next page and appends it, but only when canStartTask allows loadTask to
		// start.
		if (canStartTask(loadTask)) {
			loadPage(pageIndex + 1, false);
		}
	}

	public void onScrollIdle() {
	}

	public void onScrollTouch() {
	}

	public void onScrollFling() {
	}

	protected void loadInitialPage() {
		refreshList(false);
	}

	@Override
	public void onActivityCreated(int type, Bundle savedInstanceState) {
		super.onActivityCreated(type, savedInstanceState);
		initViews();
	}

	@Override
	public void onDestroy() {
		removeTask(loadTask);
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saved as a string; restoreState parses it and uses 1 if parsing fails.
		bundle.putString("pageIndex", "" + pageIndex);
	}

	private void refreshIfEmpty() {
		hideErrorLayout();
		listView.setVisibility(View.VISIBLE);
		// If the adapter is still empty afterwards, the page is also loaded directly. Both callers
		// have already set pageIndex to 1.
		loadInitialPage();
		if (adapter.getCount() == 0) {
			reloading = true;
			loadPage(pageIndex, true);
			reloading = false;
		}
	}

	protected void hideErrorLayout() {
		if (errorLayout.isShown()) {
			errorLayout.setVisibility(View.GONE);
		}
	}

	public String getEmptyText() {
		return "暂无数据，点我刷新";
	}

	public boolean hasCachedData() {
		return bundle.getExtra() != null;
	}

	/**
	 * Replays the cached data through handleResult as a successful replacing load, which rebuilds
	 * the list without a request.
	 */
	public void restoreState() {
		if (hasCachedData()) {
			pageIndex = NumberUtils.parseIntOrDefault(
					bundle.getString("pageIndex"), 1);
			handleResult(false, true, new Result(bundle.getExtra()));
		}
	}
}
