/*
 * Builds a form for creating one task that covers a set of customers and sends it to the session
 * manager from a background task. onActivityCreated reads the customer list from the bundle,
 * builds the form through initView and then reapplies any cached draft. onDestroy writes the form
 * into the page backup while cacheable is true. Calling back() or saving successfully clears that
 * flag, so the draft is dropped in those cases. Before sending, submitTask turns display labels
 * into codes and replaces the comma-joined customer names with child nodes that carry each ID and
 * name.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a task for the customers passed in the "LItem" list, which must be non-empty. Unsaved
 * input is stored under "_Cache" in the page backup when the fragment is destroyed and restored on
 * creation.
 */
public class NewTask extends MobileBaseFragment {

	private LinearLayout parentLayout;

	private FormBuilder form;
	private SafeTask saveTask;
	/**
	 * Customers read from "LItem". The picker and the name matching in submitTask both work from
	 * this list.
	 */
	private List<DataNode> items;

	/**
	 * True from creation until back() runs or a save succeeds. onDestroy only caches the form
	 * while it is true.
	 */
	private boolean cacheable;

	/**
	 * The dialog title is the view's hint and the current text is preselected. The chosen string
	 * is written into the view unchanged.
	 */
	private void showSingleChoice(final String[] choices, final TextView textView) {
		DialogUtils.showStringListDialog(context,
				textView.getHint().toString(),
				textView.getText().toString().trim(),
				choices,
				new DialogUtils.ClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						textView.setText(choices[which]);
					}
				});
	}

	private void showCustomerPicker(String[] items, final TextView textView) {
		DialogUtils.showItemPicker(context,
				textView.getHint().toString(),
				this.items,
				textView.getText().toString(),
				"CustName",
				new DialogUtils.ItemClickListener() {
					@Override
					public void onCheckedChanged(boolean[] checks, int which, boolean checked) {
						// The comma-joined text is rebuilt from the whole checks array on every
						// change, in items order. For example, checks {true,false,true} over A,B,C
						// gives ",A,C", which becomes "A,C".
						StringBuilder builder = new StringBuilder();
						int i = 0;
						for (boolean result : checks) {
							if (result) {
								builder.append(",").append(NewTask.this.items.get(i).getRawValue("CustName"));
							}
							i++;
						}

						// With nothing checked the builder is empty and the text is cleared.
						// Otherwise substring(1) drops the leading comma.
						if (builder.length() == 0) {
							textView.setText("");
						} else {
							textView.setText(builder.substring(1));
						}
					}
				});
	}

	private void initView() {
		parentLayout = (LinearLayout) findViewById(R.id.layout_parent);
		setTitle("新增任务");
		setTitleLeftBtn("返回");
		setTitleRightBtn("保存");

		LayoutInflater inflater = getLayoutInflater();
		View hiddenKeyboard = inflater.inflate(R.layout.__hidden_keyboard, null);
		parentLayout.addView(hiddenKeyboard);

		form = new FormBuilder(this, parentLayout);

		// All passed customers start out selected. Its tag "TaskInfoItem" is the key that the
		// value listener and submitTask both use.
		form.addActionRow("已选择列表", joinCustomerNames(), "请选择客户", "TaskInfoItem", true);
		form.addTextRow("创建人", App.loginInfo.getRawValue("empName"), "CreateEmpName");
		form.addTextRow("创建日期", DateUtils.currentDate(), "CreateDate");
		// Type and priority start at the first option. Their tags route item clicks to the
		// matching option list.
		form.addSelectRow("任务类别", Options.taskTypes[0], "请选择任务类型", "TaskType", true);
		form.addSelectRow("优先级", Options.levels[0], "请选择优先级", "Priority", true);
		form.setFieldLines("Description", 3);

		form.setValueClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					TextView view = (TextView) v;
					String tag = v.getTag().toString();
					if ("TaskInfoItem".equals(tag)) {
						showCustomerPicker(customerNames(), view);
					}
				}
			}
		});
		form.setItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					TextView view = (TextView) v;
					String tag = v.getTag().toString();
					if ("TaskType".equals(tag)) {
						showSingleChoice(Options.taskTypes, view);
					} else if ("Priority".equals(tag)) {
						showSingleChoice(Options.levels, view);
					}
				}
			}
		});
	}

	private void submitTask() {
		if (form.validateAndCollect()) {
			final DataNode formData = form.getCollected();

			saveTask = new SafeTask(context) {
				@Override
				public Result doInBackground(XmlBuilder... params) {
					List<DataNode> customers = new ArrayList<DataNode>();
					// The names come back in items order because the picker builds the text that
					// way.
					String[] checkedItems = formData.getRawValue("TaskInfoItem").split(",");
					int found = 0;
					// Walks items once and moves to the next selected name only on a match. For
					// "A,C" over A,B,C it matches A, skips B, matches C, then stops because found
					// reaches 2.
					for (DataNode item : items) {
						if (checkedItems[found].trim().equals(item.getRawValue("CustName").trim())) {
							found++;
							DataNode customerItem = new DataNode();
							customerItem.putValue("CustomerID", item.getRawValue("CustomerID"));
							customerItem.putValue("CustName", item.getRawValue("CustName"));
							customers.add(customerItem);

							if (found == checkedItems.length) {
								break;
							}
						}
					}

					formData.putValue("AcceptEmpID", App.empID);
					// TaskName must copy the display label before TaskType is overwritten below
					// with the code at the same index in Options.taskTypeCodes.
					formData.putValue("TaskName", formData.getRawValue("TaskType"));

					String taskType = formData.getRawValue("TaskType");
					// Looks up the label's index in taskTypes and stores the code at that same
					// index. Priority works the same way with levels and levelCodes.
					formData.putValue("TaskType", Options.taskTypeCodes[App.indexOfInArray(taskType, Options.taskTypes)]);

					String priority = formData.getRawValue("Priority");
					formData.putValue("Priority", Options.levelCodes[App.indexOfInArray(priority, Options.levels)]);

					formData.putValue("CustomerPlatform", "2");
					formData.putValue("CreateEmpID", App.empID);
					// The comma-joined string under this key is replaced by the child list of
					// customer nodes.
					formData.removeValue("TaskInfoItem");
					formData.addChildren("TaskInfoItem", customers);
					formData.putValue("EstateID", App.estateID);
					formData.putValue("CompanyPath", App.companyPath);

					String requestContent = formData.toJsonString();
					return App.sessionManager.addMyTask(requestContent, App.buildUserParams());
				}

				@Override
				public void onPostExecute(Result result) {
					// On success the "LItem" list is cleared and "_CanSearch" is set in the shared
					// bundle. Caching is also turned off so the submitted draft is not restored
					// later.
					if (result.isSuccess()) {
						bundle.getData().removeChildren("LItem");
						bundle.putString("_CanSearch", "1");

						cacheable = false;

						// An ok result shows a toast and leaves at once. Any other successful
						// result leaves only after the alert is dismissed.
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
						// On failure the page stays open with its input, so the user can try
						// again.
						DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), null);
					}
				}
			};
			saveTask.setProgressDialog("正在保存中...");
			saveTask.execute(new XmlBuilder());
		}
	}

	public String[] customerNames() {
		String[] names = new String[items.size()];

		int i = 0;
		for (DataNode item : items) {
			names[i] = item.getRawValue("CustName");
			i++;
		}

		return names;
	}


	/**
	 * Joins the names with commas. For a null or empty list it shows an error alert, leaves the
	 * page and returns "".
	 */
	public String joinCustomerNames() {
		String names = "";
		if (items != null && items.size() != 0) {
			StringBuilder builder = new StringBuilder();
			for (DataNode dataNode : items) {
				builder.append(",").append(dataNode.getRawValue("CustName"));
			}
			names = builder.substring(1);
		} else {
			DialogUtils.showAlert(context, "数据错误，请及时与开发者联系！", null);
			back();
		}
		return names;
	}

	@Override
	public void back() {
		// Leaving on purpose turns off caching, so onDestroy does not keep a draft.
		cacheable = false;
		super.back();
	}


	@Override
	public void onActivityCreated(int actionId, Bundle extraBundle) {
		super.onActivityCreated(actionId, extraBundle);

		// The list must be loaded before initView, because the customer row's initial value comes
		// from joinCustomerNames.
		items = bundle.getList("LItem");
		if (ifCreateView()) {
			initView();
		}

		cacheable = true;

		// The cached draft is applied to the form and then removed, so it is restored only once.
		if (bundle.getBackup() != null && bundle.getBackup().getChild("_Cache") != null) {
			DataNode cachedData = bundle.getBackup().getChild("_Cache");

			form.validateAndCollect2(cachedData);
			bundle.putBackup("_Cache", (DataNode) null);
		}
	}

	@Override
	public void onClick(View v) {
		// The left title button leaves the page and the other button submits the form.
		switch (v.getId()) {
			case R.id.titlebar_btn_left:
				back();
				break;
			case R.id.titlebar_btn_other:
				submitTask();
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
		// Only a draft that was neither saved nor left through back() is stored under "_Cache".
		if (cacheable) {
			bundle.putBackup("_Cache", form.buildRecord());
		}
		super.onDestroy();
	}
}
