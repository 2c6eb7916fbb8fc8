/*
 * Builds a user feedback form from field definitions fetched from the server and submits what the
 * user enters. onActivityCreated starts loadFields only while no fields are held and then calls
 * renderFields. That first render does nothing until the load callback stores the fields and
 * renders again. Each render adds one row per field through a new FeedbackAdapter, whose
 * onRecordAttached validates and collects the values for submitForm.
 */
package com.cyrotor.bagency.fragment;

import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.form.FormAdapter;
import com.cyrotor.bagency.form.FormRow;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 用户反馈
 */
public class FeedbackFragment extends BaseFragment {
	private LinearLayout container;
	private List<DataNode> fields;
	private ApiAsyncTask loadTask;
	private FeedbackAdapter adapter;
	private ApiAsyncTask submitTask;

	/**
	 * Shared by every row; its margins are set in onActivityCreated before renderFields uses it.
	 * The top margin of 40 is raw pixels, while the side margins are 20dp converted to pixels.
	 */
	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	@Override
	public boolean hasTitleBar() {
		return true;
	}

	@Override
	public void onActivityCreated(int savedState, HashMap<String, Object> savedInstanceState) {
		super.onActivityCreated(savedState, savedInstanceState);
		if (ifCreateView()) {
			setTitle("用户反馈");
			setTitleLeftBtn(R.drawable.mo_btn_back);
			initContainer();
		}

		if (fields == null) {
			loadFields();
		}

		int dp_20 = ScreenUtil.dpToPx(20);
		layoutParams.leftMargin = dp_20;
		layoutParams.rightMargin = dp_20;
		layoutParams.topMargin = 40;

		renderFields();
	}

	@Override
	public void onDestroy() {
		removeTask(submitTask);
		removeTask(loadTask);
		super.onDestroy();
	}

	private void initContainer() {
		container = addLinearLayoutParent(true);
	}

	private void submitForm(DataNode form) {
		submitTask = new ApiAsyncTask(context) {
			@Override
			public Result runInBackground(Void... params) {
				return App.bagencyManager.saveUserFeed(this, form);
			}

			@Override
			public void onResult(Result result) {
				if (result.isOk()) {
					// RtnMsg from the response data is shown as the success text, then back()
					// leaves the page.
					Toast.makeText(context, result.getData().getRawValue("RtnMsg"), Toast.LENGTH_LONG).show();
					back();
				} else {
					result.handleError(context);
				}
			}
		};
		submitTask.showDialog("正在提交中。。。。。");
		submitTask.execute();
	}

	private void loadFields() {
		loadTask = new ApiAsyncTask(context) {
			@Override
			public Result runInBackground(Void... params) {
				return App.bagencyManager.getUserFeedForm(loadTask);
			}

			@Override
			public void onResult(Result result) {
				if (result.isOk()) {
					fields = result.getContentData().getChildren("Fields");
					if (fields != null && fields.size() != 0) {
						renderFields();
					}
				} else {
					result.handleError(context);
				}
			}
		};
		loadTask.showDialog("正在加载数据！");
		loadTask.execute();
	}

	private void renderFields() {
		if (CommonUtils.isEmptyList(fields)) return;

		// Cleared first so that a second render, such as the one after loading, does not stack
		// duplicate rows.
		container.removeAllViews();
		adapter = new FeedbackAdapter(this, fields);

		for (int i = 0, count = fields.size(); i < count; i++) {
			container.addView(adapter.getView(i, null, null), layoutParams);
		}
	}

	private class FeedbackAdapter extends FormAdapter {

		public FeedbackAdapter(com.alvafen.base.BaseFragment fragment, List<DataNode> data) {
			super(fragment, data, null);
		}

		@Override
		public FormRow createView(int position) {
			return super.createView(position);
		}

		@Override
		public void onRecordAttached(DataNode form) {
			// Reads the outer adapter field, which holds this adapter after the latest render. The
			// form argument is not used, and the values go into a fresh DataNode.
			if (adapter.validateAll()) {
				DataNode inPut = new DataNode();
				adapter.collectValues(inPut);
				submitForm(inPut);
			}
		}
	}
}
