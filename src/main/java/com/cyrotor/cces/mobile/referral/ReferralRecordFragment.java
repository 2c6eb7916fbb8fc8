/*
 * Lists customer referral records in two tabs: "转出" for referrals this employee sent from the
 * current estate and "转入" for those received there. onActivityCreated picks the opening tab from
 * the mode set in applyConditions or from the saved "_curtype", and fetchPage builds the query for
 * whichever tab is current. Each tab's loaded data is cached in the bundle under its tab name, so
 * switching tabs can show the cached rows at once before reloading. The adapter's row and
 * action-icon listeners open detail, follow-up, call, SMS and other screens through the owning
 * fragment, and can start cancelReferrals, which posts the cancellation and reloads the list.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.util.SearchFilters;
import com.cyrotor.cces.view.SegmentedRadioButton;
import com.cyrotor.cces.view.SegmentedRadioGroup;
import app.draneren.ActionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * currentTab indexes both tabButtons and tabNames; tabNames also serve as the bundle keys under
 * which saveTabData caches each tab's data.
 */
public class ReferralRecordFragment extends SearchListFragment {
	private ReferralRecordAdapter adapter;
	private String[] tabNames = new String[]{"转出", "转入"};
	private SegmentedRadioButton[] tabButtons;
	private int currentTab;
	private SegmentedRadioGroup tabGroup;
	private SafeTask cancelTask;
	/**
	 * Mode 1 opens the "转出" tab and mode 2 opens "转入"; any other value, including 0 from a
	 * non-numeric filter name, falls back to the saved "_curtype".
	 */
	private int mode;

	/**
	 * 记录条件名对应的模式，用于选定打开时的选项卡。
	 */
	@Override
	public void applyConditions(String filterName, DataNode data) {
		mode = NumberUtils.parseIntOrZero(filterName);
		super.applyConditions(filterName, data);
	}

	/**
	 * Runs on a SafeTask so the request leaves the UI thread; the result is handled in
	 * onPostExecute, back on the UI side.
	 */
	private void cancelReferrals(final List<DataNode> items) {
		cancelTask = new SafeTask(context) {
			public Result requestCancel(XmlBuilder... value) {
				// The request body sets Status "3" and lists one node per referral holding only
				// its ReferralID under "AcceptInfoItem"; with one selected row it carries a single
				// ReferralID entry.
				DataNode data = new DataNode();
				data.putValue("Status", "3");
				List<DataNode> cancelList = new ArrayList<>();
				for (int i = 0, size = items.size(); i < size; ++i) {
					DataNode item = items.get(i);
					DataNode node = new DataNode();
					node.putValue("ReferralID", item.getRawValue("ReferralID"));
					cancelList.add(node);
				}
				data.addChildren("AcceptInfoItem", cancelList);
				String json = data.toJsonString();

				Result r = App.sessionManager.cancelReferralApply(json, App.buildUserParams());
				return r;
			}

			public void handleResult(Result result) {
				if (result.isSuccess()) {
					showToast(result.getMessage());
					// Setting "_CanSearch" before reloading marks the page as searchable again, so
					// the reload fetches fresh rows that show the new status.
					ReferralRecordFragment.this.bundle.putString("_CanSearch", "1");// 触发刷新页面
					ReferralRecordFragment.this.reloadWithDialog();
				} else {
					DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), null);
				}
			}

			@Override
			public Result doInBackground(XmlBuilder... params) {
				// requestCancel does not read its argument, so the array passed to execute goes unused.
				return requestCancel(params);
			}

			@Override
			public void onPostExecute(Result result) {
				handleResult(result);
			}

		};
		cancelTask.setProgressDialog("正在操作中...");
		// The single empty XmlBuilder only satisfies execute's varargs signature.
		cancelTask.execute(new XmlBuilder[]{new XmlBuilder()});
	}

	/**
	 * Wires every child of the segmented group as a tab, tagging each with its index so onClick
	 * can read which tab was pressed. tabNames has two entries, so the layout is expected to hold
	 * exactly two buttons.
	 */
	private void resetList() {
		setTitle("转介记录");
		setTitleLeftBtn("返回");

		tabGroup = (SegmentedRadioGroup) findViewById(R.id.radio_layout);
		tabButtons = new SegmentedRadioButton[tabGroup.getChildCount()];
		for (int i = 0, size = tabButtons.length; i < size; ++i) {
			tabButtons[i] = (SegmentedRadioButton) tabGroup.getChildAt(i);
			tabButtons[i].setTag(i);
			tabButtons[i].setText(tabNames[i]);
			tabButtons[i].setOnClickListener(this);
		}
		tabButtons[0].setChecked(true);//默认转出
		adapter = new ReferralRecordAdapter(this, context, null);
		listView.setAdapter(adapter);
		setPullEnabled(true);
	}

	/**
	 * Stores the data now shown (the bundle's extra) under the current tab's name, so returning to
	 * this tab or to this screen can reuse it without a fresh query.
	 */
	private void saveTabData() {
		bundle.putData(tabNames[currentTab], bundle.getExtra());
	}

	@Override
	protected Result fetchPage(int pindex, boolean reload) {
		// The user's search conditions come first; the tab then adds this employee and estate on
		// its own side of the referral. A user-chosen "EstateID" filter is renamed to the other
		// side's estate column, so on "转出" it filters by receiving estate and on "转入" by applying
		// estate.
		QueryBuilder qb = buildQueryParams();
		qb.setPageIndex(pindex);
		if (currentTab == 0) {// 转出
			qb.addEquals("ApplyEmpID", App.empID);
			qb.addEquals("ApplyEstateID", App.estateID);
			qb.renameCondition("EstateID", "AcceptEstateID");
		} else {// 转入
			qb.addEquals("AcceptEmpID", App.empID);
			qb.addEquals("AcceptEstateID", App.estateID);
			qb.renameCondition("EstateID", "ApplyEstateID");
		}
		String json = qb.toJson();

		Result r = App.sessionManager.getCustomerReferraInfo(json, App.buildUserParams());
		return r;
	}

	@Override
	public void onActivityCreated(int pos, Bundle annex) {
		// Registers the four selectable date fields as field name and label pairs before the base
		// class sets up the screen.
		initDateSection(new String[]{"ApplyDate", "申请日期"},
				new String[]{"AcceptDate", "接收日期"},
				new String[]{"RecordDate", "确认日期"},
				new String[]{"CheckDate", "来访确认日期"});
		super.onActivityCreated(pos, annex);

		// The views and adapter are built only when the view is newly created, so tabButtons and
		// adapter are read below on the assumption that resetList has run for this view.
		if (ifCreateView()) {
			resetList();
		}

		// Example: applyConditions("2", ...) sets mode 2, so curtype is 1, the "转入" button is
		// checked and the adapter switches to accept mode.
		int curtype;
		if (mode == 1) {
			curtype = 0;
		} else if (mode == 2) {
			curtype = 1;
		} else {
			curtype = NumberUtils.parseIntOrDefault(bundle.getString("_curtype"), 0);
		}
		currentTab = curtype;
		tabButtons[currentTab].setChecked(true);
		adapter.setAcceptMode(curtype == 1);
		if (!restoreSearchState()) {

		}
	}

	@Override
	public void onClick(View v) {
		if (v instanceof SegmentedRadioButton) {
			// Order matters here: the outgoing tab's data is saved under the old currentTab before
			// currentTab changes, then the new tab's cached data is looked up.
			int checkedId = (Integer) v.getTag();//tab按钮
			bundle.putString("_curtype", "" + checkedId);//转入，转出
			adapter.setAcceptMode(checkedId == 1);
			saveTabData();

			currentTab = checkedId;
			DataNode result = bundle.getItem(tabNames[currentTab]);//转入or转出的数据
			// A new empty node is kept as the extra, so the next saveTabData for this tab stores
			// an empty node rather than stale rows from the other tab.
			if (result == null) {// 没有数据必然要查询
				result = new DataNode();
				listView.setVisibility(View.INVISIBLE);
				hideStateLayouts();
				reloadWithDialog();
			} else {
				List<DataNode> items = result.getChildren("rows");
				if (items == null) {// 没有子项，也必然要查询
					listView.setVisibility(View.INVISIBLE);
					hideStateLayouts();
					reloadWithDialog();
				} else {// 有查询过，则直接切换
					// Cached rows are shown right away, paging is restored from the cached data,
					// and a reload still follows to refresh them.
					hideStateLayouts();
					updatePagingFromData(result);
					adapter.setItems(items);
					if (!listView.isShown())
						listView.setVisibility(View.VISIBLE);
					reloadWithDialog();
				}
			}
			// From here on the bundle's extra holds the newly shown tab's data, which is what
			// saveTabData will cache for it.
			bundle.setExtra(result);//转出or转入的数据
		} else {
			switch (v.getId()) {
				case R.id.titlebar_btn_left:
					back();
					break;
				case R.id.titlebar_btn_other:
					break;

				default:
					super.onClick(v);
					break;
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		// Supplies the filter list used by the search UI from SearchFilters.getApplyFilters.
		dataProvider = new DataProvider() {

			@Override
			public List<DataNode> load(Context context) {
				return SearchFilters.getApplyFilters(context);
			}
		};

		return inflater.inflate(R.layout.home_customer_referral_list, null);
	}

	@Override
	public void onDestroy() {
		removeTask(cancelTask);

		super.onDestroy();
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// Searches once the enter animation ends, and only when hasSearchItem reports no existing
		// search state.
		if (!hasSearchItem()) {
			searchFromServer();
		}
	}

	/**
	 * Renders referral rows differently per tab: acceptMode true means the "转入" tab. The fragment
	 * updates it through setAcceptMode on tab changes.
	 */
	private static class ReferralRecordAdapter extends SearchListAdapter {
		private boolean acceptMode;

		private ReferralRecordFragment owner;

		public ReferralRecordAdapter(ReferralRecordFragment owner,
		                             Context context, List<DataNode> items) {
			super(context, items);
			this.owner = owner;
			acceptMode = false;//转出
		}

		public void setAcceptMode(boolean acceptMode) {
			this.acceptMode = acceptMode;
		}

		@Override
		public String getTransferInText(DataNode item) {
			String acceptEmpName = item.getRawValue("AcceptEmpName");
			if (TextUtils.isEmpty(acceptEmpName)) acceptEmpName = "转入";
			else {
				acceptEmpName = "转介给【" + acceptEmpName + "】";
			}
			return "于" + App.trimAfterSpace(item.getRawValue("ApplyDate"))
					+ "【" + item.getRawValue("ApplyEstateName")
					+ "】【"
					+ item.getRawValue("ApplyEmpName")
					+ "】"
					+ acceptEmpName;
		}

		@Override
		public String getTransferOutText(DataNode item) {
			StringBuilder sb = new StringBuilder();
			sb.append(item.getRawValue("ApplyEmpName")).append("于")
					.append(item.getRawValue("ApplyDate")).append("转给【")
					.append(item.getRawValue("AcceptEstateName")).append("】");
			if (!MobileBaseFragment.isEmpty(item.getRawValue("AcceptEmpName")))
				sb.append("【").append(item.getRawValue("AcceptEmpName")).append("】");
			return sb.toString();
		}

		@Override
		public View getView(int position, View reuseView, ViewGroup parent) {
			ViewHolder holder;
			// New rows get a holder with all child views and listeners attached once. The holder
			// is set as the tag on the row, checkbox and icon, so every listener can recover the
			// row position from the clicked view.
			if (reuseView == null) {
				holder = new ViewHolder();
				reuseView = inflater.inflate(R.layout.main_customer_referral__item_4,
						null);
				holder.checkBox = (CheckBox) reuseView.findViewById(R.id.inner_check);
				holder.titleView = (TextView) reuseView.findViewById(R.id.inner_title);
				holder.contactView = (TextView) reuseView.findViewById(R.id.inner_text);
				holder.levelView = (TextView) reuseView.findViewById(R.id.inner_text_2);
				holder.estateView = (TextView) reuseView.findViewById(R.id.inner_text_3);
				holder.actionTextView = (TextView) reuseView
						.findViewById(R.id.inner_text_4);
				holder.actionIconView = (ImageView) reuseView
						.findViewById(R.id.inner_img_2);
				holder.sealLayout = reuseView.findViewById(R.id.inner_layout_seal);
				holder.nameView = (TextView) reuseView.findViewById(R.id.inner_text_6);
				holder.timeView = (TextView) reuseView.findViewById(R.id.inner_text_7);
				holder.statusView = (TextView) reuseView.findViewById(R.id.inner_text_8);

				reuseView.setTag(holder);
				holder.checkBox.setTag(holder);
				holder.actionIconView.setTag(holder);
				holder.actionIconView.setOnClickListener(actionClickListener);
				holder.checkBox.setVisibility(View.GONE);
				reuseView.setOnClickListener(rowClickListener);
				holder.checkBox.setOnClickListener(rowClickListener);
				holder.actionTextView.setTextColor(App.primaryColor);
			} else {
				holder = (ViewHolder) reuseView.getTag();
			}

			DataNode item = items.get(position);
			// The position is refreshed on every bind because recycled views are reused for other
			// rows.
			holder.position = position;
			holder.titleView.setText(item.getRawValue("CustName"));
			holder.levelView.setText(item.getRawValue("CustomerLevelName"));
			bindBuyInfo(holder.estateView, holder.timeView, holder.statusView, item);

			// On "转入" the action icon shows only for Status "1"; on "转出" it is always shown. The
			// two tabs also read different contact fields, "ContactNumberText" and
			// "ContactNumber".
			if (acceptMode) {// 转入
				holder.contactView.setText(item.getRawValue("ContactNumberText"));
				if ("1".equals(item.getRawValue("Status"))) {
					holder.actionIconView.setVisibility(View.VISIBLE);
				} else {
					holder.actionIconView.setVisibility(View.INVISIBLE);
				}
				holder.actionTextView.setText(getTransferInText(item));
			} else {// 转出
				holder.contactView.setText(item.getRawValue("ContactNumber"));
				holder.actionTextView.setText(getTransferOutText(item));
				holder.actionIconView.setVisibility(View.VISIBLE);
			}
			TransferDetailFragment.bindSealStatus(holder.sealLayout, item);

			setRowBackground(reuseView, position, isSelected(item));

			return reuseView;
		}

		private class ViewHolder {
			int position;
			CheckBox checkBox;
			TextView titleView;
			TextView contactView;
			TextView levelView;
			TextView estateView;
			TextView actionTextView;
			ImageView actionIconView;
			View sealLayout;
			TextView nameView;
			TextView timeView;
			TextView statusView;
		}

		private OnClickListener rowClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the row's checked flag and selects it, then opens the transfer detail
				// with a mode string chosen by tab and status: "转出" with Status "0" gives "2",
				// "转入" with Status "1" gives "5", other "转出" rows give "6", and other "转入" rows
				// pass no mode.
				ViewHolder holder = (ViewHolder) v.getTag();
				checkedFlags[holder.position] = !checkedFlags[holder.position];
				holder.checkBox.setChecked(checkedFlags[holder.position]);
				DataNode item = items.get(holder.position);
				setSelected(item);

				// 跳转前保存当前选项卡的数据
				owner.saveTabData();
				if (!acceptMode && "0".equals(item.getRawValue("Status"))) {
					owner.toDetailFragment(TransferDetailFragment.class, item, "2");
				} else if (acceptMode && "1".equals(item.getRawValue("Status"))) {
					owner.toDetailFragment(TransferDetailFragment.class, item, "5");
				} else if (!acceptMode) {
					owner.toDetailFragment(TransferDetailFragment.class, item, "6");
				} else {
					owner.toDetailFragment(TransferDetailFragment.class, item);
				}
			}
		};

		private OnClickListener actionClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu starts with call, SMS, follow-up, reserve and referral entries plus the
				// final entry with index 6. The cancel entry is added third, but only on "转出" with
				// Status "0". The index-5 entry is added only when the tab's customer class is
				// below 2. The listener's indexes 0–6 and 10 line up with the third argument of
				// each createItem call.
				final ViewHolder holder = (ViewHolder) v.getTag();
				final DataNode customer = items.get(holder.position);
				setSelected(customer);

				ActionItem cancelItem = null;
				if (!acceptMode && "0".equals(customer.getRawValue("Status"))) {// 转出时可取消转介
					cancelItem = cancelItem.createItem(context, 13, 10);
				}
				ActionItem[] action = null;
				boolean flag = false;
				if (acceptMode) {// 转入
					flag = NumberUtils.parseIntOrZero(customer.getRawValue("CustomerClass_Accept")) < 2;
				} else {
					flag = NumberUtils.parseIntOrZero(customer.getRawValue("CustomerClass")) < 2;
				}
				// 客户级别小于2时才有完善信息一项
				if (flag) {
					action = cancelItem == null ? new ActionItem[]{
							cancelItem.createItem(context, 1, 0),
							cancelItem.createItem(context, 2, 1),
							cancelItem.createItem(context, 4, 2),
							cancelItem.createItem(context, 7, 3),
							cancelItem.createItem(context, 8, 4),
							cancelItem.createItem(context, 10, 5),
							cancelItem.createItem(context, 9, 6)}
							: new ActionItem[]{
							cancelItem.createItem(context, 1, 0),
							cancelItem.createItem(context, 2, 1),
							cancelItem,
							cancelItem.createItem(context, 4, 2),
							cancelItem.createItem(context, 7, 3),
							cancelItem.createItem(context, 8, 4),
							cancelItem.createItem(context, 10, 5),
							cancelItem.createItem(context, 9, 6)
					};
				} else {
					action = cancelItem == null ? new ActionItem[]{
							cancelItem.createItem(context, 1, 0),
							cancelItem.createItem(context, 2, 1),
							cancelItem.createItem(context, 4, 2),
							cancelItem.createItem(context, 7, 3),
							cancelItem.createItem(context, 8, 4),
							cancelItem.createItem(context, 9, 6)}
							: new ActionItem[]{
							cancelItem.createItem(context, 1, 0),
							cancelItem.createItem(context, 2, 1),
							cancelItem,
							cancelItem.createItem(context, 4, 2),
							cancelItem.createItem(context, 7, 3),
							cancelItem.createItem(context, 8, 4),
							cancelItem.createItem(context, 9, 6)
					};
				}
				// Copies the shared fields, then takes ID, estate, source and class from the
				// "_Accept" or the apply-side fields, according to the tab. The follow-up,
				// reserve, referral and info screens therefore act on this side's customer record.
				final DataNode node = new DataNode();
				node.putValue("CustName", customer.getRawValue("CustName"));
				node.putValue("ContactNumber", customer.getRawValue("ContactNumber"));
				node.putValue("ContactNumber2", customer.getRawValue("ContactNumber2"));
				node.putValue("ContactOther", customer.getRawValue("ContactOther"));
				node.putValue("CustomerCode", customer.getRawValue("CustomerCode"));
				if (acceptMode) {//转入
					node.putValue("CustomerID", customer.getRawValue("ECBID_Accept"));
					node.putValue("EstateName", customer.getRawValue("AcceptEstateName"));
					node.putValue("CustomerSource", customer.getRawValue("CustomerSource_Accept"));
					node.putValue("CustomerClass", customer.getRawValue("CustomerClass_Accept"));
				} else {//转出
					node.putValue("CustomerID", customer.getRawValue("ECBID_Apply"));
					node.putValue("EstateName", customer.getRawValue("ApplyEstateName"));
					node.putValue("CustomerSource", customer.getRawValue("CustomerSource"));
					node.putValue("CustomerClass", customer.getRawValue("CustomerClass"));
				}
				owner.showMenuWithAction(v, node,
						action, new ActionItem.IndexListener() {
							@Override
							public void onSelected(int index) {
								if (index == 0) {
									owner.realizeCall(node);
								} else if (index == 1) {
									owner.realizeSMS(node);
								} else if (index == 2) {
									DataHolder data = new DataHolder();
									data.setData(owner.bundle.getData());
									owner.toFollowFragment(data, node);
								} else if (index == 3) {
									DataHolder data = new DataHolder();
									DataNode canSearchData = new DataNode();
									// Index 3 stores an empty "_CanSearch" node in the bundle
									// before its data is handed to the reserve screen.
									owner.bundle.putData("_CanSearch", canSearchData);
									data.setData(owner.bundle.getData());
									owner.toReserveFragment(data, node);
								} else if (index == 4) {
									DataHolder data = new DataHolder();
									data.setData(owner.bundle.getData());
									owner.toReferralFragment(data, node);
								} else if (index == 5) {
									owner.toInforPerfectFragment(node, null);
								} else if (index == 6) {
									owner.toInforPerfectFragment(node, "2");
								} else if (index == 10) {// 取消转介
									DialogUtils.showConfirmWithTitle(
											context,
											"提示",
											"您确定进行【取消转介申请】操作吗？",
											new DialogUtils.ClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Cancels only the row tapped, using the record
													// held when the menu was opened.
													List<DataNode> items = new ArrayList<>();
													items.add(customer);
													owner.cancelReferrals(items);
												}
											}, null);
								}

							}
						});

			}
		};
	}
}
