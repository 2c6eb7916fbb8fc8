/*
 * Base for list screens that page records from a subclass's fetchPage into an XListView with
 * pull-to-refresh and load-more. loadPage runs one SafeTask at a time through currentTask;
 * applyPageResult then reads "total", decides whether more pages exist, and hands the rows to
 * fillAdapter to replace or append them in a RecordAdapter. The latest full result is cached in
 * bundle's extra with a "PageIndex" value, so restoreFromCache can redraw without a request.
 * Scroll position is saved to bundle's backup in onStop and restored after each fill. showStatus
 * swaps the list for an error or empty layout whose button calls reload.
 */
package com.cyrotor.cces.mobile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;

import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.XListView;
import com.alvafen.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 长列表辅助类，自动加载、 RecordAdapter
 *
 */
public abstract class PagedListFragment extends MobileBaseFragment implements XListView.XListViewListener {
    protected XListView listView;
    protected LinearLayout nullLayout;
    protected LinearLayout errorLayout;
    protected SafeTask currentTask;
    /**
     * 1-based index of the last page shown; onRefresh and reload reset it to 1, and onLoadMore
     * requests pageIndex + 1.
     */
    protected int pageIndex;
    /**
     * Server-reported record count from the result's "total" value; 0 when it is missing or not a
     * number.
     */
    protected int totalCount;
    /**
     * Cleared when loadPage starts a request, and set again just before a search-triggered reload
     * in onEnterAnimationEnd.
     */
    protected boolean pendingLoad = true;
    /**
     * True only while reload() is calling loadPage. shouldShowProgress reads it synchronously
     * inside that call, so a forced reload gets a progress dialog even when the list is visible.
     */
    private boolean forceRefresh;

    public PagedListFragment() {
    }

    /**
     * Empties the adapter and drops the cached result, so hasCachedData then returns false.
     */
    private void resetData() {
        getListAdapter().replaceRows(null);
        bundle.setExtra(null);
    }

    /**
     * The list wraps its adapter in a HeaderViewListAdapter once headers or footers are added, so
     * this unwraps it to reach the RecordAdapter.
     */
    private RecordAdapter getListAdapter() {
        RecordAdapter adapter;
        if (listView.getAdapter() instanceof HeaderViewListAdapter) {
            adapter = (RecordAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        } else
            adapter = (RecordAdapter) listView.getAdapter();
        return adapter;
    }

    private void hideStatusLayouts() {
        if (errorLayout.isShown()) errorLayout.setVisibility(View.GONE);
        if (nullLayout.isShown()) nullLayout.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts at page 1 and replaces the rows; forceRefresh stays false, so
        // no progress dialog appears while the list is visible.
        pageIndex = 1;
        loadPage(pageIndex, true);
        forceRefresh = false;
    }

    /**
     * Values 1 and -1 both show the error layout, and any other value shows the empty layout. The
     * list is made INVISIBLE, and each call attaches a new listener so the layout's button calls
     * reload().
     */
    protected void showStatus(int nodataorerror) {
        listView.setVisibility(View.INVISIBLE);
        if (nodataorerror == 1) {
            nullLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            // 设置网络请求异常的监听器
            View v = errorLayout.findViewById(R.id.list_layout_btn);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reload();
                }
            });
        } else if (nodataorerror == -1) {
            nullLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);

            View v = errorLayout.findViewById(R.id.list_layout_btn);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reload();
                }
            });
        } else {
            errorLayout.setVisibility(View.GONE);
            nullLayout.setVisibility(View.VISIBLE);
            View v = nullLayout.findViewById(R.id.list_layout_btn);
            v.setOnClickListener(new View.OnClickListener() {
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
     * Cancels any running task first, so only the latest request can write into the list.
     * reload=true replaces the rows; false appends them.
     */
    public void loadPage(final int pageIndex, final boolean reload) {
        // Cancels the previous request, so a slower earlier page cannot land after this one.
        removeTask(currentTask);

        currentTask = new SafeTask(context) {

            @Override
            public Result doInBackground(XmlBuilder... params) {
                return fetchPage(pageIndex, reload);
            }

            @Override
            public void onPostExecute(Result r) {
                // On failure the message is shown. A reload clears the rows and shows the error
                // layout, while a failed append keeps the rows already on screen.
                if (r.isSuccess()) {
                    hideStatusLayouts();
                    applyPageResult(pageIndex, reload, getListAdapter(), r);
                } else {
                    r.show(context);
                    if (reload) {
                        resetData();
                        showStatus(-1);
                    }
                    onLoadFinished();
                }
            }

            @Override
            public void onProgressDialogDismiss() {
                // When the progress dialog of a reload is dismissed, the rows are cleared and the
                // empty layout is shown.
                if (reload) {
                    resetData();
                    showStatus(0);
                }
            }
        };
        // A dialog appears only for forced reloads or while the list is hidden; otherwise the
        // list's own refresh header indicates progress.
        if (shouldShowProgress())
            currentTask.setProgressDialog("正在努力加载...");
        pendingLoad = false;
        currentTask.execute(new XmlBuilder());
    }

    /**
     * Example with pageSize 20 and total 45: page 2 gives 45 > 40, so load-more stays on; page 3
     * gives 45 > 60, which is false, so load-more is turned off. A total of 0 clears everything,
     * shows the empty layout and returns before any rows are touched.
     */
    public void applyPageResult(int pageIndex, boolean reload, RecordAdapter adapter, Result r) {
        totalCount = NumberUtils.parseIntOrZero(r.getObj().getRawValue("total"));

        int pageSize = Helpers.QueryBuilder.getPageSize();
        updatePaging(totalCount, pageIndex, pageSize);

        if (totalCount > pageIndex * pageSize) {
            listView.setPullLoadEnable(true);
        } else {
            listView.setPullLoadEnable(false);

            if (totalCount == 0) {
                resetData();
                showStatus(0);
                onLoadFinished();
                return;
            }
        }

        // A reload caches the whole result node, tags it with PageIndex, and fills the adapter
        // from the cached node's rows.
        if (reload) {
            this.pageIndex = pageIndex;
            bundle.setExtra(r.getObj());
            bundle.getExtra().putValue("PageIndex", pageIndex + "");
            fillAdapter(adapter, bundle.getExtra().getChildren("rows"), true);
        } else {
            // 加载并追加数据，先保存当前页
            bundle.getExtra().putValue("PageIndex", pageIndex + "");
            List<DataNode> rows = r.getObj().getChildren("rows");
            // An empty page passes null with reload true, which shows the "暂无数据" toast but leaves
            // the existing rows in place.
            if (rows == null || rows.size() == 0) {
                fillAdapter(adapter, null, true);
            } else {
                this.pageIndex = pageIndex;
                // If the adapter is still empty, the appended page is treated as the first one and
                // becomes the cached result.
                if (adapter.getCount() == 0) {
                    bundle.setExtra(r.getObj());
                    // 如果原来的表没有数据，则直接显示
                    fillAdapter(adapter, rows, true);
                } else // 否则追加
                    fillAdapter(adapter, rows, false);
            }
        }

    }

    /**
     * Called on SafeTask's background thread. The returned Result's object is expected to carry
     * "total" and a "rows" child list.
     */
    protected abstract Result fetchPage(int pageIndex, boolean reload);

    /**
     * By default the row is ignored and page 1 is fetched again; subclasses override this to fetch
     * the single record that matches the row.
     */
    protected Result fetchWithCondition(DataNode row) {
        return fetchPage(1, true);
    }

    /**
     * Refreshes one row in place. The running task is cancelled before the null check, so even a
     * null condition stops the current load.
     */
    public void loadWithCondition(final DataNode condition) {
        // 加载单条记录操作如果发生在另一个加载任务当中，立即终止该任务
        removeTask(currentTask);
        if (null == condition)
            return;
        currentTask = new SafeTask(context) {

            @Override
            public Result doInBackground(XmlBuilder... params) {
                return fetchWithCondition(condition);
            }

            @Override
            public void onPostExecute(Result r) {
                if (r.isSuccess()) {
                    List<DataNode> rows = r.getObj().getChildren("rows");
                    // No rows means the record is gone, so it is dropped from the adapter. Exactly
                    // one row has its values copied into the existing node, which keeps its
                    // identity for isSelectedRow's == test. Two or more rows change nothing.
                    if (CommonUtils.isEmptyList(rows)) {
                        // 如果加载结果为空，表示该记录已删除，则本地操作删除该数据
                        getListAdapter().removeRow(condition);
                    } else if (rows.size() == 1) {
                        if (null != condition) {
                            condition.setValues(rows.get(0).getValues());
                        }
                        getListAdapter().notifyDataSetChanged();
                    }
                } else {
                    r.show(context);
                }

            }
        };
        currentTask.setProgressDialog("正在刷新中...");
        currentTask.execute();
    }

    /**
     * The saved keys are removed after use, so the position is restored only once after a save.
     */
    public void restoreScrollPosition(RecordAdapter adapter) {
        if (adapter.getCount() == 0)
            return;

        if (bundle.getBackup().containsKey("_selectIndex")) {
            int selectIndex = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_selectIndex"));
            int offsetY = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_offsetY"));
            listView.setSelectionFromTop(selectIndex, offsetY);
            bundle.getBackup().removeValue("_selectIndex");
            bundle.getBackup().removeValue("_offsetY");
        }
    }

    /**
     * Empty rows never clear the adapter here. They only show a toast when reload is true.
     * onLoadFinished() and the scroll restore run either way.
     */
    public void fillAdapter(RecordAdapter adapter, List<DataNode> rows, boolean reload) {
        // With a null adapter the list is still made visible, but no rows are applied.
        if (rows != null && rows.size() > 0) {
            if (!listView.isShown())
                listView.setVisibility(View.VISIBLE);
            if (adapter != null) {
                if (reload) {
                    adapter.replaceRows(rows);
                    listView.onItemsReset();
                } else {
                    adapter.appendRows(rows);
                    listView.onItemsAppended();
                }
            }
        } else if (reload) {
            DialogUtils.showToast(context, "暂无数据");
        }

        onLoadFinished();

        // Runs after every fill; it does nothing while the adapter is empty.
        restoreScrollPosition(adapter);
    }

    public void setPullEnabled(boolean enable) {
        listView.setPullLoadEnable(enable);
        listView.setPullRefreshEnable(enable);
    }

    @Override
    public void onLoadMore() {
        // The next page is requested only when canStartTask allows it for the current task;
        // otherwise this load-more request is dropped.
        if (canStartTask(currentTask)) {
            loadPage(pageIndex + 1, false);
        }
    }

    /**
     * Shows the list and calls the XListView's startRefresh; this method does not call loadPage
     * itself.
     */
    protected void refreshList(boolean toast) {
        if (toast) {
            // 下拉刷新时不需要显示进度条，显示toast，加载将会在后台线程开始
            DialogUtils.showToast(context, "正在刷新数据！");
        }
        hideStatusLayouts();
        if (listView.getVisibility() != View.VISIBLE) {
            listView.setVisibility(View.VISIBLE);
        }
        listView.startRefresh();
    }

    /**
     * Ends both the pull-down and the load-more indicators and stamps the refresh time.
     */
    public void onLoadFinished() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(DateUtils.currentChineseTime());
    }

    protected void reloadQuietly() {
        refreshList(false);
    }

    /**
     * Sets forceRefresh around the call so that the reload shows a progress dialog.
     */
    public void reload() {
        pageIndex = 1;
        forceRefresh = true;
        loadPage(pageIndex, true);
        forceRefresh = false;
    }

    /**
     * Stores the first visible index and the top offset of the first child. For example, index 12
     * with top -30 is later restored as setSelectionFromTop(12, -30). onStop catches any exception
     * thrown here.
     */
    public void saveScrollPosition() {
        if (getListAdapter().getCount() == 0)
            return;
        int selectIndex = listView.getFirstVisiblePosition();
        bundle.putBackupString("_selectIndex", selectIndex + "");

        View v = listView.getChildAt(0);
        bundle.putBackupString("_offsetY", v.getTop() + "");
    }

    protected boolean shouldShowProgress() {
        return forceRefresh || !listView.isShown();
    }

    /**
     * True after a reload or a first-page append has cached a result, until resetData clears it.
     */
    public boolean hasCachedData() {
        return bundle.getExtra() != null;
    }

    /**
     * Uses the same paging test as applyPageResult, but reads "total" and "PageIndex" from the
     * cache. A cached total of 0 shows the empty layout without touching the adapter. Returns
     * whether a cache existed.
     */
    public boolean restoreFromCache() {
        boolean has = bundle.getExtra() != null;
        if (has) {
            totalCount = NumberUtils.parseIntOrZero(bundle.getExtra().getRawValue("total"));

            int pageIndex = NumberUtils.parseIntOrZero(bundle.getExtra().getRawValue("PageIndex"));
            int pageSize = Helpers.QueryBuilder.getPageSize();
            this.pageIndex = pageIndex;

            if (totalCount > pageIndex * pageSize) {
                fillAdapter(getListAdapter(), bundle.getExtra().getChildren("rows"), true);
                listView.setPullLoadEnable(true);
            } else {
                if (totalCount == 0) {
                    listView.setPullLoadEnable(false);

                    showStatus(0);
                } else {
                    fillAdapter(getListAdapter(), bundle.getExtra().getChildren("rows"), true);
                    listView.setPullLoadEnable(false);
                }
            }

            updatePaging(totalCount, pageIndex, pageSize);
        }
        return has;
    }

    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);
        if (ifCreateView()) {
            listView = (XListView) findViewById(R.id.list);
            listView.setXListViewListener(this);

            nullLayout = (LinearLayout) findViewById(R.id.list_layout_null);
            errorLayout = (LinearLayout) findViewById(R.id.list_layout_error);
        }
    }

    @Override
    public void onDestroy() {
        removeTask(currentTask);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // The search flag may be a bundle string or a value inside the "_CanSearch" item. It is
        // reset to "0" before reloading, so each flag triggers only one reload.
        if ("1".equals(bundle.getString("_CanSearch"))) {
            bundle.putString("_CanSearch", "0");
            pendingLoad = true;
            reload();
        } else {
            DataNode p = bundle.getItem("_CanSearch");
            if (p != null && "1".equals(p.getRawValue("_CanSearch"))) {
                p.putValue("_CanSearch", "0");
                pendingLoad = true;
                reload();
            }
        }
    }

    @Override
    public void onStop() {
        try {
            saveScrollPosition();
        } catch (Exception ex) {
        }
        super.onStop();
    }

    /**
     * Base adapter for the paged rows. rows is never null, because null input becomes an empty
     * list. selectedFlags holds one entry per row, resized by replaceRows and appendRows. getItem
     * returns the position rather than the row.
     */
    public static abstract class RecordAdapter extends BaseAdapter {
        private static final int[] rowBackgrounds = new int[]{R.drawable.bg_listrow_item, R.drawable.bg_listrow_item_2};
        protected List<DataNode> rows;
        protected Context context;
        protected LayoutInflater inflater;
        /**
         * Compared by reference in isSelectedRow; setSelectedRow redraws the list so the highlight
         * moves.
         */
        private DataNode selectedRow;
        public boolean[] selectedFlags;

        public DataNode getSelectedRow() {
            return selectedRow;
        }

        /**
         * Selected rows get the highlight drawable; other rows alternate stripes by parity, with
         * even positions using the first drawable.
         */
        public void setRowBackground(View v, int pos, boolean selected) {
            if (selected)
                v.setBackgroundResource(R.drawable.bg_listrow_item_selected);
            else
                v.setBackgroundResource(rowBackgrounds[pos & 0x01]);
        }

        public void setSelectedRow(DataNode row) {
            selectedRow = row;
            notifyDataSetChanged();
        }

        public RecordAdapter(Context context, List<DataNode> rows) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.rows = rows;
            if (this.rows == null)
                this.rows = new ArrayList<DataNode>();
            // 初始化选择集合
            selectedFlags = new boolean[this.rows.size()];
        }

        /**
         * Replacing the rows resets every selection flag to false.
         */
        public void replaceRows(List<DataNode> rows) {
            this.rows = rows;
            if (this.rows == null)
                this.rows = new ArrayList<DataNode>();
            // 修正选择集合
            selectedFlags = new boolean[this.rows.size()];
            notifyDataSetChanged();
        }

        /**
         * Copies the old flags into a larger array. For example, 20 flagged rows plus 10 new ones
         * give 30 flags: the first 20 keep their values and the new 10 are false.
         */
        public void appendRows(List<DataNode> rows) {
            if (rows == null)
                return;
            for (int i = 0; i < rows.size(); i++) {
                this.rows.add(rows.get(i));
            }

            // 修正选择集合，保留原有的选择状态
            boolean[] newFlags = new boolean[this.rows.size()];
            int j = 0;
            for (boolean f : selectedFlags) {
                if (j >= newFlags.length) break;
                newFlags[j++] = f;
            }

            selectedFlags = newFlags;
            notifyDataSetChanged();
        }

        public boolean isSelectedRow(DataNode row) {
            return selectedRow == row;
        }

        public void removeRow(DataNode row) {
            // Removal relies on the list's equals test for DataNode.
            rows.remove(row);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

}
