/*
 * Shows one customer's deal records in a list, loading them over HTTP through a single cancellable
 * HttpTask held in loadTask. The arguments set by newInstance are copied into fields when the page
 * becomes visible, and loadData starts a first load whose result showDetail stores in the bundle
 * and shows through a new CustomerDealAdapter. Later reloads, pull refreshes and load-more pages
 * go through loadPageAsync and onPageLoaded to showDeals, which replaces or appends rows in the
 * existing adapter. Each new load cancels the one before it, and onStop cancels the task still
 * running.
 */
package com.cyrotor.cces.mobile.coustom;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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

/**
 * Implements the XRecyclerView loading listener, so onRefresh and onLoadMore are driven by the
 * list that initViews registers with setLoadingListener.
 */
public class CustomerDealFragment extends MobileBaseFragment implements XRecyclerView.LoadingListener {
    private FrameLayout pulldownMenu;
    private FrameLayout rootLayout;
    private XRecyclerView recyclerView;
    private LinearLayout nullLayout;
    private LinearLayout errorLayout;
    /**
     * Holds the row list that showDetail last handed to a new adapter.
     */
    private List<DataNode> deals = new ArrayList<>();
    private List<DataNode> cachedDeals = new ArrayList<>();
    protected boolean dataLoaded = false;
    private boolean pendingLoad;
    /**
     * Page number, counted from 1, of the last page loaded; load-more requests pageNo + 1.
     */
    protected int pageNo;
    /**
     * Total row count the server reports in the page's "Rows" value.
     */
    protected int totalCount;
    private String customerId;
    private String customerCode;
    private String action;
    /**
     * The only load in flight; both load paths replace it, and fetchPage passes it to the API
     * client.
     */
    private HttpTask loadTask;
    // 是否需要显示加载中的进度条
    private boolean showLoading = true;
    private NestedScrollView scrollView;

    public CustomerDealFragment() {
        // Required empty public constructor
    }

    /**
     * The three argument keys must match the ones read back in onVisibilityChanged and
     * setUserVisibleHint.
     */
    public static CustomerDealFragment newInstance(String customId, String customCode, String action) {

        CustomerDealFragment fragment = new CustomerDealFragment();
        Bundle args = new Bundle();
        args.putString("CustomId", customId);
        args.putString("CustomCode", customCode);
        args.putString("action", action);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Accepts null and only cancels a task that is not idle.
     */
    private void cancelTask(HttpTask task) {
        if (task != null && !task.isIdle()) {
            task.cancel();
        }
    }

    /**
     * A null task counts as done, so the first load-more may start before any paged load exists.
     */
    private boolean isTaskDone(HttpTask task) {
        return task == null || task.isIdle();
    }

    /**
     * Paged load used by reload, onRefresh and onLoadMore. On success it clears the empty and
     * error views before onPageLoaded; on failure it shows the error, shows the error layout only
     * for a reload (status -1), and calls finishRefresh.
     */
    private void loadPageAsync(int page, boolean reload) {
        cancelTask(this.loadTask);
        this.loadTask = new HttpTask(this.context) {
            @Override
            public ApiResult doInBackground2(Void... params) {
                return CustomerDealFragment.this.fetchPage(page, reload);

            }

            @Override
            public void onResult(ApiResult result) {
                if (result == null) {
                    return;
                }
                if (result.isSuccess()) {
                    CustomerDealFragment.this.hideEmptyAndError();
                    CustomerDealFragment.this.onPageLoaded(page, reload, result);
                } else {
                    result.showError(this.context);
                    if (reload) {
                        CustomerDealFragment.this.onNoData();
                        CustomerDealFragment.this.showStatus(-1);
                    }
                    CustomerDealFragment.this.finishRefresh();
                }
            }
        };
        // The message is attached before execute so it covers the whole request.
        if (this.showLoading) {
            this.loadTask.showMessage("正在加载数据。。。。");
        }
        this.loadTask.execute();
    }

    /**
     * First load. Success goes to showDetail, which installs a fresh adapter instead of changing
     * rows in an existing one; a null result hides the list and shows the empty layout.
     */
    private void loadFirstPageAsync(int page, boolean reload) {
        cancelTask(this.loadTask);
        this.loadTask = new HttpTask(this.context) {
            @Override
            public ApiResult doInBackground2(Void... params) {
                return CustomerDealFragment.this.fetchPage(page, reload);
            }

            @Override
            public void onResult(ApiResult result) {
                if (result == null) {
                    CustomerDealFragment.this.recyclerView.setVisibility(View.GONE);
                    CustomerDealFragment.this.nullLayout.setVisibility(View.VISIBLE);
                    return;
                }
                if (result.isSuccess()) {
                    CustomerDealFragment.this.showDetail(result.getData());
                } else {
                    result.showError(this.context);
                }
            }
        };
        if (this.showLoading) {
            this.loadTask.showMessage("正在加载数据......");
        }
        this.loadTask.execute();
    }

    /**
     * True once showDetail has stored a response in the bundle; callers use it to skip a network
     * request on a later visit.
     */
    private boolean hasCustomerInfo() {
        return this.bundle.hasExtra();
    }

    /**
     * The list is built once and inserted at index 0 so it sits below the other children of the
     * FrameLayout. Pull refresh and load-more start disabled; onPageLoaded turns load-more on when
     * rows remain.
     */
    private void initViews() {
        if (this.recyclerView == null) {
            recyclerView = new XRecyclerView(this.context);
            rootLayout.addView(recyclerView, 0);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setBackgroundColor(Color.parseColor("#e3e3e3"));
            recyclerView.setLoadingListener(this);
            recyclerView.setLoadingMoreEnabled(false);
            recyclerView.t();
            recyclerView.setPullRefreshEnabled(false);
        }
        // These views are looked up on every call, so they stay current if the view is recreated.
        this.nullLayout = (LinearLayout) findViewById(R.id.list_layout_null);
        this.errorLayout = (LinearLayout) findViewById(R.id.list_layout_error);
        this.pulldownMenu = (FrameLayout) findViewById(R.id.pulldownmenu);
    }

    private void hideEmptyAndError() {
        if (this.errorLayout.isShown()) {
            this.errorLayout.setVisibility(View.GONE);
        }
        if (this.nullLayout.isShown()) {
            this.nullLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs inside the task's doInBackground2. The request reads the three fields set from the
     * arguments, so those must be filled first; the page goes out as text, e.g. page 2 becomes
     * "2".
     */
    protected ApiResult fetchPage(int page, boolean reload) {
        DataNode post = new DataNode();
        post.putValue("CustomerID", customerId);
        post.putValue("Action", action);
        post.putValue("CustomerCode", customerCode);
        DataNode node = new DataNode();
        node.putValue("index", page + "");
        //交易信息
        return App.oldBagencyClient.getCustomerOtherInfo(loadTask, post, node);
    }

    /**
     * Restarts from page 1 and replaces the rows; the retry buttons in showStatus and
     * onEnterAnimationEnd call it.
     */
    public void reload() {
        this.pageNo = 1;
        loadPageAsync(pageNo, true);
    }

    /**
     * INVISIBLE hides the list but keeps its space. Status 1 and -1 both show the error layout;
     * any other value, such as 0 for no rows, shows the empty layout. Each branch wires that
     * layout's button to reload.
     */
    protected void showStatus(int status) {
        this.recyclerView.setVisibility(View.INVISIBLE);
        if (status == 1) {
            this.nullLayout.setVisibility(View.GONE);
            this.errorLayout.setVisibility(View.VISIBLE);
            this.errorLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerDealFragment.this.reload();
                }
            });
        } else if (status == -1) {
            this.nullLayout.setVisibility(View.GONE);
            this.errorLayout.setVisibility(View.VISIBLE);
            this.errorLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerDealFragment.this.reload();
                }
            });
        } else {
            this.errorLayout.setVisibility(View.GONE);
            this.nullLayout.setVisibility(View.VISIBLE);
            this.nullLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerDealFragment.this.reload();
                }
            });
        }
    }

    /**
     * The second value is the number of rows covered so far, e.g. page 3 with size 20 gives 60.
     */
    public void updatePaging(int totalCount, int page, int pageSize) {
        this.recyclerView.h(totalCount, pageSize * page);
    }

    /**
     * With 45 rows and page size 20: page 2 gives 45 > 40, so load-more stays on; page 3 gives 45
     * > 60 false, so it turns off and the rows still show. A total of 0 shows the empty status and
     * returns with pageNo unchanged.
     */
    protected void onPageLoaded(int pageNo, boolean reload, ApiResult result) {
        this.totalCount = NumberUtils.parseIntOrZero(result.getPage().getRawValue("Rows"));
        int pageSize = Helpers.QueryBuilder.getPageSize();
        updatePaging(this.totalCount, pageNo, pageSize);
        if (this.totalCount > pageNo * pageSize) {
            this.recyclerView.setLoadingMoreEnabled(true);
        } else {
            this.recyclerView.setLoadingMoreEnabled(false);
            if (this.totalCount == 0) {
                onNoData();
                showStatus(0);
                return;
            }
        }
        // The fetched deal rows are handed to showDeals, which replaces or appends them.
        showDeals(result.getData().getChild("content").getChildren("CustomerTransaction"), reload);
        // pageNo records the last loaded page, so each load-more asks for the next one.
        this.pageNo = pageNo;
    }

    /**
     * The whole response goes into the bundle, so hasCustomerInfo becomes true and
     * onActivityCreated can redraw from it without a request.
     */
    public void showDetail(DataNode customerInfo) {
        //设置成员变量的客户信息内容
        this.bundle.setExtra(customerInfo);
        //再获取成交数据
        this.deals = customerInfo.getChild("content").getChildren("CustomerTransaction");

        // With no rows, the empty layout and scroll view show and no adapter is set.
        if (deals == null || deals.size() == 0) {
            //若无内容
            nullLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            return;
        } else {
            scrollView.setVisibility(View.GONE);
            nullLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        //填充详细的信息，创建一个adapter
        CustomerDealAdapter customerDealAdapter = new CustomerDealAdapter(this, deals, context, R.layout.coustom_detail_deal__item);

        recyclerView.setAdapter(customerDealAdapter);
    }

    /**
     * An empty or null list returns at once, leaving the rows already shown unchanged.
     */
    public void showDeals(List<DataNode> deals, boolean reload) {
        if (deals == null || deals.size() <= 0) {
            return;
        }
        if (!this.recyclerView.isShown()) {
            this.recyclerView.setVisibility(View.VISIBLE);
        }
        BaseDealAdapter dealAdapter = null;
        // The adapter used here is the one installed by showDetail.
        if (this.recyclerView.getAdapter() instanceof BaseDealAdapter) {
            dealAdapter = (BaseDealAdapter) this.recyclerView.getAdapter();
        }
        if (reload) {
            dealAdapter.replaceDeals(deals);
            this.recyclerView.scrollToPosition(0);
        } else {
            dealAdapter.addDeals(deals);
            this.recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Arguments are copied into fields before loadData because fetchPage reads those fields.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            dataLoaded = true;
            if (this.getArguments() != null) {
                customerId = this.getArguments().getString("CustomId");
                customerCode = this.getArguments().getString("CustomCode");
                action = this.getArguments().getString("action");
            }
            this.loadData();
        } else {
            pendingLoad = true;
        }
    }

    /**
     * Always starts from page 1 through the first-load path.
     */
    public void loadData() {
        this.pageNo = 1;
        loadFirstPageAsync(pageNo, true);
    }

    public void onAppBarStateChanged(int status) {
        Log.i("DealDebug", "appbar的状态改变为。。。" + status);
    }

    /**
     * Called when a paged load fails.
     */
    public void finishRefresh() {
        recyclerView.u();
        recyclerView.s();
    }

    /**
     * Empty hook, called when a reload fails or the total is 0; a subclass may override it.
     */
    protected void onNoData() {

    }

    @Override
    public void onActivityCreated(final int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);
        Log.i("DealDebug", "onActivityCreated的E执行了。。。");
        if (ifCreateView()) {

        }
        // Must run before showDetail or any load, because they use the list and the empty and
        // error layouts.
        initViews();
        // A page already visible with no stored data (made for the tab just tapped) loads it now.
        if (hasCustomerInfo()) {
            showDetail(this.bundle.getExtra());
        } else if (getUserVisibleHint()) {
            onVisibilityChanged(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("DealDebug", "onCreate的E执行了。。。");
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedBundleState) {
        Log.i("DealDebug", "onCreateView的E执行了。。。");
        //根视图的布局为FrameLayout
        this.rootLayout = (FrameLayout) inflater.inflate(R.layout.coustom_detail_info_other, null);
        // The scroll view is found here because initViews does not look it up.
        scrollView = (NestedScrollView) this.rootLayout.findViewById(R.id.nestedscrollview);
        return this.rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Reloads page 1 through the paged path, replacing the rows.
        this.reload();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            Log.i("DealDebug", "FragmentE的onStop方法执行。。。");
            // Cancels any load still running; the surrounding catch swallows any exception from
            // stopping or cancelling.
            this.cancelTask(this.loadTask);
        } catch (Exception e) {

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The base call runs first so the visibility hint is recorded before any load starts.
        super.setUserVisibleHint(isVisibleToUser);
        // Before its view exists the page cannot load; onActivityCreated does it then.
        if (isVisibleToUser && getView() != null) {
            Log.i("DealDebug", "setUserVisibleHint在执行，，，，" + isVisibleToUser);
            Log.i("DealDebug", "FragmentE进行首次数据的加载");
            // A stored response means the data is already shown, so no request is made.
            if (!hasCustomerInfo()) {
                this.dataLoaded = true;
                if (this.getArguments() != null) {
                    customerId = this.getArguments().getString("CustomId");
                    customerCode = this.getArguments().getString("CustomCode");
                    action = this.getArguments().getString("action");
                }
                this.loadData();
            }
        }
    }

    /**
     * Pull refresh reloads page 1 with replacement and turns off the loading message.
     */
    @Override
    public void onRefresh() {
        this.showLoading = false;
        this.pageNo = 1;
        this.loadPageAsync(this.pageNo, true);
        Log.i("DealDebug", "下拉刷新中。。。。。");
        // The delayed call runs 3000 ms later whether or not the load has finished.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                for (int i = 0; i < 15; i++) {
                }
                recyclerView.u();
            }
        }, 3000);
    }

    @Override
    public void onLoadMore() {
        this.showLoading = false;
        // Only starts when no task is running, so repeated load-more events cannot skip a page;
        // pageNo moves forward only in onPageLoaded after a success.
        if (this.isTaskDone(this.loadTask)) {
            this.loadPageAsync(this.pageNo + 1, false);
        }
        Log.i("DealDebug", "上拉加载更多，，，，，，");
        new Handler().postDelayed(new Runnable() {
            public void run() {
                for (int i = 0; i < 15; i++) {
                }
                recyclerView.t();
            }
        }, 3000);
    }

    /**
     * Inner adapter that holds a row list and changes it in place; subclasses supply bindDeal for
     * each row.
     */
    public abstract class BaseDealAdapter extends RecyclerView.Adapter {
        private Context context;
        private List<DataNode> deals;
        protected int layoutId;

        public BaseDealAdapter(List<DataNode> deals, Context context, int layoutId) {
            this.context = context;
            this.deals = deals;
            this.layoutId = layoutId;
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows.
            return this.deals == null ? 0 : this.deals.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because createHolder always returns a DealViewHolder.
            bindItem((DealViewHolder) viewHolder, position);
        }

        public void bindItem(DealViewHolder viewHolder, int position) {
            bindDeal(viewHolder, this.deals.get(position));
        }

        public abstract void bindDeal(DealViewHolder dealViewHolder, DataNode dataNode);

        /**
         * Appends the rows, ignores null, and redraws every item.
         */
        public void addDeals(List<DataNode> deals) {
            if (deals != null) {
                this.deals.addAll(deals);
                this.notifyDataSetChanged();
            }
        }

        /**
         * Clears and refills the same list object rather than swapping in the new one.
         */
        public void replaceDeals(List<DataNode> deals) {
            if (deals != null) {
                this.deals.clear();
                this.deals.addAll(deals);
                this.notifyDataSetChanged();
            }
        }

        public DealViewHolder createHolder(ViewGroup viewGroup, int i) {
            return DealViewHolder.create(this.context, viewGroup, this.layoutId);
        }
    }

    /**
     * Caches each item's child views by resource id so repeated binds skip the tree search.
     */
    public static class DealViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private SparseArray<View> views;
        private Context context;

        public DealViewHolder(Context context, View itemView, ViewGroup parent) {
            super(itemView);
            this.context = context;
            this.itemView = itemView;
            this.views = new SparseArray<>();
        }

        /**
         * The parent supplies layout parameters, but attachToRoot is false because RecyclerView
         * attaches the item itself.
         */
        public static DealViewHolder create(Context context, ViewGroup parent, int type) {
            View view = LayoutInflater.from(context).inflate(type, parent, false);
            return new DealViewHolder(context, view, parent);
        }

        /**
         * The first lookup for an id searches the item view. An id that is not found stores null
         * and is searched again on the next call. The unchecked cast fails where the caller
         * assigns the result if T does not match the view's type.
         */
        public <T extends View> T findView(int resId) {
            View result = this.views.get(resId);
            if (result == null) {
                result = itemView.findViewById(resId);
                this.views.put(resId, result);
            }
            return (T) result;
        }
    }
}
