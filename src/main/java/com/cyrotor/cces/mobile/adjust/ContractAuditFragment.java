/*
 * Lists the current estate's contracts for audit. The user can audit or reverse-audit one contract
 * from a row's pull-up menu, or several at once in a check-box selection mode. Pages come from the
 * session manager's contract list query, narrowed by the base list fragment's search conditions;
 * the "FlagAudit" condition decides which title buttons show and which operation a batch applies.
 * The fragment's massMode and the adapter's selectMode and checkedFlags move together: entering
 * batch mode sets them, and the left button or a search change clears them. Batch state survives
 * onStop through the bundle's "_ifMass" value and App.signCache, keyed by the class's simple name.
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

import app.draneren.ActionItem;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.DialogUtils.ClickListener;

import java.util.ArrayList;
import java.util.List;

public class ContractAuditFragment extends SearchListFragment {
	private ContractAuditAdapter adapter;

	/**
	 * True while the batch check-box mode is on; it is reset by the left button and by
	 * onSearchChanged, and rebuilt from "_ifMass" in onActivityCreated.
	 */
	private boolean massMode;

	/**
	 * Holds the most recently started audit task; each submitAudit call replaces it.
	 */
	private SafeTask task;

	private TextView selectAllButton;

	/**
	 * Key under which onStop stores the adapter's check flags in App.signCache and
	 * onActivityCreated reads them back.
	 */
	private String className = getClass().getSimpleName();

	/**
	 * Wraps one row in a list so a single audit goes through the same request as a batch, always
	 * with massMode false.
	 */
	private void auditContract(boolean auditFlag, DataNode item) {
		List<DataNode> items = new ArrayList<DataNode>();
		items.add(item);
		submitAudit(false, auditFlag, items);
	}

	/**
	 * The massMode parameter shadows the field, so onPostExecute sees the mode of this call, not
	 * the fragment's mode when the task ends. Items must hold at least one entry, because the ID
	 * join below strips its first character; both callers ensure this.
	 */
	private void submitAudit(boolean massMode, boolean auditFlag, final List<DataNode> items) {
		task = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				DataNode infoNode = new DataNode();
				// Each ID is prefixed with a comma and the first comma is then cut off. For IDs 7
				// and 9 this builds ",7,9" and sends "7,9".
				StringBuilder b = new StringBuilder();
				int len = items.size();
				for (int i = 0; i < len; i++) {
					b.append(",").append(items.get(i).getRawValue("ContractID"));
				}
				infoNode.putValue("ContractID", b.substring(1));
				// OperType "1" requests an audit and "2" a reverse audit.
				if (auditFlag)
					infoNode.putValue("OperType", "1");
				else
					infoNode.putValue("OperType", "2");
				return App.sessionManager.operEstateContract(infoNode.toJsonString(), App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result r) {
				if (r.isOk()) {
					// A result code of "2" is shown as an alert instead of a toast. In batch mode,
					// closing the alert reloads the list, and no rows are removed locally.
					if ("2".equals(r.getCode())) {
						DialogUtils.showAlert(context, r.getMessage(), new ClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (massMode)
									reloadWithDialog();
							}
						});
					} else {
						showToast(r.getMessage());
						// A batch always removes the processed rows. A single row is removed only
						// under the "待审核" or "已审核" filter; under any other filter it stays in the
						// list and is reloaded through loadSelectedItem.
						if (massMode)
							adapter.removeItems(items);
						else {
							String search = getCondition("FlagAudit");
							if ("待审核".equals(search) || "已审核".equals(search))
								adapter.removeItems(items);
							else
								loadSelectedItem();
						}
					}
				} else
					r.show(context);
			}
		};
		task.setProgressDialog("正在操作中...");
		task.execute(new XmlBuilder());
	}

	private void initViews() {
		setTitle("成交审核");
		setTitleLeftBtn("返回");

		// This button is looked up again on every fresh view creation, so updateTitleButtons and
		// showBatchTitleButtons must not run before initViews has set it.
		selectAllButton = (TextView) findViewById(R.id.titlebar_btn_other2);
		selectAllButton.setText("全选");
		selectAllButton.setOnClickListener(this);

		// The adapter starts with no items; rows arrive through the base list fragment's paging.
		adapter = new ContractAuditAdapter(this, context, null);
		listView.setAdapter(adapter);
		setPullEnabled(true);
	}

	/**
	 * Picks the right title button from the "FlagAudit" filter and massMode. Under any other
	 * filter the right button is cleared and select-all is hidden, so batch mode can only be
	 * entered under the two audit filters.
	 */
	private void updateTitleButtons() {
		String search = getCondition("FlagAudit");
		if ("待审核".equals(search)) {
			if (massMode) {
				setTitleRightBtn("审核");
				selectAllButton.setVisibility(View.VISIBLE);
			} else {
				setTitleRightBtn("批量审核");
				selectAllButton.setVisibility(View.GONE);
			}
		}
		else if ("已审核".equals(search)) {
			if (massMode) {
				setTitleRightBtn("反审核");
				selectAllButton.setVisibility(View.VISIBLE);
			} else {
				setTitleRightBtn("批量反审核");
				selectAllButton.setVisibility(View.GONE);
			}
		} else {
			setTitleRightBtn("", false);
			selectAllButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Same result as the massMode branch of updateTitleButtons; used right after batch mode is
	 * switched on.
	 */
	private void showBatchTitleButtons() {
		String search = getCondition("FlagAudit");
		if ("待审核".equals(search)) {
			setTitleRightBtn("审核");
			selectAllButton.setVisibility(View.VISIBLE);
		} else if ("已审核".equals(search)) {
			setTitleRightBtn("反审核");
			selectAllButton.setVisibility(View.VISIBLE);
		} else {
			setTitleRightBtn("", false);
			selectAllButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected Result fetchPage(int pageIndex, boolean allowReload) {
		Helpers.QueryBuilder q = buildQueryParams();
		q.setPageIndex(pageIndex);
		q.addEquals("EstateID", App.estateID);
		String xmlParam = q.toJson();
		return App.sessionManager.getContractList(xmlParam, App.buildSignedParams(MenuOptions.getContractListSearch()));
	}

	@Override
	protected Result loadFirstPage(DataNode... items) {
		Helpers.QueryBuilder q = buildQueryParams();
		q.addEquals("EstateID", App.estateID);
		q.addEquals("ContractID", items[0].getRawValue("ContractID"));
		String xmlParam = q.toJson();
		return App.sessionManager.getContractList(xmlParam, App.buildSignedParams(MenuOptions.getContractListSearch()));
	}

	/**
	 * 设置联动
	 */
	@Override
	protected void refreshConditionViews() {
		// Any condition refresh also runs onSearchChanged, which leaves batch mode and resets the
		// title buttons.
		super.refreshConditionViews();
		onSearchChanged();
	}

	@Override
	public void onActivityCreated(int page, Bundle state) {
		// The date sections are registered before super.onActivityCreated, so they exist before
		// the base class sets up its search.
		initDateSection(
				new String[] { "ContractDate", "成交日期" },
				new String[] { "AuditDate", "审核日期" },
				new String[] { "AchieveConfirmDate", "业绩确认日期" },
				new String[] { "AchieveReportDate", "上数日期" }
		);

		super.onActivityCreated(page, state);

		// Views and the adapter are only built when a fresh view is created; a reused view keeps
		// its existing adapter.
		if (ifCreateView()) {
			initViews();
		}

		DataNode param = bundle.getData();
		massMode = "1".equals(param.getRawValue("_ifMass"));

		// Only a restored search brings back batch state. Saved check flags are used once and then
		// cleared from the cache; without them, select mode starts with every row unchecked.
		if (restoreSearchState()) {
			if (massMode) {
				if (App.signCache.get(className) != null) {
					adapter.restoreSelection(true, App.signCache.get(className));
					App.signCache.put(className, null);
				} else
					adapter.setSelectMode(true);
				setTitleLeftBtn("取消", false);
				showBatchTitleButtons();
			} else
				updateTitleButtons();
		} else
			setSearchFlag("ContractInfo");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titlebar_btn_left:
				// In batch mode the left button acts as cancel: it drops the cached flags and
				// leaves select mode instead of going back.
				if (massMode) {
					App.signCache.put(className, null);
					massMode = false;
					setTitleLeftBtn("返回");
					updateTitleButtons();
					adapter.setSelectMode(false);
				} else {
					back();
				}
				break;
			case R.id.titlebar_btn_other:
				if (adapter != null)
					if (massMode) {
						final List<DataNode> checked = adapter.getCheckedItems();
						if (checked.size() == 0) {
							DialogUtils.showToast(context, "请先选择！");
							return;
						}

						String search = getCondition("FlagAudit");
						if ("待审核".equals(search)) {
							DialogUtils.showConfirm(context, "是否批量审核？", new ClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									submitAudit(true, true, checked);
								}
							}, null);
						} else if ("已审核".equals(search)) {
							DialogUtils.showConfirm(context, "是否批量审核？", new ClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									submitAudit(true, false, checked);
								}
							}, null);
						}
					} else {
						massMode = true;
						adapter.setSelectMode(true);
						setTitleLeftBtn("取消", false);
						showBatchTitleButtons();
					}
				break;
			case R.id.titlebar_btn_other2:
				// When any row is checked, every row is cleared. Otherwise every row allowing the
				// operation for the current filter is checked.
				if (adapter.getCount() > 0) {
					String search = getCondition("FlagAudit");
					// Under any other filter operType stays empty, so checkByOperation searches
					// for ",," in each row's operation list.
					String operType = "";
					if ("待审核".equals(search))
						operType = "Audit";
					else if ("已审核".equals(search))
						operType = "AntiAudit";
					if (adapter.getCheckedItems().size() > 0)
						adapter.checkByOperation(false, operType);
					else
						adapter.checkByOperation(true, operType);
				}
				break;
			default:
				super.onClick(v);
				break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater i, Bundle s) {
		// Inflates the shared list layout; the title bar buttons looked up in initViews come from
		// it.
		return i.inflate(R.layout.home_customer_referral, null);
	}
	
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// A server search runs only once the enter animation ends, and only when no search item is
		// present yet.
		if (!hasSearchItem()) {
			searchFromServer();
		}
	}

	@Override
	public void onStop() {
		// Saves the live check flags array and the batch flag so that onActivityCreated can
		// restore both. A null "_ifMass" reads as not batch mode.
		App.signCache.put(className, adapter.checkedFlags);
		bundle.putString("_ifMass", massMode ? "1" : null);
		super.onStop();
	}

	// =============== 列表适配器定义 ===============
	private static class ContractAuditAdapter extends SearchListAdapter {
		/**
		 * Status text colors: index 0 default grey, 1 for a status containing "已退回", 2 for one
		 * containing "退回已修改".
		 */
		public static final int[] statusColors = { Color.parseColor("#9b9b9b"), Color.parseColor("#ff4100"),
				Color.GREEN };
		private boolean selectMode;
		/**
		 * Icons by index: 0 the more-actions icon, 1 audit, 2 reverse audit.
		 */
		private int[] operIcons = { R.drawable.ic_inner_btn_more_2,
				R.drawable.btn_imgbtn_audit,
				R.drawable.bg_imgbtn_anti_audit };

		private ContractAuditFragment fragment;

		public ContractAuditAdapter(ContractAuditFragment fragment, Context context, List<DataNode> items) {
			super(context, items);
			this.fragment = fragment;
		}

		/**
		 * 绑定状态
		 */
		private void bindStatus(ViewHolder holder, DataNode info) {
			// The first matching substring wins, so "退回已修改" is checked before "已退回".
			String value = info.getValueOrEmpty("NewContractStatusString");
			if (value.indexOf("退回已修改") >= 0)
				holder.statusText.setTextColor(statusColors[2]);
			else if (value.indexOf("已退回") >= 0)
				holder.statusText.setTextColor(statusColors[1]);
			else
				holder.statusText.setTextColor(statusColors[0]);
			holder.statusText.setText(value);
		}

		private void bindOperIcon(ViewHolder holder, DataNode info, boolean indexMode) {
			// In index mode the icon only shows that the row has any operation, tested as a value
			// longer than one character. getView always uses this mode.
			if (indexMode) {
				if (info.getValueOrEmpty("CanOperType_New").length() > 1) {
					holder.operImage.setImageResource(operIcons[0]);
					((LinearLayout) holder.operImage.getParent()).setGravity(Gravity.BOTTOM);
					holder.operImage.setVisibility(View.VISIBLE);
				} else
					holder.operImage.setVisibility(View.INVISIBLE);
			} else {
				String value = info.getValueOrEmpty("CanOperType_New");
				// Reverse audit is checked first, so a row offering both operations shows the
				// reverse-audit icon.
				if (value.indexOf(",AntiAudit,") >= 0) {
					holder.operImage.setImageResource(operIcons[2]);
					holder.operImage.setVisibility(View.VISIBLE);
				} else if (value.indexOf(",Audit,") >= 0) {
					holder.operImage.setImageResource(operIcons[1]);
					holder.operImage.setVisibility(View.VISIBLE);
				} else
					holder.operImage.setVisibility(View.INVISIBLE);
				((LinearLayout) holder.operImage.getParent()).setGravity(Gravity.CENTER_VERTICAL);
			}
		}

		/**
		 * 绑定章图标
		 */
		private void bindSeal(ViewHolder holder, String flowType) {
			// Unknown or missing flow types clear the seal image, so a recycled row never keeps an
			// earlier row's seal.
			if ("认购".equals(flowType))
				holder.sealImage.setImageResource(R.drawable.ic_seal_rengou);
			else if ("合同".equals(flowType))
				holder.sealImage.setImageResource(R.drawable.ic_seal_hetong);
			else if ("放款".equals(flowType))
				holder.sealImage.setImageResource(R.drawable.ic_seal_fangkuan);
			else
				holder.sealImage.setImageBitmap(null);
		}

		@Override
		public void setRowBackground(View rowView, int index, boolean selected) {
			// In select mode no row is drawn as highlighted; check marks alone show the selection.
			super.setRowBackground(rowView, index, selectMode ? false : selected);
		}

		@Override
		public void setSelected(DataNode item) {
			// In select mode the selected item is cleared instead of set.
			super.setSelected(selectMode ? null : item);
		}

		private View.OnClickListener onMenuClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewHolder holder = (ViewHolder) view.getTag();
				if (selectMode) {
					// Only a visible check box can be toggled, so rows without operations are
					// never checked by tapping the menu icon.
					if (holder.checkBox.isShown()) {
						checkedFlags[holder.position] = !checkedFlags[holder.position];
						holder.checkBox.setChecked(checkedFlags[holder.position]);
					}
					return;
				}

				final DataNode item = items.get(holder.position);
				setSelected(item);
				List<ActionItem> actions = new ArrayList<ActionItem>();

				String operType = item.getValueOrEmpty("CanOperType_New");
				// Operation names are matched with surrounding commas, so ",Audit," does not match
				// inside ",AntiAudit,". The index passed as the third argument is the one
				// onSelected receives.
				if (operType.indexOf(",Save,") >= 0) // 编辑
					actions.add(ActionItem.createItem(context, 21, 0));
				if (operType.indexOf(",Audit,") >= 0) // 审核
					actions.add(ActionItem.createItem(context, 25, 1));
				if (operType.indexOf(",AntiAudit,") >= 0) // 反审核
					actions.add(ActionItem.createItem(context, 26, 2));

				fragment.showPullUpMenu(item, actions, new ActionItem.IndexListener() {
					public void onSelected(int index) {
						if (index == 0) {// 编辑
							fragment.toFragment(DealReportFragment.class, item);
						} else if (index == 1) {
							DialogUtils.showConfirm(context, "是否审核？", new ClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// QuerySource "1" is put on the row before either audit
									// request is sent.
									item.putValue("QuerySource", "1");
									fragment.auditContract(true, item);
								}
							}, null);
						} else if (index == 2) { // 反审核
							DialogUtils.showConfirm(context, "是否反审核？", new ClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									item.putValue("QuerySource", "1");
									fragment.auditContract(false, item);
								}
							}, null);
						}
					}
				});
			}
		};

		private View.OnClickListener onItemClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewHolder holder = (ViewHolder) view.getTag();
				// The check box also uses this listener. Its own toggle is overwritten by
				// setChecked from checkedFlags, so the flag array stays the source of truth.
				if (selectMode) {
					if (holder.checkBox.isShown()) {
						checkedFlags[holder.position] = !checkedFlags[holder.position];
						holder.checkBox.setChecked(checkedFlags[holder.position]);
					}
				} else {
					final DataNode item = items.get(holder.position);
					setSelected(item);
					// A tap on the customer name opens the detail page with a fixed permission
					// set. Any other tap on the row opens ContractOperationFragment, with a mode
					// string taken from CanOperType_New: "2" gives "3", "1" gives "2", anything
					// else "4".
					if (holder.titleText == view) {
						DataNode p = new DataNode();
						p.putValue("p_dianhua", "1");
						p.putValue("p_duanxin", "1");
						p.putValue("p_genjin", "1");
						p.putValue("p_yuyue", "1");
						p.putValue("p_zhaunjie", "1");
						// The extra permission is added only when isLowClass accepts the row.
						if (isLowClass(item))
							p.putValue("p_zhuanlaifang", "1");
						p.putValue("p_wanshan", "1");
						item.putChild("_Permissions", p);
						fragment.toDetailFragment(item);
					} else {
						item.putValue("QuerySource", "1");
						item.putValue("CanOperType", item.getRawValue("CanOperType_New"));
						if("2".equals(item.getRawValue("CanOperType_New"))) {
							fragment.toDetailFragment(ContractOperationFragment.class,item,"3");
						} else if("1".equals(item.getRawValue("CanOperType_New"))) {
							fragment.toDetailFragment(ContractOperationFragment.class,item,"2");
						} else {
							fragment.toDetailFragment(ContractOperationFragment.class,item,"4");
						}
					}
				}
			}
		};

		/**
		 * Every call discards previous checks and sizes the flags to the current rows, so flags
		 * and positions line up until the list changes.
		 */
		public void setSelectMode(boolean selectMode) {
			this.selectMode = selectMode;
			checkedFlags = new boolean[items.size()];
			notifyDataSetChanged();
		}

		public void checkByOperation(boolean checked, String type) {
			// Wrapping the type in commas makes matches exact. For a row with ",Save,AntiAudit,",
			// "Audit" becomes ",Audit,", which is not found, so that row stays unchecked.
			type = "," + type + ",";
			if (checked) {
				int len = items.size();
				for (int i = 0; i < len; i++) {
					if (items.get(i).getValueOrEmpty("CanOperType_New").indexOf(type) >= 0)
						checkedFlags[i] = true;
					else
						checkedFlags[i] = false;
				}
			} else {
				// Clearing walks the flag array's own length, not the item count.
				for (int i = 0, len = checkedFlags.length; i < len; i++) {
					checkedFlags[i] = false;
				}
			}
			notifyDataSetChanged();
		}

		public void restoreSelection(boolean selectMode, boolean[] checked) {
			this.selectMode = selectMode;
			// The saved array is used as it stands; it is indexed by row position, so it must
			// cover every current row.
			checkedFlags = checked;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Listeners are attached only when a row is inflated. Recycled rows reuse them, and
			// each bind updates holder.position so every handler reads the row it now shows.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.main_contract_audit_particular__item, null);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.inner_check);
				holder.titleText = (TextView) convertView.findViewById(R.id.inner_title);
				holder.phoneText = (TextView) convertView.findViewById(R.id.inner_text);
				holder.typeText = (TextView) convertView.findViewById(R.id.inner_text_2);
				holder.priceText = (TextView) convertView.findViewById(R.id.inner_text_3);
				holder.squareText = (TextView) convertView.findViewById(R.id.inner_text_4);
				holder.propertyText = (TextView) convertView.findViewById(R.id.inner_text_5);
				holder.contractNoText = (TextView) convertView.findViewById(R.id.inner_text_6);
				holder.commissionText = (TextView) convertView.findViewById(R.id.inner_text_7);
				holder.statusText = (TextView) convertView.findViewById(R.id.inner_text_8);
				holder.extraText = (TextView) convertView.findViewById(R.id.inner_text_9);

				holder.operImage = (ImageView) convertView.findViewById(R.id.inner_img_2);
				holder.sealImage = (ImageView) convertView.findViewById(R.id.inner_img_seal);

				convertView.setTag(holder);
				holder.operImage.setTag(holder);
				holder.operImage.setOnClickListener(onMenuClick);
				holder.checkBox.setTag(holder);
				holder.checkBox.setOnClickListener(onItemClick);
				convertView.setOnClickListener(onItemClick);
				holder.titleText.setTag(holder);
				holder.titleText.setOnClickListener(onItemClick);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final DataNode item = items.get(position);
			holder.position = position;
			holder.titleText.setText(item.getRawValue("CustName"));
			// The contact number is shown through App.maskPhone, not as stored.
			holder.phoneText.setText(App.maskPhone(item.getRawValue("ContactNumber")));
			bindSeal(holder, item.getRawValue("FlowType"));
			holder.priceText.setText(item.getRawValue("Price"));
			holder.squareText.setText(item.getRawValue("Square"));
			holder.propertyText.setText(item.getRawValue("PropertyName"));
			holder.contractNoText.setText(item.getRawValue("ContractNo"));

			holder.commissionText.setText(item.getRawValue("EmpNameCommission") + "("
					+ item.getRawValue("ContractDate") + ")");
			bindStatus(holder, item);

			if (selectMode) {
				holder.checkBox.setChecked(checkedFlags[position]);
				// In select mode only rows with a non-trivial operation list get an enabled,
				// visible check box; the others stay INVISIBLE, which keeps the row layout
				// aligned, and the menu icon is removed.
				if (item.getValueOrEmpty("CanOperType_New").length() > 1) {
					holder.checkBox.setEnabled(true);
					holder.checkBox.setVisibility(View.VISIBLE);
				} else {
					holder.checkBox.setEnabled(false);
					holder.checkBox.setVisibility(View.INVISIBLE);
				}
				holder.operImage.setVisibility(View.GONE);
			} else {
				holder.checkBox.setVisibility(View.GONE);
				bindOperIcon(holder, item, true);
			}

			setRowBackground(convertView, position, isSelected(item));
			return convertView;
		}

		private class ViewHolder {
			int position;
			CheckBox checkBox;
			TextView titleText;
			TextView phoneText;
			TextView typeText;
			TextView priceText;
			TextView squareText;
			TextView propertyText;
			TextView contractNoText;
			TextView commissionText;
			TextView statusText;
			TextView extraText;
			ImageView operImage;
			ImageView sealImage;
		}
	}

	@Override
	public void onSearchChanged() {
		String search = getCondition("FlagAudit");
		if ("待审核".equals(search)) {
			massMode = false;
			setTitleLeftBtn("返回", false);
			if (adapter.selectMode) {
				adapter.setSelectMode(false);
			}
		} else if ("已审核".equals(search)) {
			massMode = false;
			setTitleLeftBtn("返回", false);
			if (adapter.selectMode) {
				adapter.setSelectMode(false);
			}
		} else {
			massMode = false;
			setTitleLeftBtn("返回", false);
			if (adapter.selectMode) {
				adapter.setSelectMode(false);
			}
		}
		updateTitleButtons();
	}
}
