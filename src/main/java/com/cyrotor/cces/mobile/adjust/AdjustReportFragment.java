/*
 * Lists contract adjustments from a paged server search and lets the user report them or reverse
 * the report, one row at a time or in a batch. The "FlagAchieveReport" search condition decides
 * which action the title buttons offer, and isMassMode switches the adapter between tapping rows
 * and checking boxes. Row and batch actions both go through submitAdjust, whose background task
 * sends the chosen AdjustIDs with an OperType and then updates the list from the result. Across
 * onStop and onActivityCreated, the mass flag is kept in the bundle and the adapter's checked
 * flags are kept in App.signCache under the class name.
 */
package com.cyrotor.cces.mobile.adjust;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.DialogUtils.ClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 合同变更上数列表
 */
public class AdjustReportFragment extends SearchListFragment {

	/**
	 * Key for this screen's checked-row flags in App.signCache. Written in onStop, then read and
	 * cleared in onActivityCreated.
	 */
	private String tag = getClass().getSimpleName();
	/**
	 * True while rows show checkboxes for a batch action. Stored in the bundle as "_ifMass" ("1"
	 * or null) so a restored screen comes back in the same mode.
	 */
	private boolean isMassMode;
	private AdjustListAdapter adapter;
	private TextView bt_titlebar_all;
	
	private SafeTask task;

	/***
	 * 单条上数或反上数
	 */
	private void submitSingleAdjust(final boolean isAdd, final DataNode xml) {
		// A single row is wrapped in a one-element list so it shares the batch request path.
		// Passing batch=false selects the single-row handling in onPostExecute.
		List<DataNode> xmls = new ArrayList<DataNode>();
		xmls.add(xml);
		submitAdjust(false, isAdd, xmls);
	}

	/**
	 * Runs the report or reverse call off the UI thread for every node in xmls. isAdd picks the
	 * direction, and batch decides how the list is updated after success.
	 */
	private void submitAdjust(final boolean batch, final boolean isAdd, final List<DataNode> xmls) {
		task = new SafeTask(context) {

			@Override
			public void onPostExecute(Result result) {
				if (result.isOk()) {
					// A result code of "2" only shows the server message in an alert. Batch mode
					// reloads the list once the alert is dismissed, while single mode leaves the
					// list as it was.
					if ("2".equals(result.getCode())) {
						DialogUtils.showAlert(context, result.getMessage(), new ClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (batch)
									reloadWithDialog();
							}
						});
					} else {
						showToast(result.getMessage());
						if (batch)
							adapter.removeItems(xmls);
						else {
							// For a single row, when the filter is one of the two report states,
							// the acted-on row is removed from the list. Under any other filter
							// value, loadSelectedItem is called instead and nothing is removed.
							String selectType = getCondition("FlagAchieveReport");
							if ("待上数".equals(selectType) || "已上数".equals(selectType))
								adapter.removeItems(xmls);
							else
								loadSelectedItem();
						}
					}
				} else {
					result.show(context);
				}
			}

			@Override
			public Result doInBackground(XmlBuilder... params) {
				// Builds the request: a "ContractAdjustList" array holding one node per row, each
				// with only that row's AdjustID, plus OperType "1" to report or "0" to reverse.
				// For example, two checked rows being reversed become two AdjustID entries with
				// OperType "0".
				DataNode xml = new DataNode();
				List<DataNode> conts =new ArrayList<DataNode>();
				DataNode a=new DataNode();
				for(int i=0;i<xmls.size();i++){
					a=new DataNode();
					a.putValue("AdjustID",xmls.get(i).getRawValue("AdjustID"));
					conts.add(a);
				}
				xml.putChildren("ContractAdjustList", conts);	
				if (isAdd)
					xml.putValue("OperType", "1");
				else
					xml.putValue("OperType", "0");
				return App.sessionManager.modifyContractAdjustReport(xml.toJsonString(), App.buildUserParams());
			}


		};
		// doInBackground ignores its parameters, so the empty XmlBuilder is there only to start
		// the task.
		task.setProgressDialog("正在操作中...");
		task.execute(new XmlBuilder());
	}

	/**
	 * The select-all button lives in the second title-bar slot and stays hidden until mass mode.
	 * The adapter starts with no data and is filled by the list fragment's loading.
	 */
	private void initViews() {
		
		setTitle("变更上数");
		setTitleLeftBtn("返回");
		bt_titlebar_all = (TextView) findViewById(R.id.titlebar_btn_other2);
		bt_titlebar_all.setText("全选");
		bt_titlebar_all.setOnClickListener(this);
		adapter = new AdjustListAdapter(this, context, null);
		listView.setAdapter(adapter);
		setPullEnabled(true);
	}

	/**
	 * Chooses the right button label from the filter and the mode. For example, filter "待上数"
	 * outside mass mode shows "批量上数" and hides select-all, and the same filter in mass mode shows
	 * "上数" with select-all visible. Any other filter value hides the right button.
	 */
	private void updateTitleButtons() {
		String value = getCondition("FlagAchieveReport");
		if ("待上数".equals(value)) {
			if (isMassMode) {
				setTitleRightBtn("上数");
				bt_titlebar_all.setVisibility(View.VISIBLE);
			} else {
				setTitleRightBtn("批量上数");
				bt_titlebar_all.setVisibility(View.GONE);
			}
		} else if ("已上数".equals(value)) {
			if (isMassMode) {
				setTitleRightBtn("反上数");
				bt_titlebar_all.setVisibility(View.VISIBLE);
			} else {
				setTitleRightBtn("批量反上数");
				bt_titlebar_all.setVisibility(View.GONE);
			}
		} else {
			setTitleRightBtn("", false);
			bt_titlebar_all.setVisibility(View.GONE);
		}
	}

	/**
	 * Same button layout as updateTitleButtons when in mass mode.
	 */
	private void showBatchTitleButtons() {
		String value = getCondition("FlagAchieveReport");
		if ("待上数".equals(value)) {
			setTitleRightBtn("上数");
			bt_titlebar_all.setVisibility(View.VISIBLE);
		} else if ("已上数".equals(value)) {
			setTitleRightBtn("反上数");
			bt_titlebar_all.setVisibility(View.VISIBLE);
		} else {
			setTitleRightBtn("", false);
			bt_titlebar_all.setVisibility(View.GONE);
		}
	}

	@Override
	protected com.cyrotor.cces.data.Result fetchPage(int pageIndex, boolean reload) {
		// Each page request reuses the current search conditions and adds the page index and the
		// user's CompanyPath.
		QueryBuilder qb = buildQueryParams();
		qb.setPageIndex(pageIndex);
		qb.addEquals("CompanyPath", App.companyPath);
		String json = qb.toJson();
		return App.sessionManager.getContractAdjustReportList(json,
				App.buildSignedParams(MenuOptions.getContractListSearch()));
	}

	@Override
	protected com.cyrotor.cces.data.Result loadFirstPage(DataNode... params) {
		// Reloads just one adjustment by its AdjustID, so params must hold at least one node or
		// indexing params[0] throws.
		QueryBuilder qb = buildQueryParams();
		qb.addEquals("CompanyPath", App.companyPath);
		qb.addEquals("AdjustID", params[0].getRawValue("AdjustID"));
		String json = qb.toJson();
		return App.sessionManager
				.getContractAdjustReportList(json, App.buildSignedParams(MenuOptions.getContractListSearch()));
	}

	@Override
	protected void refreshConditionViews() {
		// Any rebuild of the search condition views also resets the mode and title buttons through
		// onSearchChanged.
		super.refreshConditionViews();
		onSearchChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle state) {
		return inflater.inflate(R.layout.home_customer_referral, null);
	}

	@Override
	public void onActivityCreated(int viewId, Bundle icicle) {
		// Each pair is a date field key followed by its label for the date search section. They
		// are registered before the base setup runs.
		initDateSection(new String[] { "AdjustDate", "变更日期" }, new String[] { "ContractDate", "成交日期" },
				new String[] { "AuditDate", "审核日期" }, new String[] { "AchieveConfirmDate", "业绩确认日期" },
				new String[] { "AchieveReportDate", "上数日期" });
		super.onActivityCreated(viewId, icicle);
		// Views are wired only when the fragment's view was newly created.
		if (ifCreateView())
			initViews();
		// Reads back the mass flag that onStop wrote into the bundle.
		isMassMode = "1".equals(bundle.getData().getRawValue("_ifMass"));
		// With no saved search state, the search tab is set up from scratch. A restored search in
		// mass mode takes its checked flags from the cache and then clears the entry, so old flags
		// cannot be reused on a later restore.
		if (!restoreSearchState()) {
			setSearchTab("ContractAdjustReport", "Mobile_ContractAdjustReportSearch");
		} else if (isMassMode) {
			if (App.signCache.get(tag) != null) {
				adapter.setSelectMode(true, App.signCache.get(tag));
				App.signCache.put(tag, null);
			} else
				adapter.setSelectMode(true);
			setTitleLeftBtn("取消", false);
			showBatchTitleButtons();
		} else {
			updateTitleButtons();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			// The left button cancels mass mode when it is on: the cached flags are dropped, the
			// buttons are reset, and setSelectMode(false) replaces the flags with a new all-false
			// array. Outside mass mode it navigates back.
			if (isMassMode) {
				App.signCache.put(tag, null);
				isMassMode = false;
				setTitleLeftBtn("返回");
				updateTitleButtons();
				adapter.setSelectMode(false);
			} else {
				back();
			}
			break;
		case R.id.titlebar_btn_other:
			if (adapter != null) {
				if (isMassMode) {
					// In mass mode the right button submits the checked rows. With nothing
					// checked, a toast is shown and nothing is sent.
					final List<DataNode> xmls = adapter.getCheckedItems();
					if (xmls.size() == 0) {
						DialogUtils.showToast(context, "请先选择！");
						return;
					}
					// Only the two report states lead to a confirm dialog. Under any other filter
					// value, tapping the button does nothing.
					String selectType = getCondition("FlagAchieveReport");
					if ("待上数".equals(selectType)) {
						DialogUtils.showConfirm(context, "是否批量上数？", new ClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								submitAdjust(true, true, xmls);
							}
						}, null);
					} else if ("已上数".equals(selectType)) {
						DialogUtils.showConfirm(context, "是否批量反上数？", new ClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								submitAdjust(true, false, xmls);
							}
						}, null);
					}
				} else {
					// Outside mass mode the same button enters mass mode, which gives every row an
					// unchecked checkbox.
					isMassMode = true;
					adapter.setSelectMode(true);
					setTitleLeftBtn("取消", false);
					showBatchTitleButtons();
				}
			}
			break;
		case R.id.titlebar_btn_other2:
			// The direction follows the filter, so select-all only ticks rows that allow that
			// action. If the filter is neither report state, isAdd stays false.
			if (adapter.getCount() > 0) {
				boolean isAdd = false;
				String selectType = getCondition("FlagAchieveReport");
				if ("待上数".equals(selectType))
					isAdd = true;
				else if ("已上数".equals(selectType))
					isAdd = false;
				// If any row is checked, this clears all rows, otherwise it checks all eligible
				// rows.
				if (adapter.getCheckedItems().size() > 0) {
					adapter.setAllChecked(false, isAdd);
				} else {
					adapter.setAllChecked(true, isAdd);
				}
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		if (!hasSearchItem())
			searchFromServer();
	}

	@Override
	public void onStop() {
		// Saves the current flags and the mode so onActivityCreated can restore them.
		App.signCache.put(tag, adapter.checkedFlags);
		bundle.putString("_ifMass", isMassMode ? "1" : null);
		super.onStop();
	}

	@Override
	public void onSearchChanged() {
		// Every search change leaves mass mode and turns off the adapter's select mode, then
		// recomputes the title buttons for the new filter.
		String value = getCondition("FlagAchieveReport");
		if ("待上数".equals(value)) {
			isMassMode = false;
			setTitleLeftBtn("返回", false);
			if (adapter.isSelectMode)
				adapter.setSelectMode(false);
		} else if ("已上数".equals(value)) {
			isMassMode = false;
			setTitleLeftBtn("返回", false);
			if (adapter.isSelectMode)
				adapter.setSelectMode(false);
		} else {
			isMassMode = false;
			setTitleLeftBtn("返回", false);
			if (adapter.isSelectMode)
				adapter.setSelectMode(false);
		}
		updateTitleButtons();
	}

	/**
	 * A list adapter that keeps one checked flag per row in checkedFlags, indexed by row position.
	 * It also handles the row, title, checkbox and report-icon clicks.
	 */
	private static class AdjustListAdapter extends SearchListFragment.SearchListAdapter {

		/**
		 * Indexed by bindStatus: 2 when the status contains "退回已修改", 1 when it contains "已退回", and
		 * 0 otherwise.
		 */
		public static final int[] STATUS_COLORS = new int[] {
				Color.parseColor("#9b9b9b"), Color.parseColor("#ff4100"),
				Color.GREEN };

		private AdjustReportFragment owner;
		private boolean isSelectMode;

		@Override
		public void setRowBackground(View v, int position, boolean isSelected) {
			// In select mode no row is drawn as selected, so the checkboxes are the only
			// highlight.
			super.setRowBackground(v, position, isSelectMode ? false : isSelected);
		}

		@Override
		public void setSelected(DataNode item) {
			// In select mode, tapping a row clears the selection instead of moving it.
			super.setSelected(isSelectMode ? null : item);
		}

		public void setSelectMode(boolean isSelectMode) {
			this.isSelectMode = isSelectMode;
			// The new array is all false and sized to the current items, so switching modes drops
			// every earlier check.
			checkedFlags = new boolean[items.size()];
			notifyDataSetChanged();
		}

		/**
		 * When checkAll is true, only rows allowed for the current direction are set: IsReport when
		 * adding, IsAntiReport when reversing, and every other row is unchecked. When checkAll is
		 * false, every flag is cleared. The true branch walks items while the false branch walks
		 * checkedFlags, so the two lengths are expected to match.
		 */
		public void setAllChecked(boolean checkAll, boolean isAdd) {
			if (checkAll) {
				final int count = items.size();
				for (int i = 0; i < count; i++) {
					if (isAdd) {
						if (items.get(i).isChecked("IsReport"))
							checkedFlags[i] = true;
						else
							checkedFlags[i] = false;
					} else {
						if (items.get(i).isChecked("IsAntiReport"))
							checkedFlags[i] = true;
						else
							checkedFlags[i] = false;
					}
				}
			} else {
				final int count = checkedFlags.length;
				for (int i = 0; i < count; i++) {
					checkedFlags[i] = checkAll;
				}
			}
			notifyDataSetChanged();
		}

		public void setSelectMode(boolean isSelectMode, boolean[] checkedFlags) {
			this.isSelectMode = isSelectMode;
			this.checkedFlags = checkedFlags;
			notifyDataSetChanged();
		}

		/**
		 * Shared by the row, its title and its checkbox. In select mode a tap toggles the row's
		 * flag only if its checkbox is shown, meaning the row allows an action. Otherwise the
		 * title opens the generic detail with a permissions node, and any other target opens
		 * AdjustDetailFragment.
		 */
		private View.OnClickListener detailClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				if (isSelectMode) {
					if (holder.checkBox.isShown()) {
						// The flag is flipped first and then copied to the checkbox, so
						// checkedFlags stays the source of truth when views are recycled.
						checkedFlags[holder.position] = !checkedFlags[holder.position];
						holder.checkBox.setChecked(checkedFlags[holder.position]);
					}
					return;
				}
				DataNode xml = items.get(holder.position);
				setSelected(xml);
				if (holder.titleView == v) {
					// The permissions node is attached to the row's own DataNode as "_Permissions"
					// before it is passed on. p_zhuanlaifang is added only when isLowClass(xml) is
					// true.
					DataNode rmp = new DataNode();
					rmp.putValue("p_dianhua", "1");
					rmp.putValue("p_duanxin", "1");
					rmp.putValue("p_genjin", "1");
					rmp.putValue("p_yuyue", "1");
					rmp.putValue("p_zhaunjie", "1");
					if (isLowClass(xml)) {
						rmp.putValue("p_zhuanlaifang", "1");
					}
					// 完善
					rmp.putValue("p_wanshan", "1");
					xml.putChild("_Permissions", rmp);
					owner.toDetailFragment(xml);
				} else {
					xml.putValue("QuerySource", "1");
					owner.toDetailFragment(AdjustDetailFragment.class, xml, "7");
				}
			}
		};

		/**
		 * Handles a tap on the report icon. IsReport is tested before IsAntiReport, so a row with
		 * both set is offered reporting. A row with neither does nothing.
		 */
		private View.OnClickListener reportClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final ViewHolder holder = (ViewHolder) v.getTag();
				if (isSelectMode) {
					if (holder.checkBox.isShown()) {
						checkedFlags[holder.position] = !checkedFlags[holder.position];
						holder.checkBox.setChecked(checkedFlags[holder.position]);
					}
					return;
				}
				final DataNode xml = items.get(holder.position);
				setSelected(xml);
				if (xml.isChecked("IsReport")) {
					DialogUtils.showConfirm(context, "是否上数？",
							new ClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									// QuerySource is set on the row only after the user confirms,
									// just before the single submit.
									xml.putValue("QuerySource", "1");
									owner.submitSingleAdjust(true, xml);
								}
							}, null);
				} else if (xml.isChecked("IsAntiReport")) {
					DialogUtils.showConfirm(context, "是否反上数？",
							new ClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									xml.putValue("QuerySource", "1");
									owner.submitSingleAdjust(false, xml);
								}
							}, null);
				}
			}
		};

		/**
		 * bindReportIcon uses index 1 for the report icon and index 2 for the reverse icon.
		 */
		private int[] REPORT_ICONS = new int[] {
				R.drawable.ic_inner_btn_more_2, R.drawable.bg_imgbtn_report,
				R.drawable.bg_imgbtn_anti_report };

		public AdjustListAdapter(AdjustReportFragment owner, Context context,
				List<DataNode> dataSource) {
			super(context, dataSource);
			this.owner = owner;
		}

		private void bindStatus(ViewHolder holder, DataNode xml) {
			// A missing status comes back as an empty string, which matches neither substring and
			// gets the default color.
			String status = xml.getValueOrEmpty("ContractStatusString");
			if (status.indexOf("退回已修改") >= 0)
				holder.statusView.setTextColor(STATUS_COLORS[2]);
			else if (status.indexOf("已退回") >= 0)
				holder.statusView.setTextColor(STATUS_COLORS[1]);
			else
				holder.statusView.setTextColor(STATUS_COLORS[0]);
			holder.statusView.setText(status);
		}

		/**
		 * The icon's parent must be a LinearLayout for the gravity cast to work. Rows without
		 * either flag keep their space, because the icon is made INVISIBLE rather than GONE.
		 */
		private void bindReportIcon(ViewHolder holder, DataNode xml) {
			if (xml.isChecked("IsReport")) {
				holder.reportIcon.setImageResource(REPORT_ICONS[1]);
				((LinearLayout) holder.reportIcon.getParent()).setGravity(Gravity.BOTTOM);
				holder.reportIcon.setVisibility(View.VISIBLE);
			} else if (xml.isChecked("IsAntiReport")) {
				holder.reportIcon.setImageResource(REPORT_ICONS[2]);
				((LinearLayout) holder.reportIcon.getParent()).setGravity(Gravity.BOTTOM);
				holder.reportIcon.setVisibility(View.VISIBLE);
			} else {
				holder.reportIcon.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// Listeners and tags are set once when a row view is inflated. Recycled views reuse
			// the holder, and holder.position is refreshed on every bind so the shared listeners
			// act on the row now shown.
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.main_contract_audit_particular__item, null);

				holder.checkBox = (CheckBox) view.findViewById(R.id.inner_check);
				holder.titleView = (TextView) view.findViewById(R.id.inner_title);
				holder.phoneView = (TextView) view.findViewById(R.id.inner_text);
				holder.textView2 = (TextView) view.findViewById(R.id.inner_text_2);
				holder.priceView = (TextView) view.findViewById(R.id.inner_text_3);
				holder.squareView = (TextView) view.findViewById(R.id.inner_text_4);
				holder.propertyView = (TextView) view.findViewById(R.id.inner_text_5);
				holder.incomeView = (TextView) view.findViewById(R.id.inner_text_6);
				holder.commissionView = (TextView) view.findViewById(R.id.inner_text_7);
				holder.statusView = (TextView) view.findViewById(R.id.inner_text_8);
				holder.textView9 = (TextView) view.findViewById(R.id.inner_text_9);
				holder.contractNoView = (TextView) view.findViewById(R.id.inner_text_num);
				holder.reportIcon = (ImageView) view.findViewById(R.id.inner_img_2);
				holder.badRecordIcon = (ImageView) view.findViewById(R.id.inner_img_seal);
				holder.sealIcon = (ImageView) view.findViewById(R.id.inner_img_seal_2);

				holder.sealIcon.setImageResource(R.drawable.ic_seal_zhuanjiedan);
				view.findViewById(R.id.inner_img_6).setVisibility(View.VISIBLE);
				holder.contractNoView.setVisibility(View.VISIBLE);
				holder.sealIcon.setVisibility(View.VISIBLE);

				holder.checkBox.setTag(holder);
				holder.checkBox.setOnClickListener(detailClickListener);

				view.setTag(holder);
				holder.reportIcon.setTag(holder);
				holder.reportIcon.setOnClickListener(reportClickListener);
				view.setOnClickListener(detailClickListener);

				holder.titleView.setTag(holder);
				holder.titleView.setOnClickListener(detailClickListener);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final DataNode xml = items.get(position);
			// The click listeners read this position, so it must be updated before the view is
			// returned.
			holder.position = position;
			holder.titleView.setText(xml.getRawValue("CustName"));
			holder.phoneView.setText(App.maskPhone(xml.getRawValue("ContactNumber")));

			if ("1".equals(xml.getRawValue("IsBadRecord"))) {
				holder.badRecordIcon.setImageResource(R.drawable.ic_seal_huaizhang);
				holder.badRecordIcon.setVisibility(View.VISIBLE);
			} else {
				holder.badRecordIcon.setVisibility(View.INVISIBLE);
			}

			String name = xml.getRawValue("AdjustTypeName");
			// The seal image depends on the adjustment type, and any other type clears the image
			// while the seal view stays visible.
			if ("退挞定".equals(name)) {
				holder.sealIcon.setImageResource(R.drawable.ic_seal_tuitading);
			} else if ("跳点".equals(name)) {
				holder.sealIcon.setImageResource(R.drawable.ic_seal_tiaodian);
			} else if ("变更".equals(name)) {
				holder.sealIcon.setImageResource(R.drawable.ic_seal_biangeng);
			} else {
				holder.sealIcon.setImageBitmap(null);
			}

			holder.priceView.setText(xml.getRawValue("Price"));
			holder.squareView.setText(xml.getRawValue("Square"));
			holder.propertyView.setText(xml.getRawValue("PropertyName"));

			String contractNo = xml.getValueOrEmpty("ContractNo");
			String companyIncome = xml.getValueOrEmpty("CompanyIncome");
			holder.contractNoView.setText(contractNo);
			// An empty CompanyIncome is shown as "0".
			if (companyIncome.length() == 0)
				companyIncome = "0";
			holder.incomeView.setText(companyIncome);
			holder.commissionView.setText(xml.getRawValue("EmpNameCommission") + "(" + xml.getRawValue("AdjustDates") + ")");

			bindStatus(holder, xml);

			// In select mode the checkbox shows the stored flag and is enabled only for rows with
			// IsReport or IsAntiReport, and the report icon is hidden. Reading
			// checkedFlags[position] requires the flags array to be at least as long as items.
			if (isSelectMode) {
				holder.checkBox.setChecked(checkedFlags[position]);
				if (xml.isChecked("IsReport") || xml.isChecked("IsAntiReport")) {
					holder.checkBox.setEnabled(true);
					holder.checkBox.setVisibility(View.VISIBLE);
				} else {
					holder.checkBox.setEnabled(false);
					holder.checkBox.setVisibility(View.INVISIBLE);
				}
				holder.reportIcon.setVisibility(View.GONE);
			} else {
				holder.checkBox.setVisibility(View.GONE);
				bindReportIcon(holder, xml);
			}
			// setRowBackground is overridden above, so in select mode it never highlights the row.
			setRowBackground(view, position, isSelected(xml));
			return view;
		}

		/**
		 * Caches a row's child views. position is rewritten on each bind, and the checkbox, report
		 * icon, title and row view all carry this holder as their tag.
		 */
		private class ViewHolder {
			int position;
			CheckBox checkBox;
			TextView textView2;
			TextView textView9;
			TextView incomeView;
			TextView commissionView;
			TextView contractNoView;
			TextView titleView, phoneView;
			TextView priceView, squareView, propertyView, statusView;
			ImageView reportIcon, badRecordIcon, sealIcon;
		}
	}
}
