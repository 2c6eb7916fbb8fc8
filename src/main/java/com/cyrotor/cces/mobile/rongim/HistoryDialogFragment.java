/*
 * Shows a group's message history in a translucent dialog as a paged pull-to-refresh list.
 * showHistory stores the group ID and message type as arguments. onActivityCreated reads them,
 * builds the list, fades in the background and asks the list to start refreshing. onRefresh loads
 * page 1 and onLoadMore loads the next page, both through loadMessages. Its background task hands
 * a successful result to onMessagesLoaded, which fills the adapter and records the page. The
 * fragment is also the row factory: each row puts the current employee's messages on the right and
 * everyone else's on the left.
 */
package com.cyrotor.cces.mobile.rongim;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvafen.image.ImageLoader;
import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.XListView;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ListAdapter2;
import com.alvafen.task.ApiAsyncTask;
import com.cyrotor.cces.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史消息弹出框
 *
 */
public class HistoryDialogFragment extends DialogFragment implements View.OnClickListener,XListView.XListViewListener, ListAdapter2.ViewFactory<DataNode>{

    /**
     * Kept so that onDestroyView can detach the inflated layout once the fade-out has run.
     */
    private View rootView;
    private XListView listView;
    private View dialogBg;
    private View listLayout;
    private HistoryMessageAdapter adapter;
    private ImageLoader imageLoader;
    private String groupId;
    private String msgType;

	/** 当前页码 */
	protected int page;
	/** 上下文 */
	protected Context context;
	/** 加载任务 */
	private ApiAsyncTask loadTask;
	/** 加载中 */
	private boolean loading;


    /**
     * The framework re-creates fragments through this no-argument constructor, so all state must
     * come from the arguments.
     */
    public HistoryDialogFragment() {
    }

    /**
     * groupId and msgType go into the arguments, so the fragment that the framework re-creates
     * from state loads the same group.
     */
    public HistoryDialogFragment(String groupId, String msgType) {
        Bundle args = new Bundle();
        args.putString("GroupID", groupId);
        args.putString("MsgType", msgType);
        setArguments(args);
    }

    /**
     * The tag is the simple class name, and the user can cancel the dialog.
     */
    public static void showHistory(FragmentManager fm, String groupId, String msgType) {
        HistoryDialogFragment dialog = new HistoryDialogFragment(groupId, msgType);
        dialog.setCancelable(true);
        dialog.show(fm, HistoryDialogFragment.class.getSimpleName());
    }

    /**
     * getView() is only non-null after onCreateView, so this runs from onActivityCreated. The
     * adapter starts with no records until the first load fills it.
     */
    private void initViews() {
        listView = (XListView) getView().findViewById(R.id.mlistview);
        dialogBg = getView().findViewById(R.id.dialog_bg);
        listLayout = getView().findViewById(R.id.layout_listview);
        dialogBg.setOnClickListener(this);
        listView.setDividerHeight(0);
        adapter = new HistoryMessageAdapter(context, null,this);
        listView.setXListViewListener(this);
        listView.setAdapter(adapter);
    }

    private Animation createFadeInAnimation() {
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(250);
        return anim;
    }

    /**
     * The fade-out keeps its end state so the background stays hidden until onDestroyView removes
     * the root 250 ms later, the same length as the animation.
     */
    private Animation createFadeOutAnimation() {
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(250);
        anim.setFillAfter(true);
        return anim;
    }


	@Override
	public View createView(Context context, int index, LayoutInflater inflater, DataNode data) {
		return inflater.inflate(R.layout.rongim_item_history_dialog, null);
	}

	@Override
	public View bindView(Context context, int index, View view, DataNode data) {

		// Both branches set the visibility of both halves, because a recycled row may still show
		// the other side from its previous message.
		if(data.getRawValue("SendUserID").equals(App.empID)){
            ((TextView) view.findViewById(R.id.inner_uname2)).setText(data.getRawValue("SendUserName"));
            ((TextView)view.findViewById(R.id.inner_time2)).setText(data.getRawValue("SendTime"));
            ((TextView) view.findViewById(R.id.inner_desc2)).setText(data.getRawValue("MsgContent"));
			imageLoader.displayImage(data.getRawValue("SendUserHeadUrl"), (ImageView) view.findViewById(R.id.inner_header2), R.drawable.rc_ic_def_coversation_portrait);
            view.findViewById(R.id.layout_left).setVisibility(View.GONE);
            view.findViewById(R.id.layout_right).setVisibility(View.VISIBLE);
		}else{
            ((TextView)view.findViewById(R.id.inner_uname)).setText(data.getRawValue("SendUserName"));
            ((TextView)view.findViewById(R.id.inner_time)).setText(data.getRawValue("SendTime"));
            ((TextView)view.findViewById(R.id.inner_desc)).setText(data.getRawValue("MsgContent"));
			imageLoader.displayImage(data.getRawValue("SendUserHeadUrl"), (ImageView) view.findViewById(R.id.inner_header), R.drawable.rc_ic_def_coversation_portrait);
            view.findViewById(R.id.layout_right).setVisibility(View.GONE);
            view.findViewById(R.id.layout_left).setVisibility(View.VISIBLE);
		}

		return view;
	}


	/**
	 * Adds nothing to ListAdapter2; the fragment, passed as the ViewFactory, builds and binds the
	 * rows.
	 */
	private static class HistoryMessageAdapter extends ListAdapter2<DataNode> {
		public HistoryMessageAdapter(Context context, List<DataNode> records, ViewFactory<DataNode> viewFactory){
			super(context, records, viewFactory);
		}

	}

    @Override
    public void onRefresh() {
        // A refresh always restarts at page 1 and replaces the list.
        page = 1;
        loadMessages(page, true);
        loading = false;
    }


	/**
	 * 设置当前ListView的位置。
	 *
	 * @param total 总数量。
	 * @param size 当前大小。
	 */
	public void setListPosition(int total, int size) {
		// Passes the server's total row count and the number of rows the list will hold to
		// XListView.
		listView.updateCount(total, size);
	}


    /**
     * 加载消息
     *
     * @param page 页码。
     * @param refresh 是否刷新列表。
     */
    public void loadMessages(int page, boolean refresh) {
		// Only one request is in flight at a time, so a refresh cancels a pending load-more and a
		// load-more cancels a pending refresh.
		cancelTask(loadTask);

		loadTask = new ApiAsyncTask(context) {

			@Override
			public Result runInBackground(Void... params) {
				// SearchFieldHelper builds the paging parameters from the page number, and the
				// search record filters by group and message type.
				DataNode pageInfo = SearchFieldHelper.pageParams(page);
				DataNode paganationSearchRecord = new DataNode();
				paganationSearchRecord.putValue("GroupID", groupId);
				paganationSearchRecord.putValue("MsgType", msgType);
				return App.bagencyManager.getMsgGroup(this, pageInfo, paganationSearchRecord);
			}

			@Override
			public void onResult(Result result) {
				// On failure the page field is not advanced, so the next load-more asks for the
				// same page again.
				if (result.isOk()) {
					onMessagesLoaded(page, refresh, result);
				} else {
					stopRefreshing();
					result.handleError(context);
				}
			}
		};
		loadTask.execute();
	}


    /**
     * 消息加载完成，填充列表。
     *
     * @param page 页码。
     * @param refresh 是否刷新列表。
     * @param result 加载结果。
     */
    public void onMessagesLoaded(int page, boolean refresh, Result result) {
		stopRefreshing();

		// The total comes from the result's page info "Rows" and is parsed with parseIntOrZero.
		final String dataCountStr = result.getPage().getRawValue("Rows");
		int dataCount = NumberUtils.parseIntOrZero(dataCountStr);

		List<DataNode> records = result.getContentData().getChildren("MsgInfoList");
        // 如果为空，添加一个List
        if (records == null) {
            records = new ArrayList<>();
        }
		// For a refresh, size is the new page alone; when appending, 20 rows already shown plus 20
		// received gives 40.
		final int size;
		if(refresh) {
			size = records.size();
		}else{
			size = adapter.getCount() + records.size();
		}
		setListPosition(dataCount, size);

		// Load-more stays enabled only while rows remain. With Rows=45 and size 40 it is enabled;
		// after the next 5 arrive, size 45 disables it. A total of 0 disables it whatever was
		// received.
		if (dataCount == 0) {
			listView.setPullLoadEnable(false);
		} else if (size < dataCount) {
			listView.setPullLoadEnable(true);
		}else{
			listView.setPullLoadEnable(false);
		}

        // The page is recorded only after a successful load, which is what onLoadMore adds 1 to.
        this.page = page;
        if (refresh) {
            adapter.setItems(records);
            listView.onItemsReset();
            if(records.size()==0)
                DialogUtils.showToast(context, "暂无数据");
        } else {
            adapter.addItems(records);
            listView.onItemsAppended();
        }
    }

	/**
	 * A null or idle task is left alone.
	 */
	public void cancelTask(ApiAsyncTask task) {
		if (task != null && !task.isIdle()) {
			task.cancel();
		}
	}

    /**
     * Makes the list visible and starts its refresh; when rows already exist it first scrolls back
     * to the top.
     */
    protected void refreshList(boolean mayShowToast) {
		if (mayShowToast) {
			DialogUtils.showToast(context, "正在刷新数据！");
		}

		if (!listView.isShown()) {
			listView.setVisibility(View.VISIBLE);
		}

		if (listView.getVisibility() == View.VISIBLE) {
			if (adapter.getCount() > 0) {
				listView.setSelection(0);
				listView.startRefresh();
			} else {
				listView.startRefresh();
			}
		}
	}

	@Override
	public void onLoadMore() {
		// Requests the page after the last one loaded successfully and appends its rows.
		loadMessages(page + 1, false);
	}

	protected void loadFirstPage() {
		refreshList(false);
	}

	/**
	 * Ends both the header and footer indicators, because this is called after either kind of
	 * load, and stamps the current time as the refresh time.
	 */
	public void stopRefreshing() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateUtils.currentDateTime());
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters here: the context and arguments must be set before initViews, which builds
        // the adapter with the context, and before loadFirstPage, whose task reads groupId and
        // msgType.
        super.onActivityCreated(savedInstanceState);
		context = getActivity();
		groupId = getArguments().getString("GroupID");
		msgType = getArguments().getString("MsgType");
        imageLoader = new ImageLoader(context);
        initViews();
        dialogBg.startAnimation(createFadeInAnimation());
        loadFirstPage();
    }

    @Override
    public void onClick(View v) {
        // The only view registered for clicks is the background, so tapping outside the list
        // dismisses the dialog.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.rongim_history_dialog, container);
        return rootView;
    }

    @Override
    public void onDestroy() {
		// Cancels any running request so that its result does not reach views that have been
		// destroyed.
		ApiAsyncTask.cancelIfRunning(loadTask);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The fade-out starts, and 250 ms later, matching its duration, the root is removed from
        // its parent if it still has one.
        dialogBg.startAnimation(createFadeOutAnimation());
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    parent.removeView(rootView);
                }
            }
        }, 250);
        super.onDestroyView();
    }
}
