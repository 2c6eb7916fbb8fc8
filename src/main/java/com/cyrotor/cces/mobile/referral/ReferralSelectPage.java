/*
 * Lets the user pick one receiving estate, optionally an employee in it, and a remark, then hands
 * the result back to ReferralAddPage as "_AddSelect". Estates come from queryReferralEstateInfo,
 * and employees come from queryAcceptEmpInfo for the chosen estate. Each list is loaded on demand
 * through a SafeTask and kept in a field beside the chosen index. When an existing target arrives
 * as "_CacheBase", the form is prefilled from it and submit writes the changes into that node.
 * onDestroy saves the form, indexes and lists to the backup unless back() ran, and
 * onActivityCreated restores them.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;

import java.util.List;

public class ReferralSelectPage extends MobileBaseFragment {

	private LinearLayout container;

	private FormBuilder rowForm;

	/**
	 * Estate rows, loaded by loadEstates or restored from the bundle. While null, tapping the
	 * estate row loads them instead of showing a picker.
	 */
	private List<DataNode> estates;

	/**
	 * Employees of the selected estate. It is reset to null whenever a different estate is picked,
	 * so the next tap on the employee row loads the new estate's list.
	 */
	private List<DataNode> employees;

	private SafeTask submitTask;

	// 保存选择项目的index，放到缓存当中得时候要转成位置信息
	private int estateIndex = -1,employeeIndex = -1;

	private boolean canCache;

	/**
	 * The target being edited, from the backup key "_CacheBase"; it is null when a new target is
	 * being added.
	 */
	private DataNode cacheBase;

	private void initViews() {
		container = (LinearLayout) findViewById(R.id.layout_parent);

		// 标题栏
		setTitle("转介选择");
		setTitleLeftBtn("返回");
		setTitleRightBtn("确定");

		rowForm = new FormBuilder(this, container);
		// 基本信息
		rowForm.addSelectRow("接收项目", "", "请选择项目", "EstateName", true);
		rowForm.addSelectRow("接收人", "", "请选择接收人", "EmpName", false);
		rowForm.addTextInputRow("备注", "", "请输入", "Remark", false);
		rowForm.setFieldLines("Remark", 3);

		// 选项点击事件处理
		rowForm.setItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final TextView valueView = (TextView) v;
				final String name = v.getTag().toString();
				if ("EstateName".equals(name)) {
					if (estates == null) {
						loadEstates();
					} else {
						// With the list loaded but no index yet, as after prefilling from
						// cacheBase, the index is found by matching the shown estate name against
						// the list; for example, a shown name at position 2 gives 2. A negative
						// index opens the picker with nothing selected.
						if (estateIndex == -1) {
							String[] names = new String[estates.size()];
							for (int i = 0, length = names.length; i < length; i++) {
								DataNode item = estates.get(i);
								names[i] = item.getRawValue("EstateName");
							}
							estateIndex = App.indexOfInArray(valueView.getText().toString(), names);
						}
						DataNode sel = estateIndex >= 0 ? estates.get(estateIndex) : null;
						DialogUtils.showPickerWithSelection(context, valueView.getHint().toString(), sel, estates, "EstateName", new String[] { "EstateName" }, new DialogUtils.ClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Picking the same estate again changes nothing. A different
								// estate drops the loaded employees and the employee choice, since
								// they belong to the old estate.
								if (estateIndex != which) {
									estateIndex = which;
									employees = null;
									employeeIndex = -1;
									valueView.setText(estates.get(which).getRawValue("EstateName"));
									rowForm.clearField("EmpName");
								}
							}
						});
					}
				} else if ("EmpName".equals(name)) {
					if (employees == null) {
						loadEmployees(valueView);
					} else {
						DialogUtils.showListSelection(context, valueView.getHint().toString(), valueView.getText().toString(), employees, "EmpName", new DialogUtils.ClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								employeeIndex = which;
								valueView.setText(employees.get(which).getRawValue("EmpName"));
							}
						});
					}

				}
			}
		});

	}

	/**
	 * Uses the estate picked here or, when none was picked, the estate of the target being edited.
	 * With neither, it only asks the user to pick an estate first.
	 */
	private void loadEmployees(final TextView valueView) {
		String estateID = null;
		if (estateIndex >= 0) {
			estateID = estates.get(estateIndex).getRawValue("EstateID");
		} else if (cacheBase != null && cacheBase.containsKey("EstateID")) {
			estateID = cacheBase.getRawValue("EstateID");
		}

		if (estateID != null) {
			final String estateIDFinal = estateID;
			submitTask = new SafeTask(context) {
				public Result requestInBackground(XmlBuilder... xmls) {
					DataNode builder = new DataNode();
					builder.putValue("EstateID", estateIDFinal);
					builder.putValue("CompanyPath", App.companyPath);
					// The customer ID comes from the holder that
					// ReferralAddPage.openTransferSelect filled.
					builder.putValue("ECBID_Apply", bundle.getString("CustomerID"));
					return App.sessionManager.queryAcceptEmpInfo(builder.toJsonString(), App.buildUserParams());
				}

				public void handleResult(Result result) {
					if (result.isSuccess()) {
						List<DataNode> list = result.getRows();
						// An empty or missing list leaves employees null, so the next tap queries
						// again.
						if (list == null || list.size() == 0) {
							DialogUtils.showToast(context, "对不起，没有接收人！");
						} else {
							employees = list;
							DialogUtils.showListSelection(context, valueView.getHint().toString(), valueView.getText().toString(), employees, "EmpName", new DialogUtils.ClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									employeeIndex = which;
									valueView.setText(employees.get(which).getRawValue("EmpName"));
								}
							});
						}
					} else {
						result.show(context);
					}
				}

				@Override
				public Result doInBackground(XmlBuilder... params) {
					return requestInBackground(params);
				}

				@Override
				public void onPostExecute(Result result) {
					handleResult(result);
				}
			};

			submitTask.setProgressDialog("正在获取接收人...");
			submitTask.execute(new XmlBuilder[] { new XmlBuilder() });

		} else {
			DialogUtils.showToast(context, "请先选择【接收项目】！");
		}
	}

	private void loadEstates() {
		submitTask = new SafeTask(context) {
			public Result requestInBackground(XmlBuilder... xmls) {
				DataNode builder = new DataNode();
				builder.putValue("CustomerID", bundle.getString("CustomerID"));
				builder.putValue("CompanyPath", App.companyPath);
				builder.putValue("ApplyEstateID", App.estateID);
				return App.sessionManager.queryReferralEstateInfo(builder.toJsonString(), App.buildUserParams());
			}

			public void handleResult(Result result) {
				if (result.isSuccess()) {
					List<DataNode> list = result.getRows();
					// An empty estate list leaves the page at once, since nothing could be picked.
					// A non-empty list is also stored as "_EstateList", so a rebuilt page finds it
					// without another query.
					if (list == null || list.size() == 0) {
						DialogUtils.showToast(context, "对不起，你没有接收项目！");
						back();
					} else {
						bundle.putList("_EstateList", list);
						estates = list;
					}
				} else {
					result.show(context);
				}
			}

			@Override
			public Result doInBackground(XmlBuilder... params) {
				return requestInBackground(params);
			}

			@Override
			public void onPostExecute(Result result) {
				handleResult(result);
			}
		};

		submitTask.setProgressDialog("正在获取接收项目...");
		submitTask.execute(new XmlBuilder[] { new XmlBuilder() });

	}

	/**
	 * Builds the target from the form once validateAndCollect passes. For an edit, a picked estate
	 * or employee replaces the old one. If only the estate changed, the old employee is cleared;
	 * for example, old estate 5 with employee 7, then estate 9 picked with no employee, gives
	 * estate 9 with no employee.
	 */
	private void submit() {
		if (rowForm.validateAndCollect()) {
			DataNode data = rowForm.buildRecord();
			if (cacheBase != null) {
				String oldEstateID = cacheBase.getRawValue("EstateID");
				if (estateIndex >= 0) {
					cacheBase.putValue("EstateName", data.getRawValue("EstateName"));
					cacheBase.putValue("EstateID", estates.get(estateIndex).getRawValue("EstateID"));
				}
				if (employeeIndex >= 0) {
					cacheBase.putValue("EmpID", employees.get(employeeIndex).getRawValue("EmpID"));
					cacheBase.putValue("EmpName", data.getRawValue("EmpName"));
				} else {
					if(estateIndex>=0 && !TextUtils.equals(oldEstateID, estates.get(estateIndex).getRawValue("EstateID"))){
						cacheBase.putValue("EmpName",(String)null);
						cacheBase.putValue("EmpID",(String)null);
					}
				}
				cacheBase.putValue("Remark", data.getRawValue("Remark"));
				data = cacheBase;
			} else {
				// A new target reads estates at estateIndex directly, so this path assumes an
				// estate was picked on this page.
				data.putValue("EstateID", estates.get(estateIndex).getRawValue("EstateID"));
				if (employeeIndex >= 0)
					data.putValue("EmpID", employees.get(employeeIndex).getRawValue("EmpID"));
			}

			// ReferralAddPage.onResume reads this key once back() returns to it.
			bundle.putData("_AddSelect", data);
			back();
		}
	}

	// //////////////////////////////////////////////////////////
	// Activity的生命周期
	// //////////////////////////////////////////////////////////

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.public_customer, null);
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// Estates load after the enter animation ends, unless the bundle already supplied them.
		if (estates == null) {
			loadEstates();
		}
	}

	@Override
	public void onActivityCreated(int what, Bundle data) {
		super.onActivityCreated(what, data);
		estates = bundle.getList("_EstateList");
		cacheBase = bundle.getBackup().getChild("_CacheBase");
		if (ifCreateView()) {
			initViews();
		}

		// A null estate list means a first visit: only the edited target, if any, fills the form,
		// and canCache stays false, so nothing is saved. With a list, a saved snapshot takes
		// priority over cacheBase and also brings back both indexes and both lists.
		if (estates == null) {
			if (cacheBase != null) {
				rowForm.validateAndCollect2(cacheBase);
			}
		} else {
			canCache = true;
			DataNode cache = bundle.getBackup().getChild("_Cache");
			if (cache != null) {
				rowForm.validateAndCollect2(cache);
				bundle.getBackup().putChild("_Cache", (DataNode) null);
				// The indexes were stored as text, so -1 becomes "-1". The keys posEstate and
				// posEmpInfo are shared with the lists saved as children.
				estateIndex = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("posEstate"));
				employeeIndex = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("posEmpInfo"));
				estates = bundle.getBackup().getChildren("posEstate");
				employees = bundle.getBackup().getChildren("posEmpInfo");
			} else {
				if (cacheBase != null) {
					rowForm.validateAndCollect2(cacheBase);
				}
			}
		}

	}

	@Override
	public void onDestroy() {
		removeTask(submitTask);
		if (canCache) {
			// The form record is saved with both indexes and both lists, so a rebuilt page can map
			// the shown names to the same rows.
			DataNode errors = rowForm.buildRecord();
			bundle.getBackup().putValue("posEstate", "" + estateIndex);
			bundle.getBackup().putValue("posEmpInfo", "" + employeeIndex);
			bundle.getBackup().putChildren("posEstate", estates);
			bundle.getBackup().putChildren("posEmpInfo", employees);
			bundle.getBackup().putChild("_Cache", errors);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
			submit();
			break;
		}
	}

	// //////////////////////////////////////////////////////////
	// 自定义事件方法
	// //////////////////////////////////////////////////////////

	@Override
	public void back() {
		// Turning canCache off before leaving stops onDestroy from saving a snapshot, so the next
		// visit starts clean.
		canCache = false;
		super.back();
	}

}
