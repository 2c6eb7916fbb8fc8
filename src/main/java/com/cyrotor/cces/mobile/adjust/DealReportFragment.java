/*
 * Drives a form screen that creates or edits a contract deal report. After the enter animation, if
 * no reply is stored yet, it asks the session manager for the form: OperType 2 with the ContractID
 * when editing, or OperType 1 with every launch value when creating. The reply is stored as the
 * bundle's extra and rendered through DealReportAdapter, which recalculates dependent rows as
 * fields change and validates inputs before opening allocation pages. Saving validates and
 * collects the form, uploads it with its files to a URL taken from a form row, flags the launch
 * data for a re-query and goes back. The bundle backup carries the launch data, the scroll offset
 * and any picked data source across recreation.
 */
package com.cyrotor.cces.mobile.adjust;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.WebServiceClient;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.form.AttachmentField;
import com.cyrotor.cces.mobile.form.FormAdapter;
import com.cyrotor.cces.mobile.form.FormRow;
import com.cyrotor.cces.mobile.form.LabelField;
import com.cyrotor.cces.mobile.form.TableGridField;
import com.cyrotor.cces.mobile.notmix.PinControlTableForAdjustFragment;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.MyScrollView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DealReportFragment extends MobileBaseFragment {
	private MyScrollView scrollView;
	private LinearLayout contentLayout;
	/**
	 * Launch parameters, read from the backup child _Data on every onActivityCreated; a ContractID
	 * key switches both the title and the load request to edit mode.
	 */
	private DataNode data;
	/**
	 * Holds the latest load or save task; each call replaces it, and onDestroy removes whichever
	 * one was assigned last.
	 */
	private SafeTask progressTask;
	/**
	 * Null until showForm first runs, so onActivityCreated uses it to tell a first display from a
	 * return to an already built form.
	 */
	private DealReportAdapter adapter;
	/**
	 * Set on every onActivityCreated and cleared by back(), so onDestroy stores the scroll offset
	 * only when the fragment is destroyed without going back.
	 */
	private boolean scrollRestorable;

	/**
	 * The layout's row container must be the direct child of a MyScrollView, because its parent is
	 * cast to that type and used for scrolling.
	 */
	private void initViews() {
		if (data.containsKey("ContractID")) {
			setTitle("修改成交报告");
		} else {
			setTitle("成交报告录入");
		}
		setTitleLeftBtn("返回");
		setTitleRightBtn("保存");
		contentLayout = (LinearLayout) findViewById(R.id.layout_parent);
		scrollView = (MyScrollView) contentLayout.getParent();
		// Tapping empty space in the form hides the soft keyboard.
		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
			}
		});
	}

	//<editor-fold desc="基础控件">
	public static void fillRows(MobileBaseFragment fragment,
			LinearLayout rowContainer, DataNode parentNode) {
		// Renders each non-null child of the parent's List as a read-only LabelField inside a
		// vertical group tinted with the grid header colour, then appends the group; a null parent
		// adds nothing.
		if (parentNode == null) {
			return;
		}
		// An anonymous FormAdapter with no base or form lists, used only as the host the label
		// fields need.
		FormAdapter adapter = new FormAdapter(fragment, null, null){
		};
		LinearLayout groupLayout = new LinearLayout(fragment.context);
		groupLayout.setOrientation(LinearLayout.VERTICAL);
		groupLayout.removeAllViews();
		groupLayout.setBackgroundColor(TableGridField.headerBgColor);
		List<DataNode> list = parentNode.getChildren("List");
		for (int i = 0; i < list.size(); ++i) {
			DataNode row = list.get(i);
			if (row == null) {
				continue;
			}
			groupLayout.addView(new LabelField(adapter, row));
		}
		if (!groupLayout.isShown()) {
			groupLayout.setVisibility(View.VISIBLE);
		}
		rowContainer.addView(groupLayout);
	}
	//</editor-fold>

	private void showForm() {
		// Builds a fresh adapter from the Obj and List children of the loaded reply and adds every
		// row view at once, without recycling, replacing any earlier views.
		adapter = new DealReportAdapter(this, scrollView, bundle.getExtra().getChildren("Obj"), bundle.getExtra().getChildren("List"));
		contentLayout.removeAllViews();
		for (int i = 0, size = adapter.getCount(); i < size; ++i) {
			View view = adapter.getView(i, null, null);
			contentLayout.addView(view);
		}
		// A positive saved offset is cleared before use so it is applied only once; an empty or
		// unparsable value gives 0 and skips the scroll.
		final int scrollY = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_ScrollY"));
		if (scrollY > 0) {
			bundle.getBackup().putValue("_ScrollY", "");
			//等待一个UI周期，确保视图已经构造完毕
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, scrollY);
				}
			});
		}
	}

	/**
	 * Runs the form request off the main thread and shows the reply, going back if the request
	 * fails or the progress dialog is dismissed.
	 */
	private void loadContract() {
		progressTask = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... xmlBuilders) {
				DataNode params = new DataNode();
				// Edit mode sends only the ContractID; create mode forwards every launch value,
				// including any ContractID-free keys, before the OperType is added.
				if (data.containsKey("ContractID")) {
					params.putValue("ContractID", data.getRawValue("ContractID"));
					params.putValue("OperType", "2");
				} else {
					for (Map.Entry<String, String> item : data.getValues().entrySet()) {
						params.putValue(item.getKey(), item.getValue());
					}
					params.putValue("OperType", "1");
				}
				return App.sessionManager.editContractInfo(params.toJsonString(), App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				if (result.isSuccess()) {
					DataNode node = result.getData();
					// Storing the reply as the extra lets onEnterAnimationEnd skip the request and
					// lets onActivityCreated rebuild the form when the fragment is recreated.
					bundle.setExtra(node);
					showForm();
				} else {
					//错误则返回
					result.show(context);
					back();
				}
			}



			@Override
			public void onProgressDialogDismiss() {
				//放弃加载则返回
				back();
			}
		};
		progressTask.setProgressDialog("正在努力加载...");
		progressTask.execute(new XmlBuilder[0]);
	}

	/**
	 * Nothing is sent unless the adapter validates and collects the form; its listener already
	 * scrolled to and flagged any failing row.
	 */
	private void saveContract() {
		if (adapter.validateAndCollect()) {
			progressTask = new SafeTask(context) {
				@Override
				public Result doInBackground(XmlBuilder... xmlBuilders) {
					Result result;
					DataNode obj = adapter.getFormData();
					// The upload URL is the V1 of the SaveContractUrl row; if that row or its
					// value is missing, a failure Result with code 0 is returned and no request is
					// made.
					DataNode submitUrlNode = adapter.getRowByField("SaveContractUrl");
					if (submitUrlNode == null) {
						result = new Result("0", "数据错误，请及时与开发者联系！");
					} else {
						String url = submitUrlNode.getRawValue("V1");
						if (url == null) {
							result = new Result("0", "数据错误，请及时与开发者联系！");
						} else {
							// The flow id is the launch ContractID when editing; otherwise it is
							// the ContractID row's V1, or stays empty when that row is absent.
							String flowId = data.getValueOrEmpty("ContractID");
							if (flowId.length() == 0) {
								DataNode contractIDNode = adapter.getRowByField("ContractID");
								if (contractIDNode != null) {
									flowId = contractIDNode.getValueOrEmpty("V1");
								}
							}
							WebServiceClient.UploadOptions options = new WebServiceClient.UploadOptions();
							// ImageSize V1 caps both width and height of uploaded images, and V2
							// is scaled to a rounded percentage, e.g. 0.75 becomes 75; without
							// that row the options keep their defaults.
							DataNode imageSizeRow = adapter.getRowByField("ImageSize");
							if (imageSizeRow != null) {
								int size = NumberUtils.parseIntOrZero(imageSizeRow.getRawValue("V1"));
								options.setMaxWidth(size);
								options.setMaxHeight(size);

								float quality = NumberUtils.parseFloatOrZero(imageSizeRow.getRawValue("V2"));
								options.setQuality((int) (quality * 100 + 0.5f));
							}
							result = App.sessionManager.saveContractInfo(url, obj.toJsonString(), App.buildUserParams(), flowId, adapter.getFileMap(), options);
						}
					}
					return result;
				}

				@Override
				public void onPostExecute(Result result) {
					// On success the toast shows the server message, _CanSearch is set on the
					// shared launch data and the cache status is set to 1 before going back; on
					// failure the form stays open for another try.
					if (result.isSuccess()) {
						DialogUtils.showToast(context, result.getMessage());
						data.putValue("_CanSearch", "1");
						setCanCacheStatus("1");
						back();
					} else {
						result.show(context);
					}
				}


			};
			progressTask.setProgressDialog("正在操作中...", false);
			progressTask.execute(new XmlBuilder[0]);
		}
	}

	/**
	 * Clearing the flag before leaving keeps onDestroy from storing an offset for a screen the
	 * user is closing.
	 */
	@Override
	public void back() {
		scrollRestorable = false;
		super.back();
	}

	@Override
	public boolean canBackToHome() {
		return false;
	}

	@Override
	public boolean deactivationInputMethod(MotionEvent event) {
		return true;
	}

	/**
	 * Always returns false and asks for confirmation instead; back() runs only from the dialog's
	 * confirm button.
	 */
	@Override
	public boolean isOK() {
		DialogUtils.showConfirmWithTitle(context, "提示", "是否放弃此次修改？", new DialogUtils.ClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				back();
			}
		}, null);
		return false;
	}

	@Override
	public void onActivityCreated(int orientation, Bundle savedInstanceState) {
		super.onActivityCreated(orientation, savedInstanceState);
		// The same backup node is later read and written by the load and save requests, so it is
		// re-fetched on each activity creation.
		data = bundle.getBackup().getChild("_Data");
		if (ifCreateView()) {
			initViews();
		}
		scrollRestorable = true;
		// region 数据缓存
		if (adapter == null && bundle.getExtra() != null) {
			// 初次加载
			showForm();
		} else if (adapter != null) {
			// 再次加载，刷新有变化的行
			DataNode info = getCacheBase(bundle.getData());
			// 可查询则加载
			if ("1".equals(info.getRawValue("_CanSearch"))) {
				// Clearing the flag and the List child makes each refresh request run once, even
				// if the fragment is re-created again.
				info.putValue("_CanSearch", "");
				// A List child names the row to refresh. For type G, its AT is matched against an
				// LS row with the same AT, falling back to the first P row seen, and the List node
				// itself is kept if neither exists. Without a List child, the _Data child is the
				// target.
				DataNode node = info.getChild("List");
				if (node != null) {
					info.putChild("List", (DataNode) null);
					// 需要更新的区域
					if ("G".equals(node.getRawValue("FT"))) {
						String at = node.getValueOrEmpty("AT");
						DataNode match = null;
						// 查找对应的列表行
						for (int i = 0, size = adapter.getCount(); i < size; ++i) {
							DataNode row = adapter.getRow(i);
							if ("LS".equals(row.getRawValue("FT"))
									&& at.equals(row.getRawValue("AT"))) {
								match = row;
								break;
							}
							if (match == null && "P".equals(row.getRawValue("FT"))) {
								match = row;
							}
						}
						if (match != null) {
							node = match;
						}
					}
				} else {
					node = info.getChild("_Data");
				}
				// Grid and attachment rows reload their contents; any other row only redraws its
				// current value.
				FormRow rowView = adapter.getRowView(node);
				if (rowView != null) {
					if (rowView instanceof TableGridField) {
						((TableGridField)rowView).reload();
					} else if (rowView instanceof AttachmentField) {
						((AttachmentField) rowView).reload();
					} else {
						rowView.refreshView();
					}
				}
			}
		}
		// A DataSource node in the backup is consumed once even when no form exists yet. Its value
		// is a slash-separated run of field/value pairs, e.g. A/x/B/y sets field A to x and field
		// B to y, each value used as both value and label.
		DataNode sourceNode = bundle.getBackup().getChild("DataSource");
		if (sourceNode != null) {
			bundle.getBackup().putChild("DataSource", (DataNode) null);
			if (adapter != null) {
				String source = sourceNode.getValueOrEmpty("DataSource");
				if (!isEmpty(source)) {
					String[] mappings = source.split("/");
					for (int i = 0, size = mappings.length; i < size; i += 2) {
						String label = mappings[i + 1];
						adapter.setRangeValues(mappings[i], label, label);
					}
				}
			}
		}
		// endregion 数据缓存
	}

	/**
	 * The right title button saves; the left one asks before discarding, as isOK does.
	 */
	@Override
	public void onClick(View v) {
		BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
		switch (v.getId()) {
		case R.id.titlebar_btn_other:
			saveContract();
			break;
		case R.id.titlebar_btn_left:
			DialogUtils.showConfirmWithTitle(context, "提示", "是否放弃此次修改？", new DialogUtils.ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					back();
				}
			}, null);
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.public_customer, null);
	}

	/**
	 * The pending task is removed before the scroll offset is saved, so a finished request cannot
	 * touch views being torn down.
	 */
	@Override
	public void onDestroy() {
		removeTask(progressTask);
		if (scrollRestorable) {
			bundle.getBackup().putValue("_ScrollY", "" + scrollView.getScrollY());
		}
		super.onDestroy();
	}

	/**
	 * Loading waits until the enter animation ends and runs only when no reply is stored yet, so a
	 * re-created fragment keeps its form.
	 */
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		if (bundle.getExtra() == null) {
			loadContract();
		}
	}

	/**
	 * Holds the deal report's form rules. onRowClick recomputes dependent rows from the field that
	 * changed, and onRowFieldChanged starts commission allocation. openPage checks prerequisites
	 * and hands copied totals to allocation pages, and checkRow sends the property row to its
	 * picker.
	 */
	private static class DealReportAdapter extends FormAdapter {
		private DealReportFragment parent;
		private MyScrollView scrollView;

		public DealReportAdapter(DealReportFragment parent,
				MyScrollView scrollView, List<DataNode> baseList,
				List<DataNode> formList) {
			super(parent, baseList, formList);
			this.parent = parent;
			this.scrollView = scrollView;
			// A validation failure scrolls to the offending row, focuses its input and shakes a
			// toast over its first child.
			this.setListener(new ValueChangeListener() {
				@Override
				public void onValueChanged(DataNode row, String message) {
					FormRow view = getRowView(row);
					DealReportAdapter.this.scrollView.stopAndScrollTo(0, view.getTop());
					view.requestInputFocus();
					DialogUtils.showShakeToast(context, view.getChildAt(0), message);
				}
			});
			this.addIgnoredKey("CustomerTel");
		}

		/**
		 * 分配业绩（Status：0-根据金额，1-根据比例）
		 */
		private void distributeCommission(int Status) {
			HashMap<String, BigDecimal> lpVals = new HashMap<>();
			DataNode commissionMethobTypeRow = getRowByField("ProjectCommissionRules");
			// Rule 1 is used when the ProjectCommissionRules row is missing and allocates from the
			// two income totals; any other value, including an empty one parsed as 0, allocates
			// from Price.
			int commissionRules =  commissionMethobTypeRow != null? NumberUtils.parseIntOrZero(commissionMethobTypeRow.getRawValue("V1")):1;
			if (commissionRules==1) {
				DataNode commissionIncomeTotalToRow = getRowByField("CommissionIncome_Total");
				if (commissionIncomeTotalToRow == null || commissionIncomeTotalToRow.isEmpty("V1")) {
					notifyValueChanged(commissionIncomeTotalToRow, "请先填写实际业绩金额！");
					return;
				} else {
					BigDecimal commissionIncomeTotalRow = NumberUtils.parseBigDecimal(commissionIncomeTotalToRow.getRawValue("V1"));
					BigDecimal introduceCommissionIncomeRow= NumberUtils.parseBigDecimal(getRowByField("IntroduceCommissionIncome").getRawValue("V1"));
					// Stops when the total is below the introduce income or the introduce income
					// is negative, e.g. total 100 with introduce 120 stops, while 120 with 100
					// proceeds with both values.
					if (commissionIncomeTotalRow.compareTo(introduceCommissionIncomeRow)<0) {
						showToast("本楼盘可分配业绩总额为0，不能做业绩分配！");
						return;
					} else if (introduceCommissionIncomeRow.compareTo(NumberUtils.zero) < 0) {
						showToast("转介可分配业绩总额为0，不能做业绩分配！");
						return;
					} else {
						lpVals.put("CommissionIncome_Total",commissionIncomeTotalRow);
						lpVals.put("IntroduceCommissionIncome",introduceCommissionIncomeRow);
					}
				}
			} else {
				DataNode priceRow = getRowByField("Price");
				if (priceRow == null || priceRow.isEmpty("V1")) {
					notifyValueChanged(priceRow, "请先填写楼价！");
					return;
				} else {
					lpVals.put("Price",NumberUtils.parseBigDecimal(priceRow.getRawValue("V1")));
				}
			}

			// For each allocation table, entries after the first in ROWS are recomputed in place
			// by that table's page class using the base values, with the mode passed through;
			// tables with fewer than two entries are left alone.
			DataNode node = this.findRowByName("SLEC");
			if (node != null) {
				List<DataNode> childList = node.getChildren("ROWS");
				if ((childList !=null) && (childList.size() > 1)) {
					for (int i = 1,size=childList.size(); i <size; i++) {
						List<DataNode> childItem = childList.get(i).getChildren("Obj");
						DealCommissionPage.computeCommission(lpVals,childItem,Status);
					}
				}
			}
			// The grid is reloaded whenever a list row with that AT exists, even if no table data
			// was found.
			final FormRow rowView = getRowView(findListRowByAt("SLEC"));
			if (rowView != null) {
				((TableGridField) rowView).reload();
			}

			// Same pass for SLRC, using SecondMarketDealFragment's rules; TLRC and EXRC below
			// follow with CommissionPage and CommissionFragment.
			DataNode node2 = this.findRowByName("SLRC");
			if (node2 != null) {
				List<DataNode> childList = node2.getChildren("ROWS");
				if ((childList !=null) && (childList.size() > 1)) {
					for (int i = 1,size=childList.size(); i <size; i++) {
						List<DataNode> childItem = childList.get(i).getChildren("Obj");
						SecondMarketDealFragment.calculateCommission(lpVals,childItem,Status);
					}
				}
			}
			final FormRow rowView2 = getRowView(findListRowByAt("SLRC"));
			if (rowView2 != null) {
				((TableGridField) rowView2).reload();
			}

			DataNode node3 = this.findRowByName("TLRC");
			if (node3 != null) {
				List<DataNode> childList = node3.getChildren("ROWS");
				if ((childList !=null) && (childList.size() > 1)) {
					for (int i = 1,size=childList.size(); i <size; i++) {
						List<DataNode> childItem = childList.get(i).getChildren("Obj");
						CommissionPage.calculateCommission(lpVals,childItem,Status);
					}
				}
			}
			final FormRow rowView3 = getRowView(findListRowByAt("TLRC"));
			if (rowView3 != null) {
				((TableGridField) rowView3).reload();
			}

			DataNode node4 = this.findRowByName("EXRC");
			if (node4 != null) {
				List<DataNode> childList = node4.getChildren("ROWS");
				if ((childList !=null) && (childList.size() > 1)) {
					for (int i = 1,size=childList.size(); i <size; i++) {
						List<DataNode> childItem = childList.get(i).getChildren("Obj");
						CommissionFragment.calculateCommission(lpVals,childItem,Status);
					}
				}
			}
			final FormRow rowView4 = getRowView(findListRowByAt("EXRC"));
			if (rowView4 != null) {
				((TableGridField) rowView4).reload();
			}

		}

		/**
		 * Keeps ContractPrice equal to FirstPayMoney plus MortgageMoney. Changing the price or
		 * first payment rewrites the mortgage, and changing the mortgage rewrites the first
		 * payment; missing rows count as zero. E.g. price 1000000 with first payment 300000 gives
		 * a mortgage of 700000.00.
		 */
		private void calcPaymentField(DataNode node) {
			String changedField = node.getRawValue("FD1");
			BigDecimal contractPrice = NumberUtils.zero;
			BigDecimal firstPayMoney = NumberUtils.zero;
			BigDecimal mortgageMoney = NumberUtils.zero;
			if ("ContractPrice".equals(changedField)) {
				// 合同总价变化，则自动计算按揭
				contractPrice = NumberUtils.parseBigDecimal(node.getRawValue("V1"));
				// node is reused for the FirstPayMoney row once the new price has been read from
				// it.
				node = findRowByField(rows, "FirstPayMoney");
				if (node != null) {
					firstPayMoney = NumberUtils.parseBigDecimal(node.getRawValue("V1"));
				}
				mortgageMoney = contractPrice.subtract(firstPayMoney);
				setRangeValues("MortgageMoney", NumberUtils.formatTwoPlaces(mortgageMoney), "");
			} else {
				DataNode contractPriceRow = findRowByField(rows, "ContractPrice");
				if (contractPriceRow != null) {
					contractPrice = NumberUtils.parseBigDecimal(contractPriceRow.getRawValue("V1"));
				}
				if ("FirstPayMoney".equals(changedField)) {
					firstPayMoney = NumberUtils.parseBigDecimal(node.getRawValue("V1"));
					mortgageMoney = contractPrice.subtract(firstPayMoney);
					setRangeValues("MortgageMoney", NumberUtils.formatTwoPlaces(mortgageMoney), "");
				} else if ("MortgageMoney".equals(changedField)) {
					mortgageMoney = NumberUtils.parseBigDecimal(node.getRawValue("V1"));
					firstPayMoney = contractPrice.subtract(mortgageMoney);
					setRangeValues("FirstPayMoney", NumberUtils.formatTwoPlaces(firstPayMoney), "");
				}
			}
		}

		/**
		 * Maps the changed field to the groups that must be recomputed: computePrice rewrites the
		 * two price commission rows, and computeIncome rewrites both income totals.
		 */
		@Override
		public void onRowClick(DataNode node) {
			boolean computeIncome = false;
			boolean computePrice = false;
			String field = node.getRawValue("FD1");
			if ("Price".equals(field)) {
				// 成交价变化，计算底价提成
				DataNode commissionMethobTypeRow = getRowByField("ProjectCommissionRules");
				//默认根据金额分配
				int commissionRules =  commissionMethobTypeRow != null? NumberUtils.parseIntOrZero(commissionMethobTypeRow.getRawValue("V1")):1;
				//如果是根据比例分配，则算底价提成
				if (commissionRules == 2) {
					computePrice = true;
				}
				computeIncome = true;
			} else
				if ("CommissionPoint".equals(field) || "BonusCommissionMoney".equals(field) || "BonusMoney".equals(field) || "BonusMoneyType".equals(field)
					|| "PropertyUsage".equals(field) || "IntroduceCommissionPoint".equals(field) || "BonusIntroduceCommissionMoney".equals(field) || "BonusIntroduceMoney".equals(field)) {
				// 提成点数变化，计算提成
				computeIncome = true;
			} else if ("BonusCommissionPoint".equals(field) || "BonusIntroduceCommissionPoint".equals(field)) {
				// Any positive bonus point forces IsIncreasePointProportional to 0 before the
				// totals are recomputed.
				double point = NumberUtils.parseDoubleOrZero(node.getRawValue("V1"));
				if (point > 0) {
					setRangeValues("IsIncreasePointProportional", "0", "否");
				}
				computeIncome = true;
			} else if ("ContractDate".equals(field)) {
				// 计算披露日期
				DataNode addDayRow = getRowByField("ContractADDDay");
				int days = 0;
				if (addDayRow != null) {
					days = NumberUtils.parseIntOrZero(addDayRow.getRawValue("V1"));
				}
				// ContractAlertDate becomes ContractDate plus ContractADDDay days, and
				// CommissionExpireDate becomes ContractDate plus CommissionExpireDateADDDay
				// months; a missing day row adds 0.
				String contractDate = DateUtils.addToDate(node.getRawValue("V1"), Calendar.DATE, days);
				if (getRowByField("ContractAlertDate") != null) {
					setRangeValues("ContractAlertDate", contractDate, "");
				}
				// 计算佣金认领有效日期
				addDayRow = getRowByField("CommissionExpireDateADDDay");
				days = 0;
				if (addDayRow != null) {
					days = NumberUtils.parseIntOrZero(addDayRow.getRawValue("V1"));
				}
				String commissionExpireDate = DateUtils.addToDate(node.getRawValue("V1"), Calendar.MONTH, days);
				setRangeValues("CommissionExpireDate", commissionExpireDate, "");
			} else if ("ContractType".equals(field)) {
				// 成交类型变化，更新提成行
				computeIncome = true;
				computePrice = true;
			} else if ("PricesRatio".equals(field)) {
				// The two ratios are kept summing to 100, e.g. PricesRatio 70 sets
				// IntroducePricesRatio to 30.00, and the price commissions are then recomputed.
				DataNode pricesratioNode = getRowByField("PricesRatio");
				BigDecimal pricesRatio = NumberUtils.zero;
				if (pricesratioNode != null) {
					pricesRatio = NumberUtils.parseBigDecimal(pricesratioNode.getRawValue("V1"));
				}
				setRangeValues("IntroducePricesRatio", NumberUtils.formatTwoPlaces(NumberUtils.oneHundred.subtract(pricesRatio)), "");
				computePrice = true;
			} else if ("IntroducePricesRatio".equals(field)) {
				DataNode pricesratioNode = getRowByField("IntroducePricesRatio");
				BigDecimal pricesRatio = NumberUtils.zero;
				if (pricesratioNode != null) {
					pricesRatio = NumberUtils.parseBigDecimal(pricesratioNode.getRawValue("V1"));
				}
				setRangeValues("PricesRatio", NumberUtils.formatTwoPlaces(NumberUtils.oneHundred.subtract(pricesRatio)), "");
				computePrice = true;
			} else if ("Square".equals(field)) {
			} else if ("ContractPrice".equals(field) || "FirstPayMoney".equals(field) || "MortgageMoney".equals(field)) {
				// 计算金额
				calcPaymentField(node);
			}
			if (computePrice) {
				BigDecimal price = NumberUtils.zero;
				DataNode priceNode = getRowByField("Price");
				if (priceNode != null) {
					price = NumberUtils.parseBigDecimal(priceNode.getRawValue("V1"));
				}
				BigDecimal PricesRatio = NumberUtils.zero;
				DataNode PricesRatioNode = getRowByField("PricesRatio");
				if (PricesRatioNode != null) {
					PricesRatio = NumberUtils.parseBigDecimal(PricesRatioNode.getRawValue("V1"));
				}
				BigDecimal IntroducePricesRatio = NumberUtils.zero;
				DataNode PricesRatioIntroNode = getRowByField("IntroducePricesRatio");
				if (PricesRatioIntroNode != null) {
					IntroducePricesRatio = NumberUtils.parseBigDecimal(PricesRatioIntroNode.getRawValue("V1"));
				}
				// Each price commission is Price × ratio / 100, rounded half up and shown with two
				// places, e.g. price 500000 with ratio 70 gives 350000.00.
				setRangeValues("InnerPricesCommission", NumberUtils.formatTwoPlaces(NumberUtils.divideHalfUp(price.multiply(PricesRatio),NumberUtils.oneHundred)), "");
				setRangeValues("IntroducePricesCommission", NumberUtils.formatTwoPlaces(NumberUtils.divideHalfUp(price.multiply(IntroducePricesRatio),NumberUtils.oneHundred)), "");
			}
			if (computeIncome) {
				BigDecimal price = NumberUtils.zero;
				DataNode priceNode = getRowByField("Price");
				if (priceNode != null) {
					price = NumberUtils.parseBigDecimal(priceNode.getRawValue("V1"));
				}
				BigDecimal CommissionPoint = NumberUtils.zero;
				DataNode CommissionPointNode = getRowByField("CommissionPoint");
				if (CommissionPointNode != null) {
					CommissionPoint = NumberUtils.parseBigDecimal(CommissionPointNode.getRawValue("V1"));
				}
				BigDecimal BonusCommissionPoint = NumberUtils.zero;
				DataNode BonusCommissionPointNode = getRowByField("BonusCommissionPoint");
				if (BonusCommissionPointNode != null) {
					BonusCommissionPoint = NumberUtils.parseBigDecimal(BonusCommissionPointNode.getRawValue("V1"));
				}
				BigDecimal BonusCommissionMoney = NumberUtils.zero;
				DataNode BonusCommissionMoneyNode = getRowByField("BonusCommissionMoney");
				if (BonusCommissionMoneyNode != null) {
					BonusCommissionMoney = NumberUtils.parseBigDecimal(BonusCommissionMoneyNode.getRawValue("V1"));
				}
				int Status = 0;
				DataNode BonusMoneyTypeNode = getRowByField("BonusMoneyType");
				if (BonusMoneyTypeNode != null) {
					Status = NumberUtils.parseIntOrZero(BonusMoneyTypeNode.getRawValue("V1"));
				}
				BigDecimal BonusMoney = NumberUtils.zero;
				DataNode PricesRatioNode = getRowByField("BonusMoney");
				if (PricesRatioNode != null) {
					BonusMoney = NumberUtils.parseBigDecimal(PricesRatioNode.getRawValue("V1"));
				}
				BigDecimal IncomeTotal = NumberUtils.zero;
				// Income total is (point + bonus point) × Price / 100 plus the bonus commission
				// money, minus BonusMoney only when BonusMoneyType is -1. E.g. price 1000000,
				// points 2 and 0.5 and bonus commission 1000 give 26000.00, or 25000.00 when
				// BonusMoney is 1000 and the type is -1.
				IncomeTotal = NumberUtils.divideHalfUp(CommissionPoint.add(BonusCommissionPoint).multiply(price), NumberUtils.oneHundred);
				//业绩加减奖金（-1 则再减去BonusMoney）
				if (Status==-1) {
					IncomeTotal = IncomeTotal.add(BonusCommissionMoney).subtract(BonusMoney);
				} else {
					IncomeTotal = IncomeTotal.add(BonusCommissionMoney);
				}
				setRangeValues("CommissionIncome_Total", NumberUtils.formatTwoPlaces(IncomeTotal), "");

				BigDecimal IntroduceCommissionPoint = NumberUtils.zero;
				DataNode IntroduceCommissionPointNode = getRowByField("IntroduceCommissionPoint");
				if (IntroduceCommissionPointNode != null) {
					IntroduceCommissionPoint = NumberUtils.parseBigDecimal(IntroduceCommissionPointNode.getRawValue("V1"));
				}
				BigDecimal BonusIntroduceCommissionPoint = NumberUtils.zero;
				DataNode BonusIntroduceCommissionPointNode = getRowByField("BonusIntroduceCommissionPoint");
				if (BonusIntroduceCommissionPointNode != null) {
					BonusIntroduceCommissionPoint = NumberUtils.parseBigDecimal(BonusIntroduceCommissionPointNode.getRawValue("V1"));
				}
				BigDecimal BonusIntroduceCommissionMoney = NumberUtils.zero;
				DataNode BonusIntroduceCommissionMoneyNode = getRowByField("BonusIntroduceCommissionMoney");
				if (BonusIntroduceCommissionMoneyNode != null) {
					BonusIntroduceCommissionMoney = NumberUtils.parseBigDecimal(BonusIntroduceCommissionMoneyNode.getRawValue("V1"));
				}
				BigDecimal BonusIntroduceMoney = NumberUtils.zero;
				DataNode BonusIntroduceMoneyNode = getRowByField("BonusIntroduceMoney");
				if (BonusIntroduceMoneyNode != null) {
					BonusIntroduceMoney = NumberUtils.parseBigDecimal(BonusIntroduceMoneyNode.getRawValue("V1"));
				}
				BigDecimal IntroduceIncomeTotal = NumberUtils.zero;
				// The introduce total uses the same formula with the introduce rows and the same
				// BonusMoneyType.
				IntroduceIncomeTotal = NumberUtils.divideHalfUp(IntroduceCommissionPoint.add(BonusIntroduceCommissionPoint).multiply(price), NumberUtils.oneHundred);
				if (Status==-1) {
					IntroduceIncomeTotal = IntroduceIncomeTotal.add(BonusIntroduceCommissionMoney).subtract(BonusIntroduceMoney);
				} else {
					IntroduceIncomeTotal = IntroduceIncomeTotal.add(BonusIntroduceCommissionMoney);
				}
				setRangeValues("IntroduceCommissionIncome", NumberUtils.formatTwoPlaces(IntroduceIncomeTotal), "");
			}
			// A BonusMoneyType of 0, or an empty one, resets both bonus money rows to 0; type 0
			// never subtracts bonus money, so running this after the totals leaves them correct.
			if ("BonusMoneyType".equals(field)) {
				node = getRowByField("BonusMoneyType");
				int typeCache = 0;
				if (node != null) {
					typeCache = NumberUtils.parseIntOrZero(node.getRawValue("V1"));
				}
				if (typeCache == 0) {
					setRangeValues("BonusMoney", "0", "");
					setRangeValues("BonusIntroduceMoney", "0", "");
				}
			}
		}

		@Override
		public void onRowFieldChanged(DataNode node, int position, String label) {
			// The tapped label of the allocation switch picks the mode passed on: amount-based is 0,
			// ratio-based is 1; any other label does nothing.
			if ("根据金额".equals(label)) {
				distributeCommission(0);
			} else if ("根据比例".equals(label)) {
				distributeCommission(1);
			}
		}



		/**
		 * Once the CustomerTel row gets its reply, a checked IsChoiceContractCustType row in that
		 * reply's List prompts the user. The prompt asks whether this is a referred-customer deal
		 * and names the EmpInfo value; the answer sets IsRefCustomerContract V1 to 1 or 0.
		 */
		@Override
		public void onRowUpdated(DataNode fromNode, DataNode toNode) {
			super.onRowUpdated(fromNode, toNode);
			if ("CustomerTel".equals(fromNode.getRawValue("FD1"))) {
				List<DataNode> list = toNode.getChildren("List");
				if (list == null) {
					return;
				}
				DataNode row = findRowByField(list, "IsChoiceContractCustType");
				if (row == null || !row.isChecked("V1")) {
					return;
				}
				row = findRowByField(list, "EmpInfo");
				String msg = "当前客户为" + (row != null ? row.getRawValue("V1") : "") +
							"的转介客，如确定为转介客成交请点击“是”，如不是转介客成交请点击“否”继续。";
				DialogUtils.showTwoButtonAlert(context, "提示", msg, "是", new DialogUtils.ClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DataNode row = getRowByField("IsRefCustomerContract");
						if (row != null) {
							row.putValue("V1", "1");
						}
					}
				}, "否", new DialogUtils.ClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DataNode row = getRowByField("IsRefCustomerContract");
						if (row != null) {
							row.putValue("V1", "0");
						}
					}
				});
			}
		}

		/**
		 * The PropertyName row opens the picker with a holder whose DataSource node is also put in
		 * the fragment's data backup, and returns false to skip the default row handling.
		 */
		@Override
		public boolean checkRow(DataNode row) {
			if ("PropertyName".equals(row.getRawValue("FD1"))) {
				ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
				holder.putBackup("DataSource", new DataNode());
				this.parent.getMyData().putBackup("DataSource", holder.getBackup().getChild("DataSource"));
				//楼盘编辑
				parent.toDetailFragment(PinControlTableForAdjustFragment.class, holder, row);
				return false;
			} else {
				return super.checkRow(row);
			}
		}

		/**
		 * Rows with an RIM list require every listed field to exist and be non-empty, and copy
		 * their values into _OtherOriginalData for the opened page; the first failure shows a
		 * message and opens nothing.
		 */
		@Override
		public void openPage(final DataNode row, Class<?> pageClass, ObjectCache.DataHolder holder) {
			String name = row.getRawValue("NAME");
			String relation = row.getRawValue("RIM");
			// 计算业绩分配前检查
			if (!row.isEmpty("RIM")) {
				String[] list = relation.split(",");
				DataNode node;
				DataNode originalData = new DataNode();
				getRowByField("ContractDate");
				for (String ele : list) {
					node = getRowByField(ele);
					if (node == null) {
						showToast(ele + "不能为空！");
						return;
					}
					if (node.isEmpty("V1")) {
						notifyValueChanged(node, node.getRawValue("T") + "不能为空！");
						return;
					}
					originalData.putValue(node.getRawValue("FD1"), node.getRawValue("V1"));
				}
				holder.getBackup().putChild("_OtherOriginalData", originalData);
				// Four rows are also copied with new titles and IM set to 0, empty values becoming
				// 0. Rule 1 uses the income totals and both bonuses, other rules use the price,
				// bonus and introduce price commission.
				node = getRowByField("ProjectCommissionRules");
				int commissionRule = node != null ? NumberUtils.parseIntOrZero(node.getRawValue("V1")) : 1;
				List<DataNode> lpData = new ArrayList<>();
				if (commissionRule==1) {
					DataNode lpRow = this.getRowByField("CommissionIncome_Total").copy();
					DataNode lpRow1 = lpRow.copy();
					lpRow1.putValue("T","公司业绩");
					lpRow1.putValue("IM","0");
					if (lpRow.isEmpty("V1")) {
						lpRow1.putValue("V1","0");
					}
					lpData.add(lpRow1);

					lpRow = this.getRowByField("BonusMoney").copy();
					DataNode lpRow2 = lpRow.copy();
					lpRow2.putValue("T","奖金");
					lpRow2.putValue("IM","0");
					if (lpRow.isEmpty("V1")) {
						lpRow2.putValue("V1","0");
					}
					lpData.add(lpRow2);

					lpRow = this.getRowByField("IntroduceCommissionIncome").copy();
					DataNode lpRow3 = lpRow.copy();
					lpRow3.putValue("T","转介业绩");
					lpRow3.putValue("IM","0");
					if (lpRow.isEmpty("V1")) {
						lpRow3.putValue("V1","0");
					}
					lpData.add(lpRow3);

					lpRow = this.getRowByField("BonusIntroduceMoney").copy();
					DataNode lpRow4 = lpRow.copy();
					lpRow4.putValue("T","转介奖金");
					lpRow4.putValue("IM","0");
					if (lpRow.isEmpty("V1")) {
						lpRow4.putValue("V1","0");
					}
					lpData.add(lpRow4);
				} else {
					DataNode lpRow = this.getRowByField("Price").copy();
					DataNode lpRow1 = lpRow.copy();
					lpRow1.putValue("T","成交价");
					lpRow1.putValue("IM","0");
					if (lpRow.isEmpty("V1")) {
						lpRow1.putValue("V1","0");
					}
					lpData.add(lpRow1);

					lpRow = this.getRowByField("BonusMoney").copy();
					DataNode lpRow2 = lpRow.copy();
					lpRow2.putValue("T","奖金");
					lpRow2.putValue("IM","0");
					if (lpRow.isEmpty("V1")) {
						lpRow2.putValue("V1","0");
					}
					lpData.add(lpRow2);

					lpRow = this.getRowByField("IntroducePricesCommission").copy();
					DataNode lpRow3 = lpRow.copy();
					lpRow3.putValue("T","转介成交价");
					lpRow3.putValue("IM","0");
					if (lpRow.isEmpty("V1")) {
						lpRow3.putValue("V1","0");
					}
					lpData.add(lpRow3);

					lpRow = this.getRowByField("BonusIntroduceMoney").copy();
					DataNode lpRow4 = lpRow.copy();
					lpRow4.putValue("T","转介奖金");
					lpRow4.putValue("IM","0");
					if (lpRow.isEmpty("V1")) {
						lpRow4.putValue("V1","0");
					}
					lpData.add(lpRow4);
				}
				originalData.putChildren("List",lpData);
				//进行分配
				if ("SLEC".equals(name)) {
					pageClass = DealCommissionPage.class;
					if(commissionRule==1) {
						BigDecimal a = NumberUtils.parseBigDecimal(originalData.getRawValue("CommissionIncome_Total"));
						BigDecimal b = NumberUtils.parseBigDecimal(originalData.getRawValue("IntroduceCommissionIncome"));
						if (a.compareTo(b)<0) {
							showToast("本楼盘可分配业绩总额为0，不能做业绩分配！");
							return;
						} else if (b.compareTo(NumberUtils.zero) < 0) {
							showToast("转介可分配业绩总额为0，不能做业绩分配！");
							return;
						}
					} else {
						if (NumberUtils.parseBigDecimal(originalData.getRawValue("Price")).compareTo(NumberUtils.zero)<0) {
							showToast("楼价不能小于0！");
							return;
						}
					}
				} else if ("SLRC".equals(name)) {
					pageClass = SecondMarketDealFragment.class;
					if(commissionRule==1) {
						BigDecimal a = NumberUtils.parseBigDecimal(originalData.getRawValue("CommissionIncome_Total"));
						BigDecimal b = NumberUtils.parseBigDecimal(originalData.getRawValue("IntroduceCommissionIncome"));
						if (a.compareTo(b) < 0) {
							showToast("本楼盘可分配业绩总额为0，不能做业绩分配！");
							return;
						}
					} else {
						if (NumberUtils.parseBigDecimal(originalData.getRawValue("Price")).compareTo(NumberUtils.zero)<0) {
							showToast("楼价不能小于0！");
							return;
						}
					}
				} else if ("TLRC".equals(name)) {
					pageClass = CommissionPage.class;
					if(commissionRule==1) {
						BigDecimal a = NumberUtils.parseBigDecimal(originalData.getRawValue("CommissionIncome_Total"));
						BigDecimal b = NumberUtils.parseBigDecimal(originalData.getRawValue("IntroduceCommissionIncome"));
						if (a.compareTo(b) < 0) {
							showToast("本楼盘可分配业绩总额为0，不能做业绩分配！");
							return;
						}
					} else {
						if (NumberUtils.parseBigDecimal(originalData.getRawValue("Price")).compareTo(NumberUtils.zero)<0) {
							showToast("楼价不能小于0！");
							return;
						}
					}
				} else if ("EXRC".equals(name)) {
					pageClass = CommissionFragment.class;
					if(commissionRule==1) {
						BigDecimal a = NumberUtils.parseBigDecimal(originalData.getRawValue("CommissionIncome_Total"));
						BigDecimal b = NumberUtils.parseBigDecimal(originalData.getRawValue("IntroduceCommissionIncome"));
						if (a.compareTo(b) < 0) {
							showToast("本楼盘可分配业绩总额为0，不能做业绩分配！");
							return;
						}
					} else {
						if (NumberUtils.parseBigDecimal(originalData.getRawValue("Price")).compareTo(NumberUtils.zero)<0) {
							showToast("楼价不能小于0！");
							return;
						}
					}
				}

			}
			// Rows without RIM, or with an unrecognised NAME, open the page class passed in
			// unchanged.
			super.openPage(row, pageClass, holder);
		}

		/**
		 * Supplies extra values for a row. ContractType gets Price, BonusMoneyType, BonusMoney,
		 * BonusIntroduceMoney and CommissionPoint, each defaulting to 0 when its row is missing or
		 * empty. CustomerTel gets AgentID only when that row exists, and other rows fall back to
		 * the base adapter.
		 */
		@Override
		public DataNode getRowFooter(DataNode node) {
			String field = node.getRawValue("FD1");
			if ("ContractType".equals(field)) {
				DataNode result = new DataNode();
				DataNode priceRow = getRowByField("Price");
				result.putValue("Price", priceRow == null || TextUtils.isEmpty(priceRow.getRawValue("V1")) ? "0" : priceRow.getRawValue("V1"));
				DataNode bonusMoneyTypeRow = getRowByField("BonusMoneyType");
				result.putValue("BonusMoneyType", bonusMoneyTypeRow == null ||
												  TextUtils.isEmpty(bonusMoneyTypeRow.getRawValue("V1")) ? "0" : bonusMoneyTypeRow.getRawValue("V1"));
				DataNode bonusMoneyRow = getRowByField("BonusMoney");
				result.putValue("BonusMoney", bonusMoneyRow == null ||
											  TextUtils.isEmpty(bonusMoneyRow.getRawValue("V1")) ? "0" : bonusMoneyRow.getRawValue("V1"));
				DataNode bonusIntroduceMoneyRow = getRowByField("BonusIntroduceMoney");
				result.putValue("BonusIntroduceMoney", bonusIntroduceMoneyRow == null ||
													   TextUtils.isEmpty(bonusIntroduceMoneyRow.getRawValue("V1")) ? "0" :
														   bonusIntroduceMoneyRow.getRawValue("V1"));
				DataNode commissionPointRow = getRowByField("CommissionPoint");
				result.putValue("CommissionPoint", commissionPointRow == null ||
												   TextUtils.isEmpty(commissionPointRow.getRawValue("V1")) ? "0" :
													   commissionPointRow.getRawValue("V1"));
				return result;
			} else if ("CustomerTel".equals(field)) {
				DataNode result = new DataNode();
				DataNode agentRow = getRowByField("AgentID");
				if (agentRow != null) {
					result.putValue("AgentID", agentRow.getValueOrEmpty("V1"));
				}
				return result;
			}
			return super.getRowFooter(node);
		}
	}
}
