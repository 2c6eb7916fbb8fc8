/*
 * Runs a referral form in which the user picks which of the passed customers to refer, a target
 * estate and an accepting employee, and adds a remark. Saving posts the result through
 * App.sessionManager.addReferral. Arguments built by createArgs land in the bundle's backup node.
 * onActivityCreated reads that node into fields before initViews builds the rows, and onStop
 * writes the fields back. Estate and employee lists load lazily: clicking a select row whose list
 * is null starts a query, and its success handler stores the list and calls onFieldClick again to
 * open the picker.
 */
package com.cyrotor.other.attention;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.other.form.BaseFragment;
import com.cyrotor.other.form.ItemFormBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * [转介]
 *
 */
public class ReferralActivity extends BaseFragment {
	
	private LinearLayout container;
	
	/**
	 * Also holds the estate query started by loadEstates, so removeTask(saveTask) in onDestroy
	 * covers whichever of the two tasks was created last.
	 */
	private SafeTask saveTask;
	private SafeTask loadEmpTask;
	
	private ItemFormBuilder form;
	private List<DataNode> customers;
	/**
	 * Maps selectionKey to customer name for the checked customers and is kept in the backup under
	 * "Adds". Only initViews creates it, and only when more than one customer is passed; while it
	 * is null, save sends every customer.
	 */
	private DataNode selectedCustomers;
	private List<DataNode> estates;
	private List<DataNode> emps;
	/**
	 * Position in estates of the chosen estate, or -1 when none is chosen. It is restored from the
	 * backup value "posEstate", which shares its key with the estates children list.
	 */
	private int estateIndex;
	private int empIndex;
	/**
	 * Parsed from "__FromWho". The value 1, which createArgs sets, makes the estate row read-only
	 * text; any other value makes it selectable.
	 */
	private int fromWho;
	
	/**
	 * Set once state is restored in onActivityCreated and cleared after a successful save. onStop
	 * writes form state into the bundle only while it is true.
	 */
	private boolean dataReady;
	
	/**
	 * Builds arguments with the estate preselected: the backup value "posEstate" is index 0 and
	 * the children under the same key hold just selectedEstate. onActivityCreated therefore
	 * restores estateIndex 0 and a one-item estates list, and onEnterAnimationEnd skips the estate
	 * query. customers is stored as "__Data" and read back as the referral candidates.
	 */
	public static final DataHolder createArgs (DataNode baseParam, List<DataNode> customers, DataNode selectedEstate) {
		DataHolder args = new DataHolder();
		setBaseItemParam(args, baseParam);
		// 目标板块，默认
		args.getBackup().putValue("posEstate", "0");
		List<DataNode> estates = new ArrayList<DataNode>();
		estates.add(selectedEstate);
		args.getBackup().putChildren("posEstate", estates);
		// 来源方式
		args.getBackup().putValue("__FromWho", "1");
		// 确认转介客户列表
		args.getBackup().putChildren("__Data", customers);
		return args;
	}
	
	/**
	 * Wraps one node in a list and maps it through acceptItems, giving the one-element
	 * AcceptInfoItem list that save sends.
	 */
	public static List<DataNode> singleAcceptItem (DataNode singleAccept) {
		List<DataNode> acceptItems = new ArrayList<DataNode>();
		acceptItems.add(singleAccept);
		return acceptItems(acceptItems);
	}
	
	/**
	 * Maps each customer to the apply fields sent to the server; null or empty input gives an
	 * empty list. ECBID_Apply follows the same rule as selectionKey: RefCustomerID "9" with
	 * CustomerID "5" gives "9", and an empty RefCustomerID gives "5".
	 */
	public static List<DataNode> customerItems (List<DataNode> customers) {
		List<DataNode> customerItems = new ArrayList<DataNode>();
		if (customers != null && customers.size() > 0) {
			int cnt = customers.size();
			for (int i = 0; i < cnt; i++) {
				DataNode customer = customers.get(i);
				DataNode customerItem = new DataNode();
				customerItem.putValue("CustName", customer.getRawValue("CustName"));
				customerItem.putValue("CustomerCode", customer.getRawValue("CustomerCode"));
				if (isEmpty(customer.getRawValue("RefCustomerID"))) {
					customerItem.putValue("ECBID_Apply", customer.getRawValue("CustomerID"));
				} else {
					customerItem.putValue("ECBID_Apply", customer.getRawValue("RefCustomerID"));
				}
				customerItems.add(customerItem);
			}
		}
		return customerItems;
	}
	
	/**
	 * Renames the plain EmpID, EmpName, EstateID, EstateName and Remark fields built in save to
	 * their Accept-prefixed request names. Null or empty input gives an empty list.
	 */
	public static List<DataNode> acceptItems (List<DataNode> accepts) {
		List<DataNode> acceptItems = new ArrayList<DataNode>();
		if (accepts != null && accepts.size() > 0) {
			int cnt = accepts.size();
			for (int i = 0; i < cnt; i++) {
				DataNode accept = accepts.get(i);
				DataNode acceptItem = new DataNode();
				acceptItem.putValue("AcceptEmpID", accept.getRawValue("EmpID"));
				acceptItem.putValue("AcceptEmpName", accept.getRawValue("EmpName"));
				acceptItem.putValue("AcceptEstateID", accept.getRawValue("EstateID"));
				acceptItem.putValue("AcceptEstateName", accept.getRawValue("EstateName"));
				acceptItem.putValue("Remark", accept.getRawValue("Remark"));
				acceptItems.add(acceptItem);
			}
		}
		return acceptItems;
	}
	
	/**
	 * Identity used in the selection map. Two customers with the same key share one entry, so
	 * checking or unchecking either one changes both.
	 */
	private static String selectionKey (DataNode customer) {
		String refId = customer.getRawValue("RefCustomerID");
		return isEmpty(refId) ? customer.getRawValue("CustomerID") : refId;
	}
	
	private void initViews () {
		setTitle(R.string.title_referral);
		setTitleLeftBtn(R.string.btn_back);
		setTitleRightBtn(R.string.btn_save);
		// 创建表单
		container = addLinearLayoutParent();
		form = new ItemFormBuilder(this, container);
		form.setPrimaryClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFieldClick(v, v.getTag());
			}
		});
		// 转介客户
		if (customers.size() > 1) {
			// 多选
			StringBuilder custNames = new StringBuilder();
			// A null selection means a first start, so every customer starts checked and the new
			// map is put into the backup under "Adds", where onActivityCreated looks for it. A
			// restored map is only used to rebuild the shown names. Names are joined in customers
			// order, so A and B give ",A,B".
			if (selectedCustomers == null) {
				selectedCustomers = new DataNode();
				bundle.getBackup().putChild("Adds", selectedCustomers);
				int cnt = customers.size();
				for (int i = 0; i < cnt; i++) {
					// Selection is keyed by RefCustomerID, falling back to CustomerID, so customers
					// sharing an ID collapse into one entry.
					selectedCustomers.putValue(selectionKey(customers.get(i)), customers.get(i).getRawValue("CustName"));
					custNames.append(",").append(customers.get(i).getRawValue("CustName"));
				}
			} else {
				int cnt = customers.size();
				for (int i = 0; i < cnt; i++) {
					if (selectedCustomers.containsKey(selectionKey(customers.get(i)))) {
						custNames.append(",").append(customers.get(i).getRawValue("CustName"));
					}
				}
			}
			// substring(1) drops the leading comma. An empty restored selection shows an empty value.
			form.addSelectRow(getString(R.string.str_customer), custNames.length() > 0 ? custNames.substring(1) : "", getString(R.string.hint_select), "Adds", true);
		} else {
			// 只有一条，直接不可编辑
			form.addPlainRow(getString(R.string.str_customer), customers.get(0).getRawValue("CustName"), "Adds");
		}
		// With fromWho 1 the estate comes from the arguments and cannot be changed. The row text
		// is read through the index restored from the backup.
		if (fromWho == 1) {
			form.addPlainRow(getString(R.string.str_accept_estate), estates.get(estateIndex).getRawValue("EstateName"), "AcceptEstateID");
		} else {
			form.addSelectRow(getString(R.string.str_accept_estate), "", getString(R.string.hint_select), "AcceptEstateID", true);
		}
		form.addSelectRow(getString(R.string.str_emp), "", getString(R.string.hint_select), "AcceptEmpID", false);
		form.addInputRow(getString(R.string.str_remark), "", getString(R.string.hint_input), "Remark", false);
		form.setMinLines("Remark", 3);
	}
	
	private void save () {
		// collectValues gates the submit; when it returns false, nothing is sent.
		if (form.collectValues()) {
			saveTask = new SafeTask(context) {
				public Result runInBackground(XmlBuilder... params) {
					// 传输参数
					DataNode node = new DataNode();
					node.putValue("CustomerPlatform", "2");
					node.putValue("CompanyPath", App.companyPath);			// 公司路径ID
					node.putValue("ApplyEmpID", App.empID);				// 转介人ID
					node.putValue("ApplyEstateID", App.estateID);			// 转介人板块ID
					node.putValue("ApplyEmpName", App.loginInfo.getRawValue("empName"));			// 转介人名字
					node.putValue("ApplyEstateName", App.currentEstate.getRawValue("estateName"));	// 转介人板块
					// Only Remark is read from the form data. Estate and employee come from the
					// indexes, because the picker rows hold only names.
					DataNode data = form.getFormData();
					DataNode acceptInfo = new DataNode();
					DataNode estate = estates.get(estateIndex);
					if (estateIndex >= 0) {
						acceptInfo.putValue("EstateID", estate.getRawValue("EstateID"));
						acceptInfo.putValue("EstateName", estate.getRawValue("EstateName"));
						// The employee is optional: with empIndex -1 the accept item carries only
						// the estate and the remark.
						if (empIndex >= 0) {
							DataNode emp = emps.get(empIndex);
							acceptInfo.putValue("EmpID", emp.getRawValue("EmpID"));
							acceptInfo.putValue("EmpName", emp.getRawValue("EmpName"));
						}
						acceptInfo.putValue("Remark", data.getRawValue("Remark"));
					}
					node.putChildren("AcceptInfoItem", singleAcceptItem(acceptInfo));
					// Keeps customers in list order. With no selection map (a single customer) all
					// are sent; otherwise only those whose selectionKey is checked.
					List<DataNode> customersSelected = new ArrayList<DataNode>();
					int cnt = customers.size();
					for (int i = 0; i < cnt; i++) {
						if (selectedCustomers == null ||
								selectedCustomers.containsKey(selectionKey(customers.get(i))))
							customersSelected.add(customers.get(i));
					}
					node.putValue("DataSource", "ReferralBible");
					node.putChildren("ApplyInfoItem", customerItems(customersSelected));
					return App.sessionManager.addReferral(node);
				}

				public void handleResult(Result result) {
					if (result.isSuccess()) {
						// Clearing dataReady stops onStop from writing this form back into the
						// bundle after a successful referral.
						dataReady = false;
						// 成功才设置允许刷新
						setCanSearch(getBaseItemParam(), true);
						// isOk shows a toast and closes at once. Any other success shows the
						// server message in a dialog and closes when the dialog's listener fires.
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
						// On failure the form stays open with its values, so the user can save
						// again.
						DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), null);
					}
				}

				// doInBackground and onPostExecute only forward to the named methods above; the
				// same pattern repeats in the two query tasks.
				@Override
				public Result doInBackground(XmlBuilder... params) {
					return runInBackground(params);
				}

				@Override
				public void onPostExecute(Result result) {
					handleResult(result);
				}
				
			};
			saveTask.setProgressDialog(getString(R.string.progress_saving));
			saveTask.execute(new XmlBuilder[0]);
		}
	}
	
	/**
	 * Queries the estates available for the bundle's CustomerID from the current estate and stores
	 * the "Obj" children in estates. It then replays the estate click, so the picker, or the
	 * no-estates toast for an empty list, appears without a second tap. On failure estates stays
	 * null, so the next click queries again.
	 */
	public void loadEstates () {
		
		saveTask = new SafeTask(context) {
			public Result runInBackground(XmlBuilder... params) {
				// 提交参数
				DataNode node = new DataNode();
				node.putValue("CustomerID", bundle.getString("CustomerID"));
				node.putValue("CompanyPath", App.companyPath);			// 公司路径ID
				node.putValue("ApplyEstateID", App.estateID);	// 转介人板块ID
				
	            return App.sessionManager.queryReferralEstateInfo(node.toJsonString(), App.buildUserParams());
			}
			
			public void handleResult(Result result) {
				if (result.isSuccess()) {
		            DataNode node = result.getData();
		            // 赋值
		            estates = node.getChildren("Obj");
		            // 模拟点击
		            onFieldClick(form.getView("AcceptEstateID"), "AcceptEstateID");
				} else {
					result.show(context);
				}
			}

			@Override
			public Result doInBackground(XmlBuilder... params) {
				return runInBackground(params);
			}

			@Override
			public void onPostExecute(Result result) {
				handleResult(result);
			}
		};
		saveTask.setProgressDialog(getString(R.string.progress_searching));
		saveTask.execute(new XmlBuilder[0]);
	}
	
	@SuppressWarnings("unchecked")
	public void onFieldClick (View v, Object data) {
		final TextView txvValue = (TextView) v;
		String tag = data.toString();
		if ("Adds".equals(tag)) {
			// Rebuilds the checked list from the map, in customers order, as the picker's initial
			// state.
			List<DataNode> selected = new ArrayList<DataNode>();
			int cnt = customers.size();
			for (int i = 0; i < cnt; i++) {
				DataNode customer = customers.get(i);
				if (selectedCustomers.containsKey(selectionKey(customer)))
					selected.add(customer);
			}
			DialogUtils.showMultiItemPicker(context, getString(R.string.warn_select), 
					customers, selected, "CustName", 
					new DialogUtils.ItemClickListener() {
				
				@Override
				public void onCheckedChanged(boolean[] checkSet, int posClicked, boolean val) {
					DataNode customer = customers.get(posClicked);
					if (val) selectedCustomers.putValue(selectionKey(customer), customer.getRawValue("CustName"));
					else selectedCustomers.removeValue(selectionKey(customer));
					if (selectedCustomers.size() > 0) {
						// 显示全部客户
						StringBuilder custNames = new StringBuilder();
						int cnt = customers.size();
						for (int i = 0; i < cnt; i++) {
							if (selectedCustomers.containsKey(selectionKey(customers.get(i))))
								custNames.append(",").append(customers.get(i).getRawValue("CustName"));
						}
						txvValue.setText(custNames.substring(1));
					} else {
						txvValue.setText("");
					}
				}
			});
		} else if ("AcceptEstateID".equals(tag)) {
			// A null list means it is not loaded yet; loadEstates calls back into this branch once
			// the list arrives. An empty list means no estate is offered.
			if (estates == null) {
				loadEstates();
				return;
			} else if (estates.size() == 0) {
				DialogUtils.showToast(context, getString(R.string.warn_no_estates));
				return;
			}
			String value = txvValue.getText().toString();
			DataNode selected = null;
			// With no index but some text present, for example text filled by fillValues from
			// saved form data, the index is recovered by matching the shown name against
			// EstateName.
			if (estateIndex == -1 && value.length() > 0) {
				estateIndex = App.indexOfByField(value, estates, "EstateName");
			}
			if (estateIndex >= 0) {
				selected = estates.get(estateIndex);
			}
			
			DialogUtils.showPickerWithSelection(context, txvValue.getHint().toString(),
					selected, estates, "EstateName", new String[] { "EstateName" },
					new DialogUtils.ClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A new estate invalidates the employee list and choice. Setting emps
							// to null makes the next employee click run loadEmps for this estate.
							emps = null;
							empIndex = -1;
							estateIndex = which;
							txvValue.setText(estates.get(estateIndex).getRawValue("EstateName"));
							form.clearValue("AcceptEmpID");
						}
					});
		} else if ("AcceptEmpID".equals(tag)) {
			// Employees depend on the estate, so an empty estate row blocks the picker and scrolls
			// the user to it.
			TextView txvPrev = (TextView) form.getView("AcceptEstateID");
			if (txvPrev.getText().toString().length() == 0) {
				form.scrollToView(txvPrev);
				DialogUtils.showToastAtView(context, txvPrev, getString(R.string.warn_select_estate_first));
				return;
			}
			if (emps == null) {
				loadEmps();
				return;
			} else if (emps.size() == 0) {
				DialogUtils.showToast(context, getString(R.string.warn_no_emps));
				return;
			}
			String value = txvValue.getText().toString();
			DataNode selected = null;
			// Same name-to-index recovery as for estates, matched against EmpName.
			if (empIndex == -1 && value.length() > 0) {
				empIndex = App.indexOfByField(value, emps, "EmpName");
			}
			if (empIndex >= 0) {
				selected = emps.get(empIndex);
			}
			
			DialogUtils.showPickerWithSelection(context, txvValue.getHint().toString(),
					selected, emps, "EmpName", new String[] { "EmpName" },
					new DialogUtils.ClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							empIndex = which;
							txvValue.setText(emps.get(empIndex).getRawValue("EmpName"));
						}
					});
		}
	}
	
	/**
	 * Fetches employees for estates.get(estateIndex), so it needs a chosen estate index;
	 * onFieldClick reaches it only after the estate row has text. On success it stores the list
	 * and replays the employee click to open the picker.
	 */
	public void loadEmps () {
		loadEmpTask = new SafeTask(context) {

			public Result runInBackground(XmlBuilder... params) {
				DataNode estate = estates.get(estateIndex);
				DataNode node = new DataNode();
				node.putValue("EstateID", estate.getRawValue("EstateID"));
				node.putValue("CompanyPath", App.companyPath);			// 公司路径ID
				node.putValue("ECBID_Apply", bundle.getString("CustomerID"));
	            return App.sessionManager.queryAcceptEmpInfo(node.toJsonString(), App.buildUserParams());
			}
			
			public void handleResult(Result result) {
				if (result.isSuccess()) {
					DataNode node = result.getData();
					emps = node.getChildren("Obj");
					// 模拟点击
					onFieldClick(form.getView("AcceptEmpID"), "AcceptEmpID");
				} else {
					result.show(context);
				}
			}

			@Override
			public Result doInBackground(XmlBuilder... params) {
				return runInBackground(params);
			}

			@Override
			public void onPostExecute(Result result) {
				handleResult(result);
			}
		};
		loadEmpTask.setProgressDialog(getString(R.string.progress_searching));
		loadEmpTask.execute(new XmlBuilder[0]);
	}

	@Override
	public void onActivityCreated(int code, Bundle data) {
		super.onActivityCreated(code, data);
		// Reads the state that createArgs or onStop left in the backup. The two indexes are parsed
		// with -1 as their default.
		fromWho = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("__FromWho"));
		customers = bundle.getBackup().getChildren("__Data");
		selectedCustomers = bundle.getBackup().getChild("Adds");
		
		estateIndex = NumberUtils.parseIntOrDefault(bundle.getBackup().getRawValue("posEstate"), -1);
		empIndex = NumberUtils.parseIntOrDefault(bundle.getBackup().getRawValue("posEmpInfo"), -1);
		estates = bundle.getBackup().getChildren("posEstate");
		emps = bundle.getBackup().getChildren("posEmpInfo");
		// initViews reads customers, selectedCustomers, estates and fromWho, so it runs after they
		// are restored.
		if (ifCreateView()) {
			initViews();
		}
		dataReady = true;
		// Form values saved by onStop under "__Data" are refilled here. Without them the estate
		// query waits for onEnterAnimationEnd.
		DataNode oldData = bundle.getItem("__Data");
		if (oldData != null) {
			form.fillValues(oldData);
		} else if (estates == null) {
			// 板块数据在进入动画结束后加载
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
			save();
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Both tasks are removed before destruction; an estate query is covered through saveTask.
		removeTask(saveTask);
		removeTask(loadEmpTask);
		super.onDestroy();
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// Loads estates only for a form with no saved data and no preset list. With createArgs
		// arguments the list is preset, so no query runs here.
		if (bundle.getItem("__Data") == null && estates == null) {
			loadEstates();
		}
	}

	@Override
	public void onStop() {
		// Writes the indexes as strings and the lists under the keys onActivityCreated reads, plus
		// the form data under "__Data", so a recreated fragment resumes with the same picks.
		if (dataReady) {
			bundle.getBackup().putValue("posEstate", "" + estateIndex);
			bundle.getBackup().putValue("posEmpInfo", "" + empIndex);
			bundle.getBackup().putChildren("posEstate", estates);
			bundle.getBackup().putChildren("posEmpInfo", emps);
			bundle.getData().putChild("__Data", form.buildFormData());
		}
		super.onStop();
	}
	
}
