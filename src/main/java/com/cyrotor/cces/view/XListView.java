package com.cyrotor.cces.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that refreshes when pulled down from its top and loads the next page when scrolled to its
 * end (or when its footer is tapped). The header tells the refresh state and time, the footer how
 * many rows are loaded.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** Told when the list wants its first page again or its next page. */
	public interface XListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * An adapter told when the list starts showing it, and when a fling pauses and resumes its work
	 * (e.g. loading pictures).
	 */
	public interface AdapterListener {
		public void onStart();

		public void onPause();

		public void onResume();
	}

	private static final int PULL_DISTANCE_DP = 60;

	private TextView headerView;
	private TextView footerView;
	private XListViewListener listener;
	private AdapterListener adapterListener;
	private boolean pullRefreshEnabled = true;
	private boolean pullLoadEnabled;
	private boolean refreshing;
	private boolean loading;
	private float downY = -1;
	private String refreshTime;
	private String countText = "";

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		headerView = new TextView(context);
		headerView.setGravity(Gravity.CENTER);
		headerView.setTextColor(Color.GRAY);
		headerView.setPadding(pad, pad, pad, pad);
		headerView.setVisibility(View.GONE);
		addHeaderView(headerView, null, false);

		footerView = new TextView(context);
		footerView.setGravity(Gravity.CENTER);
		footerView.setTextColor(Color.GRAY);
		footerView.setPadding(pad, pad, pad, pad);
		footerView.setVisibility(View.GONE);
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(footerView, null, false);
		super.setOnScrollListener(this);
	}

	public void setXListViewListener(XListViewListener listener) {
		this.listener = listener;
	}

	public void setMyListener(AdapterListener adapterListener) {
		this.adapterListener = adapterListener;
		if (adapterListener != null && getWindowToken() != null) adapterListener.onStart();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (adapterListener != null) adapterListener.onStart();
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnabled = enable;
		if (!enable) headerView.setVisibility(View.GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnabled = enable;
		updateFooter();
	}

	public void setRefreshTime(String time) {
		refreshTime = time;
		if (!refreshing) updateHeader("下拉刷新");
	}

	/** Shows the refresh state and asks the listener for the first page. */
	public void startRefresh() {
		if (refreshing) return;
		refreshing = true;
		updateHeader("正在刷新...");
		headerView.setVisibility(View.VISIBLE);
		if (listener != null) listener.onRefresh();
	}

	public void stopRefresh() {
		refreshing = false;
		headerView.setVisibility(View.GONE);
		updateHeader("下拉刷新");
	}

	public void stopLoadMore() {
		loading = false;
		updateFooter();
	}

	/** total rows, of which pages 1..pageIndex of pageSize rows are loaded. */
	public void setPageInfo(int total, int pageIndex, int pageSize) {
		updateCount(total, Math.min(total, pageIndex * pageSize));
	}

	/** total rows, of which size are shown. */
	public void updateCount(int total, int size) {
		countText = total > 0 ? " (" + size + "/" + total + ")" : "";
		updateFooter();
	}

	/** The adapter got the next page. */
	public void onItemsAppended() {
		stopLoadMore();
	}

	/** The adapter's rows were replaced by a first page. */
	public void onItemsReset() {
		stopRefresh();
		stopLoadMore();
		setSelection(0);
	}

	private void updateHeader(String state) {
		headerView.setText(refreshTime == null ? state : state + "\n最后更新：" + refreshTime);
	}

	private void updateFooter() {
		if (!pullLoadEnabled && countText.length() == 0) {
			footerView.setVisibility(View.GONE);
			return;
		}
		footerView.setVisibility(View.VISIBLE);
		if (loading) footerView.setText("正在加载..." + countText);
		else if (pullLoadEnabled) footerView.setText("加载更多" + countText);
		else footerView.setText("已全部加载" + countText);
	}

	private void loadMore() {
		if (!pullLoadEnabled || loading || refreshing) return;
		loading = true;
		updateFooter();
		if (listener != null) listener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (downY < 0) downY = ev.getRawY();
				if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0 && ev.getRawY() - downY > 0) {
					headerView.setVisibility(View.VISIBLE);
					updateHeader(isPulledEnough(ev) ? "松开刷新" : "下拉刷新");
				}
				break;
			default:
				if (pullRefreshEnabled && !refreshing && downY >= 0 && getFirstVisiblePosition() == 0) {
					if (isPulledEnough(ev)) {
						startRefresh();
					} else {
						headerView.setVisibility(View.GONE);
					}
				}
				downY = -1;
				break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isPulledEnough(MotionEvent ev) {
		return ev.getRawY() - downY > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (adapterListener != null) {
			if (scrollState == SCROLL_STATE_FLING) adapterListener.onPause();
			else if (scrollState == SCROLL_STATE_IDLE) adapterListener.onResume();
		}
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
