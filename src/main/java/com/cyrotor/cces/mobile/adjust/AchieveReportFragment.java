/*
 * Shows a searchable, paged list of contracts filtered by the "FlagAchieveReport" condition, and
 * lets the user report ("上数") or reverse-report ("反上数") them one at a time or in batch. fetchPage
 * and loadFirstPage build a query scoped to App.companyPath and send it to getContractReportList.
 * The nested adapter renders rows and keeps one check flag per row. reportContracts sends the
 * chosen ContractIDs through modifyContractReport and then prunes or refreshes the list. Batch
 * mode is held both in the fragment's massMode and the adapter's own massMode, and survives onStop
 * through the bundle key "_ifMass" and App.signCache.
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
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 成交上数
 */
public class AchieveReportFragment extends SearchListFragment {
    
	/**
	 * Key into App.signCache, so check flags saved in onStop are picked up again only by a
	 * fragment of this same class.
	 */
	private String className = this.getClass().getSimpleName();
    
    @Override
	public View onCreateView(LayoutInflater layoutInflater, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.home_customer_referral, null);
    }

    @Override
    protected Result fetchPage(int pageIndex, boolean reload) {
    	// Builds the query from the current search conditions, adds the page index and the company
    	// scope, serializes it to JSON and sends it with params signed for the contract-list
    	// search menu option.
    	QueryBuilder queryBuilder = buildQueryParams();
    	queryBuilder.setPageIndex(pageIndex);
    	queryBuilder.addEquals("CompanyPath", App.companyPath);
    	String params = queryBuilder.toJson();
        return App.sessionManager.getContractReportList(params, App.buildSignedParams(MenuOptions.getContractListSearch()));
    }

    @Override
	protected Result loadFirstPage(DataNode...args) {
    	// Same query as fetchPage but with no page index and narrowed to one contract; args must
    	// hold at least one node, or args[0] throws.
    	QueryBuilder queryBuilder = buildQueryParams();
    	queryBuilder.addEquals("CompanyPath", App.companyPath);
    	queryBuilder.addEquals("ContractID", args[0].getRawValue("ContractID"));
    	String params = queryBuilder.toJson();
    	return App.sessionManager.getContractReportList(params, App.buildSignedParams(MenuOptions.getContractListSearch()));
    }
    
    private void reportContract(boolean reportAnd, DataNode item) {
    	// Wraps the single item in a list and passes batch=false, so handleResult uses the
    	// single-item rules.
    	List<DataNode> items = new ArrayList<DataNode>();
    	items.add(item);
    	reportContracts(false, reportAnd, items);
    }
    
    private void reportContracts(final boolean batch, final boolean reportAnd, final List<DataNode> items) {
    	// The anonymous task captures batch, reportAnd and items; reportTask always holds the most
    	// recently started task.
    	reportTask = new SafeTask(context) {
    		public Result requestReport(XmlBuilder...args) {
    			DataNode payload = new DataNode();
    			List<DataNode> children = new ArrayList<DataNode>();
    			DataNode child = new DataNode();
    			// Each child carries only the ContractID, e.g. two checked rows with IDs A and B
    			// give a ContractList of two nodes, {ContractID:A} and {ContractID:B}.
    			int len = items.size();
    			for (int i = 0; i < len; i++) {
    				child = new DataNode();
    				child.putValue("ContractID", items.get(i).getRawValue("ContractID"));
    				children.add(child);
    			}
    			payload.putChildren("ContractList", children);
    			// OperType "1" reports and "0" reverse-reports; the list call uses signed params,
    			// this call uses App.buildUserParams().
    			if (reportAnd == true) {
    				payload.putValue("OperType", "1");
    			} else {
    				payload.putValue("OperType", "0");
    			}
    			return App.sessionManager.modifyContractReport(payload.toJsonString(), App.buildUserParams());
    		}
    		public void handleResult(Result result) {
    			// A failed result shows its own message; the list is left untouched.
    			if (!result.isOk()) {
    				result.show(context);
    			} else {
    				// Code "2" only shows an alert, and only in batch mode does dismissing it
    				// reload the whole list; removeItems is not called on this path.
    				if ("2".equals(result.getCode())) {
        				DialogUtils.showAlert(context, result.getMessage(), new DialogUtils.ClickListener() {
        					@Override
        					public void onClick(DialogInterface dialog, int which) {
        						if (batch) {
        							reloadWithDialog();
        						}
        					}
        				});
        			} else {
        				// In batch mode the submitted rows are removed. For a single row they are
        				// removed only under the "待上数" or "已上数" filter; under any other filter
        				// value the row stays and loadSelectedItem refreshes it.
        				showToast(result.getMessage());
        				if (batch) {
        					adapter.removeItems(items);
        				} else {
        					String reportFlag = getCondition("FlagAchieveReport");
        				    if ("待上数".equals(reportFlag) || "已上数".equals(reportFlag)) {
        				    	adapter.removeItems(items);
        					} else {
        						loadSelectedItem();
        					}
        				}
        			}
    			}
    		};
    		
			// requestReport ignores the XmlBuilder args; the task passes a single empty builder
			// from execute.
			@Override
			public Result doInBackground(XmlBuilder... args) {
				return requestReport(args);
			}

			@Override
			public void onPostExecute(Result result) {
				handleResult(result);
			}
    	};
    	// Sets the text shown in the progress dialog while the request runs.
    	reportTask.setProgressDialog("正在操作中...");
    	reportTask.execute(new XmlBuilder());
    }
    private SafeTask reportTask;
    
    private ContractListAdapter adapter;
    private TextView selectAllButton;
    /**
     * Fragment-side batch flag; it is copied into the adapter through setMassMode or
     * setMassModeWith and saved as "_ifMass" in onStop.
     */
    private boolean massMode;
    
	@Override
	protected void refreshConditionViews() {
		// Runs onSearchChanged after the base refresh so batch mode and the title buttons follow
		// the current filter.
		super.refreshConditionViews();
		onSearchChanged();
	}

    @Override
	public void onActivityCreated(final int viewId, Bundle savedInstanceState) {
    	
    	// Each pair is a field key followed by its label.
    	initDateSection(new String[] { "ContractDate", "成交日期" },
    			new String[] { "AuditDate" , "审核日期" },
    			new String[] { "AchieveConfirmDate" , "业绩确认日期" },
    			new String[] { "AchieveReportDate" , "上数日期" });
    	super.onActivityCreated(viewId, savedInstanceState);
    	
    	// adapter and selectAllButton are created in initViews, and the lines below use adapter.
    	if (ifCreateView()) {
    		initViews();
		}
    	
    	// Reads back the flag that onStop writes: "1" means batch mode was on.
    	massMode = "1".equals(bundle.getData().getRawValue("_ifMass"));
    	
    	// On a restored search, batch mode comes back with the cached check flags if there are
    	// any, otherwise with fresh all-false flags. The cache entry is then cleared so it is
    	// applied only once. With no restored state, a new search tab is set up.
    	if (restoreSearchState()) {
    		if (massMode == true) {
    			if (App.signCache.get(className) != null) {
    				adapter.setMassModeWith(true, App.signCache.get(className));
    				App.signCache.put(className, null);
    			} else {
    				adapter.setMassMode(true);
				}
    			setTitleLeftBtn("取消", false);
    			showBatchTitleButtons();
    		} else {
    			updateTitleButtons();
			}
		} else {
			setSearchTab("ContractReport", "Mobile_ContractReportSearch");
		}
    	
    }
    
    @Override
    public void onSearchChanged() {
    	String reportFlag = getCondition("FlagAchieveReport");
    	if ("待上数".equals(reportFlag)) {
    		massMode = false;
    		setTitleLeftBtn("返回", false);
    		if (adapter.massMode == true) {
				adapter.setMassMode(false);
			}
		} else if ("已上数".equals(reportFlag)) {
    		massMode = false;
    		setTitleLeftBtn("返回", false);
			if (adapter.massMode == true) {
				adapter.setMassMode(false);
			}
		} else {
			massMode = false;
			setTitleLeftBtn("返回", false);
			if (adapter.massMode == true) {
				adapter.setMassMode(false);
			}
		}
    	updateTitleButtons();
    }
    
    private void initViews() {
    	// Left button text is set here; batch mode later switches it to "取消".
    	setTitle("成交上数");
    	setTitleLeftBtn("返回");
    	
    	selectAllButton = (TextView) findViewById(R.id.titlebar_btn_other2);
    	selectAllButton.setText("全选");
    	selectAllButton.setOnClickListener(this);
    	
    	adapter = new ContractListAdapter(this, context, null);
    	listView.setAdapter(adapter);
    	setPullEnabled(true);
    }

    /**
     * Maps filter and mode to the right button. Under "待上数", batch mode shows "上数" and the
     * select-all button, and normal mode shows "批量上数" with select-all hidden. "已上数" works the same
     * way with "反上数". Any other filter clears the right button and hides select-all.
     */
    private void updateTitleButtons() {
    	
    	String reportFlag = getCondition("FlagAchieveReport");
    	
    	if ("待上数".equals(reportFlag)) {
    		if (massMode == true) {
    			setTitleRightBtn("上数");
    			selectAllButton.setVisibility(View.VISIBLE);
			} else {
				setTitleRightBtn("批量上数");
				selectAllButton.setVisibility(View.GONE);
			}
    	} else if ("已上数".equals(reportFlag)) {
    		if (massMode == true) {
    			setTitleRightBtn("反上数");
    			selectAllButton.setVisibility(View.VISIBLE);
    		} else {
    			setTitleRightBtn("批量反上数");
    			selectAllButton.setVisibility(View.GONE);
			}
    	} else {
    		setTitleRightBtn("", false);
    		selectAllButton.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Same as the batch-mode branch of updateTitleButtons, used when batch mode is entered.
     */
    private void showBatchTitleButtons() {
		String reportFlag = getCondition("FlagAchieveReport");

		if ("待上数".equals(reportFlag)) {
			setTitleRightBtn("上数");
			selectAllButton.setVisibility(View.VISIBLE);
		} else if ("已上数".equals(reportFlag)) {
			setTitleRightBtn("反上数");
			selectAllButton.setVisibility(View.VISIBLE);
		} else {
			setTitleRightBtn("", false);
			selectAllButton.setVisibility(View.GONE);
		}
	}
    
    @Override
    public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		case R.id.titlebar_btn_left:
			if (massMode) {
				App.signCache.put(className, null);
				massMode = false;
				setTitleLeftBtn("返回");
				updateTitleButtons();
				adapter.setMassMode(false);
			} else {
				back();
			}
			break;

		case R.id.titlebar_btn_other:
			if (adapter == null) {
				return;
			}
			// Example: under filter "待上数" with two rows checked, confirming "是否批量上数？" calls
			// reportContracts(true, true, items). With no rows checked a toast appears instead,
			// and under any other filter nothing happens. Outside batch mode this button only
			// enters batch mode.
			if (massMode) {
				final List<DataNode> items = adapter.getCheckedItems();
				if (items.size() == 0) {
					DialogUtils.showToast(context, "请先选择！");
					return;
				}
				String reportFlag = getCondition("FlagAchieveReport");
				if ("待上数".equals(reportFlag)) {
					DialogUtils.showConfirm(context, "是否批量上数？", new DialogUtils.ClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							reportContracts(true, true, items);
						}
					}, null);
				} else if ("已上数".equals(reportFlag)) {
					DialogUtils.showConfirm(context, "是否批量反上数？", new DialogUtils.ClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							reportContracts(true, false, items);
						}
					}, null);
				}
			} else {
				massMode = true;
				adapter.setMassMode(true);
				setTitleLeftBtn("取消", false);
				showBatchTitleButtons();
			}
			break;
			
		case R.id.titlebar_btn_other2:
			if (adapter.getCount() > 0) {
				String reportFlag = getCondition("FlagAchieveReport");
				// reportAnd is true only under "待上数"; any other filter leaves it false, so
				// IsAntiReport decides which rows are eligible.
				boolean reportAnd = false;
				if ("待上数".equals(reportFlag)) {
					reportAnd = true;
				} else if ("已上数".equals(reportFlag)) {
					reportAnd = false;
				}
				// 有项已勾选时全部取消，否则勾选可操作的项
				if (adapter.getCheckedItems().size() > 0) {
					// Example: three rows with IsReport set on the first and third, under "待上数"
					// and none checked, give checked flags [true, false, true].
					adapter.selectReportable(false, reportAnd);
				} else {
					adapter.selectReportable(true, reportAnd);
				}
			}
			break;
			
		default:
			super.onClick(view);
		}
	}

    @Override
    public void onEnterAnimationEnd() {
    	super.onEnterAnimationEnd();
    	// Queries the server only when hasSearchItem reports none.
    	if (!hasSearchItem()) {
    		searchFromServer();
    	}
    }
    
    @Override
    public void onStop() {
    	// Flags are cached even outside batch mode, but onActivityCreated applies them only when
    	// "_ifMass" is "1"; a null value makes that check fail.
    	App.signCache.put(className, adapter.checkedFlags);
    	bundle.putString("_ifMass", massMode ? "1" : null);
    	super.onStop();
    }
    
    /**
     * Static nested class, so it keeps owner to call back reportContract and toDetailFragment; its
     * massMode is separate from the fragment's and is set through setMassMode or setMassModeWith.
     */
    private static class ContractListAdapter extends SearchListAdapter {
        private AchieveReportFragment owner;
        
        public ContractListAdapter(AchieveReportFragment owner, Context context, List<DataNode> items) {
            super(context, items);
            this.owner = owner;
        }
        
        @Override
		public void setRowBackground(View v, int position, boolean selected) {
			// In batch mode the selected-row highlight is never drawn, and setSelected clears the
			// selection instead of marking a row.
			super.setRowBackground(v, position, massMode ? false : selected);
		}

		@Override
		public void setSelected(DataNode item) {
			super.setSelected(massMode ? null : item);
		}
        
        /**
         * Index 2 colors statuses containing "退回已修改", index 1 those containing "已退回", and index 0
         * all others.
         */
        public static final int[] STATUS_COLORS = { Color.parseColor("#9b9b9b"), Color.parseColor("#ff4100"), Color.GREEN };
		/**
		 * Index 1 is shown for IsReport rows and index 2 for IsAntiReport rows.
		 */
		private int[] reportIcons = { R.drawable.ic_inner_btn_more_2, R.drawable.bg_imgbtn_report,
				R.drawable.bg_imgbtn_anti_report };
		private boolean massMode;

		private void setStatusColor(ViewHolder holder, DataNode item) {
			String status = item.getValueOrEmpty("ContractStatusString");
			// Substring match, so a status with extra text around the marker still gets the color.
			if (status.indexOf("退回已修改") >= 0) {
				holder.statusView.setTextColor(STATUS_COLORS[2]);
			} else if (status.indexOf("已退回") >= 0) {
				holder.statusView.setTextColor(STATUS_COLORS[1]);
			} else {
				holder.statusView.setTextColor(STATUS_COLORS[0]);
			}
			holder.statusView.setText(status);
		}

		private void setSealImage(ViewHolder holder, String flowType) {
			if ("认购".equals(flowType)) {
				holder.sealIconView.setImageResource(R.drawable.ic_seal_rengou);
			} else if ("合同".equals(flowType)) {
				holder.sealIconView.setImageResource(R.drawable.ic_seal_hetong);
			} else if ("放款".equals(flowType)) {
				holder.sealIconView.setImageResource(R.drawable.ic_seal_fangkuan);
			} else {
				// Clears the image for any other flow type so a recycled row does not keep an
				// earlier row's seal.
				holder.sealIconView.setImageBitmap(null);
			}
		}

		private void setReportIcon(ViewHolder holder, DataNode item) {
			// IsReport is checked before IsAntiReport. The icon's parent must be a LinearLayout
			// for the cast to succeed. INVISIBLE, not GONE, keeps the icon's space in the row.
			if (item.isChecked("IsReport")) {
				holder.reportIconView.setImageResource(reportIcons[1]);
				((LinearLayout) holder.reportIconView.getParent()).setGravity(Gravity.BOTTOM);
				holder.reportIconView.setVisibility(View.VISIBLE);
			} else if (item.isChecked("IsAntiReport")) {
				holder.reportIconView.setImageResource(reportIcons[2]);
				((LinearLayout) holder.reportIconView.getParent()).setGravity(Gravity.BOTTOM);
				holder.reportIconView.setVisibility(View.VISIBLE);
			} else {
				holder.reportIconView.setVisibility(View.INVISIBLE);
			}
		}
		
		private View.OnClickListener reportClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// In batch mode a tap toggles the row's flag only when its checkbox is shown, i.e.
				// the row is eligible. Outside batch mode the row is selected and a confirm dialog
				// starts a single report or reverse report. Rows with neither flag get only the
				// selection.
				final ViewHolder holder = (ViewHolder) view.getTag();
				if (massMode) {
					if (holder.checkBox.isShown()) {
						checkedFlags[holder.position] = !checkedFlags[holder.position];
						holder.checkBox.setChecked(checkedFlags[holder.position]);
					}
					return;
				}
				final DataNode item = (DataNode) items.get(holder.position);
				setSelected(item);
				if (item.isChecked("IsReport")) {
        			DialogUtils.showConfirm(context, "是否上数？", new DialogUtils.ClickListener() {
        				@Override
    					public void onClick(DialogInterface dialog, int which) {
    						item.putValue("QuerySource", "1");
        					owner.reportContract(true, item);
    					}
    				}, null);
    			} else if (item.isChecked("IsAntiReport")) {
    				DialogUtils.showConfirm(context, "是否反上数？", new DialogUtils.ClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						item.putValue("QuerySource", "1");
        					owner.reportContract(false, item);
    					}
    				}, null);
    			}
			}
		};
		
		private View.OnClickListener rowClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Shared by the row, its checkbox and its title. The batch-mode toggle works as in
				// reportClickListener. Outside batch mode, tapping the title opens the default
				// detail screen with a "_Permissions" child whose entries are "1".
				// "p_zhuanlaifang" is added only when isLowClass(item) is true. Any other tap
				// opens ContractOperationFragment with "7".
				final ViewHolder holder = (ViewHolder) view.getTag();
				if (massMode) {
					if (holder.checkBox.isShown()) {
						checkedFlags[holder.position] = !checkedFlags[holder.position];
						holder.checkBox.setChecked(checkedFlags[holder.position]);
					}
					return;
				}
				final DataNode item = (DataNode) items.get(holder.position);
				setSelected(item);
				if (holder.titleView == view) {

		    		DataNode p = new DataNode();
		    		p.putValue("p_dianhua", "1");
		    		p.putValue("p_duanxin", "1");
		    		p.putValue("p_genjin", "1");
		    		p.putValue("p_yuyue", "1");
		    		p.putValue("p_zhaunjie", "1");
		    		if (isLowClass(item)) {
		    			p.putValue("p_zhuanlaifang", "1");
		    		}
		    		p.putValue("p_wanshan", "1");
		    		item.putChild("_Permissions", p);
		    		
					owner.toDetailFragment(item);
				} else {
					item.putValue("QuerySource", "1");
					owner.toDetailFragment(ContractOperationFragment.class, item, "7");
				}
			}
		};

		public void setMassMode(boolean on) {
			massMode = on;
			// Allocates a new array sized to the current items, so every call, on or off, drops
			// existing checks.
			checkedFlags = new boolean[items.size()];
			notifyDataSetChanged();
		}
		
		/**
		 * With on=true each flag is recomputed from the row's eligibility, overwriting earlier
		 * checks; with on=false all flags are cleared. checkedFlags must be at least as long as
		 * items.
		 */
		public void selectReportable(boolean on, boolean reportAnd) {
			if (on) {
				int length = items.size();
				for (int i = 0; i < length; i++) {
					if (reportAnd) {
						if (items.get(i).isChecked("IsReport")) {
							checkedFlags[i] = true;
						} else {
							checkedFlags[i] = false;
						}
					}else if (items.get(i).isChecked("IsAntiReport")) {
						checkedFlags[i] = true;
					}else {
						checkedFlags[i] = false;
					}
				}
				
			}else {
				int length = checkedFlags.length;
				for (int i = 0; i < length; i++) {
					checkedFlags[i] = false;
				}
			}
			notifyDataSetChanged();
		}

		public void setMassModeWith(boolean on, boolean[] signs) {
			massMode = on;
			// Adopts the given array as it is, with no resizing against the current items.
			checkedFlags = signs;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Listeners and tags are attached once per inflated view. Each bind only updates
			// holder.position, which the shared listeners use to index items and checkedFlags.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.main_contract_audit_particular__item, null);

				holder.checkBox = (CheckBox) convertView.findViewById(R.id.inner_check);
				holder.titleView = (TextView) convertView.findViewById(R.id.inner_title);
				holder.phoneView = (TextView) convertView.findViewById(R.id.inner_text);
				holder.remarkView = (TextView) convertView.findViewById(R.id.inner_text_2);
				holder.priceView = (TextView) convertView.findViewById(R.id.inner_text_3);
				holder.squareView = (TextView) convertView.findViewById(R.id.inner_text_4);
				holder.propertyView = (TextView) convertView.findViewById(R.id.inner_text_5);
				holder.contractNoView = (TextView) convertView.findViewById(R.id.inner_text_6);
				holder.dateView = (TextView) convertView.findViewById(R.id.inner_text_7);
				holder.statusView = (TextView) convertView.findViewById(R.id.inner_text_8);
				holder.noteView = (TextView) convertView.findViewById(R.id.inner_text_9);
				holder.reportIconView = (ImageView) convertView.findViewById(R.id.inner_img_2);
				holder.sealIconView = (ImageView) convertView.findViewById(R.id.inner_img_seal);
				
				convertView.setTag(holder);
				
				holder.reportIconView.setTag(holder);
				holder.reportIconView.setOnClickListener(reportClickListener);
				// 批量处理模式的选中部件
				holder.checkBox.setTag(holder);
				holder.checkBox.setOnClickListener(rowClickListener);
				convertView.setOnClickListener(rowClickListener);
				holder.titleView.setTag(holder);
				holder.titleView.setOnClickListener(rowClickListener);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final DataNode item = items.get(position);
			// Must be set on every bind because a recycled holder still carries the position of
			// the row it showed before.
			holder.position = position;
			holder.titleView.setText(item.getRawValue("CustName"));
			holder.phoneView.setText(App.maskPhone(item.getRawValue("ContactNumber")));
			setSealImage(holder, item.getRawValue("FlowType"));
			holder.priceView.setText(item.getRawValue("Price"));
			holder.squareView.setText(item.getRawValue("Square"));
			holder.propertyView.setText(item.getRawValue("PropertyName"));
			holder.contractNoView.setText(item.getRawValue("ContractNo"));
			// Example: EmpNameCommission "E" and ContractDate "D" display as "E(D)".
			holder.dateView.setText(item.getRawValue("EmpNameCommission") + "(" + item.getRawValue("ContractDate")
					+ ")");
			setStatusColor(holder, item);
			// In batch mode the checkbox mirrors the row's flag and is shown and enabled only for
			// rows with IsReport or IsAntiReport; the report icon is removed. In normal mode the
			// checkbox is removed and the report icon is shown.
			if (massMode) {
				holder.checkBox.setChecked(checkedFlags[position]);
				if (item.isChecked("IsReport") || item.isChecked("IsAntiReport")) {
					holder.checkBox.setEnabled(true);
					holder.checkBox.setVisibility(View.VISIBLE);
				} else {
					holder.checkBox.setEnabled(false);
					holder.checkBox.setVisibility(View.INVISIBLE);
				}
				holder.reportIconView.setVisibility(View.GONE);
			} else {
				holder.checkBox.setVisibility(View.GONE);
				setReportIcon(holder, item);
			}
			setRowBackground(convertView, position, isSelected(item));

			return convertView;
		}

		/**
		 * Caches the row's views so findViewById runs once per inflated view; position is the row
		 * most recently bound.
		 */
		private class ViewHolder {
			CheckBox checkBox;
			TextView titleView;
			TextView phoneView;
			TextView remarkView;
			TextView priceView;
			TextView squareView;
			TextView propertyView;
			TextView contractNoView;
			TextView dateView;
			TextView statusView;
			TextView noteView;
			ImageView reportIconView;
			ImageView sealIconView;
			int position;
		}
	}
}
