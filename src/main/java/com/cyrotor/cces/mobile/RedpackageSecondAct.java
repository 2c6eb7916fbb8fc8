/*
 * Shows the draw history as a list loaded page by page from the GetDrawDetailByTime service, ten
 * rows per request. onCreate loads page 1 and installs a scroll listener. onScroll notes when the
 * last row is visible, and onScrollStateChanged starts the next page once scrolling goes idle,
 * unless a request is pending or every page has been fetched. Each successful page is added to
 * records, which the adapter shows, and pageIndex then moves on.
 */
package com.cyrotor.cces.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.constant.RedBagKeys;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.redbag.RedBagSecondAdapter;
import com.cyrotor.cces.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class RedpackageSecondAct extends BaseActivity implements
		android.view.View.OnClickListener {

	private ListView listView;
	private RedBagSecondAdapter adapter;
	private List<DataNode> records = new ArrayList<DataNode>();
	private List<DataNode> pageRecords = new ArrayList<DataNode>();
	private DataNode pageResult;
	private SafeTask pageTask;
	/**
	 * Set just before a request starts and cleared in onPostExecute, so scrolling cannot start a
	 * second request while one is pending.
	 */
	private boolean loading = false;
	/**
	 * 1-based index of the next page to request. It advances only after a successful page, so
	 * after a failure the next scroll asks for the same page again.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	/**
	 * Stays 0 until the first page returns; until then pageIndex 1 exceeds it, so no next page is
	 * loaded.
	 */
	private int totalPages;
	private LinearLayout backLayout;
	/**
	 * These flags are static, so they are shared by every instance and survive after the activity
	 * closes; once showNoMoreToast is false, the end-of-data toast is not shown again while the process
	 * lives.
	 */
	private static boolean scrolledToEnd = false;
	private static boolean showNoMoreToast = true;

	private void initViews() {
		listView = (ListView) findViewById(R.id.lv_redbag_four);
		backLayout = (LinearLayout) findViewById(R.id.ll_redpackage_four_back);
		backLayout.setOnClickListener(this);
		adapter = new RedBagSecondAdapter(this, records);
	}

	private void loadNextPage() {
		pageTask = new SafeTask(this) {

			public Result buildRequest(XmlBuilder... args) {
				DataNode json = new DataNode();
				json.putValue("PageSize", pageSize + "");
				json.putValue("PageIndex", pageIndex + "");
				json.putValue("EmpID", App.empID);

				XmlBuilder params = new XmlBuilder();
				params.put("strJson", json.toJsonString());
				params.put("strBaseItem", App.buildUserParams());
				return App.sessionManager.callService("GetDrawDetailByTime", params).toApiResult();
			}

			public void onResult(Result result) {
				if (result.isSuccess()) {
					
					pageResult = result.getObj();
					pageRecords = pageResult.getChildren(RedBagKeys.rows);
					records.addAll(pageRecords);
					
					// The page count is the total rounded up. Example: a total of 25 with pageSize
					// 10 is 2 remainder 5, giving 3 pages; a total of 20 gives exactly 2; a
					// missing total parses to 0 pages.
					int recodesCount = NumberUtils.parseIntOrZero(pageResult
							.getRawValue(RedBagKeys.total));
					if (recodesCount % pageSize == 0) {
						totalPages = recodesCount / pageSize;
					} else {
						totalPages = recodesCount / pageSize + 1;
					}

					// The adapter is attached to the list only after the first page arrives; later
					// pages pass the grown records list to updateItems.
					if(pageIndex==1){
						listView.setAdapter(adapter);
					}else{
						adapter.updateItems(RedpackageSecondAct.this, records);
	
					}
					pageIndex++;

					
				} else {
					result.show(context);
				}
			}

			@Override
			public Result doInBackground(XmlBuilder... params) {
				return buildRequest(params);
			}

			@Override
			public void onPostExecute(Result result) {
				// Cleared before onResult, so a failed request also allows another attempt.
				loading = false;
				onResult(result);
			}

		};
		loading = true;
		pageTask.execute(new XmlBuilder[0]);
	}

	public void onInitData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_redpackage_four_back:
			finish();
			break;
		}

	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			}

		};
	};

	private void setupScroll() {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// load the next page once scrolling stops at the end of the list
				if (scrolledToEnd && pageIndex <= totalPages) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loading) {
						loadNextPage();
					}
				} else if (pageIndex > 1 && pageIndex>totalPages&&showNoMoreToast) {
						Toast.makeText(App.getContext(), "没有更多数据了.....", Toast.LENGTH_SHORT).show();
						showNoMoreToast=false;
					}
				// Reset on every scroll state change, so only a scroll that reaches the end again
				// can trigger the next load.
				scrolledToEnd = false;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last adapter row is on screen.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					scrolledToEnd = true;
				}
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.redpackage_third);
		initViews();
		loadNextPage();
		onInitData();
		setupScroll();
	}

	@Override
	protected void onDestroy() {
		if (pageTask != null && !pageTask.canExecute()) {
			pageTask.cancel();
		}
		super.onDestroy();
	}

}
