/*
 * Edits a customer's two contact numbers: the form is filled from the "_Data" child of the page
 * backup, and saving sends the old and new numbers with the customer keys to the session manager
 * on a background task. When the fragment is destroyed before back() has run, unsaved input is
 * written to "_Cache" in the backup. onActivityCreated replays that cache once and then clears it.
 * onActivityCreated must run before any click, because it sets customerData and builds the form.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;

public class CustomerContactEdit extends MobileBaseFragment {

	private LinearLayout parentLayout;

	private FormBuilder form;
	private com.cyrotor.cces.async.SafeTask saveTask;
	private com.cyrotor.cces.data.DataNode customerData;
	/**
	 * True while unsaved input should be stored on destroy; it is set in onActivityCreated and
	 * cleared by back().
	 */
	private boolean cacheable;

	private void initView() {
		parentLayout = (LinearLayout) findViewById(R.id.layout_parent);
		setTitle("修改客户电话");
		setTitleLeftBtn("返回");
		setTitleRightBtn("保存");

		LayoutInflater inflater = getLayoutInflater();
		View hiddenKeyboard = inflater.inflate(R.layout.__hidden_keyboard, null);
		parentLayout.addView(hiddenKeyboard);
		form = new FormBuilder(this, parentLayout);

		// The name row is read-only; the first number is required (last argument true) and the
		// second is optional.
		form.addTextRow("客户姓名", customerData.getRawValue("CustName"), "CustName");
		form.addTextInputRow("联系电话1", customerData.getRawValue("ContactNumber"), "请输入联系电话1", "ContactNumber", true);
		form.addTextInputRow("联系电话2", customerData.getRawValue("ContactNumber2"), "请输入联系电话2", "ContactNumber2", false);
	}


	private void saveContacts() {
		// Nothing is sent when a required field fails validation.
		if (form.validateAndCollect()) {
			final com.cyrotor.cces.data.DataNode formData = form.getCollected();

			formData.getRawValue("ContactNumber");

			saveTask = new com.cyrotor.cces.async.SafeTask(context) {
				@Override
				public com.cyrotor.cces.data.Result doInBackground(XmlBuilder... params) {
					com.cyrotor.cces.data.DataNode node = new com.cyrotor.cces.data.DataNode();
					// The old values come from customerData, the loaded record, not from the form,
					// so the request carries both the before and after numbers; EstateID is taken
					// from OwnedEstateID.
					node.putValue("OldContactNumber", customerData.getRawValue("ContactNumber"));
					node.putValue("OldContactNumber2", customerData.getRawValue("ContactNumber2"));
					node.putValue("CustomerID", customerData.getRawValue("CustomerID"));
					node.putValue("CustomerCode", customerData.getRawValue("CustomerCode"));
					node.putValue("EstateID", customerData.getRawValue("OwnedEstateID"));
					node.putValue("ContactNumber", formData.getRawValue("ContactNumber"));
					node.putValue("ContactNumber2", formData.getRawValue("ContactNumber2"));
					String requestContent = node.toJsonString();
					return App.sessionManager.modifyCustomerNumber(requestContent, App.buildUserParams());
				}

				@Override
				public void onPostExecute(com.cyrotor.cces.data.Result result) {
					// A successful call whose result is not ok still leaves the page, but only
					// after the user closes the alert; a failed call stays on the page so the save
					// can be tried again.
					if (result.isSuccess()) {
						setCanCacheStatus("1");

						if (result.isOk()) {
							showToast(result.getMessage());
							back();
						} else {
							DialogUtils.showAlertWithTitleAndCancel(context, "提示", result.getMessage(), new DialogUtils.ClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									back();
								}
							});
						}
					} else {
						DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), null);
					}
				}
			};
			saveTask.setProgressDialog("正在操作中...");
			saveTask.execute(new XmlBuilder());
		}
	}

	@Override
	public void back() {
		// Cleared before leaving so onDestroy does not cache input the user has abandoned or
		// already saved.
		cacheable = false;
		super.back();
	}


	@Override
	public void onActivityCreated(int actionId, Bundle extraBundle) {
		super.onActivityCreated(actionId, extraBundle);

		// customerData must be set before initView, which reads its fields.
		customerData = bundle.getBackup().getChild("_Data");
		if (ifCreateView()) {
			initView();
		}

		cacheable = true;

		com.cyrotor.cces.data.DataNode cachedData = bundle.getBackup().getChild("_Cache");
		if (cachedData != null) {
			// Cached values overwrite the ones taken from customerData; removing the cache
			// afterwards makes a later creation start from the record again.
			form.validateAndCollect2(cachedData);
			bundle.getBackup().putChild("_Cache", (com.cyrotor.cces.data.DataNode) null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titlebar_btn_left:
				back();
				break;
			case R.id.titlebar_btn_other:
				saveContacts();
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.public_customer, null);
		return view;
	}

	@Override
	public void onDestroy() {
		removeTask(saveTask);
		if (cacheable) {
			bundle.getBackup().putChild("_Cache", form.buildRecord());
		}
		super.onDestroy();
	}
}
