/*
 * Shows the attachment details of one commission record as a form built by AttachmentAdapter from
 * cached or freshly loaded data. onActivityCreated restores page data from the bundle backup and
 * rebuilds rows at once if result data is already cached in the bundle extra. Otherwise
 * onEnterAnimationEnd starts loadAttachments, whose result becomes the extra and is bound. A
 * "_CanSearch" flag in the shared cache forces a reload and sets "_CanRefresh", which back()
 * passes to setCanCacheStatus. The scroll offset is saved to the backup in onDestroy and restored
 * once by bindAdapter.
 */
package com.cyrotor.cces.mobile.adjust;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.form.FormAdapter;
import com.cyrotor.cces.mobile.form.FormRow;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.MyScrollView;
import com.cyrotor.cces.view.ViewUtils;

import java.util.List;

public class AttachmentFragment extends MobileBaseFragment {
	private  boolean ready;
	private  int curType;
	private  AttachmentAdapter adapter;
	private  DataNode pageData;
	private  SafeTask loadTask;
	private  LinearLayout container;
	private  MyScrollView scrollView;

	/**
	 * Builds form rows from the extra's "Obj" children with its "List" children as extras, and
	 * keeps the scroll view so value errors can be brought into view.
	 */
	private static class AttachmentAdapter extends FormAdapter {
		private AttachmentFragment owner;
		private MyScrollView scrollView;
		protected static final LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(ViewUtils.dpToPx(105.0F), LinearLayout.LayoutParams.WRAP_CONTENT);

		public AttachmentAdapter(AttachmentFragment owner, MyScrollView scrollView, List<DataNode> rows, List<DataNode> extras) {
			super(owner, rows, extras);
			thumbParams.rightMargin = FormRow.hPadding;
			this.owner = owner;
			this.scrollView = scrollView;
			setListener(new ValueChangeListener() {
				@Override
				public void onValueChanged(DataNode row, String msg) {
					FormRow rowView = getRowView(row);
					AttachmentAdapter.this.scrollView.stopAndScrollTo(0, rowView.getTop());
					rowView.requestInputFocus();
					DialogUtils.showShakeToast(context, rowView.getChildAt(0), msg);
				}
			});
		}

		@Override
		public DataNode getExtraRow() {
			DataNode row = getRowByField("ImageSize");
			if (row != null) {
				owner.pageData.putValue("ImageSize", row.getRawValue("V1"));
				owner.pageData.putValue("ImageQuality", row.getRawValue("V2"));
			}
			return owner.pageData;
		}

		@Override
		public FormRow createRowView(int position) {
			FormRow rowView = super.createRowView(position);
			rowView.setTitleLayoutParams(thumbParams);
			return rowView;
		}

		@Override
		public void onRowClick(DataNode row) {
			row.getRawValue("FD1");
		}

		@Override
		public DataNode getRowFooter(DataNode row) {
			return super.getRowFooter(row);
		}
	}

	private void initViews() {
		setTitle("附件");
		setTitleLeftBtn("返回");
		container = (LinearLayout)findViewById(R.id.layout_parent);
		scrollView = (MyScrollView)container.getParent();
		//点击消隐键盘
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
			}
		});
	}

	/**
	 * Needs a non-null bundle extra and the views from initViews, and inflates every row at once.
	 * A saved offset is cleared before use so later rebinds start at the top, and it is posted so
	 * scrolling runs after layout: "_ScrollY" of "340" scrolls to 340 and leaves "".
	 */
	private void bindAdapter() {
		adapter = new AttachmentAdapter(this, scrollView, bundle.getExtra().getChildren("Obj"), bundle.getExtra().getChildren("List"));
		container.removeAllViews();
		for (int i = 0, len = adapter.getCount(); i < len; i++) {
			container.addView(adapter.getView(i, null, null));
		}
		final int scrollY = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_ScrollY"));
		if (scrollY > 0) {
			bundle.getBackup().putValue("_ScrollY", "");
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, scrollY);
				}
			});
		}
	}
	
	/**
	 * Queries by OutID equal to pageData's CommID. Success replaces the extra and rebinds; failure
	 * shows the result and leaves the page.
	 */
	private void loadAttachments() {
		loadTask = new SafeTask(context) {
			//请求详情
			@Override
			public Result doInBackground(XmlBuilder... params) {
				Helpers.QueryBuilder qb = new Helpers.QueryBuilder();
				qb.addEquals("OutID", pageData.getRawValue("CommID"));
				String json = qb.toJson();
				return App.sessionManager.getCommissionApplyAccessoryInfo(json, App.buildUserParams());
			}
			@Override
			public void onProgressDialogDismiss() {
				back();
			}
			@Override
			public void onPostExecute(Result result) {
				if (result.isSuccess()) {
					DataNode root = result.getData();
					bundle.setExtra(root);
					bindAdapter();
				} else {
					result.show(context);
					back();
				}
			}
		};
		loadTask.setProgressDialog("正在努力加载...");
		loadTask.execute(new XmlBuilder[0]);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.public_customer, null);
	}

	@Override
	public void onClick(View v) {
		BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean deactivationInputMethod(MotionEvent e) {
		return true;
	}
	
	@Override
	public void onDestroy() {
		// The scroll offset is stored only while ready is true; back() clears it, so leaving with
		// back keeps no position.
		removeTask(loadTask);
		if (ready) {
			bundle.getBackup().putValue("_ScrollY", "" + scrollView.getScrollY());
		}
		super.onDestroy();
	}
	
	@Override
	public void onActivityCreated(int enterAnimResId, Bundle savedInstanceState) {
		super.onActivityCreated(enterAnimResId, savedInstanceState);
		this.curType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
		this.pageData = bundle.getBackup().getChild("_Data");
		if (ifCreateView()) {
			initViews();
		}
		ready = true;
		// The adapter == null check stops a second build when the extra was already bound.
		if (adapter == null && bundle.getExtra() != null) {
			bindAdapter();
		}
		DataNode shared = getCacheBase(bundle.getData());
		// The flag is consumed once: cleared here, then "_CanRefresh" is recorded for back().
		if ("1".equals(shared.getRawValue("_CanSearch"))) {
			shared.putValue("_CanSearch", "");
			bundle.putString("_CanRefresh", "1");
			loadAttachments();
		}
	}
	
	@Override
	public void back() {
		ready = false;
		setCanCacheStatus(bundle.getData().getRawValue("_CanRefresh"));
		super.back();
	}
	
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		//打开页面时，直接通过服务器获取详情，没有缓存
		if (bundle.getExtra() == null) {
			loadAttachments();
		}
	}
	
}
