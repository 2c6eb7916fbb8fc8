/*
 * Shows a customer's referral records as a list of cards, each with up to four progress steps. The
 * customer id, customer code and action go into the fragment arguments in newInstance and are read
 * back when the page first becomes visible. Two loaders share the single loadTask, and starting
 * either one cancels the request in flight. loadPageData hands the whole response to
 * showReferralData, which stores it in the base-class bundle and installs a new adapter. loadData
 * instead goes through onPageLoaded and updateList for paging and status views. onCreateView must
 * run before initViews, and initViews before any load, because every result callback touches those
 * views.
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
import android.widget.ImageView;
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
import com.alvafen.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * As the XRecyclerView loading listener, onRefresh and onLoadMore are its pull callbacks.
 * initViews turns both gestures off, and onPageLoaded switches load-more back on while more rows
 * remain.
 */
public class CustomerReferralFragment extends MobileBaseFragment implements XRecyclerView.LoadingListener {
    // Progress icons: index 0 = pending, 1 = completed ("1"), 2 = refused ("-1")
    public static final int[] statusIcons = new int[]{R.drawable.ic_status_finance_undo, R.drawable.ic_status_finance_completed, R.drawable.ic_status_finance_refuse};
    /**
     * 1-based index of the last page loaded by a reload; onLoadMore asks for currentPage + 1.
     */
    protected int currentPage;
    /**
     * Row total from the "Rows" value of the result page, parsed with NumberUtils.parseIntOrZero.
     */
    protected int totalCount;
    private XRecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private LinearLayout errorLayout;
    private FrameLayout menuLayout;
    private FrameLayout rootLayout;
    private NestedScrollView scrollView;
    /**
     * The adapter gets this same list object, so its addItems and replaceItems change this list in
     * place.
     */
    private List<DataNode> referralList = new ArrayList();
    private List<DataNode> dataList = new ArrayList();
    /**
     * The one request this fragment tracks; fetchPage passes it to the client, and each loader
     * cancels it before replacing it.
     */
    private HttpTask loadTask;
    private boolean pendingLoad;
    private String customerId;
    private String customerCode;
    private String action;
    /**
     * Set true each time a visible load is started from handleVisibility or setUserVisibleHint.
     */
    protected boolean dataLoaded = false;
    /**
     * Starts true and is only ever set false, by onRefresh or onLoadMore; after either gesture, no
     * load shows the progress message.
     */
    private boolean showLoading = true;

    public CustomerReferralFragment() {
    }

    /**
     * The three keys written here must match the ones handleVisibility and setUserVisibleHint read
     * back.
     */
    public static CustomerReferralFragment newInstance(String customerId, String customCode, String action) {
        CustomerReferralFragment fragment = new CustomerReferralFragment();
        Bundle args = new Bundle();
        args.putString("CustomId", customerId);
        args.putString("CustomCode", customCode);
        args.putString("action", action);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * statusLayout must hold an ImageView at child 0 and a TextView at child 1, and timeLayout a
     * TextView at child 0. A null progress hides both layouts, so rows from a recycled holder
     * don't keep old steps.
     */
    private void bindProgressStatus(DataNode progress, LinearLayout statusLayout, LinearLayout timeLayout) {
        if (progress == null) {
            statusLayout.setVisibility(View.GONE);
            if (timeLayout != null) {
                timeLayout.setVisibility(View.GONE);
            }
        } else {
            String type = progress.getRawValue("ThisProgress");
            // Example: ThisProgress "-1" picks statusIcons[2], "1" picks statusIcons[1], and any
            // other value, null included, falls back to the pending icon at index 0.
            int resId = "1".equals(type) ? statusIcons[1] : ("-1".equals(type) ? statusIcons[2] : statusIcons[0]);
            ((ImageView) ((LinearLayout) statusLayout).getChildAt(0)).setImageResource(resId);
            ((TextView) ((LinearLayout) statusLayout).getChildAt(1)).setText(progress.getRawValue("DoText"));
            statusLayout.setVisibility(View.VISIBLE);
            // The first step is bound with a null timeLayout, so only later steps show a date row.
            if (timeLayout != null) {
                ((TextView) ((LinearLayout) timeLayout).getChildAt(0)).setText(progress.getRawValue("DoDateText"));
                timeLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only a task that is still running is cancelled; null or idle tasks are left alone.
     */
    private void cancelTask(HttpTask task) {
        if (task != null && !task.isIdle()) {
            task.cancel();
        }

    }

    /**
     * Paged loader behind reloadFirstPage, onRefresh and onLoadMore. A null result shows the empty
     * layout, success clears the status views and goes on to onPageLoaded, and failure shows the
     * server error. completeLoading runs only in the failure branch.
     */
    private void loadData(final int page, final boolean refresh) {
        this.cancelTask(this.loadTask);
        // page and refresh are captured final, so the callback handles the page it asked for even
        // if currentPage changes meanwhile.
        this.loadTask = new HttpTask(this.context) {
            @Override
            public ApiResult doInBackground2(Void... params) {
                return CustomerReferralFragment.this.fetchPage(page, refresh);
            }

            @Override
            public void onResult(ApiResult result) {
                // A null result hides the list outright and shows the empty layout, with no retry
                // button set up here.
                if (result == null) {
                    CustomerReferralFragment.this.recyclerView.setVisibility(View.GONE);
                    CustomerReferralFragment.this.emptyLayout.setVisibility(View.VISIBLE);

                } else if (result.isSuccess()) {
                    CustomerReferralFragment.this.hideStatusLayouts();
                    CustomerReferralFragment.this.onPageLoaded(page, refresh, result);
                } else {
                    result.showError(this.context);
                    // Only a failed reload swaps the list for the error view with a retry button;
                    // a failed load-more keeps the rows already shown.
                    if (refresh) {
                        CustomerReferralFragment.this.onLoadEmpty();
                        CustomerReferralFragment.this.showErrorState(-1);
                    }
                    CustomerReferralFragment.this.completeLoading();
                }

            }
        };
        if (this.showLoading) {
            this.loadTask.showMessage("正在加载数据。。。。");
        }

        // The task is assigned to loadTask before execute, so fetchPage on the background thread
        // sees this task.
        this.loadTask.execute(new Void[0]);
    }

    /**
     * True when no request exists or the last one has finished; onLoadMore uses it so appends
     * don't overlap.
     */
    private boolean isTaskFinished(HttpTask task) {
        return task == null || task.isIdle();
    }

    /**
     * Loader used by reloadPage when the page becomes visible. It has no paging or status
     * handling: a null result is ignored, and success renders the whole response through
     * showReferralData.
     */
    private void loadPageData(final int page, final boolean refresh) {
        this.cancelTask(this.loadTask);
        this.loadTask = new HttpTask(this.context) {
            @Override
            public ApiResult doInBackground2(Void... params) {
                return CustomerReferralFragment.this.fetchPage(page, refresh);
            }

            @Override
            public void onResult(ApiResult result) {
                if (result != null) {
                    if (result.isSuccess()) {
                        CustomerReferralFragment.this.showReferralData(result.getData());
                    } else {
                        result.showError(this.context);
                    }
                }

            }
        };
        if (this.showLoading) {
            this.loadTask.showMessage("正在加载数据......");
        }

        this.loadTask.execute(new Void[0]);
    }

    /**
     * Reports whether the base-class bundle holds the extra that showReferralData stores, which
     * lets a response be redrawn without a new request.
     */
    private boolean hasData() {
        return bundle.hasExtra();
    }

    /**
     * The list is built once and added at index 0 of rootLayout, so the other FrameLayout children
     * are drawn above it. rootLayout must already come from onCreateView. The status layouts are
     * looked up again on every call.
     */
    private void initViews() {
        if (this.recyclerView == null) {
            this.recyclerView = new XRecyclerView(context);
            rootLayout.addView(this.recyclerView, 0);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            this.recyclerView.setLayoutManager(layoutManager);
            this.recyclerView.setBackgroundColor(Color.parseColor("#e3e3e3"));
            this.recyclerView.setLoadingListener(this);
            // Load-more starts off; onPageLoaded turns it on only when more rows remain.
            this.recyclerView.setLoadingMoreEnabled(false);
            this.recyclerView.t();
            this.recyclerView.setPullRefreshEnabled(false);
        }

        this.emptyLayout = (LinearLayout) findViewById(R.id.list_layout_null);
        this.errorLayout = (LinearLayout) this.findViewById(R.id.list_layout_error);
        this.menuLayout = (FrameLayout) this.findViewById(R.id.pulldownmenu);
    }

    /**
     * isShown is true only when the view and all its ancestors are visible, so a layout inside a
     * hidden parent is left as it is.
     */
    private void hideStatusLayouts() {
        if (this.errorLayout.isShown()) {
            this.errorLayout.setVisibility(View.GONE);
        }

        if (this.emptyLayout.isShown()) {
            this.emptyLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Runs on the background thread of loadTask. reload does not change the request; only the
     * page index goes into the pagination node.
     */
    protected ApiResult fetchPage(int page, boolean reload) {
        // Filter node for the request, keyed CustomerID, Action and CustomerCode, taken from the
        // fields set when the page became visible.
        DataNode conditionNode = new DataNode();
        conditionNode.putValue("CustomerID", this.customerId);
        conditionNode.putValue("Action", this.action);
        conditionNode.putValue("CustomerCode", this.customerCode);
        DataNode paginationNode = new DataNode();
        // The page number goes as a string, for example page 2 becomes "2".
        paginationNode.putValue("index", page + "");
        return App.oldBagencyClient.getCustomerOtherInfo(this.loadTask, conditionNode, paginationNode);
    }

    /**
     * Resets to page 1 and runs the paged loader; every retry button and the end of the enter
     * animation call this.
     */
    public void reloadFirstPage() {
        this.currentPage = 1;
        this.loadData(this.currentPage, true);
    }

    /**
     * type 1 and -1 both show the error layout, and any other value shows the empty layout; each
     * variant wires its retry button to reloadFirstPage. The list becomes INVISIBLE, not GONE, so
     * it keeps its space.
     */
    protected void showErrorState(int type) {
        this.recyclerView.setVisibility(View.INVISIBLE);
        if (type == 1) {
            this.emptyLayout.setVisibility(View.GONE);
            this.errorLayout.setVisibility(View.VISIBLE);
            this.errorLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerReferralFragment.this.reloadFirstPage();
                }
            });
        } else if (type == -1) {
            this.emptyLayout.setVisibility(View.GONE);
            this.errorLayout.setVisibility(View.VISIBLE);
            this.errorLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerReferralFragment.this.reloadFirstPage();
                }
            });
        } else {
            this.errorLayout.setVisibility(View.GONE);
            this.emptyLayout.setVisibility(View.VISIBLE);
            this.emptyLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerReferralFragment.this.reloadFirstPage();
                }
            });
        }

    }

    /**
     * Passes the total and the rows covered so far; for example page 2 with a page size of 20
     * passes 40.
     */
    public void updatePaging(int total, int page, int pageSize) {
        this.recyclerView.h(total, page * pageSize);
    }

    /**
     * Load-more stays enabled while totalCount is larger than the rows fetched so far. Example: with
     * totalCount 45 and a page size of 20, page 2 covers 40 rows, so more is still enabled.
     */
    protected void onPageLoaded(int page, boolean reload, ApiResult result) {
        this.totalCount = NumberUtils.parseIntOrZero(result.getPage().getRawValue("Rows"));
        int pageSize = Helpers.QueryBuilder.getPageSize();
        this.updatePaging(this.totalCount, page, pageSize);
        if (this.totalCount > page * pageSize) {
            this.recyclerView.setLoadingMoreEnabled(true);
        } else {
            this.recyclerView.setLoadingMoreEnabled(false);
            // With no more pages and a total of zero, the empty state is shown and the method
            // returns before touching the list.
            if (this.totalCount == 0) {
                this.onLoadEmpty();
                this.showErrorState(0);
                return;
            }
        }

        List hosts = new ArrayList();

        this.updateList(hosts, reload);
        // Only a reload records the page; an append leaves currentPage as it was.
        if (reload) {
            this.currentPage = page;
        }

    }

    /**
     * The node is stored before it is parsed, so hasData reports true afterwards even when it
     * holds no records. A non-empty list hides the scroll view and gets a new adapter on each
     * call; an empty one shows the empty layout and the scroll view instead.
     */
    public void showReferralData(DataNode node) {
        this.bundle.setExtra(node);
        this.referralList = node.getChild("content").getChildren("CustomerReferral");
        if (this.referralList != null && this.referralList.size() != 0) {
            this.scrollView.setVisibility(View.GONE);
            this.emptyLayout.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
            // Each card uses mo_item_referral_records, with the route and time fields copied from
            // the referral node as raw strings.
            this.recyclerView.setAdapter(new CustomerReferralFragment.ReferralAdapter(this.referralList, this.context, R.layout.mo_item_referral_records) {
                @Override
                public void bindItem(CustomerReferralFragment.ItemViewHolder holder, DataNode item) {
                    Log.i("GZB", "adapter条目中的位置：" + holder.getLayoutPosition());
                    ((TextView) holder.getView(R.id.inner_from)).setText(item.getRawValue("ApplyEstateName"));
                    ((TextView) holder.getView(R.id.inner_from_who)).setText(item.getRawValue("ApplyEmpName"));
                    ((TextView) holder.getView(R.id.inner_time)).setText(item.getRawValue("ApplyDateText"));
                    ((TextView) holder.getView(R.id.inner_to_who)).setText(item.getRawValue("AcceptEmpName"));
                    ((TextView) holder.getView(R.id.inner_to)).setText(item.getRawValue("AcceptEstateName"));
                    // Up to four ReferralProgress entries are shown, in list order, and any beyond
                    // the fourth are ignored.
                    List dataNodeList = item.getChildren("ReferralProgress");
                    LinearLayout layout1 = (LinearLayout) holder.getView(R.id.inner_layout_status);
                    LinearLayout layout2 = (LinearLayout) holder.getView(R.id.inner_layout_status2);
                    LinearLayout layout3 = (LinearLayout) holder.getView(R.id.inner_layout_status3);
                    LinearLayout layout4 = (LinearLayout) holder.getView(R.id.inner_layout_status4);
                    LinearLayout layout5 = (LinearLayout) holder.getView(R.id.inner_layout_time);
                    LinearLayout layout6 = (LinearLayout) holder.getView(R.id.inner_layout_time2);
                    LinearLayout layout7 = (LinearLayout) holder.getView(R.id.inner_layout_time3);
                    // The parent of the first status layout holds all the step rows, so hiding it
                    // hides every step at once.
                    View view = (View) layout1.getParent();
                    if (CommonUtils.isEmptyList(dataNodeList)) {
                        // INVISIBLE keeps the card's height the same as cards that do have
                        // progress.
                        view.setVisibility(View.INVISIBLE);
                    } else {
                        CustomerReferralFragment.this.bindProgressStatus((DataNode) dataNodeList.get(0), layout1, (LinearLayout) null);
                        // Example: with two entries, step 1 fills layout1, step 2 fills layout2
                        // and its date row layout5, and steps 3 and 4 get null and are hidden.
                        CustomerReferralFragment.this.bindProgressStatus(dataNodeList.size() > 1 ? (DataNode) dataNodeList.get(1) : null, layout2, layout5);
                        CustomerReferralFragment.this.bindProgressStatus(dataNodeList.size() > 2 ? (DataNode) dataNodeList.get(2) : null, layout3, layout6);
                        CustomerReferralFragment.this.bindProgressStatus(dataNodeList.size() > 3 ? (DataNode) dataNodeList.get(3) : null, layout4, layout7);
                        view.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            this.emptyLayout.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
            this.scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null or empty list does nothing. Otherwise the ReferralAdapter already installed by
     * showReferralData is either refilled (needReplace) or appended to, and both paths scroll back
     * to the top.
     */
    public void updateList(List<DataNode> dataList, boolean needReplace) {
        if (dataList != null && dataList.size() > 0) {
            ReferralAdapter adapter = null;
            if (!this.recyclerView.isShown()) {
                this.recyclerView.setVisibility(View.VISIBLE);
            }

            if (this.recyclerView.getAdapter() instanceof ReferralAdapter) {
                adapter = (ReferralAdapter) this.recyclerView.getAdapter();
            }

            if (needReplace) {
                adapter.replaceItems(dataList);
                this.recyclerView.scrollToPosition(0);
            } else {
                adapter.addItems(dataList);
                this.recyclerView.scrollToPosition(0);
            }
        }

    }

    /**
     * A visible call reads the arguments and loads page 1 through loadPageData; a hidden call only
     * sets pendingLoad.
     */
    public void handleVisibility(boolean show) {
        if (show) {
            this.dataLoaded = true;
            if (this.getArguments() != null) {
                this.customerId = this.getArguments().getString("CustomId");
                this.customerCode = this.getArguments().getString("CustomCode");
                this.action = this.getArguments().getString("action");
            }

            this.reloadPage();
        } else {
            this.pendingLoad = true;
        }

    }

    /**
     * Page-1 load through loadPageData, so the response is drawn as a whole by showReferralData
     * rather than paged.
     */
    public void reloadPage() {
        this.currentPage = 1;
        this.loadPageData(this.currentPage, true);
    }

    public void onAppBarStateChanged(int state) {
        Log.i("GZB", "appbar的状态改变为。。。" + state);
    }

    /**
     * Called from loadData only when a request fails.
     */
    public void completeLoading() {
        this.recyclerView.u();
        this.recyclerView.s();
    }

    /**
     * Hook called before the empty or error state is shown; it does nothing here, and being
     * protected it can be overridden.
     */
    protected void onLoadEmpty() {
    }

    /**
     * Views are bound here rather than in onCreateView. A stored response is redrawn without a new
     * request; a page already visible with none loads it now.
     */
    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);
        Log.i("GZB", "onActivityCreated的D执行了。。。");
        if (this.ifCreateView()) {
            ;
        }

        // Must run before either branch below, since showReferralData and the loaders use the list
        // and status layouts.
        this.initViews();
        if (this.hasData()) {
            this.showReferralData(this.bundle.getExtra());
        } else if (this.getUserVisibleHint()) {
            this.handleVisibility(true);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("GZB", "onCreate的D执行了。。。");
        if (this.getArguments() != null) {
            ;
        }

    }

    /**
     * Inflated without a parent; rootLayout and scrollView must be set here before
     * onActivityCreated calls initViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        Log.i("GZB", "onCreateView的D执行了。。。");
        this.rootLayout = (FrameLayout) inflater.inflate(R.layout.coustom_detail_info_other, (ViewGroup) null);
        this.scrollView = (NestedScrollView) this.rootLayout.findViewById(R.id.nestedscrollview);
        return this.rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts a paged reload of page 1, which cancels any loadPageData request still running.
     */
    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        this.reloadFirstPage();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels any pending request when the fragment stops; an exception from the base call or the
     * cancel is swallowed.
     */
    @Override
    public void onStop() {
        try {
            super.onStop();
            Log.i("GZB", "FragmentD的onStop方法执行。。。");
            this.cancelTask(this.loadTask);
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Fetches only on the first visible call without stored data. Later visibility changes reuse
     * the stored response. A page made for the tab just tapped is told before its view exists, and
     * then loads in onActivityCreated.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // getView is null until onCreateView has run; in that case loading waits for
        // onActivityCreated.
        if (isVisibleToUser && this.getView() != null) {
            Log.i("GZB", "setUserVisibleHint在执行，，，，" + isVisibleToUser);
            Log.i("GZB", "FragmentA进行首次数据的加载");
            if (!this.hasData()) {
                this.dataLoaded = true;
                if (this.getArguments() != null) {
                    this.customerId = this.getArguments().getString("CustomId");
                    this.customerCode = this.getArguments().getString("CustomCode");
                    this.action = this.getArguments().getString("action");
                }

                this.reloadPage();
            }
        }

    }

    /**
     * Turns off the progress message and reloads page 1 through loadData. After 3000 ms the list's
     * u() is called, whether or not the load has finished.
     */
    @Override
    public void onRefresh() {
        this.showLoading = false;
        this.currentPage = 1;
        this.loadData(this.currentPage, true);
        Log.i("GZB", "下拉刷新中。。。。。");
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 15; ++i) {
                    ;
                }

                CustomerReferralFragment.this.recyclerView.u();
            }
        }, 3000L);
    }

    /**
     * A new page is requested only when no request is running, but the delayed t() call is
     * scheduled in either case.
     */
    @Override
    public void onLoadMore() {
        this.showLoading = false;
        if (this.isTaskFinished(this.loadTask)) {
            this.loadData(this.currentPage + 1, false);
        }

        Log.i("GZB", "上拉加载更多，，，，，，");
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 15; ++i) {
                    ;
                }

                CustomerReferralFragment.this.recyclerView.t();
            }
        }, 3000L);
    }

    /**
     * Caches each child view by resource id in a SparseArray, so every id is looked up with
     * findViewById only once per holder.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private View itemView;
        private SparseArray<View> views;

        public ItemViewHolder(Context context, View itemView, ViewGroup parent) {
            super(itemView);
            this.context = context;
            this.itemView = itemView;
            this.views = new SparseArray();
        }

        /**
         * The item layout is inflated against the parent without attaching it, as RecyclerView
         * requires.
         */
        public static CustomerReferralFragment.ItemViewHolder create(Context context, ViewGroup viewGroup, int layoutId) {
            View itemLayoutView = LayoutInflater.from(context).inflate(layoutId, viewGroup, false);
            CustomerReferralFragment.ItemViewHolder vh = new CustomerReferralFragment.ItemViewHolder(context, itemLayoutView, viewGroup);
            return vh;
        }

        // Looks up a child view once and caches it by id
        public <T extends View> T getView(int resId) {
            View view = (View) this.views.get(resId);
            if (view == null) {
                view = this.itemView.findViewById(resId);
                this.views.put(resId, view);
            }

            return (T) view;
        }
    }

    /**
     * Inner abstract adapter; each instance supplies bindItem. It keeps the list it is given by
     * reference rather than copying it.
     */
    public abstract class ReferralAdapter extends RecyclerView.Adapter {
        private List<DataNode> items;
        private Context context;
        protected int layoutId;

        public ReferralAdapter(List<DataNode> items, Context context, int layoutId) {
            this.context = context;
            this.items = items;
            this.layoutId = layoutId;
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return this.items == null ? 0 : this.items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createHolder only ever builds ItemViewHolder.
            this.bindPosition((CustomerReferralFragment.ItemViewHolder) holder, position);
        }

        public void bindPosition(CustomerReferralFragment.ItemViewHolder holder, int position) {
            DataNode item = (DataNode) this.items.get(position);
            this.bindItem(holder, item);
        }

        public abstract void bindItem(CustomerReferralFragment.ItemViewHolder holder, DataNode item);

        /**
         * Appends and redraws the whole list; null input is ignored.
         */
        public void addItems(List<DataNode> dataNodeList) {
            if (dataNodeList != null) {
                this.items.addAll(dataNodeList);
                this.notifyDataSetChanged();
            }

        }

        /**
         * Clears and refills the same list object, then redraws; null input leaves the rows
         * unchanged.
         */
        public void replaceItems(List<DataNode> dataNodeList) {
            if (dataNodeList != null) {
                this.items.clear();
                this.items.addAll(dataNodeList);
                this.notifyDataSetChanged();
            }

        }

        /**
         * viewType is ignored, so every row uses the one layoutId.
         */
        public CustomerReferralFragment.ItemViewHolder createHolder(ViewGroup parent, int viewType) {
            return CustomerReferralFragment.ItemViewHolder.create(this.context, parent, this.layoutId);
        }
    }
}
