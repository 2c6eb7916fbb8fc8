/*
 * Builds a task form that either assigns a set of customers to a consultant or pulls them into the
 * current employee's personal pool, chosen by the "_From" bundle value ("3" means pull).
 * onActivityCreated reads the customer list and mode, builds the form through initViews and
 * restores any cached form state, while onDestroy writes that state into the bundle backup
 * whenever loaded is true. Saving validates the form and checks dates outside mode "3", then a
 * background SafeTask turns the chosen names back into customer rows, swaps display labels for
 * codes and posts to one of three session-manager endpoints. On success it clears the passed
 * customer list, raises the "_CanSearch" flag and leaves.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Options;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomerAssignFragment extends MobileBaseFragment {

	private LinearLayout layoutParent;
	private FormBuilder formHelper;

	/**
	 * Customer rows passed in under "LItem"; they feed both the picker names and the rows sent on
	 * save.
	 */
	private List<DataNode> customers;

	private SafeTask requestTask;

	/**
	 * Consultant rows fetched on first use and reused afterwards; null until a fetch returns a
	 * non-empty list.
	 */
	private List<DataNode> acceptEmps;

	/**
	 * "1" and "2" choose different assignment endpoints and customer sources, while "3" switches
	 * to the personal-pool flow without a consultant or date rows.
	 */
	private String fromType;

	/**
	 * Position in acceptEmps of the chosen consultant, or -1 before any choice; save reads EmpID
	 * at this index.
	 */
	private int selectedEmpIndex = -1;

	// whether the form state is cached when the page is destroyed
	private boolean loaded;

	/**
	 * Queries consultants for the current estate and company path, caches them and opens the
	 * selection dialog; an empty list only shows a toast and leaves acceptEmps null, so the next
	 * tap fetches again.
	 */
	private void pickAcceptEmp(final TextView field) {
		requestTask = new SafeTask(context) {

			@Override
			public Result doInBackground(XmlBuilder... params) {
				DataNode data = new DataNode();
				data.putValue("EstateID", App.estateID);
				data.putValue("CompanyPath", App.companyPath);
				return App.sessionManager.queryAcceptEmpInfo(data.toJsonString(), App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				if (result.isSuccess()) {
					List<DataNode> emps = result.getRows();
					if (emps != null && emps.size() != 0) {
						acceptEmps = emps;
						DialogUtils.showListSelection(context, field.getHint().toString(), field.getText().toString(), acceptEmps, "EmpName", new DialogUtils.ClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Text is rewritten only when the pick differs from the stored
								// index.
								if (selectedEmpIndex != which) {
									selectedEmpIndex = which;
									field.setText(acceptEmps.get(which).getRawValue("EmpName"));
								}
							}
						});
					} else {
						DialogUtils.showToast(context, "对不起，没有接收顾问！");
					}
				} else {
					result.show(context);
				}
			}
		};
		requestTask.setProgressDialog("正在获取接收顾问...");
		requestTask.execute(new XmlBuilder());
	}

	/**
	 * 单选对话框
	 */
	private void showSingleChoice(final String[] items, final TextView field) {
		DialogUtils.showStringListDialog(context, field.getHint().toString(), field.getText().toString().trim(), items, new DialogUtils.ClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				field.setText(items[which]);
			}
		});
	}

	private void initViews() {
		layoutParent = (LinearLayout) findViewById(R.id.layout_parent);
		if ("3".equals(fromType)) {
			setTitle("拉入个人池");
		} else {
			setTitle("客户分配");
		}
		setTitleLeftBtn("返回");
		setTitleRightBtn("保存");

		// Inflated before FormBuilder is created, so it sits above every form row in layoutParent.
		layoutParent.addView(getLayoutInflater().inflate(R.layout.__hidden_keyboard, null));

		formHelper = new FormBuilder(this, layoutParent);

		// The customer names joined by commas become the row's initial text; getCustomerNamesText
		// backs out of the page when there are none.
		formHelper.addActionRow("已选择列表", getCustomerNamesText(), "请选择客户", "TaskInfoItem", true);
		formHelper.addTextRow("创建人", App.loginInfo.getRawValue("empName"), "CreateEmpName");
		formHelper.addTextRow("创建日期", DateUtils.currentDate(), "CreateDate");
		formHelper.addSelectRow("任务类别", Options.taskTypes[0], "请选择任务类型", "TaskType", true);
		formHelper.addSelectRow("优先级", Options.levels[0], "请选择优先级", "Priority", true);
		// In mode "3" neither the consultant row nor the date rows exist; saveTask fills
		// AcceptEmpID and both dates itself.
		if (!"3".equals(fromType))
			formHelper.addSelectRow("接收顾问", "", "请选择顾问", "AcceptEmpID", true);
		if (!"3".equals(fromType)) {
			formHelper.addDateRow("分配时间", DateUtils.currentDate(), "TaskStartDate", true);
			formHelper.addDateRow("完成时间", DateUtils.dateOffsetFromNow(5, 1), "TaskEndDate", true);
		}

		formHelper.setFieldLines("Description", 3);
		
		formHelper.setValueClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each clickable value carries its record key as tag, and the key picks the dialog
				// to open.
				if (v.getTag() != null) {
					TextView field = (TextView) v;
					String type = v.getTag().toString();
					if ("TaskInfoItem".equals(type)) {
						showCustomerPicker(getCustomerNames(), field);
					}
				}
			}
		});

		formHelper.setItemClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					TextView field = (TextView) v;
					String type = v.getTag().toString();
					if ("TaskType".equals(type)) {
						// The task-type dialog offers only the value currently shown.
						String[] items = new String[] { field.getText().toString() };
						showSingleChoice(items, field);
					} else if ("Priority".equals(type)) {
						showSingleChoice(Options.levels, field);
					} else if ("AcceptEmpID".equals(type)) {
						// The first tap loads consultants from the server; later taps reuse the
						// cached list without a request.
						if (acceptEmps == null) {
							pickAcceptEmp(field);
						} else {
							DialogUtils.showListSelection(context, field.getHint().toString(), field.getText().toString(), acceptEmps, "EmpName",
									new DialogUtils.ClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (selectedEmpIndex != which) {
												selectedEmpIndex = which;
												field.setText(acceptEmps.get(which).getRawValue("EmpName"));
											}
										}
									});
						}
					}
				}
			}
		});
	}

	/**
	 * Every change in checks rebuilds the text from all flags in list order, so the text keeps the
	 * order of customers; with names A, B, C and checks true, false, true the builder holds ",A,C"
	 * and the field shows "A,C".
	 */
	private void showCustomerPicker(String[] items, final TextView field) {
		DialogUtils.showItemPicker(context, field.getHint().toString(), customers, field.getText().toString(), "CustName", new DialogUtils.ItemClickListener() {

			@Override
			public void onCheckedChanged(boolean[] checkedValues, int index, boolean isChecked) {
				StringBuilder names = new StringBuilder();
				int length = checkedValues.length;
				for (int i = 0; i < length; i++) {
					if (checkedValues[i]) {
						names.append(",").append(customers.get(i).getRawValue("CustName"));
					}
				}
				if (names.length() == 0) {
					field.setText("");
				} else {
					field.setText(names.substring(1));
				}
			}
		});
	}

	/**
	 * 保存任务
	 */
	private void saveTask() {
		// Nothing is sent unless validateAndCollect returns true.
		if (formHelper.validateAndCollect()) {
			final DataNode record = formHelper.buildRecord();

			if (!"3".equals(fromType)) {
				// 开始时间比当前时间小
				if (DateUtils.compareDateTimes(record.getRawValue("TaskStartDate"), DateUtils.currentDate()) < 0) {
					// On a date error the form scrolls to the start-date row and the toast appears
					// at that row; the method returns without sending.
					View view = formHelper.getView("TaskStartDate");
					formHelper.scrollToView(view);
					DialogUtils.showToastAtView(context, view, "开始时间小于当前时间！");
					return;
				}
				// 开始时间比结束结束时间大
				if (DateUtils.compareDateTimes(record.getRawValue("TaskStartDate"), record.getRawValue("TaskEndDate")) > 0) {
					View view = formHelper.getView("TaskStartDate");
					formHelper.scrollToView(view);
					DialogUtils.showToastAtView(context, view, "开始时间不能大于结束时间！");
					return;
				}
			}

			requestTask = new SafeTask(context) {

				@Override
				public Result doInBackground(XmlBuilder... params) {
					List<DataNode> childNodes = new ArrayList<DataNode>();
					// One forward pass maps names back to rows because the text follows the order
					// of customers; for customers A, B, C and text "A,C", A matches at i=0, B is
					// skipped, C matches at i=2, nameIndex reaches 2 and the loop breaks.
					String[] names = record.getRawValue("TaskInfoItem").split(",");
					int size = customers.size();
					int nameIndex = 0;
					for (int i = 0; i < size; i++) {
						DataNode obj = customers.get(i);
						if (names[nameIndex].trim().equals(obj.getRawValue("CustName").trim())) {
							nameIndex += 1;

							DataNode customerAssignDto = new DataNode();
							customerAssignDto.putValue("CustomerID", obj.getRawValue("CustomerID"));
							customerAssignDto.putValue("CustomerClass", obj.getRawValue("CustomerClass"));
							customerAssignDto.putValue("CustomerCode", obj.getRawValue("CustomerCode"));
							customerAssignDto.putValue("EmpIDSource", obj.getRawValue("OwnedEmpID"));
							customerAssignDto.putValue("EstateIDSource", obj.getRawValue("OwnedEstateID"));
							customerAssignDto.putValue("CustName", obj.getRawValue("CustName"));
							childNodes.add(customerAssignDto);

							if (nameIndex == names.length) {
								break;
							}
						}
					}
					// TaskName copies the task-type label before the later step overwrites
					// TaskType with its code, so these two steps must stay in this order.
					record.putValue("TaskName", record.getRawValue("TaskType"));

					if ("3".equals(fromType)) {
						record.putValue("AcceptEmpID", App.empID);
					} else {
						record.putValue("AcceptEmpID", acceptEmps.get(selectedEmpIndex).getRawValue("EmpID"));
					}

					// Pull mode has no date rows, so it sends today and the same end date the form
					// uses as default in the other modes.
					if ("3".equals(fromType)) {
						record.putValue("TaskStartDate", DateUtils.currentDate());
						record.putValue("TaskEndDate", DateUtils.dateOffsetFromNow(5, 1));
					}

					// Labels map to codes by position in parallel arrays: the label's index in
					// taskTypes or levels selects the entry in taskTypeCodes or levelCodes.
					record.putValue("TaskType", Options.taskTypeCodes[App.indexOfInArray(record.getRawValue("TaskType"), Options.taskTypes)]);
					record.putValue("Priority", Options.levelCodes[App.indexOfInArray(record.getRawValue("Priority"), Options.levels)]);
					record.putValue("CustomerPlatform", "2");

					// The comma-joined display text is dropped here; the matched rows go out as
					// TaskInfoItem children further down.
					record.removeValue("TaskInfoItem");

					record.putValue("CreateEmpID", App.empID);

					if ("1".equals(fromType)) {
						record.putValue("CustomerSource", "5");
						record.putValue("OperateCon", "客户分配");
						record.putValue("Remark", "客户分配");
					} else if ("2".equals(fromType)) {
						record.putValue("CustomerSource", "6");
						record.putValue("OperateCon", "客户分配");
						record.putValue("Remark", "客户分配");
					} else if ("3".equals(fromType)) {
						record.putValue("CustomerSource", "7");
						record.putValue("OperateCon", "拉入个人池");
						record.putValue("Remark", "拉入个人池");
					}

					record.putValue("EstateID", App.estateID);
					record.putValue("CompanyPath", App.companyPath);
					record.addChildren("TaskInfoItem", childNodes);

					String data = record.toJsonString();
					String _user = App.buildUserParams();
					// Any fromType other than "1", "2" or "3" falls back to the
					// customerDistribution endpoint.
					if ("1".equals(fromType)) {
						return App.sessionManager.customerDistribution(data, _user);
					} else if ("2".equals(fromType)) {
						return App.sessionManager.custDistributPublic(data, _user);
					} else if ("3".equals(fromType)) {
						return App.sessionManager.pullPersonalPool(data, _user);
					}
					return App.sessionManager.customerDistribution(data, _user);
				}

				@Override
				public void onPostExecute(Result result) {
					if (result.isSuccess()) {
						// Removing the passed list and setting "_CanSearch" tells the calling page
						// its data changed.
						bundle.getData().removeChildren("LItem");
						bundle.putString("_CanSearch", "1");

						loaded = false;
						// Only when the caller set "_CanCloseParent" to "1" is the page below
						// popped too, and the flag is removed first so it acts only once.
						if ("1".equals(bundle.getString("_CanCloseParent"))) {
							bundle.getData().removeValue("_CanCloseParent");
							pop();
						}
						if (bundle.getItem("_CanSearch") != null) {
							bundle.getItem("_CanSearch").putValue("_CanSearch", "1");
						}
						// An OK result shows a toast and leaves right away; a success that is not
						// OK shows its message in an alert and leaves when the dialog button is
						// clicked.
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
						// On failure the alert has no listener, so the user stays on the form and
						// can retry.
						DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), (DialogUtils.ClickListener) null);
					}
				}
			};

			requestTask.setProgressDialog("正在保存中...");
			requestTask.execute(new XmlBuilder());
		}
	}

	public String[] getCustomerNames() {
		String[] names = new String[customers.size()];
		int size = customers.size();
		for (int i = 0; i < size; i++) {
			names[i] = customers.get(i).getRawValue("CustName");
		}
		return names;
	}

	/**
	 * Returns "" when there are no customers, after showing a toast and going back.
	 */
	public String getCustomerNamesText() {
		String names = "";
		if (customers != null && customers.size() != 0) {
			StringBuilder sb = new StringBuilder();
			int size = customers.size();
			for (int i = 0; i < size; i++) {
				DataNode obj = customers.get(i);
				sb.append(",").append(obj.getRawValue("CustName"));
			}
			names = sb.substring(1);
		} else {
			DialogUtils.showToast(context, "数据错误，请及时与开发者联系！");
			back();
		}
		return names;
	}

	@Override
	public void back() {
		loaded = false;
		bundle.getData().removeValue("_CanCloseParent");
		super.back();
	}

	@Override
	public void onActivityCreated(int requestCode, Bundle data) {
		super.onActivityCreated(requestCode, data);
		// Mode and customer list must be read before initViews, which uses both.
		customers = bundle.getList("LItem");
		fromType = bundle.getString("_From");
		if (ifCreateView()) {
			initViews();
		}
		loaded = true;
		// Restores a cached form: the record refills the fields, then the cache, the consultant
		// index and the consultant list are each read and cleared from the backup, so a restore
		// happens once. Both the index and the list are kept under "posEmpInfo", one as a value
		// and one as children.
		if (bundle.getBackup() != null && bundle.getBackup().getChild("_Cache") != null) {
			DataNode cache = bundle.getBackup().getChild("_Cache");
			FormBuilder helper = formHelper;
			helper.validateAndCollect2(cache);
			bundle.putBackup("_Cache", (DataNode) null);
			selectedEmpIndex = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("posEmpInfo"));
			acceptEmps = bundle.getBackup().getChildren("posEmpInfo");
			bundle.getBackup().putChildren("posEmpInfo", (List<DataNode>) null);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The left title button leaves the page; the button with id titlebar_btn_other saves.
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
			saveTask();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.public_customer, null);
	}

	@Override
	public void onDestroy() {
		removeTask(requestTask);
		// The form record, consultant index and consultant list are cached only while loaded is
		// true, which is the case from creation until back() or a successful save.
		if (loaded) {
			bundle.putBackup("_Cache", formHelper.buildRecord());
			bundle.getBackup().putValue("posEmpInfo", "" + selectedEmpIndex);
			bundle.getBackup().putChildren("posEmpInfo", acceptEmps);
		}
		super.onDestroy();
	}

}
