/*
 * Provides an abstract paged list screen. Subclasses supply requestData; loadPage runs it on an
 * ApiAsyncTask, and handleResult fills the adapter and turns load-more on or off from the page's
 * FlagMoreData. The first response, or any refresh, is kept under "_response" in the shared
 * bundle, and later pages merge their paging data into it. Page index, scroll position, selection
 * and sort choices also live in the bundle: onStop writes them and onActivityCreated reads them
 * back, then replays the stored response through restoreState. Empty or failed loads hide the list
 * behind a status layout whose click calls reload.
 */
package com.cyrotor.bagency.condition;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.bagency.popup.PullUpSearchMenu;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.jcodecraeer.xrecyclerview.b_2;
import com.jcodecraeer.xrecyclerview.c;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseListFragment extends BaseFragment implements b_2.a_2<DataNode, c>, XRecyclerView.LoadingListener {
    private static final int[] rowBackgrounds = new int[]{R.drawable.my_bg_row_item, R.drawable.my_bg_row_item_2};
    /**
     * Last page that loaded successfully. It is set in loadPage's onResult, reset to 1 by
     * onRefresh, and copied to the bundle under "_pageIndex" in onStop.
     */
    protected int pageIndex;
    /**
     * loadPage and reloadSelected pass the previous task to removeTask before replacing this
     * field, and onDestroy does the same, so each new request takes the place of the last.
     */
    protected ApiAsyncTask loadTask;
    private boolean forceRefresh;
    /**
     * Set by reloadSelected's background call and cleared by the next buildItems, which only then
     * lets filterItem add the selected object's fields.
     */
    private boolean pendingSelection;
    protected XRecyclerView recyclerView;
    protected LinearLayout nullLayout;
    protected LinearLayout errorLayout;
    protected LinearLayout errorNewLayout;
    protected FrameLayout draneRenContainer;
    protected FrameLayout listRoot;
    private DataNode selectObject;
    private LinearLayoutManager layoutManager;
    protected b_2<DataNode, c> adapter;
    private View sortButton;

    /**
     * Reads the bundle, not the selectObject field; setSelectObject writes both.
     */
    protected DataNode getSelectObject() {
        return (DataNode) this.bundle.get("_selectObject");
    }

    /**
     * Defaults to 1 when no page has been saved, so a fresh fragment continues from the first
     * page.
     */
    public int getPageIndex() {
        Object pageIndex = this.bundle.get("_pageIndex");
        return pageIndex == null ? 1 : (Integer) pageIndex;
    }

    /**
     * Stores the first visible position and the pixel top of the first child, so
     * restoreScrollState can return to the same spot. For example, a row whose top is 40 px above
     * the list saves its index and an offset of -40. Nothing is written when adapter.a() returns
     * 0.
     */
    public void saveScrollState() {
        if (this.adapter.a() != 0) {
            int index = this.layoutManager.findFirstVisibleItemPosition();
            this.bundle.put("_selectIndex", index);
            View firstView = this.recyclerView.getChildAt(0);
            // With no attached child, no offset is written and an older "_offsetY" stays in the
            // bundle.
            if (firstView != null) {
                this.bundle.put("_offsetY", firstView.getTop());
            }
        }
    }

    /**
     * A missing index or offset counts as 0, so with nothing saved the list goes to position 0
     * with no offset. It only scrolls when adapter.a() is nonzero, which is why restoreState
     * refills the adapter first.
     */
    public void restoreScrollState() {
        int i = 0;
        if (this.adapter.a() != 0) {
            int index;
            Object value = this.bundle.get("_selectIndex");
            if (value != null) {
                index = (Integer) value;
            } else {
                index = 0;
            }
            value = this.bundle.get("_offsetY");
            if (value != null) {
                i = (Integer) value;
            }
            this.recyclerView.a(index);
            // The offset puts the item's top at the saved pixel value, so a negative number brings
            // back a partly hidden first row.
            this.layoutManager.scrollToPositionWithOffset(index, i);
        }
    }

    protected boolean needsReload() {
        if (this.forceRefresh || !this.recyclerView.isShown()) {
            return true;
        }
        return false;
    }

    protected void clearList() {
        this.adapter.a((List) null);
    }

    /**
     * errorNewLayout is tested with getVisibility rather than isShown. It is therefore hidden even
     * while an ancestor is hidden, whereas the other two are only hidden when they are actually on
     * screen.
     */
    protected void hideStatusViews() {
        if (this.errorLayout.isShown()) {
            this.errorLayout.setVisibility(View.GONE);
        }
        if (this.nullLayout.isShown()) {
            this.nullLayout.setVisibility(View.GONE);
        }
        if (this.errorNewLayout.getVisibility() == View.VISIBLE) {
            this.errorNewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Subclasses return false to use errorLayout and nullLayout, which have their own button,
     * instead of the clickable errorNewLayout.
     */
    protected boolean isRetryEnabled() {
        return true;
    }

    /**
     * Used as errorNewLayout's text by showStatus for any status other than 1 or -1; subclasses
     * may override it.
     */
    protected String getEmptyText() {
        return "没有数据";
    }

    /**
     * Passes the stored page's "Rows" and "QueryTime", each parsed with
     * NumberUtils.parseIntOrZero, to recyclerView.a, with adapter.a() between them. When no
     * response is stored, all three arguments are 0.
     */
    protected void updateListInfo() {
        Result result = (Result) this.bundle.get("_response");
        if (result != null) {
            this.recyclerView.a(NumberUtils.parseIntOrZero(result.getPage().getRawValue("Rows")), this.adapter.a(), NumberUtils.parseIntOrZero(result.getPage().getRawValue("QueryTime")));
        } else {
            this.recyclerView.a(0, 0, 0);
        }
    }

    /**
     * Used after items are put straight into the adapter, as onActivityResult does for result 501.
     * It picks the empty status or the visible list from adapter.a(), then updates the info and
     * calls adapter.c().
     */
    public void refreshListState() {
        if (this.adapter.a() == 0) {
            showStatus(0);
        } else {
            if (this.recyclerView.getVisibility() != View.VISIBLE) {
                this.recyclerView.setVisibility(View.VISIBLE);
            }
            hideStatusViews();
        }
        updateListInfo();
        this.adapter.c();
    }

    /**
     * Returns 0 for every position and item; subclasses can override it.
     */
    @Override
    public int a(int position, DataNode object) {
        return 0;
    }

    /**
     * Called from each load task's runInBackground with that task. The page counts from 1.
     * isReload is true for a refresh that replaces the list, and false for an appended page or a
     * selection reload.
     */
    protected abstract Result requestData(ApiAsyncTask task, int index, boolean isReload);

    /**
     * The recycler view is inserted at child index 0 of the inflated frame, so the status layouts,
     * menu container and sort button from the layout file draw above it. Load-more starts disabled
     * and is enabled only when handleResult sees FlagMoreData.
     */
    public void createLayout() {
        FrameLayout rootView = (FrameLayout) getLayoutInflater().inflate(R.layout.__xrecycleview, null);
        this.layoutManager = new LinearLayoutManager(this.context);
        this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView = new XRecyclerView(this.context);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setRefreshProgressStyle(22);
        this.recyclerView.setLaodingMoreProgressStyle(7);
        this.nullLayout = (LinearLayout) rootView.findViewById(R.id.list_layout_null);
        this.errorLayout = (LinearLayout) rootView.findViewById(R.id.list_layout_error);
        this.errorNewLayout = (LinearLayout) rootView.findViewById(R.id.list_layout_error_new);
        this.draneRenContainer = (FrameLayout) rootView.findViewById(R.id.pulldownmenu);
        this.sortButton = rootView.findViewById(R.id.btn_sort_for_list);
        this.listRoot = rootView;
        this.recyclerView.setLoadingListener(this);
        this.adapter = new b_2<>(this.context, null, this);
        this.recyclerView.setLoadingMoreEnabled(false);
        this.recyclerView.setAdapter(this.adapter);
        rootView.addView(this.recyclerView, 0, ScreenUtil.LayoutParamsHelper.frameMatchFill());
        this.layoutRoot.addView(rootView, ScreenUtil.LayoutParamsHelper.linearWeighted(-1, 0, 1));
    }

    /**
     * pageIndex moves to page only on success, so a failed load-more asks for the same page again
     * next time. A failed refresh empties the list and shows status -1, while a failed further
     * page keeps the rows already shown.
     */
    public void loadPage(final int page, final boolean reload) {
        removeTask(this.loadTask);
        this.loadTask = new ApiAsyncTask(this.context) {

            @Override
            public Result runInBackground(Void... param) {
                return BaseListFragment.this.requestData(this, page, reload);
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onResult(Result result) {
                // finishLoading runs before the result is examined, on success and on failure
                // alike. onCancelled also calls it, so every task that reaches either callback
                // runs it.
                BaseListFragment.this.finishLoading();
                if (result.isOk()) {
                    BaseListFragment.this.pageIndex = page;
                    BaseListFragment.this.handleResult(false, reload, result);
                    return;
                }
                result.handleError(context);
                if (reload) {
                    BaseListFragment.this.clearList();
                    BaseListFragment.this.showStatus(-1);
                }
            }

            @Override
            public void onCancelled() {
                super.onCancelled();
                BaseListFragment.this.finishLoading();
            }
        };
        if (needsReload()) {
        }
        this.loadTask.execute(new Void[0]);
    }

    /**
     * Hook called first in handleResult with every response, before its items are shown.
     * DraneRenFragment uses it to build its menu bar.
     */
    public void onResponse(Result result) {
    }

    /**
     * Hook that buildItems calls with the selected object while a selection reload is pending; it
     * does nothing here.
     */
    public void filterItem(List<DataNode> list, DataNode selectObject) {
    }

    /**
     * With replace set, the items become the adapter list, and a null or empty list clears it.
     * Otherwise the items go to adapter.c(list) after adapter.a(). An empty page without replace
     * leaves the adapter untouched. A hidden list, as left by showStatus, is made visible before
     * items are added.
     */
    public void showItems(List<DataNode> list, boolean replace) {
        if (list == null || list.size() <= 0) {
            if (replace) {
                this.adapter.a((List) null);
            }
        } else if (this.recyclerView.isShown()) {
            if (replace) {
                this.adapter.a(list);
            } else {
                this.adapter.a();
                this.adapter.c(list);
            }
        } else {
            this.recyclerView.setVisibility(View.VISIBLE);
            if (replace) {
                this.adapter.a(list);
            } else {
                this.adapter.a();
                this.adapter.c(list);
            }
        }
        updateListInfo();
    }

    // starts a refresh from the top of the list
    protected void finishRefresh(boolean showToast) {
        // reload passes false, so the toast appears only for callers that ask for it.
        // recyclerView.a(0) is skipped when adapter.a() returns 0.
        removeTask(this.loadTask);
        this.recyclerView.s();
        this.recyclerView.v();
        hideStatusViews();
        if (showToast) {
            UiUtils.showToast(this.context, "正在刷新数据！");
        }
        if (!this.recyclerView.isShown()) {
            this.recyclerView.setVisibility(View.VISIBLE);
        }
        if (this.recyclerView.getVisibility() == View.VISIBLE) {
            if (this.adapter.a() > 0) {
                this.recyclerView.a(0);
            }
            this.recyclerView.w();
        }
    }

    /**
     * A reload, or the first response while no "_response" is stored, becomes the stored response
     * and replaces the list; if it has no items, the empty status is shown. Any other response is
     * appended. Load-more stays enabled only while the effective page has FlagMoreData set.
     */
    public void handleResult(boolean isMore, boolean reload, Result result) {
        onResponse(result);
        List<DataNode> items = result.getContentList();
        if (reload || this.bundle.get("_response") == null) {
            this.bundle.put("_response", result);
            showItems(items, true);
            if (CommonUtils.isEmptyList(items)) {
                showStatus(0);
            }
        } else {
            // a further page: the stored response takes over the new paging data
            Result saved = (Result) this.bundle.get("_response");
            saved.setPage(result.getPage());
            showItems(items, false);
            // From here on, result is the stored response, so the FlagMoreData check reads the
            // page just merged into it.
            result = saved;
        }
        if (result.getPage().isChecked("FlagMoreData")) {
            this.recyclerView.setLoadingMoreEnabled(true);
        } else {
            this.recyclerView.setLoadingMoreEnabled(false);
            this.recyclerView.t();
        }
        this.adapter.c();
        // Called on every result; it only attaches the listener while the sort bar is not yet
        // visible.
        showSortButton();
    }

    public void setPageIndex(int pageIndex) {
        this.bundle.put("_pageIndex", pageIndex);
    }

    /**
     * Re-queries page 1 with pendingSelection set, then updates the selection in place rather than
     * the whole list. An empty result goes to adapter.a(obj), exactly one row has its values
     * copied into obj, and two or more rows change nothing. The stored "_response" and pageIndex
     * are left as they were.
     */
    public void reloadSelected(final DataNode obj) {
        removeTask(this.loadTask);
        this.loadTask = new ApiAsyncTask(this.context) {

            @Override
            public Result runInBackground(Void... param) {
                // Set inside the background call so that it is already true when requestData runs.
                BaseListFragment.this.pendingSelection = true;
                return BaseListFragment.this.requestData(this, 1, false);
            }

            @Override
            public void onResult(Result result) {
                if (result.isOk()) {
                    List<DataNode> list = result.getContentList();
                    if (CommonUtils.isEmptyList(list)) {
                        BaseListFragment.this.adapter.a(obj);
                    } else if (list.size() == 1) {
                        if (obj != null) {
                            // Copying into obj keeps the same DataNode instance, so the bundle's
                            // "_selectObject" and any row holding that instance see the new
                            // values.
                            obj.getValues().putAll(list.get(0).getValues());
                        }
                        BaseListFragment.this.adapter.c();
                    }
                } else {
                    result.handleError(context);
                }
            }
        };
        this.loadTask.showDialog("正在刷新中...");
        this.loadTask.execute(new Void[0]);
    }

    /**
     * The list becomes INVISIBLE, not GONE, so it keeps its layout space behind the status layout.
     * With retry enabled, every status uses errorNewLayout and differs only in its text. Without
     * retry, 1 and -1 show errorLayout and any other status shows nullLayout. Each click hides the
     * status views and calls reload. loadPage uses -1 for a failed refresh, and handleResult uses
     * 0 for an empty one.
     */
    protected void showStatus(int status) {
        // Statuses 1 and -1 show the failure text; any other value shows
        // getEmptyText().
        this.recyclerView.setVisibility(View.INVISIBLE);
        if (status == 1) {
            if (isRetryEnabled()) {
                this.errorNewLayout.setVisibility(View.VISIBLE);
                ((TextView) this.errorNewLayout.findViewById(R.id.inner_text)).setText("加载失败，点我刷新");
                this.errorNewLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseListFragment.this.hideStatusViews();
                        BaseListFragment.this.reload();
                    }
                });
                return;
            }
            this.nullLayout.setVisibility(View.GONE);
            this.errorLayout.setVisibility(View.VISIBLE);
            this.errorLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseListFragment.this.hideStatusViews();
                    BaseListFragment.this.reload();
                }
            });
        } else if (status == -1) {
            if (isRetryEnabled()) {
                this.errorNewLayout.setVisibility(View.VISIBLE);
                ((TextView) this.errorNewLayout.findViewById(R.id.inner_text)).setText("加载失败，点我刷新");
                this.errorNewLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseListFragment.this.hideStatusViews();
                        BaseListFragment.this.reload();
                    }
                });
                return;
            }
            this.nullLayout.setVisibility(View.GONE);
            this.errorLayout.setVisibility(View.VISIBLE);
            this.errorLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseListFragment.this.hideStatusViews();
                    BaseListFragment.this.reload();
                }
            });
        } else if (isRetryEnabled()) {
            this.errorNewLayout.setVisibility(View.VISIBLE);
            ((TextView) this.errorNewLayout.findViewById(R.id.inner_text)).setText(getEmptyText());
            this.errorNewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseListFragment.this.hideStatusViews();
                    BaseListFragment.this.reload();
                }
            });
        } else {
            this.errorLayout.setVisibility(View.GONE);
            this.nullLayout.setVisibility(View.VISIBLE);
            this.nullLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseListFragment.this.hideStatusViews();
                    BaseListFragment.this.reload();
                }
            });
        }
    }

    /**
     * Keeps the field and the bundle's "_selectObject" in step, then calls adapter.c().
     */
    public void setSelectObject(DataNode selectObject) {
        this.selectObject = selectObject;
        this.bundle.put("_selectObject", selectObject);
        this.adapter.c();
    }

    // replaces each sort key's entry in the search fields with the chosen sort value
    public void applySort(List<DataNode> items) {
        DataNode sort = getSortData();
        if (sort != null && sort.size() > 0 && items != null) {
            for (Map.Entry entry : sort.getValues().entrySet()) {
                int index = SearchFieldHelper.indexOfField(items, (String) entry.getKey());
                if (index >= 0) {
                    items.remove(index);
                }
                if (sort.getChild((String) entry.getKey() + "_Level") != null) {
                    items.add(SearchFieldHelper.buildSearchField((String) entry.getKey(), (String) entry.getKey(), "", sort.getChild((String) entry.getKey() + "_Level").getRawValue("v1"), "", "", ""));
                }
            }
        }
    }

    /**
     * The base query fields start empty. Only while a selection reload is pending and a selection
     * exists does filterItem get to add to them. The pending flag is cleared on the first call
     * either way.
     */
    public List<DataNode> buildItems() {
        List<DataNode> items = new ArrayList<>();
        if (this.pendingSelection) {
            this.pendingSelection = false;
            if (getSelectObject() != null) {
                filterItem(items, getSelectObject());
            }
        }
        return items;
    }

    /**
     * Acts only while the button's parent is not visible, so the listener is attached once. When
     * hasSortField is false, the bar stays hidden.
     */
    protected void showSortButton() {
        if (hasSortField()) {
            ViewGroup sortLayout = (ViewGroup) this.sortButton.getParent();
            if (sortLayout.getVisibility() != View.VISIBLE) {
                this.sortButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseListFragment.this.showSortDialog();
                    }
                });
                this.sortButton.setVisibility(View.VISIBLE);
                sortLayout.setVisibility(View.VISIBLE);
                sortLayout.postInvalidate();
            }
        }
    }

    /**
     * Order matters: initIfNeeded builds the views before restoreState replays the saved response
     * into them. pageIndex is read back so that a later onLoadMore continues from the saved page.
     */
    @Override
    public void onActivityCreated(int fragmentID, HashMap<String, Object> bundle) {
        super.onActivityCreated(fragmentID, bundle);
        initIfNeeded();
        this.selectObject = getSelectObject();
        this.pageIndex = getPageIndex();
        restoreState();
    }

    /**
     * Results 100 and 502 reload the selected row in place, and 200 reloads the whole list. 501
     * passes the returned "_ItemData" to adapter.a, with index 0 when the adapter already has
     * items, selects it, and does a full reload if none came back. Other codes go to the base
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, HashMap<String, Object> bundle) {
        if (resultCode == 100) {
            if (getSelectObject() != null) {
                reloadSelected(getSelectObject());
            }
        } else if (resultCode == 200) {
            reload();
        } else if (resultCode == 501) {
            // adapter is null until createLayout has run.
            if (this.adapter != null) {
                Object childData = bundle.get("_ItemData");
                if (childData != null) {
                    if (this.adapter.a() > 0) {
                        this.adapter.a(0, new DataNode[]{(DataNode) childData});
                    } else {
                        this.adapter.a(new DataNode[]{(DataNode) childData});
                    }
                    setSelectObject((DataNode) childData);
                    refreshListState();
                } else {
                    reload();
                }
            }
        } else if (resultCode == 502) {
            if (getSelectObject() != null) {
                reloadSelected(getSelectObject());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, bundle);
        }
    }

    @Override
    public void onDestroy() {
        removeTask(this.loadTask);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Saves the page index and scroll position into the bundle for onActivityCreated and
     * restoreScrollState to read back.
     */
    @Override
    public void onStop() {
        setPageIndex(this.pageIndex);
        saveScrollState();
        super.onStop();
    }

    /**
     * Shows the sort field's values from bagencyManager.getParamList without a search box. Picking
     * one writes its Code and Name into v1 and v2 of the field's "_Level" node, and clearing sets
     * both to null. Either way reload follows, so applySort uses the new value. A row counts as
     * selected when its Code equals v1; a null row or default counts as not selected.
     */
    protected void showSortDialog() {
        showDraneRenForListSearch(new PullUpSearchMenu.SearchCallback() {

            @Override
            public Result performQuery(ApiAsyncTask task, String key) {
                return App.bagencyManager.getParamList(task, BaseListFragment.this.getSortField(), "", null, null);
            }

            @Override
            public List<DataNode> parseResult(Context context, Result result) {
                List<DataNode> results = null;
                try {
                    results = result.getContentList();
                } catch (Exception e) {
                }
                return results;
            }

            @Override
            public void onItemSelected(int position, DataNode object) {
                // getSortData creates this node only when hasSortField is true, and the sort
                // button that opens this dialog is only wired in that case.
                DataNode record = BaseListFragment.this.getSortData().getChild(BaseListFragment.this.getSortField() + "_Level");
                record.putValue("v1", object.getRawValue("Code"));
                record.putValue("v2", object.getRawValue("Name"));
                BaseListFragment.this.reload();
            }

            @Override
            public boolean isSearchEnabled() {
                return false;
            }

            @Override
            public boolean isSelectedItem(DataNode record, DataNode current) {
                return (record == null || current == null || !record.getRawValue("Code").equals(current.getRawValue("v1"))) ? false : true;
            }

            @Override
            public String getTitle() {
                return "请选择排序方式";
            }

            @Override
            public DataNode getDefaultItem() {
                return BaseListFragment.this.getSortData().getChild(BaseListFragment.this.getSortField() + "_Level");
            }

            @Override
            public void onClear() {
                DataNode record = BaseListFragment.this.getSortData().getChild(BaseListFragment.this.getSortField() + "_Level");
                record.putValue("v1", (String) null);
                record.putValue("v2", (String) null);
                BaseListFragment.this.reload();
            }
        });
    }

    protected String getSortField() {
        return null;
    }

    protected boolean hasSortField() {
        return false;
    }

    /**
     * Created once and cached under "sort". With sort field "Price", it holds Price=Price and a
     * child Price_Level whose v1 and v2 are empty. Without a sort field it stays empty, which
     * makes applySort do nothing.
     */
    public DataNode getSortData() {
        DataNode sortData = (DataNode) this.bundle.get("sort");
        if (sortData == null) {
            sortData = new DataNode();
            if (hasSortField()) {
                sortData.putValue(getSortField(), getSortField());
                DataNode dr = new DataNode();
                dr.putValue("v1", "");
                dr.putValue("v2", "");
                sortData.putChild(getSortField() + "_Level", dr);
            }
            this.bundle.put("sort", sortData);
        }
        return sortData;
    }

    protected void initIfNeeded() {
        if (ifCreateView()) {
            createLayout();
        }
    }

    @Override
    protected void titleOnClick() {
        if (this.recyclerView.isShown()) {
            this.recyclerView.a(0);
        }
    }

    @Override
    protected void titleOnDoubleClick() {
        reload();
    }

    /**
     * Retry clicks, sort changes and result code 200 all end here, through finishRefresh without a
     * toast.
     */
    protected void reload() {
        finishRefresh(false);
    }

    /**
     * Asks for page 1 with reload true, so handleResult replaces both the stored response and the
     * list. forceRefresh is cleared once the task has started.
     */
    @Override
    public void onRefresh() {
        this.pageIndex = 1;
        loadPage(this.pageIndex, true);
        this.forceRefresh = false;
    }

    /**
     * Requests the page after the last one that loaded, and only when canStartTask(loadTask)
     * returns true.
     */
    @Override
    public void onLoadMore() {
        if (canStartTask(this.loadTask)) {
            loadPage(this.pageIndex + 1, false);
        }
    }

    public void finishLoading() {
        this.recyclerView.u();
        this.recyclerView.s();
    }

    /**
     * Replays the stored response as a reload, which stores it again and refills the adapter, then
     * restores the scroll. It needs createLayout to have run.
     */
    public void restoreState() {
        if (hasResponse()) {
            handleResult(true, true, (Result) this.bundle.get("_response"));
            restoreScrollState();
        }
    }

    public boolean hasResponse() {
        return this.bundle.get("_response") != null;
    }
}
