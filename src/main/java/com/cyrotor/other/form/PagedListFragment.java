/*
 * Paged list screen on top of BaseFragment: createListView adds an XListView with empty and error
 * panels to layoutRoot, and subclasses supply each page through requestPageData. loadData runs
 * that request in a SafeTask. onPageLoaded reads "total" and "rows" under the result's "Obj" node,
 * sets paging and pull-to-load, and hands the rows to applyPage, which resets or appends the
 * adapter. Pull-to-refresh, reload and the consumed "_CanSearch" flag all restart at page 1, while
 * load-more asks for pageIndex + 1. The latest full result is cached as the bundle extra for
 * restoreCachedPage, and the scroll position saved in onStop is restored once after the next
 * applyPage.
 */
package com.cyrotor.other.form;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;

import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.referral.FormBuilder;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.MyHCountsView;
import com.cyrotor.cces.view.XListView;

import java.util.ArrayList;
import java.util.List;

public abstract class PagedListFragment extends BaseFragment implements XListView.XListViewListener {

	protected XListView listView;
	/**
	 * 1-based index of the last page applied; reload and onRefresh reset it to 1.
	 */
	protected int pageIndex;
	protected int totalCount;
	protected LinearLayout emptyLayout;
	protected FrameLayout pulldownMenu;
	protected LinearLayout errorLayout;

	/**
	 * True only while reload's loadData call builds the task, so shouldShowProgress shows a
	 * progress dialog even when the list is visible.
	 */
	private boolean forceRefresh;
	

	/**
	 * Adapter over DataNode rows with one checked[] flag per row. Every method that changes items
	 * rebuilds checked so that index i in both refers to the same row, then calls
	 * notifyDataSetChanged.
	 */
	public abstract static class PagedAdapter extends BaseAdapter implements
			View.OnClickListener, XListView.AdapterListener {

		protected Context context;// 上下文
		protected LayoutInflater inflater;// xml的布局映射
		protected List<DataNode> items;
		protected BaseFragment owner;
		/**
		 * Cleared by onPause and set by onResume and onStart, which also call onDataChanged.
		 */
		protected boolean active = true;
		protected int[] rowBackgrounds = FormBuilder.plainRowBackgrounds;
		public static final int[] iconRes = { R.drawable.btn_guanzhu,R.drawable.btn_guanzhu_2 };
		public static final int[] colors = { Color.parseColor("#9d0101"),Color.parseColor("#f87373") };
		public static final int[] btnIcons = { R.drawable.btn_zhuanjie };
		public static final int[] btnColors= { Color.parseColor("#f87373") };

		public PagedAdapter(BaseFragment owner, List<DataNode> list) {
			this.owner = owner;
			this.context = owner.context;
			this.inflater = LayoutInflater.from(context);
			this.items = list;

			if (items == null) {
				items = new ArrayList<DataNode>();
			}

			checked = new boolean[items.size()];
		}

		/**
		 * Listener for a row's counter buttons: comment, browse and referral open lists, and focus
		 * toggles the concern. When IsConcern is "1" it cancels, otherwise it adds. On success
		 * with removeOnSuccess the row is dropped; otherwise FocusCount and IsConcern are updated
		 * in place, so FocusCount "5" with IsConcern "0" becomes "6" and "1". Failures are shown
		 * through result.show.
		 */
		public MyHCountsView.CountsClickListener createConcernListener(final boolean removeOnSuccess) {

			return new MyHCountsView.CountsClickListener() {

				@Override
				public void onCommentClick(final DataNode item) {
					ItemNavigator.openCommentList(owner, item);
				}
				@Override
				public void onBrowseClick(final DataNode item) {
					ItemNavigator.openStaffList(owner,item);
				}
				@Override
				public void onFocusClick(final DataNode item) {
					final boolean concernFlag = !"1".equals(item.getRawValue("IsConcern"));
					ConcernTask.createConcernTask(context, item, concernFlag, new BaseFragment.ResultCallback() {

						@Override
						public void onResult(Result result) {
							if (result.isSuccess()) {
								owner.showToast(result.getMessage());
								if (removeOnSuccess) {
									// checked[] is shrunk together with the row so its entries
									// stay lined up with the rows.
									PagedAdapter.this.removeItem(item);
								} else {
									int count = NumberUtils.parseIntOrZero(item.getRawValue("FocusCount"));

									if (concernFlag) { // 关注+1
										count += 1;
										item.putValue("IsConcern","1");
									} else { // 取消关注-1
										count -= 1;
										item.putValue("IsConcern","0");
									}

									item.putValue("FocusCount", "" + count);
								}
								notifyDataSetChanged();
							} else {
								result.show(context);
							}
						}
					});
				}
				@Override
				public void onReferralClick(final DataNode item){

					ItemNavigator.openCustomerList(owner,item);

				}
			};

		}

		@Override
		public void onClick(View paramView) {

		}

		public void onDataChanged() {

		}

		@Override
		public void onPause() {
			this.active = false;
		}

		@Override
		public void onResume() {
			this.active = true;
			onDataChanged();
		}

		@Override
		public void onStart() {
			this.active = true;
			onDataChanged();
		}

		/**
		 * Example: with four rows, removing index 1 leaves three flags taken from old 0, 2 and 3.
		 * An item not in the list changes nothing but still triggers a notify.
		 */
		public void removeItem(DataNode item) {
			int index = items.indexOf(item);
			if (index >= 0) {
				items.remove(index);
				boolean[] newChecked = new boolean[items.size()];
				for (int i = 0; i < newChecked.length; i++) {
					int src = i < index ? i : i + 1;
					newChecked[i] = src < checked.length && checked[src];
				}
				checked = newChecked;
			}
			notifyDataSetChanged();
		}

		/**
		 * position must be between 0 and the size, as List.add requires. Example: three flags
		 * inserted at position 1 map old 0→0, 1→2 and 2→3, and new index 1 is false.
		 */
		public void insertItem(DataNode item, int position) {
			if (item == null)
				return;

			items.add(position, item);

			// The old flags at and after position move up by one so they stay with their rows;
			// the inserted row starts unchecked.
			boolean[] newChecked = new boolean[items.size()];
			for (int j = 0; j < checked.length; j++)
				newChecked[j < position ? j : j + 1] = checked[j];
			checked = newChecked;

			notifyDataSetChanged();
		}

		/**
		 * A null list becomes empty, and all flags reset to unchecked.
		 */
		public void setItems(List<DataNode> items) {

			this.items = items;

			if (this.items == null) {
				this.items = new ArrayList<DataNode>();
			}

			checked = new boolean[this.items.size()];

			notifyDataSetChanged();
		}

		public boolean isBlank(String paramString) {
			return (paramString == null) || (paramString.length() == 0);
		}

		/**
		 * New rows are appended in order; old flags are copied to the front, and the new rows
		 * start unchecked. A null list changes nothing and skips the notify.
		 */
		public void appendItems(List<DataNode> items) {
			if (items == null)
				return;

			for (int i = 0; i < items.size(); i++)
				this.items.add(items.get(i));

			boolean[] newChecked = new boolean[this.items.size()];
			int i = 0;
			for (boolean oldChecked : checked)
				newChecked[i++] = oldChecked;
			checked = newChecked;

			notifyDataSetChanged();
		}

		public boolean hasImage(DataNode item) {
			return item.getRawValue("ImageID") != null
					&& item.getRawValue("ImageID").length() > 0;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public MyHCountsView.CountsClickListener getConcernListener() {
			return createConcernListener(false);
		}

		/**
		 * One flag per row in items, kept the same length by the mutators; it is public so views
		 * can toggle it.
		 */
		public boolean[] checked;

		/**
		 * Collects the rows whose flag is set, in list order.
		 */
		public List<DataNode> getCheckedItems() {

			List<DataNode> result = new ArrayList<DataNode>();

			for (int i = 0, len = checked.length; i < len; i++)
				if (checked[i])
					result.add(items.get(i));

			return result;
		}

	}

	private void clearAdapter() {
		currentAdapter().setItems(null);
		bundle.setExtra(null);
	}

	/**
	 * XListView wraps the adapter in a HeaderViewListAdapter when it has header or footer views,
	 * so this unwraps it to reach the PagedAdapter.
	 */
	private PagedAdapter currentAdapter() {
		return (listView.getAdapter() instanceof HeaderViewListAdapter ? (PagedAdapter) ((HeaderViewListAdapter) listView.getAdapter())
				.getWrappedAdapter() : (PagedAdapter) listView.getAdapter());
	}

	protected abstract Result requestPageData(int pageIndex, boolean foreground);

	@Override
	public void onRefresh() {
		// Pull-to-refresh restarts at page 1 in the foreground.
		pageIndex = 1;
		loadData(pageIndex, true);
		forceRefresh = false; // 消除强制刷新标记
	}

	/**
	 * Styles 1 and -1 both show the error panel, and any other value shows the empty panel. In
	 * each case the list is hidden and the panel's button calls reload.
	 */
	protected void showStatusView(int style) {
		listView.setVisibility(View.INVISIBLE);
		if(style == 1){ // 加载错误 1
			emptyLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
			View buttonReload = errorLayout.findViewById(R.id.list_layout_btn);
			buttonReload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reload();
				}
			});
		}else if (style == -1){ // 请求失败 -1
			emptyLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
			View buttonReload = errorLayout.findViewById(R.id.list_layout_btn);
			buttonReload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reload();
				}
			});
		}else { // 用于处理无数据加载 0
			errorLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			View buttonReload = emptyLayout.findViewById(R.id.list_layout_btn);
			buttonReload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					reload();
				}
			});
		}
	}

	public void updatePaging(int total, int pageIndex, int pageSize) {

		listView.setPageInfo(total, pageIndex, pageSize);

	}

	/**
	 * Example with page size 20 and a total of 45: page 2 gives 45 > 40, so pull-to-load stays on.
	 * Page 3 gives 45 ≤ 60, so it turns off and a "data loaded" toast appears. A total of 0 clears
	 * the adapter, shows the empty panel, caches the result and stops without applying rows.
	 */
	public void onPageLoaded(int pageIndex, boolean foreground,
			PagedAdapter adapter, Result result) {
		onRowClick(result.getData());
		DataNode parent = result.getData().getChild("Obj");

		// update paging info

		totalCount = NumberUtils.parseIntOrZero(parent.getRawValue("total"));
		int pageSize = Helpers.QueryBuilder.getPageSize();

		updatePaging(totalCount, pageIndex, pageSize);

		if (totalCount > pageIndex * pageSize) {

			listView.setPullLoadEnable(true);

		} else {

			listView.setPullLoadEnable(false);

			if (totalCount == 0) {
				clearAdapter();

				showStatusView(0);
				bundle.setExtra(result.getData());

				finishLoading();
				return;
			}

			DialogUtils.showToast(context, getString(R.string.warn_data_loaded));

		}

		// apply data

		if (foreground) {
			// Foreground loads replace the list and become the cached extra. Background loads
			// append, unless the adapter is still empty, in which case they reset it and become
			// the cache. PageIndex is written into the result so a cached copy remembers its page.
			this.pageIndex = pageIndex;
			bundle.setExtra(result.getData());
			parent.putValue("PageIndex", "" + pageIndex); // 缓存PageIndex
			applyPage(adapter, parent.getChildren("rows"), true);
		} else {
			parent.putValue("PageIndex", "" + pageIndex); // 缓存PageIndex
			List<DataNode> children = parent.getChildren("rows");
			// For an empty background page, applyPage with null and reset true only shows a toast
			// and finishes loading.
			if (children == null || children.size() == 0) {
				applyPage(adapter, null, true); // 无结果 -> 提示数据为空
			} else {
				this.pageIndex = pageIndex;
				if (adapter.getCount() == 0) { // 适配器中尚无数据
					bundle.setExtra(result.getData());
					applyPage(adapter, children, true);
				} else {

					applyPage(adapter, children, false);
				}
			}
		}

	}

	public void onRowClick(DataNode item) {

	}

	/**
	 * Runs once per saved position: the keys are removed after use, so later pages don't jump
	 * back.
	 */
	public void restoreScroll(PagedAdapter adapter) {

		if (adapter.getCount() == 0)
			return;

		if (bundle.getBackup().containsKey("_selectIndex")) {

			int selectIndex = NumberUtils.parseIntOrZero(bundle.getBackup()
					.getRawValue("_selectIndex"));

			int offsetY = NumberUtils.parseIntOrZero(bundle.getBackup()
					.getRawValue("_offsetY"));

			listView.setSelectionFromTop(selectIndex, offsetY);

			bundle.getBackup().removeValue("_selectIndex");
			bundle.getBackup().removeValue("_offsetY");

		}

	}

	/**
	 * Rows make the list visible and either replace the adapter's items (reset) or append to them,
	 * notifying XListView. Empty rows show a toast only when reset is true. Loading indicators
	 * always stop, and the saved scroll is restored last, after the rows exist.
	 */
	public void applyPage(PagedAdapter adapter, List<DataNode> items,
			boolean reset) {

		if (items != null && items.size() > 0) {

			if (!listView.isShown())
				listView.setVisibility(View.VISIBLE);

			if (adapter != null) {
				if (reset) {
					adapter.setItems(items);
					listView.onItemsReset();

				} else {
					adapter.appendItems(items);
					listView.onItemsAppended();
				}
			}

		} else if (reset) {
			DialogUtils.showToast(context, getString(R.string.warn_data_null));
		}

		finishLoading();

		restoreScroll(adapter);

	}

	public void setPullEnabled(boolean enabled) {
		listView.setPullLoadEnable(enabled);
		listView.setPullRefreshEnable(enabled);
	}

	@Override
	public void onLoadMore() {
		// Returns early if canStartTask rejects the current loadTask, so a second pull does not
		// start another fetch of the next page.
		if (!canStartTask(loadTask))
			return;

		loadData(pageIndex + 1, false);
	}

	protected SafeTask loadTask;

	/**
	 * The previous task is passed to removeTask before it is replaced. Whether to show a progress
	 * dialog is decided while the task is built, which reload relies on.
	 */
	public void loadData(final int pageIndex, final boolean foreground) {
		removeTask(loadTask);

		loadTask = new SafeTask(context) {

			@Override
			public Result doInBackground(XmlBuilder... params) {
				return requestPageData(pageIndex, foreground);
			}

			// For foreground loads, the list is cleared and the empty panel shown when SafeTask
			// reports that the dialog was dismissed.
			@Override
			public void onProgressDialogDismiss() {
				if (foreground) {
					clearAdapter();
					showStatusView(0);
				}
			}

			// Success hides the status panels and passes the current adapter to onPageLoaded.
			// Failure shows the result's message, and in the foreground also clears the list and
			// shows the error panel. Both paths stop the loading indicators.
			@Override
			public void onPostExecute(Result result) {
				if (result.isSuccess()) {
					hideEmptyViews();
					onPageLoaded(pageIndex, foreground, currentAdapter(),
							result);
				} else {

					result.show(context);
					if (foreground) { // 前景状态加载失败
						clearAdapter();
						showStatusView(-1);
					}

					finishLoading();

				}
			}

		};

		if (shouldShowProgress())
			loadTask.setProgressDialog(getString(R.string.progress_loading));

		loadTask.execute(new XmlBuilder[] {});
	}

	protected void ensureView() {
		if (ifCreateView()) {
			createListView();
		}
	}

	/**
	 * forceRefresh is true only while loadData builds the task, which forces a progress dialog on
	 * a visible list.
	 */
	public void reload() {
		pageIndex = 1;
		forceRefresh = true;
		loadData(pageIndex, true);
		forceRefresh = false;
	}

	/**
	 * Must run after layoutRoot is set; ensureView calls it from onActivityCreated when
	 * ifCreateView allows. Weight 1 lets the list take the remaining height.
	 */
	public View createListView() {
		View parentContainer = getLayoutInflater().inflate(
				R.layout.nh___listview, null);

		pulldownMenu = (FrameLayout) parentContainer
				.findViewById(R.id.pulldownmenu);
		listView = (XListView) parentContainer.findViewById(R.id.list);

		emptyLayout = (LinearLayout) parentContainer
				.findViewById(R.id.list_layout_null);
		errorLayout = (LinearLayout) parentContainer
				.findViewById(R.id.list_layout_error);

		listView.setXListViewListener(this);

		setPullEnabled(true);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		layoutRoot.addView(parentContainer, params);
		return parentContainer;

	}

	public void finishLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();

		listView.setRefreshTime(DateUtils.currentChineseTime());
	}

	public boolean hasCachedData() {
		return bundle.hasExtra();
	}

	/**
	 * Rebuilds the list from the cached extra without a request. The total, the stored PageIndex
	 * and the page size decide pull-to-load as in onPageLoaded. A zero total shows the empty
	 * panel; otherwise the cached rows replace the adapter. Returns false when nothing is cached.
	 */
	public boolean restoreCachedPage() {

		boolean hasData = bundle.hasExtra();

		if (hasData) {
			setPullEnabled(true);
			onRowClick(bundle.getExtra());

			DataNode parent = bundle.getExtra().getChild("Obj");
			totalCount = NumberUtils.parseIntOrZero(parent
					.getRawValue("total"));
			int pIndex = NumberUtils.parseIntOrZero(parent
					.getRawValue("PageIndex"));
			int pSize = Helpers.QueryBuilder.getPageSize();
			pageIndex = pIndex;
			updatePaging(totalCount, pIndex, pSize);
			if (totalCount > pIndex * pSize) {
				listView.setPullLoadEnable(true);
				applyPage(currentAdapter(), parent.getChildren("rows"), true);
			} else {
				if (totalCount == 0) { // 无数据了
					listView.setPullLoadEnable(false);
					showStatusView(0);
				} else { // 数据已经载入完毕
					listView.setPullLoadEnable(false);
					applyPage(currentAdapter(), parent.getChildren("rows"), true);
				}
			}
		}

		return hasData;

	}

	public void stopLoadMore() {
		listView.stopLoadMore();
	}

	protected boolean shouldShowProgress() {
		// A dialog is shown on forced reloads or while the list is hidden, such as before the
		// first page appears.
		return forceRefresh || !listView.isShown();
	}

	protected void hideEmptyViews() {
		if(errorLayout.isShown()){
			errorLayout.setVisibility(View.GONE);
		}
		
		if(emptyLayout.isShown()){
			emptyLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(int transition, Bundle savedInstanceState) {
		super.onActivityCreated(transition, savedInstanceState);
		// super runs first so layoutRoot exists before ensureView adds the list to it.
		ensureView();
	}

	@Override
	protected void onConsume() {
		// The consumed "_CanSearch" flag triggers a full reload from page 1.
		reload();
	}

	@Override
	public void onDestroy() {
		// Hands the pending load to removeTask before teardown.
		removeTask(loadTask);
		super.onDestroy();
	}

	@Override
	public void onStop() {
		saveScrollPosition();
		super.onStop();
	}
	

	/**
	 * Stores the first visible position and the first child's top offset as backup strings, which
	 * restoreScroll reads back. Skipped when the adapter is empty.
	 */
	public void saveScrollPosition(){
			if (currentAdapter().getCount() == 0)
				return;

			int pos = listView.getFirstVisiblePosition(); // 第一个项
			bundle.putBackupString("_selectIndex", "" + pos);

			View v = listView.getChildAt(0);
			int top = v.getTop();
			bundle.putBackupString("_offsetY", "" + top);
	}
	
}
