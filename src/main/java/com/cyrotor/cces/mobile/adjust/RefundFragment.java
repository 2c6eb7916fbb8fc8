/*
 * Shows a read-only summary of one contract with a single editable return-reason field, and
 * submits a return request for it. onActivityCreated reads the mode and the contract node from the
 * bundle backup, builds the form, and refills it from any record cached there. submitReturn
 * validates the form, then sends the contract IDs, the reason and an OperType code from a
 * background SafeTask. The cacheOnDestroy flag decides whether onDestroy saves the form under
 * "_Cache"; back() clears it, so leaving on purpose or after a successful submit discards the
 * input.
 */
package com.cyrotor.cces.mobile.adjust;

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
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.referral.FormBuilder;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;

/**
 * 退回
 * 
 * 
 */

public class RefundFragment extends MobileBaseFragment{
	
	private int operType;																//1: 变更退回, 其他: 成交退回
	
	private LinearLayout parentLayout;

	private FormBuilder inputForm;
	
	/**
	 * Contract node taken from the "_Data" child of the bundle backup; every form row and both IDs
	 * sent on submit are read from it.
	 */
	private DataNode contractData;

	private SafeTask saveTask;
	
	/**
	 * Set true at the end of onActivityCreated and cleared only by back(); if it is still true in
	 * onDestroy, the form content is kept in the bundle for the next creation.
	 */
	private boolean cacheOnDestroy;
	
	private void initForm(){
		parentLayout = (LinearLayout) findViewById(R.id.layout_parent);
		
		if(operType == 1){
			setTitle("变更退回");
		} else {
			setTitle("成交退回");
		}
		
		setTitleLeftBtn("返回");
		setTitleRightBtn("确认");
		
		LayoutInflater localLayoutInflater = getLayoutInflater();
		
		// 键盘的添加
		View hide = localLayoutInflater.inflate( 	R.layout.__hidden_keyboard,null);
		parentLayout.addView(hide);
		
		
		//加入一个inputForm
		inputForm = new FormBuilder(this, parentLayout);
		inputForm.addTextRow("成交编号", contractData.getRawValue("ContractNo"), "ContractNo");
		inputForm.addTextRow("楼价", contractData.getRawValue("Price"), "Price");
		inputForm.addTextRow("面积", contractData.getRawValue("Square"), "Square");
		inputForm.addTextRow("房号", contractData.getRawValue("PropertyName"), "PropertyName");
		inputForm.addTextRow("佣金", contractData.getRawValue("CompanyIncome"), "CompanyIncome");
		inputForm.addTextInputRow("退回原因", contractData.getRawValue("ReturnRemark"), "请输入退回原因", "ReturnRemark", true);
		
		// The label is hidden and the field is given three lines, so the hint text is the field's
		// only caption.
		inputForm.setLabelVisible("ReturnRemark", false );
		inputForm.setFieldLines("ReturnRemark", 3);
		inputForm.getView("ReturnRemark").setBackgroundResource(R.drawable.cces_bg_txt_fields_white);
	}
	
	/**
	 * 提交退回
	 */
	private void submitReturn(){

		// Stops before any network work when validation fails; the values later read with
		// getCollected come from this call.
		if (!inputForm.validateAndCollect()) {
			return;
		}
		
		saveTask = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				
				final DataNode recordItem = inputForm.getCollected();
				
				final DataNode node = new DataNode();
				node.putValue("ContractID", contractData.getValueOrEmpty("ContractID"));
				node.putValue("AdjustID", contractData.getValueOrEmpty("AdjustID"));
				node.putValue("ReturnRemark", recordItem.getRawValue("ReturnRemark"));	//退回原因
				
				// The code sent is the reverse of operType: operType 1 (change return) sends
				// OperType "2", and any other value, for example 0, sends "1".
				if(operType == 1){
					node.putValue("OperType", "2");
				} else {
					node.putValue("OperType", "1");
				}
				
				String jsonString = node.toJsonString();
				return App.sessionManager.contractDoReturn(jsonString, App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				if (result.isSuccess()) {
					// On success the cache status is flagged and back() is called, which also
					// clears cacheOnDestroy so the submitted reason is not cached again.
					setCanCacheStatus("1");
					showToast(result.getMessage());
					back();
				} else {
					DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), (DialogUtils.ClickListener) null);
				}
			}
			
		};
		
		saveTask.setProgressDialog("正在操作中...");
		saveTask.execute(new XmlBuilder());
	}
	
	
	@Override
	public void back(){
		cacheOnDestroy = false;
		super.back();
	}
	
	@Override
	public void onActivityCreated(int coFrom, Bundle extra) {
		super.onActivityCreated(coFrom, extra);
		
		// The mode and the contract data must be read before initForm, which uses both for the
		// title and the rows.
		operType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
		contractData = bundle.getBackup().getChild("_Data");
		
		if(ifCreateView()){
			initForm();
		}
		
		cacheOnDestroy = true;
		// The cached record is applied after the form exists and is then removed, so it is
		// restored only once.
		DataNode _cache = bundle.getBackup().getChild("_Cache");								// 返回恢复的数据
		if (_cache != null) {
			inputForm.validateAndCollect2(_cache);
			bundle.getBackup().putChild("_Cache", null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
			submitReturn();
			break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedState) {
		return inflater.inflate(R.layout.public_customer, null);
	}
	
	@Override
	public void onDestroy() {
		removeTask(saveTask);
		
		// Only a destroy that did not go through back() stores buildRecord() here for
		// onActivityCreated to restore.
		if(cacheOnDestroy){
			bundle.getBackup().putChild("_Cache", inputForm.buildRecord());
		}
		
		super.onDestroy();
	}
}
