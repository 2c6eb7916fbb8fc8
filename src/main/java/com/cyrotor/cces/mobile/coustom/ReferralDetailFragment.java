/*
 * Shows a customer's follow-up trace records in a list, fetched through the old agency API client,
 * with empty and error panels that offer a retry. onCreateView inflates the root layout.
 * onActivityCreated then adds the recycler and either rebinds data saved in the bundle or, when
 * the page is visible, reads the three query values from the arguments and quietly loads page 1.
 * The quiet path builds a new TraceAdapter in setCustomerData. The paged path (retry, refresh,
 * load-more, end of the enter animation) goes through onTracesLoaded and fillTraces, which reuse
 * that adapter. Every load first cancels the request held in loadTask.
 */
package com.cyrotor.cces.mobile.coustom;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The LoadingListener callbacks onRefresh and onLoadMore come from the XRecyclerView, which
 * initViews registers this fragment with.
 */
public class ReferralDetailFragment extends MobileBaseFragment  implements XRecyclerView.LoadingListener{
	private XRecyclerView recyclerView;
	/**
	 * The single request in flight; each loader cancels it before replacing it, and requestTraces
	 * hands it to the client.
	 */
	private HttpTask loadTask;
	private LinearLayout errorLayout;//数据异常的
	private LinearLayout emptyLayout;//数据为空的
	private NestedScrollView scrollView;
	//查询参数，用于获取列表数据
	private String  customId;
	private String  customCode;
	private String  action;
	private FrameLayout rootLayout;
	private FrameLayout pulldownMenuLayout;

	/**
	 * 翻页索引，当前第几页数据已加载。
	 */
	protected int pageIndex,totalCount;

	private boolean pendingLoad;


	private List<DataNode> traceList = new ArrayList<>();
	/**
	 * Name/Value pairs from CustomerSourceList; row binding reads this field at bind time to turn
	 * a row's source code into a displayed name.
	 */
	List<DataNode> sourceList=new ArrayList<DataNode>();//用来标示来源
	protected boolean dataLoaded=false;
	/**
	 * Starts true and is only ever set to false, by onRefresh and onLoadMore; after that, loads
	 * run without the progress message.
	 */
	private boolean showLoading = true;//是否显示“正在加载提示”。

	/**
	 * 创建 ReferralDetailFragment 的单个实例。
	 * @return ReferralDetailFragment 实例。
	 */
	public static ReferralDetailFragment newInstance(String customId, String customCode,String action) {
		// The argument keys must match those read back in onVisibleChanged and setUserVisibleHint.
		ReferralDetailFragment fragment = new ReferralDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString("CustomId", customId);
		bundle.putString("CustomCode", customCode);
		bundle.putString("action", action);
		fragment.setArguments(bundle);
		return fragment;
	}
	/**
	 * 设置客户状态图标
	 * @param status
	 */
	private void setStatusIcon(ImageView imageView,String status){
		// Only the codes "0" to "6" set an icon; any other value leaves the ImageView as it was.
		switch (status){
			case "0":  //待定
				imageView.setImageResource(R.drawable.custom_detail_custom_daiding);
				break;
			case "1" : //来电
				imageView.setImageResource(R.drawable.custom_detail_custom_callfrom);
				break;
			case "2" : //到访
				imageView.setImageResource(R.drawable.custom_detail_custom_to_visit);
				break;
			case "3" : //订阅
				imageView.setImageResource(R.drawable.custom_detaiol_custom_subscribed);
				break;
			case "4" : //认购
				imageView.setImageResource(R.drawable.custom_detail_custom_rengou);
				break;
			case "5" : //签约
				imageView.setImageResource(R.drawable.custom_detail_custom_contract);
				break;
			case "6" : //放款
				imageView.setImageResource(R.drawable.custom_detail_custom_fangkuan);
				break;
		}

	}
	/**
	 * 取消正在进行的任务。
	 * @param loadingTask  要取消的任务
	 */
	private void cancelTask(HttpTask loadingTask) {
		// A null or idle task is left alone, so this can be called before any load has started.
		if (loadingTask != null && !loadingTask.isIdle()) {
			loadingTask.cancel();
		}
	}
	/**
	 * 加载指定页的数据。
	 * @param pageNo 要加载的页索引。
	 * @param reset 重置数据重新加载或追加更多的数据加载。
	 */
	private void loadTraces(final int pageNo, final boolean reset) {
		// Ends any earlier request before this one replaces it in loadTask.
		cancelTask(loadTask);
		loadTask = new HttpTask(context) {
			@Override
			public ApiResult doInBackground2(Void... voids) {
				return requestTraces(pageNo, reset);
			}

			@Override
			public void onResult(ApiResult result) {
				// A null result is ignored here, so neither the list nor the status panels change.
				if (result != null) {
					if (result.isSuccess()) {
						hideStatusViews();
						onTracesLoaded(pageNo, reset, result);
					}else{
						//如果是刷新加载失败
						result.showError(context);
						// Only a failed reset load swaps in the error panel; a failed load-more
						// keeps the rows already shown. In both cases finishRefresh runs.
						if (reset) {
							onNoData();
							showStatus(STATUS_ERROR);
						}
						finishRefresh();
					}
				}
			}
		};
		if (showLoading) loadTask.showMessage("正在加载数据......");
		loadTask.execute();
	}
	/**
	 * 检查任务是否已完成。
	 * @param loadingTask 后台任务。
	 * @return 任务为空或已加载完成，返回true；否则，返回false。
	 */
	private boolean isTaskFinished(HttpTask loadingTask) {
		return loadingTask == null || loadingTask.isIdle();
	}
	/**
	 * 加载客户详情数据。
	 */
	private void loadTracesQuietly(final int pageNo, final boolean reset) {
		// Ignores paging: success rebuilds the adapter through setCustomerData, which also saves
		// the data in the bundle, and a null result shows the empty panel.
		cancelTask(loadTask);
		loadTask = new HttpTask(context) {
			@Override
			public ApiResult doInBackground2(Void... voids) {
				return requestTraces(pageNo, reset);
			}
			@Override
			public void onResult(ApiResult result) {
				if (result == null) {
					recyclerView.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
				} else if (result.isSuccess()) {
					setCustomerData(result.getData());
				} else {
					result.showError(context);
				}
			}
		};
		if (showLoading) loadTask.showMessage("正在加载数据......");
		loadTask.execute();
	}
	private boolean hasBundleData(){
		// True once setCustomerData has stored customer data, which decides between rebinding and
		// requesting.
		return bundle.hasExtra();
	}

	private void initViews() {
		// The recycler is built once and inserted at index 0, so the FrameLayout draws the
		// layout's own panels over it.
		if(recyclerView == null){
			recyclerView = new XRecyclerView(context);
			rootLayout.addView(recyclerView,0);
			LinearLayoutManager layoutManager = new LinearLayoutManager(context);
			layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setBackgroundColor(Color.parseColor("#e3e3e3"));
			//关闭上下拉功能
			recyclerView.setLoadingListener(this);
			// Load-more starts disabled; onTracesLoaded turns it on while rows remain.
			recyclerView.setLoadingMoreEnabled(false);
			recyclerView.t();
			recyclerView.setPullRefreshEnabled(false);
		}
		emptyLayout = (LinearLayout) this.findViewById(R.id.list_layout_null);
		errorLayout = (LinearLayout) this.findViewById(R.id.list_layout_error);
		pulldownMenuLayout = (FrameLayout) this.findViewById(R.id.pulldownmenu);
	}

	private void hideStatusViews() {
		// isShown is also false when a parent is hidden, and then the visibility is left
		// unchanged.
		if (errorLayout.isShown()) {
			errorLayout.setVisibility(View.GONE);
		}
		if (emptyLayout.isShown()) {
			emptyLayout.setVisibility(View.GONE);
		}
	}
	/**
	 * 加载跟进信息流程列表。
	 * @param pageNo 要加载的页索引。
	 * @param reset 重置数据重新加载或追加更多的数据加载。
	 * @return Api 操作结果。
	 */
	protected ApiResult requestTraces(int pageNo, boolean reset) {
		// The reset flag is not used; only pageNo reaches the request, as a string, so page 2 is
		// sent as index "2".
		DataNode criteria = new DataNode();
		criteria.putValue("CustomerID",customId);
		criteria.putValue("Action",action);
		criteria.putValue("CustomerCode",customCode);

		DataNode options = new DataNode();
		options.putValue("index", "" + pageNo);
		// loadTask here is the task loadTraces has just stored, which is the one running this
		// request.
		return  App.oldBagencyClient.getCustomerOtherInfo(loadTask, criteria, options);
	}
	public void reloadFirstPage() {
		// Uses the paged path, so the result goes through onTracesLoaded and fillTraces.
		pageIndex=1;
		loadTraces(pageIndex, true);
	}
	protected void showStatus(int status) {
		// The list becomes invisible rather than gone, so it keeps its space behind the panel.
		recyclerView.setVisibility(View.INVISIBLE);
		if (status == STATUS_NETWORK_INVALID) {
			emptyLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
			// Each status shows a retry button that reloads from page 1 through reloadFirstPage.
			errorLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					reloadFirstPage();
				}
			});
		} else if (status == STATUS_ERROR) {
			emptyLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
			errorLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					reloadFirstPage();
				}
			});
		} else {
			// Any other status, including STATUS_EMPTY, shows the empty panel.
			errorLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			emptyLayout.findViewById(R.id.list_layout_btn).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					reloadFirstPage();
				}
			});
		}
	}
	public void scrollTo(int totalCount, int pageIndex, int pageSize) {
		// Rows loaded so far: with a page size of 20 and page 3, that is 60, passed with
		// totalCount to the recycler.
		int totalHeight = pageSize * pageIndex;
		recyclerView.h(totalCount,totalHeight);
	}
	/**
	 * 数据加载完成后事件
	 * @param pageIndex - 要加载的页索引。
	 * @param reset - 重置数据重新加载或追加更多的数据加载。
	 * @param result - 包含请求的跟进流程对象。
	 */
	protected void onTracesLoaded(int pageIndex, boolean reset, ApiResult result) {
		// Total row count comes from the page's Rows value.
		totalCount = NumberUtils.parseIntOrZero(result.getPage().getRawValue("Rows"));
		int pageSize = Helpers.QueryBuilder.getPageSize();
		scrollTo(totalCount, pageIndex, pageSize);
		//判断是否可加载更多。
		if (totalCount > (pageIndex * pageSize)){
			recyclerView.setLoadingMoreEnabled(true);
		}else{
			recyclerView.setLoadingMoreEnabled(false);
			if (totalCount == 0) {
				onNoData();
				showStatus(STATUS_EMPTY);
				return;
			}
		}
		List<DataNode> traces = result.getData().getChild("content").getChildren("CustomerTrace");
		fillTraces(traces, reset);
		// The loaded page index is stored, so onLoadMore asks for pageIndex + 1 from that stored
		// value.
		this.pageIndex = pageIndex;
	}
	private static final int STATUS_NETWORK_INVALID = 1;
	private static final int STATUS_ERROR=-1;
	private static final int STATUS_EMPTY = 0;
	/**
	 * An empty hook run before the empty or error panel is shown; subclasses may override it.
	 */
	protected void onNoData() {
	};
	public void setCustomerData(DataNode customerData) {
		// Saving the data here lets onActivityCreated rebind it after the view is recreated,
		// without a request.
		bundle.setExtra(customerData);
		traceList=customerData.getChild("content").getChildren("CustomerTrace");
		sourceList=customerData.getChild("content").getChildren("CustomerSourceList");
		// Missing or empty traces show the scroll view with the empty panel instead of the list.
		if(traceList == null || traceList.size() == 0){
			emptyLayout.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
		}else{
			scrollView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
			// A new adapter is made on each call and wraps traceList itself, so later addTraces
			// and replaceTraces change that list.
			recyclerView.setAdapter(new TraceAdapter(traceList,context, R.layout.coustom_detail_trace__item) {
				@Override
				public void bindTrace(TraceViewHolder holder,DataNode item) {
					((TextView)holder.findView(R.id.inner_visit_count)).setText(item.getRawValue("VisitCount"));
					((TextView)holder.findView(R.id.inner_follow_count)).setText(item.getRawValue("FollowCount"));
					((TextView)holder.findView(R.id.inner_property_name)).setText(item.getRawValue("EstateNameTo"));
					((TextView)holder.findView(R.id.inner_cust_time)).setText(item.getRawValue("AddDates"));
					ImageView imageStatus=((ImageView)holder.findView(R.id.inner_status_img));
					// The status code is trimmed before it is matched against the icon codes.
					String customerClass=item.getValueOrEmpty("CustomerClassTo").trim();
					setStatusIcon(imageStatus,customerClass);
					((TextView)holder.findView(R.id.inner_from_type)).setText("");
					// Shows the Name of the first source whose Value equals the row's
					// CustomerSourceTo; an empty value on either side never matches, so the text
					// cleared above stays blank.
					for(int i=0;i<sourceList.size();i++){
						DataNode dataNode= sourceList.get(i);
						String value=dataNode.getRawValue("Value");
						//这是第几条数据的客源
						String CustomerSourceTo=item.getRawValue("CustomerSourceTo");
						if((!TextUtils.isEmpty(value))&&(!TextUtils.isEmpty(CustomerSourceTo))&&(value.equals(CustomerSourceTo))){
							((TextView)holder.findView(R.id.inner_from_type)).setText(dataNode.getRawValue("Name"));
							break;
						}
					}
				}
			});
		}
	}
	/**
	 * 填充得到的数据结果。
	 */
	public void fillTraces(List<DataNode> traces, boolean reset) {
		// A null or empty page leaves the list as it is.
		if (traces != null && traces.size() > 0){
			if(!recyclerView.isShown()) recyclerView.setVisibility(View.VISIBLE);
			TraceAdapter adapter = null;
			// Reuses the adapter that setCustomerData installed; this path adds no adapter of its
			// own.
			if (recyclerView.getAdapter() instanceof TraceAdapter) {
				adapter = (TraceAdapter) recyclerView.getAdapter();
			}
			// A reset replaces the rows and otherwise appends them; both cases scroll back to the
			// top.
			if (reset) {
				adapter.replaceTraces(traces);
				recyclerView.scrollToPosition(0);
			} else {
				adapter.addTraces(traces);
				recyclerView.scrollToPosition(0);
			}
		}
	}



	public void onVisibleChanged(boolean visible){
		// When visible, the query values are read from the arguments and page 1 is loaded quietly;
		// when hidden, only pendingLoad is set.
		if(visible) {
			dataLoaded = true;
			if (getArguments()!=null){
				customId=getArguments().getString("CustomId");
				customCode=getArguments().getString("CustomCode");
				action=getArguments().getString("action");
			}
			loadFirstPage();
		}else{
			pendingLoad=true;
		}
	}
	public void loadFirstPage(){
		pageIndex =1;
		loadTracesQuietly(pageIndex, true);
	}

	public void logAppBarState(int state)
	{
		Log.i("GZB", "appbar的状态改变为。。。" + state);
	}

	public void finishRefresh() {
		recyclerView.u();
		recyclerView.s();
	}

	public void onActivityCreated(int type, Bundle savedInstanceState)
	{
		super.onActivityCreated(type,savedInstanceState);
		Log.i("GZB", "onActivityCreated的B执行了。。。");
		if (ifCreateView()) {}
		// initViews has to run before setCustomerData, which uses emptyLayout and recyclerView.
		initViews();
		// When data survived in the bundle it is rebound at once, without a request; a page
		// already visible without it (made for the tab just tapped) loads it now.
		if(hasBundleData()){
			setCustomerData(bundle.getExtra());
		}else if(getUserVisibleHint()){
			onVisibleChanged(true);
		}
	}
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("GZB", "onCreate的B执行了。。。");
		if(getArguments()!=null ){
		}
	}

	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		Log.i("GZB", "nCreateView的B执行了。。。");
		// Inflated with no parent; the scroll view is taken from it, and initViews later adds the
		// recycler to it.
		rootLayout = (FrameLayout)inflater.inflate(R.layout.coustom_detail_info_other, null);
		scrollView= (NestedScrollView) rootLayout.findViewById(R.id.nestedscrollview);
		return rootLayout;
	}
	public void onDestroy()
	{
		super.onDestroy();
	}
	public void onEnterAnimationEnd(){
		super.onEnterAnimationEnd();
		// After the enter animation, page 1 is loaded again through the paged path, even if it is
		// already shown.
		reloadFirstPage();
	}
	public void onResume()
	{
		super.onResume();
	}
	public void onStop()
	{
		try
		{
			super.onStop();
			Log.i("GZB", "FragmentB的onStop方法执行。。。");
			// Stopping cancels the load in flight; any exception thrown while stopping is
			// swallowed.
			cancelTask(loadTask);
		}
		catch (Exception e)
		{
		}
	}
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// Before its view exists the page cannot load; onActivityCreated does it then.
		if (isVisibleToUser && getView() != null)
		{
			Log.i("GZB", "setUserVisibleHint在执行，，，，" + isVisibleToUser);
			Log.i("GZB", "FragmentB进行首次数据的加载");
			// Skipped when the bundle already holds data, so returning to the tab does not fetch
			// again.
			if (!hasBundleData())
			{
				dataLoaded = true;
				if (getArguments()!=null ){
					customId=getArguments().getString("CustomId");
					customCode=getArguments().getString("CustomCode");
					action=getArguments().getString("action");
				}
				loadFirstPage();
			}
		}
	}
	@Override
	public void onRefresh() {
		// Refresh reloads page 1 without the progress message.
		showLoading = false;
		pageIndex =1;
		loadTraces(pageIndex, true);
		Log.i("GZB", "下拉刷新中。。。。。");
	}
	@Override
	public void onLoadMore() {
		// From here on, loads show no progress message.
		showLoading = false;
		//防止重复加载数据
		if (isTaskFinished(loadTask))
			loadTraces(pageIndex+1, false);
		Log.i("GZB", "上拉加载更多，，，，，，");
	}
	/**
	 * Holds a row view and caches its child views by id.
	 */
	public static class TraceViewHolder extends RecyclerView.ViewHolder {
		private Context context;
		private View itemView;
		private SparseArray<View> views;

		public TraceViewHolder(Context context, View itemView, ViewGroup parent) {
			super(itemView);
			this.context = context;
			this.itemView = itemView;
			views = new SparseArray<View>();
		}

		public static TraceViewHolder create(Context context, ViewGroup parent, int itemLayoutId) {
			View  itemView = LayoutInflater.from(context).inflate(itemLayoutId, parent, false);
			return new TraceViewHolder(context, itemView, parent);
		}

		@SuppressWarnings("unchecked")
		public <T extends View> T findView(int viewId) {
			// The first lookup for an id searches itemView and caches the result. The cast is
			// unchecked, so the caller's type must match the view.
			View view = views.get(viewId);   //先从缓存中拿
			if (view == null) {
				view = itemView.findViewById(viewId);
				views.put(viewId, view);
			}
			return (T) view;
		}
	}


	/**
	 * An inner adapter over a list it does not copy; each subclass supplies bindTrace to fill one
	 * row.
	 */
	public abstract class TraceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private Context context;

		private List<DataNode> traces;

		protected int itemLayoutId;

		public TraceAdapter(List<DataNode> traces,Context context, int itemLayoutId) {
			this.context = context;
			this.traces = traces;
			this.itemLayoutId = itemLayoutId;
		}

		@Override
		public int getItemCount() {
			// A null list counts as zero rows.
			return (traces == null ? 0 : traces.size());
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The cast holds because createItemHolder only returns TraceViewHolder.
			onBindItem((TraceViewHolder) holder, position);
		}

		public void onBindItem(TraceViewHolder holder, int index) {
			bindTrace(holder, traces.get(index));
		}

		public abstract void bindTrace(TraceViewHolder holder,DataNode item);


		/**
		 * A null list is ignored; otherwise notifyDataSetChanged rebinds every row.
		 */
		public void addTraces(List<DataNode> traces) {
			if (traces != null) {
				this.traces.addAll(traces);
				notifyDataSetChanged();
			}
		}

		/**
		 * Clears and refills the same list object, so the caller's list keeps sharing it.
		 */
		public void replaceTraces(List<DataNode> traces) {
			if (traces != null) {
				this.traces.clear();
				this.traces.addAll(traces);
				notifyDataSetChanged();
			}
		}

		public TraceViewHolder createItemHolder(ViewGroup parent, int viewType) {
			// viewType is ignored; every row uses the single itemLayoutId.
			return TraceViewHolder.create(context, parent, itemLayoutId);
		}
	}


}
