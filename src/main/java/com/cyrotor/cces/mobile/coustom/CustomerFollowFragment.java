/*
 * Shows one customer's follow-up records in a vertical XRecyclerView, with empty and error layouts
 * overlaid in the same FrameLayout. The first load runs when the page is visible and its view
 * exists: customer id, code and action are read from the arguments, then loadInitial →
 * loadFirstPageAsync → requestData. bindData stores that response in the base class's bundle extra
 * and installs a fresh ItemAdapter. Reload, pull-to-refresh and load-more go through loadPage →
 * onDataLoaded → updateList, which reuse the installed adapter. Every load shares the single
 * loadTask field, and starting a new one cancels any that is still running.
 */
package com.cyrotor.cces.mobile.coustom;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.NumberUtils;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.alvafen.task2.HttpTask;

import java.util.ArrayList;
import java.util.List;

public class CustomerFollowFragment extends MobileBaseFragment implements XRecyclerView.LoadingListener {
    /**
     * Last page that loaded successfully, counted from 1; onLoadMore asks for pageIndex + 1.
     */
    protected int pageIndex;
    /**
     * Row total reported by the server's page node under "Rows", or 0 when that value does not
     * parse.
     */
    protected int totalCount;
    private String customerId;
    private String customerCode;
    private String action;
    private XRecyclerView listView;
    private LinearLayout emptyLayout;
    private LinearLayout errorLayout;
    private FrameLayout rootLayout;
    private NestedScrollView scrollView;
    private FrameLayout pulldownMenu;
    /**
     * The one current request; requestData hands it to the client, and each new load cancels it
     * and replaces it.
     */
    private HttpTask loadTask;

    /**
     * bindData passes this list to the new adapter, which keeps the same reference, so the
     * adapter's setItems and addItems change this list.
     */
    private List<DataNode> followList = new ArrayList<DataNode>();
    private List<DataNode> resultList = new ArrayList();


    /**
     * Packs the arguments under "CustomId", "CustomCode" and "action", the keys that
     * onVisibleChanged and setUserVisibleHint read back.
     */
    public static CustomerFollowFragment newInstance(String customId, String CustomCode, String action) {
        CustomerFollowFragment fragmentTab = new CustomerFollowFragment();
        Bundle bundle = new Bundle();
        bundle.putString("CustomId", customId);
        bundle.putString("CustomCode", CustomCode);
        bundle.putString("action", action);
        fragmentTab.setArguments(bundle);
        return fragmentTab;
    }

    private void cancelTask(HttpTask task) {
        // A null or idle task is left alone; only a running one is cancelled.
        if (task != null && !task.isIdle())
            task.cancel();
    }

    private boolean isTaskDone(HttpTask task) {
        // No task at all counts as done, so the first load-more is allowed through.
        return task == null || task.isIdle();
    }

    /**
     * Paged load: a null result shows the empty layout; success clears the status layouts and
     * merges rows through onDataLoaded; failure shows the server error and, on a reset, the error
     * layout (status -1), then stops the list's loading indicators.
     */
    private void loadPage(final int page, final boolean reset) {
        cancelTask(loadTask);
        loadTask = new HttpTask(context) {
            @Override
            public ApiResult doInBackground2(Void... params) {
                return CustomerFollowFragment.this.requestData(page, reset);
            }

            @Override
            public void onResult(ApiResult result) {
                if (result == null) {
                    listView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                } else if (result.isSuccess()) {
                    hideStatusLayouts();
                    onDataLoaded(page, reset, result);
                } else {
                    result.showError(context);
                    if (reset) {
                        onNoData();
                        showStatus(-1);
                    }
                    finishLoading();
                }
            }
        };
        // showLoading starts true but onRefresh and onLoadMore set it false, and nothing here sets
        // it back, so later loads show no message.
        if (showLoading)
            loadTask.showMessage("正在加载数据。。。。");
        loadTask.execute(new Void[0]);
    }

    /**
     * 请求数据并直接绑定到跟进列表
     */
    private void loadFirstPageAsync(final int page, final boolean reset) {
        cancelTask(loadTask);
        loadTask = new HttpTask(context) {
            @Override
            public ApiResult doInBackground2(Void... params) {
                return CustomerFollowFragment.this.requestData(page, reset);
            }

            @Override
            public void onResult(ApiResult result) {
                if (result != null) {
                    if (result.isSuccess()) {
                        bindData(result.getData());
                    } else {
                        result.showError(context);
                    }
                }
            }
        };
        if (showLoading)
            loadTask.showMessage("正在加载数据......");
        loadTask.execute(new Void[0]);
    }

    private boolean hasDetailData() {
        // bindData stores each response it receives in the bundle extra, so a non-null extra means
        // data has already been bound.
        return bundle.getExtra() != null;
    }

    /**
     * The list is created only once and is inserted at index 0, so in the FrameLayout it sits
     * beneath the empty and error layouts. rootLayout must already be set by onCreateView. The
     * status layouts are looked up again on every call.
     */
    private void initViews() {
        if (listView == null) {
            listView = new XRecyclerView(context);
            rootLayout.addView(listView, 0);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            listView.setLayoutManager(mLayoutManager);
            listView.setBackgroundColor(Color.parseColor("#e3e3e3"));
            listView.setLoadingListener(this);
            //不显示刷新头或者加载尾
            listView.setLoadingMoreEnabled(false);
            listView.t();
            listView.setPullRefreshEnabled(false);
        }
        emptyLayout = (LinearLayout) findViewById(R.id.list_layout_null);
        errorLayout = (LinearLayout) findViewById(R.id.list_layout_error);
        pulldownMenu = (FrameLayout) findViewById(R.id.pulldownmenu);
    }

    /**
     * Only layouts that are currently on screen are hidden.
     */
    private void hideStatusLayouts() {
        if (errorLayout.isShown())
            errorLayout.setVisibility(View.GONE);
        if (emptyLayout.isShown())
            emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Builds the request from the stored customer fields plus a page node whose index is the page
     * as text, for example page 2 → "2". The fields are null until the arguments have been read.
     */
    protected ApiResult requestData(int page, boolean reset) {
        DataNode dataNode = new DataNode();
        dataNode.putValue("CustomerID", customerId);
        dataNode.putValue("Action", action);
        dataNode.putValue("CustomerCode", customerCode);
        DataNode pageNode = new DataNode();
        pageNode.putValue("index", page + "");
        return App.oldBagencyClient.getCustomerOtherInfo(loadTask, dataNode, pageNode);
    }

    /**
     * 刷新数据
     */
    public void reload() {
        pageIndex = 1;
        loadPage(pageIndex, true);

    }

    /**
     * 显示状态
     */
    protected void showStatus(int status) {
        // The list is made INVISIBLE rather than GONE. Status 1 and -1 both show the error layout,
        // and any other value shows the empty layout. Every retry button calls reload.
        listView.setVisibility(View.INVISIBLE);
        if (status == 1) {
            emptyLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reload();
                }
            });
        } else if (status == -1) {
            emptyLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reload();
                }
            });
        } else {
            errorLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            emptyLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reload();
                }
            });
        }
    }

    /**
     * Passes the total and the number of rows covered up to this page, for example page 2 with
     * size 20 → 40.
     */
    public void updatePaging(int totalCount, int page, int pageSize) {
        listView.h(totalCount, pageSize * page);
    }


    /**
     * With Rows = 45 and a page size of 20, page 2 gives 45 > 40, so load-more stays on; page 3
     * gives 45 > 60 false, so it is turned off. A total of 0 shows the empty layout and returns
     * before the list or pageIndex is touched.
     */
    protected void onDataLoaded(int page, boolean reset, ApiResult result) {
        totalCount = NumberUtils.parseIntOrZero(result.getPage().getRawValue("Rows"));
        int pageSize = Helpers.QueryBuilder.getPageSize();
        updatePaging(totalCount, page, pageSize);
        boolean hasMore = totalCount > page * pageSize;
        if (hasMore)
            listView.setLoadingMoreEnabled(true);
        else {
            listView.setLoadingMoreEnabled(false);
            if (totalCount == 0) {
                onNoData();
                showStatus(0);
                return;
            }
        }

        // Reads the same content → CustomerFollow path that bindData uses.
        List<DataNode> datas = result.getData().getChild("content").getChildren("CustomerFollow");

        updateList(datas, reset);

        //记录当前已加载的页码
        pageIndex = page;
    }

    /**
     * 保存数据并展示其中的跟进记录
     *
     * @param content 包含跟进记录的数据体
     */
    public void bindData(final DataNode content) {
        // Storing the response is what lets onActivityCreated rebind without a request and stops
        // setUserVisibleHint from fetching again.
        bundle.setExtra(content);
        followList = content.getChild("content").getChildren("CustomerFollow");
        // With no records, the scroll view holding the empty layout is shown in place of the list.
        if (null == followList || followList.size() == 0) {
            //没有跟进数据时显示空布局
            emptyLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            return;
        }
        scrollView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        // A new adapter on every call, backed by followList itself; fillItem copies four text
        // fields of the node into the row's views.
        listView.setAdapter(new ItemAdapter(followList, context, R.layout.coustom_detail_histroy__item) {
            @Override
            public void fillItem(ViewHolder holder, DataNode node) {
                TextView tvLabel = holder.getView(R.id.tv_content);
                tvLabel.setText(node.getRawValue("FollowGoal"));
                tvLabel = holder.getView(R.id.inner_property_name);
                tvLabel.setText(node.getRawValue("EstateName"));
                tvLabel = holder.getView(R.id.inner_coustom_name);
                tvLabel.setText(node.getRawValue("OwnedEmpName"));
                tvLabel = holder.getView(R.id.inner_follow_time);
                tvLabel.setText(node.getRawValue("FollowTimeText"));
            }
        });
    }

    /**
     * 把数据填充到列表
     */
    public void updateList(List<DataNode> datas, boolean reset) {
        // Null or empty data leaves the list unchanged. A reset replaces the adapter's items and
        // any other call appends to them; both scroll to the top. The adapter installed by
        // bindData must already be there.
        if (datas != null && datas.size() > 0) {
            //如果界面不是显示，则显示出来
            if (!listView.isShown())
                listView.setVisibility(View.VISIBLE);
            ItemAdapter adapter = null;
            if (listView.getAdapter() instanceof ItemAdapter)
                adapter = (ItemAdapter) listView.getAdapter();

            if (reset) {
                adapter.setItems(datas);
                listView.scrollToPosition(0);
            } else {
                adapter.addItems(datas);
                listView.scrollToPosition(0);
            }
        }

    }

    /**
     * Hook called when a load yields no rows; it does nothing here.
     */
    protected void onNoData() {

    }

    protected boolean loaded = false;

    /**
     * Inner adapter over a list of DataNode that it holds by reference; subclasses supply
     * fillItem, and each row is inflated from layoutRes.
     */
    public abstract class ItemAdapter extends RecyclerView.Adapter {
        /**
         * 子项的布局
         */
        protected int layoutRes;

        private List<DataNode> items;
        private Context context;

        public ItemAdapter(List<DataNode> items, Context context, int layoutRes) {
            this.context = context;
            this.items = items;
            this.layoutRes = layoutRes;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ViewHolder) holder, position);
        }

        public void bindItem(ViewHolder holder, int pos) {
            // Position maps directly to an index in items.
            DataNode item = items.get(pos);
            fillItem(holder, item);
        }

        public abstract void fillItem(ViewHolder holder, DataNode item);

        public void addItems(List<DataNode> items) {
            if (items != null) {
                // A null list is ignored; otherwise rows are appended and the whole list is
                // redrawn.
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        public void setItems(List<DataNode> items) {
            if (items != null) {
                // Clears the held list and copies the new rows in, so the list stays shared with
                // whoever passed it to the constructor.
                this.items.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return items == null ? 0 : items.size();
        }

        public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            return ViewHolder.create(context, parent, layoutRes);
        }
    }

    /**
     * Caches child views by id in a SparseArray, so each id is searched for only once per holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private View itemView;
        private SparseArray<View> views;

        public ViewHolder(Context context, View itemView, ViewGroup parent) {
            super(itemView);
            this.context = context;
            this.itemView = itemView;
            views = new SparseArray<View>();
        }

        public static ViewHolder create(Context context, ViewGroup parent, int layoutRes) {
            // The parent supplies layout params; attachToRoot is false because RecyclerView
            // attaches the row itself.
            View itemView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            return new ViewHolder(context, itemView, parent);
        }

        public <T extends View> T getView(int viewId) {
            View view = views.get(viewId);
            if (view == null) {
                view = itemView.findViewById(viewId);
                views.put(viewId, view);
            }
            // Unchecked cast: the caller's target type decides, and a mismatch throws
            // ClassCastException at the assignment.
            return (T) view;
        }
    }

    private boolean loadPending;

    /**
     * When visible, reads the arguments into the request fields and loads the first page; when
     * hidden, sets loadPending.
     */
    public void onVisibleChanged(boolean visible) {
        if (visible) {
            loaded = true;
            if (getArguments() != null) {
                customerId = getArguments().getString("CustomId");
                customerCode = getArguments().getString("CustomCode");
                action = getArguments().getString("action");
            }
            loadInitial();
        } else {
            loadPending = true;
        }
    }

    private boolean showLoading = true;

    /**
     * Uses loadFirstPageAsync, which binds the full response instead of going through onDataLoaded.
     */
    public void loadInitial() {
        pageIndex = 1;
        loadFirstPageAsync(pageIndex, true);
    }

    public void onAppBarStateChanged(int state) {

        Log.i("GZB", "appbar的状态改变为。。。" + state);
    }

    public void finishLoading() {
        listView.u();
        listView.s();
    }

    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);
        Log.i("GZB", "onActivityCreated的C执行了。。。");

        if (this.ifCreateView()) {
        }
        initViews();
        // Rebinding the stored data restores the list without a new request; a page already
        // visible with none (made for the tab just tapped) loads it now.
        if (hasDetailData()) {
            bindData(bundle.getExtra());
        } else if (getUserVisibleHint()) {
            onVisibleChanged(true);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("GZB", "onCreate的C执行了。。。");
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        Log.i("GZB", "onCreateView的C执行了。。。");
        // Inflated without a parent; the root FrameLayout holds the scroll view, and initViews
        // adds the list to it.
        rootLayout = (FrameLayout) inflater.inflate(R.layout.coustom_detail_info_other, null);
        scrollView = (NestedScrollView) rootLayout.findViewById(R.id.nestedscrollview);
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        //在Fragment的进出动画播放完成后再加载数据
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            Log.i("GZB", "FragmentC的onStop方法执行。。。");
            cancelTask(loadTask);

        } catch (Exception ex) {

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Before its view exists the page cannot load; onActivityCreated does it then.
        if (isVisibleToUser && getView() != null) {

            Log.i("GZB", "setUserVisibleHint在执行，，，，" + isVisibleToUser);
            Log.i("GZB", "FragmentC进行首次数据的加载");

            if (!hasDetailData()) {
                loaded = true;
                if (getArguments() != null) {
                    customerId = getArguments().getString("CustomId");
                    customerCode = getArguments().getString("CustomCode");
                    action = getArguments().getString("action");
                }
                loadInitial();
            }
        }
    }

    @Override
    public void onRefresh() {
        //下拉刷新时不显示加载提示
        showLoading = false;
        pageIndex = 1;
        loadPage(pageIndex, true);
        Log.i("GZB", "下拉刷新中。。。。。");
    }

    @Override
    public void onLoadMore() {
        //上拉加载时不显示加载提示
        showLoading = false;
        if (isTaskDone(loadTask)) {
            loadPage(pageIndex + 1, false);
        }
        Log.i("GZB", "上拉加载更多，，，，，，");
    }
}
