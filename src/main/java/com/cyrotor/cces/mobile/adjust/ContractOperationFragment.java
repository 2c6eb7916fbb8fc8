/*
 * Shows one contract's deal report as grouped read-only form sections and offers the workflow
 * actions allowed for it. onActivityCreated reads the contract node and the page's _CurType from
 * the bundle backup, sets up the title bar, and renders cached rows if there are any; otherwise
 * onEnterAnimationEnd calls loadData, which stores the server result in the bundle data before
 * renderData builds the sections. The right title button opens either the change log or
 * showActions, which picks an operation by curType or by the comma-wrapped tokens in CanOperType.
 * Each operation runs in a SafeTask kept in the shared task field. Most operations end with back()
 * on success, while deleting an attachment reloads the page instead.
 */
package com.cyrotor.cces.mobile.adjust;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.referral.FormBuilder;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import app.draneren.ActionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <p><strong>成交报告详情页面</strong></p>
 * <p>根据<code>_CurType</code>在标题栏显示审核、反审核、确认、上数或操作菜单；
 * 合同自身的<code>_CurType</code>为1时显示变前业绩，不提供操作。</p>
 * <p>有变更信息时显示变更记录按钮。</p>
 */
public class ContractOperationFragment extends MobileBaseFragment{
	
	/** 表单内容的父布局 */
	private LinearLayout layout_parent;
	/** 本页合同的_CurType值 */
	private int curType;
	/** 变更记录是否占用了标题栏右侧按钮 */
	private boolean hasChangeLog;
	/**
	 * Holds the most recently started SafeTask. Every operation method overwrites it, and
	 * onDestroy passes only this one to removeTask.
	 */
	private SafeTask task;
	/** 本页的最新业绩或者变前业绩标识 */
	private int contractCurType;
	/** 当页合同 */
	private DataNode contract;
	/**
	 * Option lists of select-type fields, keyed by ItemCode. renderData replaces it with a new map
	 * before calling renderSections, which fills it, so it is null until the first render.
	 */
	private HashMap<String,List<DataNode>> groupLists;
	/**
	 * Value of the default option of each select field, keyed by ItemCode. Unlike groupLists it is
	 * created once and not cleared here, so entries from an earlier load remain after a reload.
	 */
	private HashMap<String,String> defaultValues=new HashMap<String,String>();
	
	/**
	 * Reads contract for curType 4 to 7, so contract must already be set, as onActivityCreated
	 * does before calling this.
	 */
	private void setupTitleBar(){
		
		// layout_parent is looked up only here, and renderData draws into it, so rendering depends
		// on this method having run first.
		layout_parent=(LinearLayout)findViewById(R.id.layout_parent);
		
		// contractCurType comes from the contract's own _CurType. A value of 1 marks the pre-change
		// view, which gets its own title and never gets an action button.
		if(this.contractCurType==1){
			setTitle("变前业绩");
		}else{
			setTitle("成交报告");
		}
		//标题按钮
		setTitleLeftBtn("返回");

		if(contractCurType!=1){
			// curType comes from the bundle backup, apart from the contract's own value: 2 gives
			// audit, 3 anti-audit, 4 or 5 the operation menu, 6 confirm or anti-confirm, 7 report
			// or anti-report; any other value leaves the right button unset.
			if(curType==2){
				// With audit disabled the method returns before setting a right button, which
				// leaves that button free for renderData to use for the change log.
				if(!MenuOptions.isContractAuditEnabled())
					return;
				setTitleRightBtn("审核");
			}else if(curType==3){
				if(MenuOptions.isContractAntiAuditEnabled())
				setTitleRightBtn("反审核 ");
			}else if(curType==4||curType==5){
				String conOper=contract.getValueOrEmpty("CanOperType");
				// CanOperType holds comma-wrapped tokens such as ",Save,Audit,". A value that is
				// empty or a lone comma has length 0 or 1 and holds no token, so no menu button is
				// shown.
				if(conOper.length()>1)
					setTitleRightBtn("操作");
			}else if(curType==6){
				// IsConfirm is checked first, so if both flags are set only the confirm button
				// appears; with neither set there is no button. The report flags below follow the
				// same rule.
				if(contract.isChecked("IsConfirm")){
					setTitleRightBtn("确认");
				}else if(contract.isChecked("IsAntiConfirm")){
					setTitleRightBtn("反确认");
				}
			}else if(curType==7){
				if(contract.isChecked("IsReport")){
					setTitleRightBtn("上数");
				}else if(contract.isChecked("IsAntiReport")){
					setTitleRightBtn("反上数");
				}
			}
		}
	}

	/**
	 * 删除附件
	 * @param child
	 */
	private void deleteAttachment(final DataNode child) {
		// Sends the tapped attachment's FileID with the ContractID. On success it shows the server
		// message and calls loadData to redraw the page, so unlike the other operations it stays
		// on this page.
		task=new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... xmlBuilders) {
				DataNode node=new DataNode();
				node.putValue("FileID", child.getRawValue("FileID"));
				node.putValue("ContractID", contract.getRawValue("ContractID"));
				return App.sessionManager.deleteEnclosureFiles(node.toJsonString(), App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				if(result.isSuccess()){
					DialogUtils.showToast(context, result.getMessage());
					loadData();
				}else{
					result.show(context);
				}
			}
		};
		task.setProgressDialog("正在删除中...");
		task.execute(new XmlBuilder());
	}
	
	/**
	 * Builds one inflated section per entry of sessions, titled by its GroupName, and adds one
	 * FormBuilder row per GroupMember child, chosen by ItemType.
	 */
	private void renderSections(String formName, List<DataNode> sessions) {
		HashMap<String,DataNode> contractNodes=new HashMap<String,DataNode>();
		Iterator<DataNode> contractSes=sessions.iterator();
		while(contractSes.hasNext()){
			DataNode contractNode=contractSes.next();
			List<DataNode> groupNodes=contractNode.getChildren("GroupMember");
			Iterator<DataNode> groupses=groupNodes.iterator();
			while(groupses.hasNext()){
				DataNode groupNode=groupses.next();
				contractNodes.put(groupNode.getRawValue("ItemCode"), groupNode);
			}
		}

		
		// Read once and captured by the add-button listener, which writes ContractID into this
		// same node before passing it to AttachmentPage as ROW with _CurType "1".
		DataNode newFile = bundle.getData().getChild("NewFile");
		//有新附件信息时，允许在附件信息块中添加附件
		boolean hasChangeEnclosure = hasNewFile();

		View content;
		CheckBox checkBox = null;
		DataNode rows;
		
		for (int i = 0, j = sessions.size(); i < j; i++) {
			rows = sessions.get(i);

			content = getLayoutInflater().inflate(
					R.layout.public_audit_detail__item, null);

			// Only the first section changes: left and right padding become 0 and the top takes
			// the bottom value, e.g. a bottom padding of 12 gives 0, 12, 0, 12.
			if (i == 0) {
				content.setPadding(0, content.getPaddingBottom(), 0,
						content.getPaddingBottom());
			}

			LinearLayout item_content = (LinearLayout) content
					.findViewById(R.id.item_content);
			
			//表单块标题
			TextView formTitle = (TextView) content.findViewById(R.id.item_title);

			formTitle.setText(rows.getRawValue("GroupName"));
			
			//按钮选项
			if (hasChangeEnclosure && "附件信息".equals(formTitle.getText().toString())) {
				ImageView item_btn = (ImageView) content.findViewById(R.id.item_btn);
				item_btn.setImageResource(R.drawable.ic_inner_btn_zhuanjie_add);
				item_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ObjectCache.DataHolder h = new ObjectCache.DataHolder();
						h.putBackupString("_CurType", "1");
						newFile.putValue("ContractID", contract.getRawValue("ContractID"));
						h.putBackup("ROW", newFile);
						toDetailFragment(AttachmentPage.class, h, null);
					}
				});
				item_btn.setVisibility(View.VISIBLE);
			}

			FormBuilder form = new FormBuilder(this, item_content);
			
			// -------根据数据类型创建输入组件-------
			List<DataNode> members = rows.getChildren("GroupMember");
			
			for (int x = 0, y = members.size(); x < y; x++) {
				DataNode field=members.get(x);
				List<DataNode> listvals=field.getChildren("ListVal");
				
				String textTitle=field.getRawValue("ItemName");
				String fieldName=field.getRawValue("ItemCode");
				String itemType=field.getRawValue("ItemType");
				boolean isRequired="1".equals(field.getRawValue("IsMust"));
				
				// Types 1, 4 and 5 are text inputs prefilled with the first ListVal's Name (empty
				// when there is none), with 4 and 5 set to three lines. 2 is a date row, 3 a
				// select, 6 a grid built from TableColName, 8 a disabled checkbox, and 200 an
				// attachment grid. Any other type is a plain text row.
				if("1".equals(itemType)){
					//文本内容[单行]
					form.addTextInputRow(textTitle,listvals.size()>0?listvals.get(0).getRawValue("Name"):"","请输入"+textTitle, fieldName,isRequired);
				}else if("2".equals(itemType)){
					//日期
					form.addDateRow(textTitle,listvals.size()>0?listvals.get(0).getRawValue("Name"):"", fieldName, isRequired);
				}else if("3".equals(itemType)){
					//下拉框
					String defValue="";
					// The first ListVal whose IsDefault is "1" wins: its Name is shown and its
					// Value stored in defaultValues. With no default the row is blank and no entry
					// is stored.
					for(int a=0,b=listvals.size();a<b;a++){
						if("1".equals(listvals.get(a).getRawValue("IsDefault"))){
							defValue=listvals.get(a).getRawValue("Name");
							defaultValues.put(fieldName, listvals.get(a).getRawValue("Value"));
							break;
						}
					}
					form.addSelectRow(textTitle,defValue,"请选择"+textTitle, fieldName, isRequired);
					groupLists.put(fieldName, listvals);
				}else if("4".equals(itemType)){
					form.addTextInputRow(textTitle, listvals.size()>0?listvals.get(0).getRawValue("Name"):"", "请输入"+textTitle, fieldName, isRequired);
					form.setFieldLines(fieldName, 3);
				}else if("5".equals(itemType)){
					//文本内容 [多行]
					form.addTextInputRow(textTitle, listvals.size()>0?listvals.get(0).getRawValue("Name"):"", "请输入"+textTitle, fieldName, isRequired);
					form.setFieldLines(fieldName, 3);
				}else if("6".equals(itemType)){
					//表格
					form.addGridTable(field.getRawValue("TableColName"), listvals, fieldName);
				}else if("8".equals(itemType)){
					//勾选框，只读
					boolean checkValue=false;
					if(listvals.size()>0){
						// The checkbox state comes from the first ListVal's Value flag. With no
						// ListVal it stays unchecked, and it is disabled so the user cannot change
						// it.
						checkValue=listvals.get(0).isChecked("Value");
					}
					form.addCheckRow(textTitle, checkValue, fieldName, isRequired);
					checkBox=(CheckBox)form.getView(fieldName);
					checkBox.setEnabled(false);
				}else if("200".equals(itemType)){
					//图片路径
					FormBuilder.FormItemAction action = new FormBuilder.FormItemAction() {
						
						@Override
						public boolean onItemAction(boolean isDelete, int position, final DataNode row) {
							// Returns true on every path, including when the user lacks delete
							// permission. Delete permission is checked before the confirmation
							// dialog, so a user without it never reaches deleteAttachment.
							if(isDelete){
								if(!canDeleteEnclosure()){
									DialogUtils.showAlert(context, "您没有附件删除权限", null);
									return true;
								}
								DialogUtils.showConfirm(context, "是否确认删除？", new DialogUtils.ClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog,int which) {
										deleteAttachment(row);
									}
								}, null);
							}else{
								//非删除操作时，跳转到图片查看页
								DataNode rows = (DataNode)getTag();
								List<DataNode> list = rows.getChildren("ListVal");
								ObjectCache.DataHolder d = new ObjectCache.DataHolder();
								d.putBackup("ROW", row);
								d.putBackupList("List", list);
								d.putBackup("ROWS", rows);
								d.putBackup("_OtherData", contract);
								d.putBackupString("_CanDel", canDeleteEnclosure()?"1":"0");
								toFragmentWithMyData(PictureListFragment.class, d);
							}
							return true;
						}
					};
					// The tag must be set before the grid can fire the action, since the view
					// branch reads it back.
					action.setTag(field);
					form.addAccessoryGridWithAction(listvals, fieldName, action);
				}else{
					//其他类型按只读文本显示
					String value = "";
					if(listvals.size()>0){
						value = listvals.get(0).getRawValue("Name");
					}
					form.addTextRow(textTitle, value, fieldName);
				}
			}

			// Sections are appended in the order of sessions, under the views of earlier forms.
			layout_parent.addView(content);
		}

	}
	
	/**
	 * 确认/反确认
	 */
	private void submitOperation(boolean hasEnclosure,final boolean isConfirm,final List<DataNode> contracts){
		
		// Builds a ContractList of nodes holding only ContractID, one per contract, with OperType
		// "1" to confirm or "0" to anti-confirm. showActions always passes a one-element list.
		task=new SafeTask(this.context) {

			@Override
			public Result doInBackground(XmlBuilder... builders) {
				
				DataNode node=new DataNode();
				List<DataNode> listNode=new ArrayList<DataNode>();
				DataNode tmpNode=new DataNode();
				for(int i=0,j=contracts.size();i<j;i++){
					tmpNode=new DataNode();
					tmpNode.putValue("ContractID", contracts.get(i).getRawValue("ContractID"));
					listNode.add(tmpNode);
				}
				node.putChildren("ContractList", listNode);
				
				if(isConfirm){
					node.putValue("OperType", "1");
				}else{
					node.putValue("OperType", "0");
				}
				return App.sessionManager.modifyContractConfirm(node.toJsonString(), App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				// On success the page shows the server message, sets the cache status to "1" and
				// leaves through back(), which also clears the contract's _CurType. On failure it
				// stays and shows the result. The other operation tasks below handle results the
				// same way.
				if(result.isOk()){
					showToast(result.getMessage());
					setCanCacheStatus("1");
					back();
				}else{
					result.show(context);
				}
			}
		};
		this.task.setProgressDialog("正在操作中...");
		this.task.execute(new XmlBuilder());
	}
	
	/**
	 * 渲染数据
	 */
	private void renderData(){
		// _Cache is filled either before the page opens or by loadData. If it is absent or empty,
		// a failure toast is shown and the page is left.
		List<DataNode> informations = bundle.getData().getChildren("_Cache");

		if(informations == null || informations.size() == 0){
			DialogUtils.showToast(context, "获取数据失败！");
			back();
			return;
		}
		// The change log is offered only when curType is not 5, the contract is not the pre-change
		// view, and AdjustInfo has a non-empty ContractNo.
		if(curType != 5 && contractCurType!=1){
			DataNode adjustNode=bundle.getData().getChild("AdjustInfo");
			if(adjustNode != null && !adjustNode.isEmpty("ContractNo")){
				if(!getTitleRightBtn().isShown()){//如果状态不是显示的，则默认显示在右边，并且禁止重复设置
					// A free right button becomes the change-log button, and setting hasChangeLog
					// routes its clicks to openChangeLog. The guard keeps a reload from setting
					// the label again.
					if(!hasChangeLog){
						setTitleRightBtn("变更记录");
					}
					this.hasChangeLog = true;
				}else{
					// When the right button already holds an operation, the change log goes on the
					// second title button with its own listener. hasChangeLog stays false, so the
					// right button keeps calling showActions.
					if(!hasChangeLog){
						TextView other2=(TextView)getView().findViewById(R.id.titlebar_btn_other2);
						other2.setText("变更记录");
						other2.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								openChangeLog();
							}
						});
						other2.setVisibility(View.VISIBLE);
					}
				}
				
			}
		}
		
		// Old views are removed so a reload, such as after deleting an attachment, does not append
		// the sections a second time.
		this.layout_parent.removeAllViews();
		//初始化各种缓存
		this.groupLists=new HashMap<String, List<DataNode>>();
		//渲染数据
		for(int i=0,j=informations.size();i<j;i++){
			// Each _Cache entry is one form, and its FormMember children are the sections passed
			// to renderSections.
			renderSections(informations.get(i).getRawValue("FormName"), informations.get(i).getChildren("FormMember"));
		}
	}
	
	/**
	 * 变更记录
	 */
	private void openChangeLog() {
		// Passes the AdjustInfo node that loadData stored in the bundle data.
		toFragment2(AdjustRecordFragment.class, bundle.getData().getChild("AdjustInfo"), null);
	}
	/**
	 * 退回已修改
	 */
	private void revokeAdjust(final DataNode contract){
		// Sends ContractID, AdjustID (empty when absent) and OperType "1" to contractReturnModify.
		// It is reached from menu index 3.
		this.task=new SafeTask(context) {

			@Override
			public Result doInBackground(XmlBuilder... builders) {
				DataNode node=new DataNode();
				node.putValue("ContractID", contract.getRawValue("ContractID"));
				node.putValue("AdjustID", contract.getValueOrEmpty("AdjustID"));
				node.putValue("OperType", "1");
				return App.sessionManager.contractReturnModify(node.toJsonString(), App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				if(result.isOk()){
					showToast(result.getMessage());
					setCanCacheStatus("1");
					back();
				}else{
					result.show(context);
				}
			}
		};
		this.task.setProgressDialog("正在操作中...");
		this.task.execute(new XmlBuilder());
		
	}
	/**
	 * 提交上数
	 */
	private void submitReport(boolean hasEnclosure,final boolean isConfirm,final List<DataNode> contracts){
		// Same request shape as submitOperation, with OperType "1" to report and "0" to reverse
		// it, but posted to modifyContractReport.
		this.task=new SafeTask(this.context) {

			@Override
			public Result doInBackground(XmlBuilder... builders) {
				
				DataNode node=new DataNode();
				List<DataNode> listNode=new ArrayList<DataNode>();
				DataNode tmpNode=new DataNode();
				for(int i=0,j=contracts.size();i<j;i++){
					tmpNode=new DataNode();
					tmpNode.putValue("ContractID", contracts.get(i).getRawValue("ContractID"));
					listNode.add(tmpNode);
				}
				node.putChildren("ContractList", listNode);
				
				if(isConfirm){
					node.putValue("OperType", "1");
				}else{
					node.putValue("OperType", "0");
				}
				return App.sessionManager.modifyContractReport(node.toJsonString(), App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				if(result.isOk()){
					showToast(result.getMessage());
					setCanCacheStatus("1");
					back();
				}else{
					result.show(context);
				}
			}
		};
		this.task.setProgressDialog("正在操作中...");
		this.task.execute(new XmlBuilder());
	}
	
	/**
	 * 材料确认/反确认
	 */
	private void submitConfirm(boolean hasEnclosure,final boolean isConfirm,final List<DataNode> contracts){
		// Differs from submitOperation in its key names: the list goes under ContractInfoItem and
		// the flag under ContractConfirm before being sent to modifyContractPaperConfirm.
		this.task=new SafeTask(this.context) {

			@Override
			public Result doInBackground(XmlBuilder... builders) {
				
				DataNode node=new DataNode();
				List<DataNode> listNode=new ArrayList<DataNode>();
				DataNode tmpNode=new DataNode();
				for(int i=0,j=contracts.size();i<j;i++){
					tmpNode=new DataNode();
					tmpNode.putValue("ContractID", contracts.get(i).getRawValue("ContractID"));
					listNode.add(tmpNode);
				}
				node.putChildren("ContractInfoItem", listNode);
				
				if(isConfirm){
					node.putValue("ContractConfirm", "1");
				}else{
					node.putValue("ContractConfirm", "0");
				}
				return App.sessionManager.modifyContractPaperConfirm(node.toJsonString(), App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				if(result.isOk()){
					showToast(result.getMessage());
					setCanCacheStatus("1");
					back();
				}else{
					result.show(context);
				}
			}
		};
		this.task.setProgressDialog("正在操作中...");
		this.task.execute(new XmlBuilder());
	}
	
	/**
	 * 删除
	 * @param contract
	 */
	private void deleteContract(final DataNode contract){
		// Sends ContractID and CustomerID of the given node. It is reached from menu index 4.
		this.task=new SafeTask(this.context) {

			@Override
			public Result doInBackground(XmlBuilder... builders) {
				
				DataNode node=new DataNode();
				node.putValue("ContractID", contract.getRawValue("ContractID"));
				node.putValue("CustomerID", contract.getRawValue("CustomerID"));
				return App.sessionManager.deleteContractInfo(node.toJsonString(), App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				if(result.isOk()){
					showToast(result.getMessage());
					setCanCacheStatus("1");
					back();
				}else{
					result.show(context);
				}
			}
		};
		this.task.setProgressDialog("正在操作中...");
		this.task.execute(new XmlBuilder());
	}

	private void cancelRegistration(final DataNode contract) {
		// Sends only ContractID to savePaperUnOnlineRecord. It is reached from menu index 32.
		this.task=new SafeTask(this.context) {

			@Override
			public Result doInBackground(XmlBuilder... builders) {
				
				DataNode node=new DataNode();
				node.putValue("ContractID", contract.getRawValue("ContractID"));
				return App.sessionManager.savePaperUnOnlineRecord(node.toJsonString(), App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				if(result.isOk()){
					showToast(result.getMessage());
					setCanCacheStatus("1");
					back();
				}else{
					result.show(context);
				}
			}
		};
		this.task.setProgressDialog("正在操作中...");
		this.task.execute(new XmlBuilder());
	}
	
	/**
	 * 判断是否有新文件（用于判断是否显示附件添加按钮）
	 */
	private boolean hasNewFile(){
		// Checks only that the child exists, not what it holds.
		return bundle.getData().getChild("NewFile")!=null;
	}
	
	/**
	 * 判断是否可以删除附件
	 */
	private boolean canDeleteEnclosure() {
		// Reads the flag that loadData copies from the server result. Before any load it reflects
		// whatever the bundle data already held.
		return bundle.getData().isChecked("IsDelEncloureFiles");
	}
	
	/**
	 * 加载数据
	 */
	private void loadData(){
		// OperType is fixed at "1", and QuerySource is copied from the contract node that opened
		// the page.
		task = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				DataNode node=new DataNode();
				node.putValue("ContractID", contract.getRawValue("ContractID"));
				node.putValue("OperType", "1");
				node.putValue("QuerySource", contract.getRawValue("QuerySource"));
				return App.sessionManager.getContractDetailNew(node.toJsonString(), App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				if(result.isSuccess()){
					// Stores the rows and three extra values in the bundle data, where renderData,
					// hasNewFile and canDeleteEnclosure read them. A later onActivityCreated can
					// then render from this cache without a new request.
					bundle.getData().putChildren("_Cache", result.getRows());
					bundle.getData().putChild("AdjustInfo", result.getData().getChild("AdjustInfo"));
					bundle.getData().putChild("NewFile", result.getData().getChild("NewFile"));
					bundle.getData().putValue("IsDelEncloureFiles", result.getData().getRawValue("IsDelEncloureFiles"));
					renderData();
				}else{
					// A failed load shows the result and then leaves, since the page has nothing
					// to render.
					result.show(context);
					back();
				}
			}
			
			@Override
			public void onProgressDialogDismiss() {
				back();
			}
		};
		task.setProgressDialog("正在努力加载...");
		task.execute(new XmlBuilder());
	}
	
	/**
	 * 审核操作
	 */
	private void submitAudit(){
		
		this.task = new SafeTask(this.context) {
			@Override
			public Result doInBackground(XmlBuilder... ps) {
				DataNode node=new DataNode();
				node.putValue("ContractID", contract.getRawValue("ContractID"));
				// OperType "1" means audit and "2" anti-audit. For curType 4 or 5 the tokens
				// decide, with ",Audit," checked first. Because of the leading comma,
				// ",AntiAudit," does not contain ",Audit,". If neither token is present, no
				// OperType is sent.
				if(curType==2){
					node.putValue("OperType", "1");
				}else if(curType==3){
					node.putValue("OperType", "2");
				}else if(curType==4 || curType==5){
					String conOper=contract.getValueOrEmpty("CanOperType");
					if(conOper.indexOf(",Audit,")>=0){
						node.putValue("OperType", "1");
					}else if(conOper.indexOf(",AntiAudit,")>=0){
						node.putValue("OperType",  "2");
					}
				}
				return App.sessionManager.operEstateContract(node.toJsonString(), App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				if(result.isOk()){
					showToast(result.getMessage());
					setCanCacheStatus("1");
					back();
				}else{
					result.show(context);
				}
			}
			
		};
		task.setProgressDialog("正在操作中...");
		task.execute(new XmlBuilder());
	}
	
	/**
	 * 操作
	 */
	private void showActions() {
		// curType 2, 3, 6 and 7 each confirm one fixed operation. Every other value builds a menu
		// from the CanOperType tokens.
		if(curType==2){
			DialogUtils.showConfirm(context,
					"是否审核？", new DialogUtils.ClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							submitAudit();
						}
					}, null);
		}else if(curType==3){
			DialogUtils.showConfirm(context,
					"是否反审核？", new DialogUtils.ClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							submitAudit();
						}
					}, null);
		}else if(curType==6){
			//确认或反确认操作
			final boolean isConfirm=contract.isChecked("IsConfirm");
			
			DialogUtils.showConfirm(context,
					isConfirm?"是否确认？":"是否反确认？", new DialogUtils.ClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							List<DataNode> contracts=new ArrayList<DataNode>();
							contracts.add(contract);
							submitOperation(false, isConfirm,contracts);
						}
					}, null);
		}else if(curType==7){
			//上数或反上数操作
			final boolean isConfirm=contract.isChecked("IsReport");
			
			DialogUtils.showConfirm(context,
					isConfirm?"是否上数？":"是否反上数？", new DialogUtils.ClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							List<DataNode> contracts=new ArrayList<DataNode>();
							contracts.add(contract);
							submitReport(false, isConfirm,contracts);
						}
					}, null);
		}else{
			final DataNode contractNode=this.contract;
			
			String conOper=contractNode.getValueOrEmpty("CanOperType");
			List<ActionItem> dropdownList=new ArrayList<ActionItem>();
			// Each token found adds one ActionItem whose last argument is the index later passed
			// to onSelected. The menu order follows these checks, not the order of tokens in
			// CanOperType.
			if(conOper.indexOf(",Save,")>=0){//保存
				dropdownList.add(ActionItem.createItem(context, 21, 0));
			}
			if(conOper.indexOf(",Audit,")>=0){//审核
				dropdownList.add(ActionItem.createItem(context, 25, 1));
			}
			if(conOper.indexOf(",AntiAudit,")>=0){//反审核
				dropdownList.add(ActionItem.createItem(context, 26, 2));
			}
			if(conOper.indexOf(",ContractReturn,")>=0){//退回
				dropdownList.add(ActionItem.createItem(context, 32, 10));
			}
			if(conOper.indexOf(",ReturnModify,")>=0){//退回已修改
				dropdownList.add(ActionItem.createItem(context, 27, 3));
			}
			if(conOper.indexOf(",Delete,")>=0){//删除
				dropdownList.add(ActionItem.createItem(context, 22, 4));
			}
			if(conOper.indexOf(",NewAdjust,")>=0){//变更
				dropdownList.add(ActionItem.createItem(context, 28, 5));
			}
			if(conOper.indexOf(",AddPaper,")>=0){//新增材料
				dropdownList.add(ActionItem.createItem(context, 33, 13));
			}
			if(conOper.indexOf(",EditPaper,")>=0){//编辑材料
				dropdownList.add(ActionItem.createItem(context, 34, 11));
			}
			if(conOper.indexOf(",EditLoanRates,")>=0){//修改利率
				dropdownList.add(ActionItem.createItem(context, 35, 12));
			}

			if(conOper.indexOf(",PaperConfirm,")>=0){//材料确认
				dropdownList.add(ActionItem.createItem(context, 39, 20));
			}
			if(conOper.indexOf(",PaperUnConfirm,")>=0){//材料反确认
				dropdownList.add(ActionItem.createItem(context, 40, 21));
			}

			if(conOper.indexOf(",PaperOnlineRecord,")>=0){//网上签约登记
				dropdownList.add(ActionItem.createItem(context, 41, 31));
			}
			if(conOper.indexOf(",PaperUnOnlineRecord,")>=0){//反网签
				dropdownList.add(ActionItem.createItem(context, 42, 32));
			}

			showPullUpMenu(contract,dropdownList,new ActionItem.IndexListener() {
				
				@Override
				public void onSelected(int index) {
					// Indices 0, 5, 10, 11, 12, 13 and 31 open pages directly: DealReportFragment,
					// AdjustFragment, RefundFragment, ContractEditPage with "1", "2" or no extra
					// argument, and OnlineSignPage. The remaining indices ask for confirmation
					// before calling their operation.
					if(index==0){
						toFragment(DealReportFragment.class, contractNode);
					}else if(index==1){
						DialogUtils.showConfirm(context, "是否审核？", new DialogUtils.ClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								submitAudit();
							}}, null);
					}else if(index==2){
						DialogUtils.showConfirm(context, "是否反审核？", new DialogUtils.ClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								submitAudit();
							}}, null);
					}else if(index==3){
						DialogUtils.showConfirm(context, "是否退回已修改？", new DialogUtils.ClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								revokeAdjust(contractNode);
							}}, null);
					}else if(index==4){
						DialogUtils.showConfirm(context, "是否删除？", new DialogUtils.ClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								deleteContract(contractNode);
							}}, null);
					}else if(index==5){
						toFragment(AdjustFragment.class, contractNode);
					}else if(index==10){
						toFragment(RefundFragment.class, contractNode);
					}else if(index==11){
						toFragment(ContractEditPage.class, contractNode,"1");
					}else if(index==12){
						toFragment(ContractEditPage.class, contractNode,"2");
					}else if(index==13){
						toFragment(ContractEditPage.class, contractNode);
					}else if(index==20){
						DialogUtils.showConfirm(context, "是否确认？", new DialogUtils.ClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								List<DataNode> contracts=new ArrayList<DataNode>();
								// contract is the same node as contractNode, so both names refer
								// to the page's contract.
								contracts.add(contract);
								submitConfirm(false, true,contracts);
							}}, null);
					}else if(index==21){
						DialogUtils.showConfirm(context, "是否反确认？", new DialogUtils.ClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								List<DataNode> contracts=new ArrayList<DataNode>();
								contracts.add(contract);
								submitConfirm(false, false,contracts);
							}}, null);
					}else if(index==31){
						toFragment(OnlineSignPage.class, contractNode,"1");
					}else if(index==32){
						DialogUtils.showConfirm(context, "是否反网签？", new DialogUtils.ClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								cancelRegistration(contractNode);
							}}, null);
					}
			}
			});
			
		}
	}
	
	/**
	 * Clears _CurType on the contract node before leaving, because onActivityCreated reads that
	 * value into contractCurType.
	 */
	@Override
	public void back() {
		contract.putValue("_CurType", (String)null);
		super.back();
	}
	
	@Override
	public void onActivityCreated(int layoutId, Bundle params) {
		// contract must be read before setupTitleBar, which reads CanOperType and the confirm and
		// report flags from it.
		super.onActivityCreated(layoutId, params);
		
		contract = bundle.getBackup().getChild("_Data");
		curType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
		// curType and contractCurType both fall back to 0 when the value is missing or not a number.
		this.contractCurType=NumberUtils.parseIntOrZero(contract.getRawValue("_CurType"));

		if(ifCreateView()){
			setupTitleBar();
		}
		// With cached rows the page renders at once; otherwise onEnterAnimationEnd fetches them.
		if(bundle.getData().getChildren("_Cache")!=null){
			renderData();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.titlebar_btn_left:
				back();
				break;
			case R.id.titlebar_btn_other:
				// hasChangeLog is true only when renderData placed the change log on this right
				// button, so the button then opens the change log instead of the actions.
				if(this.hasChangeLog){
					openChangeLog();
					break;
				}else{
					showActions();
				}
				break;
			default:
				break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.public_customer, null);
	}
	@Override
	public void onDestroy() {
		// Only the task in the field is removed, which is the one started last.
		removeTask(task);
		super.onDestroy();
	}
	
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// Loads when nothing is cached, and also when _CanSearch is "1", given either as a bundle
		// string or as a value of the _CanSearch item. Both conditions can hold at once, which
		// calls loadData twice.
		if(bundle.getData().getChildren("_Cache")==null){
			loadData();
		}
		if("1".equals(bundle.getString("_CanSearch"))){
			loadData();
		}else{
			DataNode updataNode=bundle.getItem("_CanSearch");
			if(updataNode!=null&&"1".equals(updataNode.getRawValue("_CanSearch"))){
				loadData();
			}
		}
	}
}
