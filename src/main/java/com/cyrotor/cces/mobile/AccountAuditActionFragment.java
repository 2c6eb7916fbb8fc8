/*
 * Lets an operator either disable an account or reject its review, depending on the type read from
 * the fragment bundle's backup. The account node from that same backup fills read-only rows and a
 * reason input. The title-bar action button validates the form, posts the new status with the
 * reason in a SafeTask, and on success updates the node and goes back. Typed input survives a
 * rebuild: onDestroy saves the form into the bundle's _Cache child unless back() has run, and the
 * next onActivityCreated replays and clears it.
 */
package com.cyrotor.cces.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.referral.FormBuilder;
import com.cyrotor.cces.util.NumberUtils;

public class AccountAuditActionFragment extends MobileBaseFragment {
	private SafeTask task;
	private DataNode data;
	private int type;// 1禁用，其他为拒绝
	/**
	 * True from onActivityCreated until an explicit back(); while it is true, onDestroy stores the
	 * unfinished form so the next instance can restore it.
	 */
	private boolean saveCache;

	private LinearLayout parentLayout;
	private FormBuilder formBuilder;

	private void initViews() {
		if (type == 1) {
			setTitle("禁用账号");
			setTitleRightBtn("禁用");
		} else {
			setTitle("拒绝审核");
			setTitleRightBtn("拒绝");
		}
		setTitleLeftBtn("返回");

		parentLayout = (LinearLayout) findViewById(R.id.layout_parent);
		parentLayout.addView(getLayoutInflater().inflate(R.layout.__hidden_keyboard, null));

		// The last argument of each row is its field key; submit later reads the reason back by
		// the key CheckReason.
		formBuilder = new FormBuilder(this, parentLayout);
		formBuilder.addTextRow("账号", data.getRawValue("LogonID"), "LogonID");
		formBuilder.addTextRow("用户名", data.getRawValue("EmpName"), "EmpName");
		formBuilder.addTextRow("公司", data.getRawValue("CompanyName"), "CompanyName");
		formBuilder.addTextRow("状态", data.getRawValue("EmpAuditStatusText"), "EmpAuditStatusText");
		String tag = "禁用原因";
		if (type == 1) {
			tag = "禁用原因";
		} else {
			tag = "拒绝原因";
		}
		formBuilder.addTextInputRow(tag, "", "请填写原因", "CheckReason", true);
		formBuilder.setFieldLines("CheckReason", 3);
	}

	private void submit() {
		// Nothing is sent when validation fails; the user stays on the form.
		if (formBuilder.validateAndCollect()) {
			final DataNode checkData = formBuilder.getCollected();
			// The form is collected on the UI thread before the task starts; doInBackground runs
			// doRequest and onPostExecute runs handleResult.
			task = new SafeTask(context) {

				public Result doRequest(XmlBuilder... requests) {

					DataNode dn = new DataNode();
					// Status 3 is sent for disabling and 4 for rejecting, e.g. type 1 with reason
					// text sends empID, EmpAuditStatus 3 and that CheckReason as one JSON string.
					dn.putValue("empID",
							AccountAuditActionFragment.this.data.getRawValue("EmpID"));
					if (AccountAuditActionFragment.this.type == 1) {
						dn.putValue("EmpAuditStatus", "3");
					} else {
						dn.putValue("EmpAuditStatus", "4");
					}
					dn.putValue("CheckReason", checkData.getRawValue("CheckReason"));
					return App.sessionManager.updateSjEmployee(dn.toJsonString(),
							App.buildUserParams());
				}

				public void handleResult(Result result) {
					// On success the held node gets the same status code and a matching label; the
					// server message is shown in both branches.
					if (result.isSuccess()) {
						showToast(result.getMessage());
						if (AccountAuditActionFragment.this.type == 1) {
							AccountAuditActionFragment.this.data.putValue(
									"EmpAuditStatus", "3");
							AccountAuditActionFragment.this.data.putValue(
									"EmpAuditStatusText", "已禁用");
						} else {
							AccountAuditActionFragment.this.data.putValue(
									"EmpAuditStatus", "4");
							AccountAuditActionFragment.this.data.putValue(
									"EmpAuditStatusText", "已拒绝");
						}
						// back() clears saveCache, so a submitted form is not cached.
						AccountAuditActionFragment.this.back();
					} else {
						showToast(result.getMessage());
					}
				}

				@Override
				public Result doInBackground(XmlBuilder... params) {
					return doRequest(params);
				}

				@Override
				public void onPostExecute(Result result) {
					handleResult(result);
				}

			};
			task.setProgressDialog("正在操作中...");
			// The single empty builder is passed only to satisfy execute; doRequest does not read
			// it.
			task.execute(new XmlBuilder[] { new XmlBuilder() });
		}
	}

	@Override
	public void back() {
		// Cleared before the base back() so onDestroy does not cache a form the user chose to
		// leave.
		saveCache = false;
		super.back();
	}

	@Override
	public void onActivityCreated(int reqID, Bundle savedInstanceState) {
		super.onActivityCreated(reqID, savedInstanceState);
		// Any _CurType other than 1, including a missing value that the parser turns into 0,
		// selects the reject mode.
		type = NumberUtils.parseIntOrZero(this.bundle.getBackup().getRawValue(
				"_CurType"));
		data = this.bundle.getBackup().getChild("_Data");
		if (ifCreateView()) {
			initViews();
		}
		// Set only after the views exist, so a later onDestroy has a form to cache.
		saveCache = true;
		DataNode cacheNode = bundle.getData().getChild("_Cache");
		// A form cached by an earlier instance is replayed into the fields and then removed, so it
		// is applied once.
		if (cacheNode != null) {
			formBuilder.validateAndCollect2(cacheNode);
			bundle.getData().putChild("_Cache", null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_other:
			submit();
			break;
		case R.id.titlebar_btn_left:
			back();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.public_customer, null);
	}

	@Override
	public void onDestroy() {
		// The pending request is removed before the form is cached and the base class tears down.
		removeTask(task);

		if (saveCache) {
			bundle.getData().putChild("_Cache", formBuilder.buildRecord());
		}

		super.onDestroy();
	}

}
