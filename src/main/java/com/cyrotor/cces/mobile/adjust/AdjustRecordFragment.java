/*
 * Lists contract adjustment records for the current estate on top of SearchListFragment's paging
 * and search. fetchPage loads one page filtered by App.estateID, and loadFirstPage queries a
 * single record by the AdjustID of the node it is given. Each row's more button opens a pull-up
 * menu whose entries come from comma-delimited flags in the row's CanOperType. A menu choice
 * either opens another fragment or, after a confirm dialog, runs one of three background SafeTask
 * operations. On success these show the server message and call loadSelectedItem; on failure they
 * hand the Result to r.show.
 */
package com.cyrotor.cces.mobile.adjust;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.DialogUtils;
import app.draneren.ActionItem;

import java.util.ArrayList;
import java.util.List;

public class AdjustRecordFragment extends SearchListFragment {

	private AdjustAdapter adapter;
	/**
	 * Holds the most recently started operation task; each of the three operation methods
	 * overwrites it with a new SafeTask.
	 */
	private SafeTask progressTask;

	/**
	 * Sends an audit (OperType "1") when audit is true, or an anti-audit (OperType "2") when
	 * false, for the row's AdjustID, with App.empName as the operator. The request is built and
	 * sent inside doInBackground, and the result is handled in onPostExecute.
	 */
	private void submitAudit(final boolean audit, final DataNode node) {
		progressTask = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				DataNode dn = new DataNode();
				dn.putValue("AdjustID", node.getRawValue("AdjustID"));
				dn.putValue("EmpName", App.empName);
				if (audit) {
					dn.putValue("OperType", "1");
				} else {
					dn.putValue("OperType", "2");
				}
				return App.sessionManager.operEstateContractAdjust(dn.toJsonString(),
						App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result r) {
				if (r.isOk()) {
					showToast(r.getMessage());
					loadSelectedItem();
				} else {
					r.show(context);
				}
			}
		};
		progressTask.setProgressDialog("正在操作中...");
		// The single empty XmlBuilder only satisfies execute's varargs; doInBackground never reads
		// params. The same holds in the other two operation methods.
		progressTask.execute(new XmlBuilder[] { new XmlBuilder() });
	}

	/**
	 * Reached from the ReturnModify menu entry (type 3). Always sends OperType "2" together with
	 * the row's ContractID and AdjustID to contractReturnModify, then refreshes the selected item
	 * the same way submitAudit does.
	 */
	private void returnModified(final DataNode node) {
		progressTask = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				DataNode dn = new DataNode();
				dn.putValue("ContractID", node.getRawValue("ContractID"));
				dn.putValue("AdjustID", node.getRawValue("AdjustID"));
				dn.putValue("OperType", "2");
				return App.sessionManager.contractReturnModify(dn.toJsonString(),
						App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result r) {
				if (r.isOk()) {
					showToast(r.getMessage());
					loadSelectedItem();
				} else {
					r.show(context);
				}
			}
		};
		progressTask.setProgressDialog("正在操作中...");
		progressTask.execute(new XmlBuilder[] { new XmlBuilder() });
	}

	/**
	 * Reached from the Delete menu entry (type 4). Copies contract, adjust, customer and property
	 * IDs from the row, plus the estate, employee and company path from App, and sends them to
	 * deleteContractAdjustInfo.
	 */
	private void submitAdjust(final DataNode node) {
		progressTask = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				DataNode dn = new DataNode();
				dn.putValue("ContractID", node.getRawValue("ContractID"));
				dn.putValue("AdjustID", node.getRawValue("AdjustID"));
				dn.putValue("CustomerID", node.getRawValue("CustomerID"));
				dn.putValue("PropertyID", node.getRawValue("PropertyID"));
				dn.putValue("EstateID", App.estateID);
				dn.putValue("EmpID", App.empID);
				dn.putValue("CustomerID", node.getRawValue("CustomerID"));
				dn.putValue("CompanyPath", App.companyPath);
				return App.sessionManager.deleteContractAdjustInfo(dn.toJsonString(),
						App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result r) {
				if (r.isOk()) {
					showToast(r.getMessage());
					loadSelectedItem();
				} else {
					r.show(context);
				}
			}
		};
		progressTask.setProgressDialog("正在操作中...");
		progressTask.execute(new XmlBuilder[] { new XmlBuilder() });
	}

	/**
	 * The adapter starts with a null list; rows arrive later through the base class's search and
	 * paging.
	 */
	private void initViews() {
		setTitle("变更记录");
		setTitleLeftBtn("返回");

		adapter = new AdjustAdapter(this, context, null);
		listView.setAdapter(adapter);

		setPullEnabled(true);
	}

	@Override
	protected Result fetchPage(int PageIndex, boolean reload) {
		QueryBuilder queryBuilder = buildQueryParams();
		queryBuilder.setPageIndex(PageIndex);
		queryBuilder.addEquals("EstateID", App.estateID);
		String yql = queryBuilder.toJson();
		return App.sessionManager.getContractAdjustList(yql, App.buildSignedParams("1"));
	}

	@Override
	protected Result loadFirstPage(DataNode... params) {
		// Starts from a fresh createQueryParams query filtered only by AdjustID, so it returns the
		// one record named by params[0]. Callers must pass at least one node, or params[0] throws.
		QueryBuilder queryBuilder = createQueryParams();
		queryBuilder.addEquals("AdjustID", params[0].getRawValue("AdjustID"));
		final String selectXml = queryBuilder.toJson();
		return App.sessionManager.getContractAdjustList(selectXml, App.buildSignedParams("1"));
	}

	@Override
	public void onActivityCreated(int contentId, Bundle savedInstanceState) {
		// AuditDate is registered in both the date section and the date-time section.
		initDateSection(new String[] { "AdjustDate", "变更日期" }, new String[] {
				"ContractDate", "成交日期" },
				new String[] { "AuditDate", "审核日期" }, new String[] {
						"AchieveConfirmDate", "业绩确认日期" }, new String[] {
						"AchieveReportDate", "上数日期" });
		initDateTimeSection(new String[][] { { "AuditDate", "审核日期" } });

		super.onActivityCreated(contentId, savedInstanceState);
		// initViews runs only when the view is newly created, so an existing adapter is not
		// replaced when the fragment is shown again.
		if (ifCreateView()) {// 初次加载
			initViews();
		}
		// The search flag is set only when no earlier search state could be restored, which leaves
		// a restored search untouched.
		if (!restoreSearchState()) {
			setSearchFlag("ContractAdjustInfo");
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
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_customer_referral, null);
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// Fetches from the server only when the list has no search item yet, so returning to this
		// screen does not search again.
		if (!hasSearchItem()) {
			searchFromServer();
		}
	}

	private static class AdjustAdapter extends SearchListAdapter {

		/**
		 * Index 0 is the default status colour, index 1 is used for statuses containing "已退回", and
		 * index 2 for statuses containing "退回已修改" (see bindStatus).
		 */
		public static final int[] statusColors = new int[] {
				Color.parseColor("#9b9b9b"), Color.parseColor("#ff4100"),
				-16711936 };
		private AdjustRecordFragment fragment;
		/**
		 * Only index 0 is read, by bindSeal.
		 */
		private int[] menuIcons = new int[] { R.drawable.ic_inner_btn_more_2,
				R.drawable.btn_imgbtn_audit, R.drawable.bg_imgbtn_anti_audit };

		public AdjustAdapter(AdjustRecordFragment fragment, Context context,
				List<DataNode> objects) {
			super(context, objects);
			this.fragment = fragment;
		}

		/**
		 * position is rewritten on every bind, so a recycled row's click listeners always read the
		 * item it currently shows.
		 */
		private class ViewHolder {
			int position;
			TextView titleText;
			TextView contactText;
			TextView text2;
			TextView priceText;
			TextView squareText;
			TextView propertyText;
			TextView incomeText;
			TextView commissionText;
			TextView statusText;
			TextView text9;
			TextView contractNoText;

			ImageView referralImage;
			ImageView sealImage;
			ImageView sealImage2;
		}

		private void bindStatus(ViewHolder holder, DataNode node) {
			String status = node.getValueOrEmpty("NewContractStatusString");
			// Matching uses indexOf, so the label can appear anywhere in the status; for example
			// "已退回" gets statusColors[1], and a status with neither label gets statusColors[0].
			if (status.indexOf("退回已修改") >= 0) {
				holder.statusText.setTextColor(statusColors[2]);
			} else if (status.indexOf("已退回") >= 0) {
				holder.statusText.setTextColor(statusColors[1]);
			} else {
				holder.statusText.setTextColor(statusColors[0]);
			}
			holder.statusText.setText(status);
		}

		/**
		 * Ignores node and isFinishView; every row shows the more icon from menuIcons[0].
		 */
		private void bindSeal(ViewHolder holder, DataNode node,
				boolean isFinishView) {
			holder.referralImage.setImageResource(menuIcons[0]);
			holder.referralImage.setVisibility(View.VISIBLE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views, tags and listeners are set up only when a row view is first inflated; a
			// recycled view reuses its holder from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.main_contract_audit_particular__item, null);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.inner_title);
				holder.contactText = (TextView) convertView
						.findViewById(R.id.inner_text);
				holder.text2 = (TextView) convertView
						.findViewById(R.id.inner_text_2);
				holder.priceText = (TextView) convertView
						.findViewById(R.id.inner_text_3);
				holder.squareText = (TextView) convertView
						.findViewById(R.id.inner_text_4);
				holder.propertyText = (TextView) convertView
						.findViewById(R.id.inner_text_5);
				holder.incomeText = (TextView) convertView
						.findViewById(R.id.inner_text_6);
				holder.commissionText = (TextView) convertView
						.findViewById(R.id.inner_text_7);
				holder.statusText = (TextView) convertView
						.findViewById(R.id.inner_text_8);
				holder.text9 = (TextView) convertView
						.findViewById(R.id.inner_text_9);
				holder.contractNoText = (TextView) convertView
						.findViewById(R.id.inner_text_num);

				holder.referralImage = (ImageView) convertView
						.findViewById(R.id.inner_img_2);
				holder.sealImage = (ImageView) convertView
						.findViewById(R.id.inner_img_seal);
				holder.sealImage2 = (ImageView) convertView
						.findViewById(R.id.inner_img_seal_2);
				// Sets a starting seal image that the AdjustTypeName branch below replaces on each
				// bind.
				holder.sealImage2.setImageResource(R.drawable.ic_seal_zhuanjiedan);
				convertView.findViewById(R.id.inner_img_6).setVisibility(
						View.VISIBLE);
				holder.contractNoText.setVisibility(View.VISIBLE);
				holder.sealImage2.setVisibility(View.VISIBLE);

				convertView.setTag(holder);
				// The more icon and the title carry the holder as their tag, and so does the row
				// view, because each listener reads holder.position from the view it was attached
				// to.
				holder.referralImage.setTag(holder);
				holder.referralImage.setOnClickListener(moreClickListener);
				convertView.setOnClickListener(detailClickListener);
				holder.titleText.setTag(holder);
				holder.titleText.setOnClickListener(detailClickListener);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final DataNode node = items.get(position);
			holder.position = position;

			holder.titleText.setText(node.getRawValue("CustName"));
			holder.contactText.setText(App.maskPhone(node
					.getRawValue("ContactNumber")));

			String isBadRecord = node.getRawValue("IsBadRecord");
			if ("1".equals(isBadRecord)) {
				holder.sealImage.setImageResource(R.drawable.ic_seal_huaizhang);
				holder.sealImage.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the seal's space in the row layout.
				holder.sealImage.setVisibility(View.INVISIBLE);
			}

			String typeName = node.getRawValue("AdjustTypeName");
			if ("退挞定".equals(typeName)) {
				holder.sealImage2.setImageResource(R.drawable.ic_seal_tuitading);
			} else if ("跳点".equals(typeName)) {
				holder.sealImage2.setImageResource(R.drawable.ic_seal_tiaodian);
			} else if ("变更".equals(typeName)) {
				holder.sealImage2.setImageResource(R.drawable.ic_seal_biangeng);
			} else {
				// Clearing the image stops a recycled row from keeping the previous row's type
				// seal.
				holder.sealImage2.setImageBitmap(null);
			}

			holder.priceText.setText(node.getRawValue("Price"));
			holder.squareText.setText(node.getRawValue("Square"));
			holder.propertyText.setText(node.getRawValue("PropertyName"));
			String contractNo = node.getValueOrEmpty("ContractNo");
			String incomeText = node.getValueOrEmpty("CompanyIncome");
			holder.contractNoText.setText(contractNo);
			// An empty CompanyIncome is shown as "0".
			if (incomeText.length() == 0) {
				incomeText = "0";
			}
			holder.incomeText.setText(incomeText);
			// Shows commission name and adjust date as "name(date)"; for example EmpNameCommission
			// "A" with AdjustDate "D" gives "A(D)".
			holder.commissionText.setText(node
					.getRawValue("EmpNameCommission")
					+ "(" + node.getRawValue("AdjustDate") + ")");

			bindStatus(holder, node);
			bindSeal(holder, node, false);

			if ("1".equals(node.getRawValue("IsReferralContract"))) {
			}

			// The row background reflects whether this node is the selected one.
			setRowBackground(convertView, position, isSelected(node));

			return convertView;
		}

		/**
		 * Marks the tapped row as selected and builds its pull-up menu. The item created with type
		 * -1 is always added first. The other items are added only when CanOperType contains the
		 * matching flag wrapped in commas, and the last argument of createItem is the type passed
		 * back to onSelected.
		 */
		private View.OnClickListener moreClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ViewHolder holder = (ViewHolder) v.getTag();
				final DataNode node = items.get(holder.position);
				setSelected(node);

				String CanOperType = node.getValueOrEmpty("CanOperType");
				List<ActionItem> actions = new ArrayList<ActionItem>();
				actions.add(ActionItem.createItem(context, 1, -1));
				// The flag must have a comma on both sides. For example ",Save,Audit," offers Save
				// and Audit, but "Save,Audit" offers neither.
				if (CanOperType.indexOf(",Save,") >= 0) {
					actions.add(ActionItem.createItem(context, 21, 0));
				}
				if (CanOperType.indexOf(",Audit,") >= 0) {
					actions.add(ActionItem.createItem(context, 25, 1));
				}
				if (CanOperType.indexOf(",AntiAudit,") >= 0) {
					actions.add(ActionItem.createItem(context, 26, 2));
				}
				if (CanOperType.indexOf(",ContractReturn,") >= 0) {
					actions.add(ActionItem.createItem(context, 32, 10));
				}
				if (CanOperType.indexOf(",ReturnModify,") >= 0) {
					actions.add(ActionItem.createItem(context, 27, 3));
				}
				if (CanOperType.indexOf(",NewAdjust,") >= 0) {
					actions.add(ActionItem.createItem(context, 28, 5));
				}
				if (CanOperType.indexOf(",Delete,") >= 0) {
					actions.add(ActionItem.createItem(context, 22, 4));
				}

				fragment.showPullUpMenu(node, actions,
						new ActionItem.IndexListener() {
							@Override
							public void onSelected(int type) {
								// Dispatches on the type value given to createItem above: -1 call,
								// 0 modify, 1 audit, 2 anti-audit, 3 return-modified, 4 delete, 5
								// new adjust, 10 change return.
								if (type == -1) {
									fragment.realizeCall(node);
								} else if (type == 0) {// modify
									// Modify marks the node with __FromWho before opening
									// AdjustFragment; the new-adjust choice (type 5) opens the
									// same fragment without this mark.
									node.putValue("__FromWho", "_FromWho_1");
									fragment.toFragment(AdjustFragment.class,
											node, "1");
								} else if (type == 1) {// audit
									DialogUtils.showConfirm(context, "是否审核？",
											new DialogUtils.ClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Sets QuerySource on the node only after the user
													// confirms; cancelling leaves the node unchanged.
													node.putValue(
															"QuerySource", "1");
													fragment.submitAudit(true,
															node);
												}
											}, null);
								} else if (type == 2) {// anti
									DialogUtils.showConfirm(context, "是否反审核？",
											new DialogUtils.ClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													node.putValue(
															"QuerySource", "1");
													fragment.submitAudit(false,
															node);
												}
											}, null);
								} else if (type == 3) {// 退回已修改
									DialogUtils.showConfirm(context, "是否退回已修改？",
											new DialogUtils.ClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													fragment.returnModified(node);
												}
											}, null);
								} else if (type == 4) {// delete
									DialogUtils.showConfirm(context, "是否删除？",
											new DialogUtils.ClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													fragment.submitAdjust(node);
												}
											}, null);
								} else if (type == 5) {// new
									fragment.toFragment(AdjustFragment.class,
											node, "1");
								} else if (type == 6) {
									node.putValue("QuerySource", "1");
									fragment.toFragment(
											ContractOperationFragment.class,
											node);
								} else if (type == 10) {// 变更退回
									fragment.toFragment(RefundFragment.class,
											node, "1");
								}
							}
						});
			}
		};
		/**
		 * Attached to both the whole row and the title text. It selects the item, sets __FromWho
		 * and _CurType on it, and opens AdjustDetailFragment with that node.
		 */
		private View.OnClickListener detailClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				final DataNode data = items.get(holder.position);
				setSelected(data);

				data.putValue("__FromWho", "_FromWho_1");
				data.putValue("_CurType", "1");
				fragment.toDetailFragment(AdjustDetailFragment.class, data);
			}
		};
	}
}
