/*
 * Lists sales contracts for the current estate in a paged, searchable list; each row shows
 * customer, masked phone, price, area, room, commission, adviser, status and seal stamps. Tapping
 * a row opens ContractOperationFragment in a mode chosen from CanOperType. The row's menu button
 * builds a pull-up menu from comma-delimited tokens in CanOperType and routes the choice to call,
 * edit, audit, anti-audit, return-modified, adjust, refund or delete. Audit, return-modified and
 * delete each post a JSON body from a SafeTask kept in the shared task field, and on success call
 * loadSelectedItem; failures are shown with Result.show.
 */
package com.cyrotor.cces.mobile.adjust;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.draneren.ActionItem;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 销售记录
 * 
 * 
 */
public class SalesRecordFragment extends SearchListFragment {

	private static class SalesRecordAdapter extends SearchListAdapter {
		
		/**
		 * Indexed by bindStatus: 0 for any other status, 1 for a returned contract, 2 for a
		 * returned-and-modified one.
		 */
		public static final int[] statusColors = new int[] {
			Color.parseColor("#9b9b9b"),	//正常
			Color.parseColor("#ff4100"),	//已退回
			0xFF00FF00						//退回已修改
		};

		private class ViewHolder {

			/**
			 * Rewritten on every getView call, so the shared listeners always read the item the
			 * recycled row currently shows.
			 */
			int position;

			TextView titleView; // 客户姓名
			TextView textView; // 客户电话
			TextView textView2;
			TextView textView3; // 总价
			TextView textView4; // 面积
			TextView textView5; // 房号
			TextView textView6; // 佣金
			TextView textView7; // 成交置业顾问
			TextView statusView; // 状态
			TextView textView9;
			TextView contractNoView; // 成交编号

			ImageView referralImage;		// 菜单按钮
			ImageView sealImage; 			// 印章
			ImageView transferSealImage; 	// 转截单章
		}

		/**
		 * Fragment that receives the row and menu actions; the adapter itself only chooses which
		 * owner method to call.
		 */
		private SalesRecordFragment owner;

		private int[] buttonIcons = new int[] {
			R.drawable.ic_inner_btn_more_2,	//更多
			R.drawable.btn_imgbtn_audit, 	// 审核
			R.drawable.bg_imgbtn_anti_audit	// 反审核
		};

		public SalesRecordAdapter(SalesRecordFragment owner, Context context,
				List<DataNode> items) {
			super(context, items);
			this.owner = owner;
		}

		/**
		 * 显示状态
		 * 
		 * @param holder
		 * @param data
		 */
		private void bindStatus(final ViewHolder holder, final DataNode data) {
			// Matching is by substring of the display text, so a status such as "…已退回…" gets the
			// returned colour wherever the phrase appears; the returned-and-modified phrase is
			// checked first.
			String str = data.getValueOrEmpty("NewContractStatusString");
			if(str.indexOf("退回已修改") >= 0){
				holder.statusView.setTextColor(statusColors[2]);
			}else if(str.indexOf("已退回") >= 0){
				holder.statusView.setTextColor(statusColors[1]);
			} else {
				holder.statusView.setTextColor(statusColors[0]);
			}
			holder.statusView.setText(str);
		}

		private OnClickListener itemClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				// The holder comes from the tag set in getView, and its position picks the item
				// from the adapter's list.
				DataNode data = items.get(holder.position);

				setSelected(data);

				// Only exact values "2" and "1" map to modes "3" and "2"; anything else, including
				// a comma list such as ",Save,Audit,", opens mode "4".
				data.putValue("QuerySource", "1");
				if ("2".equals(data.getRawValue("CanOperType"))) {
					owner.toDetailFragment(ContractOperationFragment.class,
							data, "3");
				} else if ("1".equals(data.getRawValue("CanOperType"))) {
					owner.toDetailFragment(ContractOperationFragment.class,
							data, "2");
				} else {
					owner.toDetailFragment(ContractOperationFragment.class,
							data, "4");
				}
			}
		};

		private OnClickListener menuClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				final ViewHolder holder = (ViewHolder) v.getTag();
				
				final DataNode contract = items.get(holder.position);
				setSelected(contract);
				
				// Tokens are matched with a comma on each side, so the string must be wrapped in
				// commas: ",Save,Delete," yields the call, edit and delete entries, while
				// "Save,Delete" yields only the call entry.
				String canOperType = contract.getValueOrEmpty("CanOperType");
				
				List<ActionItem> list = new ArrayList<ActionItem>();
				// The call entry is added for every contract; the third argument of each
				// createItem lines up with the index values handled in onSelected below.
				list.add(ActionItem.createItem(context, 1, -1));
				
				if(canOperType.indexOf(",Save,") >= 0){									//编辑
					list.add(ActionItem.createItem(context, 21, 0));
				}
				if(canOperType.indexOf(",Audit,") >= 0){								//审核
					list.add(ActionItem.createItem(context, 25, 1));
				}
				if(canOperType.indexOf(",AntiAudit,") >= 0){							//反审核
					list.add(ActionItem.createItem(context, 26, 2));
				}
				if(canOperType.indexOf(",ContractReturn,") >= 0){					//退回
					list.add(ActionItem.createItem(context, 32, 10));
				}
				if(canOperType.indexOf(",ReturnModify,") >= 0){						//退回修改
					list.add(ActionItem.createItem(context, 27, 3));
				}
				if(canOperType.indexOf(",NewAdjust,") >= 0){						//调整
					list.add(ActionItem.createItem(context, 28, 5));
				}
				if(canOperType.indexOf(",Delete,") >= 0){							//删除
					list.add(ActionItem.createItem(context, 22, 4));
				}
				
				
				owner.showPullUpMenu(contract, list, new ActionItem.IndexListener() {
							
					@Override
					public void onSelected(int index) {
						if (index == -1) {
							owner.realizeCall(contract);
						}
						else if (index == 0) {
							owner.toFragment(DealReportFragment.class, contract);
						}
						else if (index == 1) {
							DialogUtils.showConfirm(context, "是否审核？", new DialogUtils.ClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Audit and anti-audit mark the contract with QuerySource "1"
									// before submitting; return-modified and delete do not.
									contract.putValue("QuerySource", "1");
									owner.submitAudit(true, contract);
								}
							}, null);
						}
						else if (index == 2) {
							DialogUtils.showConfirm(context, "是否反审核？", new DialogUtils.ClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									contract.putValue("QuerySource", "1");
									owner.submitAudit(false, contract);
								}
							}, null);
						}
						else if (index == 3) {
							DialogUtils.showConfirm(context, "是否退回已修改？", new DialogUtils.ClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									owner.returnModified(contract);
								}
							}, null);
						}
						else if (index == 4) {
							DialogUtils.showConfirm(context, "是否删除？", new DialogUtils.ClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									owner.deleteContract(contract);
								}
							}, null);
						}
						else if (index == 5) {
							owner.toFragment(AdjustFragment.class, contract);
						}
						else if (index == 10) {
							owner.toFragment(RefundFragment.class, contract);
						}
					}
				});
			}
		};
		
		/**
		 * 显示其他按钮
		 * 
		 * @param holder
		 * @param data
		 * @param hasButton
		 */
		private void bindReferralImage(final ViewHolder holder, DataNode data,
				boolean hasButton) {

			// Every row gets the "more" icon and is made visible, whatever the data or hasButton.
			holder.referralImage.setImageResource(buttonIcons[0]);
			holder.referralImage.setVisibility(View.VISIBLE);
		}

		/**
		 * 按流程类型（认购、合同、放款）显示印章
		 * 
		 * @param holder
		 * @param show
		 */
		private void bindSeal(ViewHolder holder, String show) {
			if ("认购".equals(show)) {
				holder.sealImage.setImageResource(R.drawable.ic_seal_rengou);
			} else if ("合同".equals(show)) {
				holder.sealImage.setImageResource(R.drawable.ic_seal_hetong);
			} else if ("放款".equals(show)) {
				holder.sealImage.setImageResource(R.drawable.ic_seal_fangkuan);
			} else {
				// Clears the seal for any other flow type so a recycled row does not keep the
				// previous contract's stamp.
				holder.sealImage.setImageBitmap(null);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are looked up and listeners attached only when a new row is inflated; recycled
			// rows reuse the holder stored as the row's tag.
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();

				convertView = inflater.inflate(
						R.layout.main_contract_audit_particular__item, null);
				vh.titleView = (TextView) convertView
						.findViewById(R.id.inner_title);
				vh.textView = (TextView) convertView
						.findViewById(R.id.inner_text);
				vh.textView2 = (TextView) convertView
						.findViewById(R.id.inner_text_2);
				vh.textView3 = (TextView) convertView
						.findViewById(R.id.inner_text_3);
				vh.textView4 = (TextView) convertView
						.findViewById(R.id.inner_text_4);
				vh.textView5 = (TextView) convertView
						.findViewById(R.id.inner_text_5);
				vh.textView6 = (TextView) convertView
						.findViewById(R.id.inner_text_6);
				vh.textView7 = (TextView) convertView
						.findViewById(R.id.inner_text_7);
				vh.statusView = (TextView) convertView
						.findViewById(R.id.inner_text_8);
				vh.textView9 = (TextView) convertView
						.findViewById(R.id.inner_text_9);
				vh.contractNoView = (TextView) convertView
						.findViewById(R.id.inner_text_num); // 成交编号
				vh.referralImage = (ImageView) convertView
						.findViewById(R.id.inner_img_2);
				vh.sealImage = (ImageView) convertView
						.findViewById(R.id.inner_img_seal); // 印章
				vh.transferSealImage = (ImageView) convertView
						.findViewById(R.id.inner_img_seal_2);// 转截单章
				// The transfer-seal picture is set once per inflated row; each bind only switches
				// its visibility.
				vh.transferSealImage.setImageResource(R.drawable.ic_seal_zhuanjiedan);
				convertView.findViewById(R.id.inner_img_6).setVisibility(View.VISIBLE);
				vh.contractNoView.setVisibility(View.VISIBLE);

				convertView.setTag(vh);
				// The holder is stored on the row, the menu image and the title, so each listener
				// can recover the same holder from the clicked view.
				vh.referralImage.setTag(vh);
				vh.referralImage.setOnClickListener(menuClickListener);
				convertView.setOnClickListener(itemClickListener);
				vh.titleView.setTag(vh);
				vh.titleView.setOnClickListener(itemClickListener);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			DataNode item = items.get(position);
			vh.position = position;
			vh.titleView.setText(item.getRawValue("CustName")); // 客户姓名
			vh.textView.setText(App.maskPhone(item
					.getRawValue("ContactNumber"))); // 客户电话
			bindSeal(vh, item.getRawValue("FlowType"));
			vh.textView3.setText(item.getRawValue("Price")); // 总价
			vh.textView4.setText(item.getRawValue("Square")); // 面积
			vh.textView5.setText(item.getRawValue("PropertyName")); // 房号
			
			if ("1".equals(item.getRawValue("IsReferralContract"))) {
				vh.transferSealImage.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the seal's space, so rows with and without it
				// keep the same layout.
				vh.transferSealImage.setVisibility(View.INVISIBLE);
			}
			
			final String contractNo = item.getValueOrEmpty("ContractNo");	//成交编号
			final String companyIncome = item.getValueOrEmpty("CompanyIncome");	//公司收入
			vh.contractNoView.setText(contractNo);
			// An empty CompanyIncome is shown as "0" rather than a blank cell.
			vh.textView6.setText(companyIncome.length() == 0 ? "0" : companyIncome);														// 佣金--公司收入
			// Shown as adviser name followed by the contract date in parentheses, for example
			// "Name(2)" when ContractDate is "2".
			vh.textView7.setText(item.getRawValue("EmpNameCommission")+ "("+ item.getRawValue("ContractDate") + ")"); // 成交置业顾问
			
			bindStatus(vh, item);	//业务状态
			bindReferralImage(vh, item, false);
			if("1".equals(item.getRawValue("IsReferralContract"))){
				
			}
			
			boolean selected = isSelected(item);
			// Selection is looked up by item each time, so the background follows the data rather
			// than the recycled view.
			setRowBackground(convertView, position, selected);

			return convertView;
		}
	}

	private SalesRecordAdapter adapter;

	/**
	 * One field is shared by submitAudit, returnModified and deleteContract; each call replaces it
	 * with a new task.
	 */
	private SafeTask task;
	
	

	
	/**
	 * 提交审核或反审核
	 * 
	 * @param audit
	 * @param contract
	 */
	private void submitAudit(final boolean audit, final DataNode contract) {
		task = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				final DataNode node = new DataNode();
				node.putValue("ContractID", contract.getRawValue("ContractID"));
				// OperType "1" requests audit and "2" anti-audit.
				if (audit) {
					node.putValue("OperType", "1");
				} else {
					node.putValue("OperType", "2");
				}

				String contractJsonString = node.toJsonString();
				return App.sessionManager.operEstateContract(contractJsonString,
						App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				if (result.isOk()) {
					showToast(result.getMessage());
					// On success the list refreshes through loadSelectedItem instead of reloading
					// every page.
					SalesRecordFragment.this.loadSelectedItem();
				} else {
					result.show(context);
				}
			}
		};
		task.setProgressDialog("正在操作中...");
		task.execute(new XmlBuilder());
	}

	/**
	 * 退回已修改
	 * 
	 * @param contract
	 */
	private void returnModified(final DataNode contract) {
		task = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				final DataNode node = new DataNode();
				node.putValue("ContractID", contract.getRawValue("ContractID"));
				node.putValue("AdjustID", contract.getValueOrEmpty("AdjustID"));
				// OperType is always "1" here; AdjustID falls back to an empty value when the
				// contract has none.
				node.putValue("OperType", "1");

				String contractJsonString = node.toJsonString();
				return App.sessionManager.contractReturnModify(contractJsonString,
						App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				if (result.isOk()) {
					showToast(result.getMessage());
					SalesRecordFragment.this.loadSelectedItem();
				} else {
					result.show(context);
				}
			}
		};
		task.setProgressDialog("正在操作中...");
		task.execute(new XmlBuilder());
	}

	/**
	 * 删除
	 * 
	 * @param contract
	 */
	private void deleteContract(final DataNode contract) {
		task = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				final DataNode node = new DataNode();
				node.putValue("ContractID", contract.getRawValue("ContractID"));
				// Delete sends both the contract ID and its customer ID.
				node.putValue("CustomerID", contract.getRawValue("CustomerID"));

				String contractJsonString = node.toJsonString();
				return App.sessionManager.deleteContractInfo(contractJsonString,
						App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				if (result.isOk()) {
					showToast(result.getMessage());
					SalesRecordFragment.this.loadSelectedItem();
				} else {
					result.show(context);
				}
			}
		};
		task.setProgressDialog("正在操作中...");
		task.execute(new XmlBuilder());
	}

	private void initViews() {
		setTitle("销售记录");
		setTitleLeftBtn("返回");

		// The adapter starts with a null item list.
		adapter = new SalesRecordAdapter(this, context, null);
		listView.setAdapter(adapter);
		
		setPullEnabled(true);
	}

	@Override
	protected Result fetchPage(int pageIndex, boolean reload) {

		// Starts from the current search state, then adds the page index and limits results to
		// App.estateID.
		final QueryBuilder qb = buildQueryParams();
		qb.setPageIndex(pageIndex);
		qb.addEquals("EstateID", App.estateID);// 当前楼盘条件
		String queryString = qb.toJson();
		return App.sessionManager.getContractListNew(queryString,
				App.buildSignedParams(MenuOptions.getContractListSearch()));
	}

	@Override
	protected Result loadFirstPage(DataNode... param) {
		// Callers must pass at least one node, since param[0] is read without a length check; the
		// query filters only by that contract's ID.
		QueryBuilder param2 = createQueryParams();
		param2.addEquals("ContractID", param[0].getRawValue("ContractID"));
		String jsonString = param2.toJson();
		return App.sessionManager.getContractListNew(jsonString,
				App.buildSignedParams(MenuOptions.getContractListSearch()));
	}

	@Override
	public void onActivityCreated(int coFrom, Bundle extra) {

		// The date filter sections are registered before the superclass call.
		initDateSection(new String[] { "ContractDate", "成交日期" },
				new String[] { "AuditDate", "审核日期" },
				new String[] { "AchieveConfirmDate", "业绩确认日期" },
				new String[] { "AchieveReportDate", "上数日期" });
		initDateTimeSection(new String[] { "AuditDate", "审核日期" });

		super.onActivityCreated(coFrom, extra);
		if (ifCreateView()) {
			initViews();
		}
		
		// The "ContractInfo_New" search flag is set only when no earlier search state was
		// restored.
		if(!restoreSearchState()) {
			setSearchFlag("ContractInfo_New");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
			DialogUtils.showToast(context, "未完，待续~~");
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedState) {
		return inflater.inflate(R.layout.home_customer_referral, null);
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		
		// The server is queried after the enter animation, and only when hasSearchItem reports no
		// current search.
		if(!hasSearchItem()) {
			searchFromServer();
		}
	}
}
