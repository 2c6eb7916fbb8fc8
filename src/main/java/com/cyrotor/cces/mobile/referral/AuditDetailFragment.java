/*
 * Shows one booking as a read-only set of grouped form sections built from form descriptions
 * returned by the server. onActivityCreated reads the booking node and operation type from the
 * backup bundle, sets up the title bar and renders at once if rows are already stored under
 * "_Cache". Otherwise onEnterAnimationEnd starts a background request, stores the returned rows
 * under "_Cache" and then renders. loadForms walks each form, and buildForm inflates one section
 * per FormMember group, choosing a FormBuilder row kind from each GroupMember's ItemType.
 */
package com.cyrotor.cces.mobile.referral;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuditDetailFragment extends MobileBaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.public_customer, null);
	}
	
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// A request is made only when nothing is cached, so a re-created screen reuses the rows
		// that onActivityCreated has already rendered.
		if (bundle.getBackup().getChildren("_Cache") == null) requestDetail();
	}
	
	@Override
	public void onActivityCreated(int savedInstanceState, Bundle extras) {
		super.onActivityCreated(savedInstanceState, extras);
		booking = bundle.getBackup().getChild("_Data");
		// A missing or non-numeric _CurType gives 0, which the request later sends as "1".
		operType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
		if (ifCreateView()) initView();
		if (bundle.getBackup().getChildren("_Cache") != null) loadForms();
	}
	
	@Override
	public void onDestroy() {
		// loadTask is still null here when the rows came from the cache and no request was made.
		removeTask(loadTask);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
			onMoreClick();
			break;
		}
	}
	
	private void onMoreClick() {
	}
	
	private SafeTask loadTask;
	private void requestDetail() {
		loadTask = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				DataNode requestXml = new DataNode();
				requestXml.putValue("BookingID", booking.getRawValue("BookingID"));
				// Only 2 and 3 pass through as themselves; any other value, including 0, is sent
				// as "1".
				requestXml.putValue("OperType", (operType == 2) ? "2" : (operType == 3) ? "3" : "1");
				String json = requestXml.toJsonString();
				return App.sessionManager.getBookingDetailsForm(json, App.buildUserParams());
			}
			@Override
			public void onPostExecute(Result result) {
				if (result.isSuccess()) {
					// Caching the rows in the backup bundle lets a later onActivityCreated render
					// without another request.
					bundle.getBackup().putChildren("_Cache", result.getRows());
					loadForms();
				} else {
					result.show(context);
					back();
				}
			}
			@Override
			public void onProgressDialogDismiss() {
				back();
			}
		};
		loadTask.setProgressDialog("正在努力加载...");
		loadTask.execute(new XmlBuilder());
	}
	
	private void initView() {
		layoutParent = (LinearLayout) findViewById(R.id.layout_parent);
		setTitle("认筹详情");
		setTitleLeftBtn("返回");
	}
	
	private void loadForms() {
		List<DataNode> forms = bundle.getBackup().getChildren("_Cache");
		// A missing or empty cached list is treated as a failed load.
		if (forms == null || forms.size() == 0) {
			DialogUtils.showToast(context, "获取数据失败！");
			back();
			return;
		}
		// Clearing first keeps a second load from adding the sections twice.
		layoutParent.removeAllViews();
		// Rebuilt on each load, so it holds option lists only from the current forms.
		memberListMap = new HashMap<String, List<DataNode>>();
		for (int i = 0; i < forms.size(); i++) {
			buildForm(forms.get(i).getRawValue("FormName"),
					forms.get(i).getChildren("FormMember"));
		}
	}
	
	private void buildForm(String formName, List<DataNode> formMembers) {
		
		HashMap<String, DataNode> stateMap = new HashMap<String, DataNode>();
		for (int i = 0, plen = formMembers.size(); i < plen; i++) {
			List<DataNode> groupMembers = formMembers.get(i)
					.getChildren("GroupMember");
			for (int j = 0, llen = groupMembers.size(); j < llen; j++) {
				stateMap.put(groupMembers.get(j).getRawValue("ItemCode"),
						groupMembers.get(j));
			}
		}
		
		Map<String, View[]> fields = new HashMap<String, View[]>();
		int index = 0;
		for (int p = 0, plen = formMembers.size(); p < plen; p++) {
			DataNode item = formMembers.get(p);
			View convertView = getLayoutInflater().inflate(
					R.layout.public_audit_detail__item, null);
			// index counts groups, so only the first group gets its top padding set to the bottom
			// padding and its side padding set to zero.
			if (index++ == 0)
				convertView.setPadding(0, convertView.getPaddingBottom(), 0,
						convertView.getPaddingBottom());
			LinearLayout innerParent = (LinearLayout) convertView
					.findViewById(R.id.item_content);
			TextView groupName = (TextView) convertView
					.findViewById(R.id.item_title);
			
			groupName.setText(item.getRawValue("GroupName"));
			
			// Each group has its own FormBuilder, which writes its rows into that group's
			// item_content container.
			FormBuilder adapter = new FormBuilder(this, innerParent);
			
			List<DataNode> ms = item.getChildren("GroupMember");
			for (int n = 0, len = ms.size(); n < len; n++) {
				DataNode m = ms.get(n);
				List<DataNode> ls = m.getChildren("ListVal");
				String name = m.getRawValue("ItemName");
				String key = m.getRawValue("ItemCode");
				String type = m.getRawValue("ItemType");
				String required = m.getRawValue("IsMust");
				boolean mustInput = "1".equals(required);
				// For value-type rows, the first ListVal's Name is the shown value, or an empty
				// string when the list is empty.
				if ("1".equals(type)) {
					if(ls.size()>0)
						adapter.addTextInputRow(name, ls.get(0).getRawValue("Name"),
							"请输入" + name, key, mustInput);
					else
						adapter.addTextInputRow(name, "",
								"请输入" + name, key, mustInput);
				} else if ("2".equals(type)) {
					if(ls.size()>0)
						adapter.addDateRow(name, ls.get(0).getRawValue("Name"), key,
							mustInput);
					else
						adapter.addDateRow(name, "", key,
								mustInput);
				} else if ("3".equals(type)) {
					String sv = "";
					for (int k = 0; k < ls.size(); k++) {
						// The first option whose IsDefault is "1" supplies the shown name, and its
						// Value is stored by ItemCode; with no such option the row shows empty and
						// no default is stored.
						if ("1".equals(ls.get(k).getRawValue("IsDefault"))) {// 默认显示选项
							sv = ls.get(k).getRawValue("Name");
							defaultValueMap.put(key, ls.get(k).getRawValue("Value"));
							break;
						}
					}
					adapter.addSelectRow(name, sv, "请选择" + name, key, mustInput);
					memberListMap.put(key, ls);
				} else if ("4".equals(type)) {
					if(ls.size()>0)
						adapter.addTextInputRow(name, ls.get(0).getRawValue("Name"),
								"请输入" + name, key, mustInput);
					else
						adapter.addTextInputRow(name, "", "请输入" + name, key,
								mustInput);
					// Types 4 and 5 both become three-line text inputs.
					adapter.setFieldLines(key, 3);
				} else if ("5".equals(type)) {
					if(ls.size()>0)
						adapter.addTextInputRow(name, ls.get(0).getRawValue("Name"),
								"请输入" + name, key, mustInput);
					else
						adapter.addTextInputRow(name, "", "请输入" + name, key,
								mustInput);
					adapter.setFieldLines(key, 3);
					
				} else if ("6".equals(type)) {
					// The table's column names come from TableColName; the ListVal nodes are its
					// data.
					String cs = m.getRawValue("TableColName");
					adapter.addGridTable(cs, ls, key);
				} else if ("8".equals(type)){
					// The check state comes from the first ListVal's Value and is false when there
					// is none; the box is then disabled so it only displays.
					boolean checkedVal = false;
					if(ls.size()>0){
						checkedVal = ls.get(0).isChecked("Value");
					}
					adapter.addCheckRow(name, checkedVal, key, mustInput);
					((CheckBox)adapter.getView(key)).setEnabled(false);
				}else if("200".equals(type)){
					adapter.addAccessoryGrid(ls, key);
				}else {
					// Every other ItemType becomes a plain text row.
					if(ls.size()>0)
						adapter.addTextRow(name, ls.get(0).getRawValue("Name"), key);
					else
						adapter.addTextRow(name, "", key);
				}
			}
			layoutParent.addView(convertView);
		}
	}
	
	private int operType;
	private DataNode booking;
	
	private LinearLayout layoutParent;
	/**
	 * Maps an ItemCode of a selection row (type 3) to its full ListVal option list.
	 */
	private HashMap<String, List<DataNode>> memberListMap;
	/**
	 * Maps an ItemCode to the Value of its default option; it is not cleared between loads.
	 */
	private HashMap<String, String> defaultValueMap = new HashMap<String, String>();
	
}
