/*
 * Builds a list screen: a pull-to-refresh XRecyclerView with empty and error overlays, added to
 * layoutRoot, whose rows come from pages that subclasses fetch in requestPage on a background
 * HttpTask. loadPage and refreshItem share the single loadTask slot, and each replaces whatever
 * task is running. The response of a replacing load is cached in the bundle extras under
 * "_response". That cache feeds the row count and lets onActivityCreated rebuild the list. onStop
 * saves the page index and scroll position to the same bundle, and onActivityCreated reads them
 * back after the views exist. onActivityResult reacts to child screens by updating the selected
 * item, refreshing it alone or reloading the whole list.
 */
package com.cyrotor.bagencyold.old.dial;

import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DataUtils;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.alvafen.task2.HttpTask;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表Fragment的基类
 */
public abstract class BaseListFragment extends BaseFragment
        implements com.jcodecraeer.xrecyclerview.b_2.a_2<DataNode, com.jcodecraeer.xrecyclerview.c>,
        XRecyclerView.LoadingListener {
    /**
     * setRowBackground reads the first entry for every row that is not selected.
     */
    private static final int[] ROW_BACKGROUNDS = {
            R.drawable.bmy_bg_row_item,
            R.drawable.bmy_bg_row_item_2
    };
    /**
     * Set when a refreshItem request starts on its background thread. getPendingItems clears it
     * and calls onItemsChanged once for each time it was set.
     */
    private boolean pendingRefresh;
    /**
     * Holds the same node as the "_selectObject" child of the bundle data, but getSelectedItem
     * reads the bundle and not this field.
     */
    private DataNode selectedItem;

    /**
     * Runs on the background thread of loadTask; replace is the flag loadPage got,
     * so true means the first page should replace the list.
     */
    protected abstract ApiResult requestPage(HttpTask task, int pageIndex, boolean replace);

    /**
     * 滚动加载
     */
    protected int pageIndex;
    /**
     * loadPage and refreshItem remove the task held here before storing their own, and onDestroy
     * removes it as well.
     */
    protected HttpTask loadTask;
    /**
     * onRefresh clears this. shouldReload reports true while it is set or while the list is not on
     * screen.
     */
    private boolean needReload;

    /**
     * saveScrollState and restoreScrollState use this to read and set the first visible row and
     * its offset.
     */
    private LinearLayoutManager layoutManager;
    protected XRecyclerView recyclerView;
    /**
     * Overlays from the inflated layout: showStatus hides the list and shows one of them, and
     * hideStatusViews hides both.
     */
    protected LinearLayout emptyLayout;
    protected LinearLayout errorLayout;
    protected FrameLayout pullDownMenuLayout;
    protected FrameLayout contentLayout;

    protected com.jcodecraeer.xrecyclerview.b_2<DataNode, com.jcodecraeer.xrecyclerview.c> adapter;

    @Override
    public int a(int position, DataNode object) {
        return 0;
    }

    //设置行背景
    public static final void setRowBackground(View view, boolean selected) {
        if (selected) {
            view.setBackgroundResource(R.drawable.bmy_bg_row_item_selected);
        } else {
            view.setBackgroundResource(ROW_BACKGROUNDS[0]);
        }
    }

    public void setupRecyclerView() {
        FrameLayout rootView = (FrameLayout) getLayoutInflater().inflate(R.layout.b_xrecycleview, null);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView = new XRecyclerView(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLaodingMoreProgressStyle(7);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.list_layout_null);
        errorLayout = (LinearLayout) rootView.findViewById(R.id.list_layout_error);
        pullDownMenuLayout = (FrameLayout) rootView.findViewById(R.id.pulldownmenu);//下拉菜单布局

        // The inflated frame holds the list, the overlays and the pull-down menu area.
        contentLayout = rootView;
        // Pull-down and load-more gestures call back onRefresh and onLoadMore here.
        recyclerView.setLoadingListener(this);
        adapter = new com.jcodecraeer.xrecyclerview.b_2<DataNode, com.jcodecraeer.xrecyclerview.c>(context, null, this);
        // Load-more stays off until handleResponse finds FlagMoreData set on a page.
        recyclerView.setLoadingMoreEnabled(false);

        //添加xRecyleView到内容部分
        recyclerView.setAdapter(adapter);
        // Index 0 puts the list first among the frame's children, so the overlays and menu area
        // that follow are drawn on top of it.
        rootView.addView(recyclerView, 0,
                ScreenUtil.LayoutParamsHelper.frameMatchFill());

        // Zero height with weight 1 makes the frame take whatever height layoutRoot has left.
        LinearLayout.LayoutParams layout = ScreenUtil.LayoutParamsHelper.linearWeighted(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1);

        layoutRoot.addView(rootView, layout);
    }

    public void savePageIndex(int pageIndex) {
        // The index is stored as text, e.g. page 3 as "3". readPageIndex parses it back and uses 1
        // as its default.
        bundle.getExtra().putValue("_pageIndex", "" + pageIndex);
    }

    //加载页面数据，默认从服务器读取。
    public void loadPage(final int pageIndex, final boolean replace) {
        // Any earlier load or refresh task is removed before the new one takes the loadTask slot.
        removeTask(loadTask);

        loadTask = new HttpTask(context) {
            @Override
            public ApiResult doInBackground2(Void... v) {
                // requestPage runs off the UI thread and gets the replace flag unchanged.
                return requestPage(this, pageIndex, replace);
            }

            @Override
            public void onResult(ApiResult rep) {
                // finishLoading runs before either branch, so success and failure alike end the
                // loading state.
                finishLoading();
                if (rep.isSuccess()) {
                    // pageIndex moves only on success. With pageIndex 2, a failed request for page
                    // 3 leaves it at 2, so the next onLoadMore asks for page 3 again.
                    BaseListFragment.this.pageIndex = pageIndex;
                    handleResponse(false, replace, rep);
                } else {
                    rep.showError(context);
                    // Only a failed replacing load clears the list and shows the error overlay. A
                    // failed load-more keeps the rows already shown.
                    if (replace) {
                        clearList();
                        showStatus(-1); //如果清除则显示错误
                    }
                }
            }

            @Override
            public void onCancelled() {

            }

            // Cancelling also runs finishLoading, just as onResult would have.
            @Override
            public void cancel() {
                super.cancel();
                finishLoading();
            }
        };

        if (shouldReload()) {
        }
        loadTask.execute();
    }

    //页面数据加载成功后回调
    public void onPageLoaded(ApiResult response) {
    }

    //刷新数据项并更新列表或删除
    public void refreshItem(final DataNode item) {
        removeTask(loadTask);

        loadTask = new HttpTask(context) {
            @Override
            public ApiResult doInBackground2(Void... v) {
                // The flag is raised before the request, and getPendingItems clears it later.
                pendingRefresh = true;
                return requestPage(this, 1, false);
            }

            @Override
            public void onResult(ApiResult rep) {
                if (rep.isSuccess()) {
                    //分析返回的数据，无数据则删除
                    List<DataNode> items = rep.getContentList();

                    // Only an empty list and a one-item list are acted on. A response with two or
                    // more items leaves the row as it is.
                    if (DataUtils.isEmptyList(items)) {
                        adapter.a(item);
                    } else if (items.size() == 1) {
                        DataNode one = items.get(0);
                        // The existing node takes over the returned values, so the same object,
                        // wherever else it is referenced, shows the new data.
                        item.setValues(one.getValues());
                        adapter.c();
                    }
                } else {
                    rep.showError(context);
                }
            }
        };
        loadTask.showMessage("正在刷新中...");
        loadTask.execute();
    }

    //数据源变更后回调
    public void onItemsChanged(List<DataNode> items, DataNode selectedItem) {
    }

    //显示新数据。如果是替换则移出原来所有数据项再添加
    public void showItems(List<DataNode> items, boolean replace) {
        // Null and empty lists are treated alike. With replace, null goes to the adapter; without
        // it, the adapter is left alone.
        if (items != null && items.size() > 0) {
            if (!recyclerView.isShown()) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            if (replace) {
                adapter.a(items);
            } else {
                adapter.a();
                adapter.c(items);
            }
        } else {
            if (replace) {
                adapter.a((List<DataNode>) null);
            }
        }
        // The count is updated in every case, from the cached response's Rows and adapter.a().
        updateCount();
    }

    /**
     * reload and the overlays' retry buttons come through here with showToast false. The overlays
     * are hidden and the list made visible before it is scrolled and its w() is called.
     */
    protected void refreshList(boolean showToast) {
        hideStatusViews();
        if (showToast) {
            UiUtils.showToast(context, "正在刷新数据！");
        }
        if (!recyclerView.isShown()) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        if (recyclerView.getVisibility() == View.VISIBLE) {
            if (adapter.a() > 0) {
                recyclerView.scrollToPosition(0);
            }
            recyclerView.w();
        }
    }

    public void handleResponse(boolean fromCache, boolean replace, ApiResult response) {
        onPageLoaded(response);
        List<DataNode> items = response.getContentList();
        // A replacing load, or any load while nothing is cached yet, becomes the new "_response"
        // and replaces the rows. For example, loading page 3 while a cache exists only adds rows
        // and keeps the cached data.
        if (replace || !hasCachedResponse()) {
            bundle.getExtra().putChild("_response", response.getData());
            showItems(items, true);
            if (DataUtils.isEmptyList(items)) {
                // Status 0 selects the empty overlay.
                showStatus(0);
            }
        } else {
            // For an appended page, the flag check below reads the new page block through a result
            // built on the cached data.
            ApiResult cached = new ApiResult(bundle.getExtra().getChild("_response"));
            cached.setPage(response.getPage());
            showItems(items, false);
            response = cached;
        }
        // If the latest page lacks FlagMoreData, load-more is switched off and the list's t() is
        // called.
        if (response.getPage().isChecked("FlagMoreData")) {
            recyclerView.setLoadingMoreEnabled(true);
        } else {
            recyclerView.setLoadingMoreEnabled(false);
            recyclerView.t();
        }
        adapter.c();
    }

    /**
     * Statuses 1 and -1 both show the error overlay, and any other value shows the empty overlay.
     * Each overlay's button hides the overlays and calls reload.
     */
    protected void showStatus(int status) {
        recyclerView.setVisibility(View.INVISIBLE);
        if (status == 1) {
            emptyLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideStatusViews();
                    reload();//点击重新加载
                }
            });
        } else if (status == -1) {
            emptyLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideStatusViews();
                    reload();//点击重新加载
                }
            });
        } else {
            errorLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            emptyLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideStatusViews();
                    reload();//点击重新加载
                }
            });
        }
    }

    public void setSelectedItem(DataNode item) {
        selectedItem = item;
        // getSelectedItem reads this bundle child back, so the selection lasts as long as the
        // bundle data.
        bundle.getData().putChild("_selectObject", selectedItem);
        this.adapter.c();
    }

    /**
     * Returns a new empty list on every call. When pendingRefresh is set, it first clears the flag
     * and passes that list and the selected item to onItemsChanged.
     */
    public List<DataNode> getPendingItems() {
        List<DataNode> items = new ArrayList<DataNode>();
        if (pendingRefresh) {
            pendingRefresh = false;
            onItemsChanged(items, getSelectedItem());
        }
        return items;
    }

    protected void ensureViewCreated() {
        // The list views are built only when ifCreateView returns true.
        if (ifCreateView()) {
            setupRecyclerView();
        }
    }

    protected void reload() {
        refreshList(false);
    }

    public void finishLoading() {
        recyclerView.u();
        recyclerView.s();
    }

    public void restoreResponse() {
        // Rebuilds the list from the cached response as a replacing load, then returns to the
        // saved scroll position. With no cache it does nothing.
        if (hasCachedResponse()) {
            ApiResult response = new ApiResult(bundle.getExtra().getChild("_response"));
            handleResponse(true, true, response);
            restoreScrollState();
        }
    }

    public boolean hasCachedResponse() {
        return bundle.getExtra().getChild("_response") != null;
    }

    protected DataNode getSelectedItem() {
        return bundle.getData().getChild("_selectObject");
    }

    @Override
    public void onActivityCreated(int requestCode, DataNode request) {
        super.onActivityCreated(requestCode, request);
        // Views must exist before restoreResponse fills them. pageIndex is read back so that a
        // later onLoadMore continues after the last page loaded.
        ensureViewCreated();
        selectedItem = getSelectedItem();
        pageIndex = readPageIndex();
        restoreResponse();
    }

    //activity 结果回转
    @Override
    public void onActivityResult(int requestCode, int resultCode, DataNode params) {
        if (resultCode == 1) {
            // 1003 carries a new item in "_ItemData". The item becomes the selection, and
            // refreshEmptyState then updates the overlays and count.
            if (requestCode == 1003) {
                if (adapter != null) {
                    DataNode newItem = params.getChild("_ItemData");
                    if (newItem != null) {
                        if (adapter.a() > 0) {
                            adapter.a(0, new DataNode[]{newItem}); //添加到第1行,头部
                        } else {
                            adapter.a(new DataNode[]{newItem}); //第一条添加
                        }
                        setSelectedItem(newItem);
                    }
                    refreshEmptyState();
                }
            } else if (requestCode == 1002
                    || requestCode == 1001) {
                // For 1001 and 1002 the returned values are copied into the selected node in
                // place. If either node is missing, only adapter.c() runs.
                DataNode item = params.getChild("_ItemData");//从返回的结果中取得新更新结果
                DataNode selectedItem = getSelectedItem();
                if (item != null && selectedItem != null) {
                    selectedItem.setValues(item.getValues());
                }
                if (adapter != null) {
                    adapter.c();
                }
            } else if (requestCode == 999) {
                adapter.c();
            }
        } else if (resultCode == 100) {   //刷新当前对象
            // refreshItem re-requests page 1 for the current selection alone.
            refreshItem(getSelectedItem());
        } else if (resultCode == 200) {//刷新整个列表
            if (recyclerView.getVisibility() != View.VISIBLE) {
                hideStatusViews();
                recyclerView.setVisibility(View.VISIBLE);
            }
            reload();
        }
    }

    @Override
    public void onDestroy() {
        removeTask(loadTask);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // The page index and scroll position are saved on every stop so that onActivityCreated and
        // restoreResponse can put them back.
        savePageIndex(pageIndex);
        saveScrollState();
        super.onStop();
    }

    public int readPageIndex() {
        return NumberUtils.parseIntOrDefault(bundle.getExtra().getRawValue("_pageIndex"), 1);
    }

    public void saveScrollState() {
        // Nothing is saved while adapter.a() is 0.
        if (adapter.a() == 0) {
            return;
        }
        int selectedIndex =
                layoutManager.findFirstVisibleItemPosition();//当前显示的第一行位置

        // The first visible position is stored as text, e.g. 12 as "12". "_offsetY" takes the top
        // of the list's first child view.
        bundle.getExtra().putValue("_selectIndex", "" + selectedIndex);

        //取行的偏移位置
        View v = recyclerView.getChildAt(0);

        if (v != null) {
            int offsetY = v.getTop();
            bundle.getExtra().putValue("_offsetY", "" + offsetY);
        }
    }

    public void restoreScrollState() {
        if (adapter.a() == 0) {
            return;
        }

        // Missing values read as 0. The list scrolls to the row first, and
        // scrollToPositionWithOffset then places it at the stored offset.
        int selectedIndex = NumberUtils.parseIntOrZero(bundle.getExtra().getRawValue("_selectIndex"));
        int offsetY = NumberUtils.parseIntOrZero(bundle.getExtra().getRawValue("_offsetY"));

        recyclerView.scrollToPosition(selectedIndex); //先滚动到指定行
        layoutManager.scrollToPositionWithOffset(selectedIndex, offsetY);
    }

    //是否需要重新加载数据
    protected boolean shouldReload() {
        // This is true while needReload is set, or whenever the list is hidden, for example behind
        // an overlay.
        return needReload || !recyclerView.isShown();
    }

    protected void clearList() {
        adapter.a((List<DataNode>) null);
    }

    @Override
    protected void titleOnClick() {
        // The list only scrolls when it is on screen.
        if (recyclerView.isShown()) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    protected void titleOnDoubleClick() {
        reload();
    }

    protected void hideStatusViews() {
        if (errorLayout.isShown()) {
            errorLayout.setVisibility(View.GONE);
        }
        if (emptyLayout.isShown()) {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        pageIndex = 1; //重置始页
        loadPage(pageIndex, true);//替换
        // needReload is cleared as soon as the load starts, not when it finishes.
        needReload = false;
    }

    @Override
    public void onLoadMore() {
        if (canStartTask(loadTask)) { //防止重复加载
            // For example, after page 2 has loaded, pageIndex is 2 and this asks for page 3.
            loadPage(pageIndex + 1, false);
        }
    }

    protected void updateCount() {
        ApiResult response = new ApiResult(bundle.getExtra().getChild("_response"));
        if (response != null) {
            // Rows from the cached response, 0 if it can't be parsed, is passed to the list's h()
            // together with adapter.a().
            recyclerView.h(NumberUtils.parseIntOrZero(response.getPage().getRawValue("Rows")), adapter.a());
        } else {
            recyclerView.h(0, 0);
        }
    }


    /**
     * Used after rows are added outside a load. When adapter.a() is 0 the empty overlay is shown;
     * otherwise the list is shown and the overlays hidden. Both cases then update the count and
     * call adapter.c().
     */
    public void refreshEmptyState() {
        if (adapter.a() == 0) {
            showStatus(0);
        } else {
            if (recyclerView.getVisibility() != View.VISIBLE) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            hideStatusViews();
        }
        updateCount();
        adapter.c();
    }
}
