/*
 * Shows an editable form of commission rows for a deal and keeps the related commission figures
 * consistent as the user edits them. onActivityCreated reads the edited row, the target holder,
 * the type and the reference figures from the bundle backup. loadList then builds a
 * CommissionAdapter and adds one view per row to the layout. Clicking the commission amount,
 * point, consultant ratio or consultant amount row makes the adapter recompute the dependent rows
 * from the reference figures in originalData, and computeCommission performs a similar
 * recalculation over a plain row list. confirm commits the edited rows to the caller's data and
 * goes back, and the scroll position is kept across recreation in the bundle data.
 */
package com.cyrotor.cces.mobile.adjust;

import static com.cyrotor.cces.util.NumberUtils.oneHundred;
import static com.cyrotor.cces.util.NumberUtils.zero;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity.InputMethodUtils;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.form.FormAdapter;
import com.cyrotor.cces.mobile.form.FormRow;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.MyScrollView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DealCommissionPage extends MobileBaseFragment {

	private LinearLayout parentLayout;
	private MyScrollView scrollView;
	/**
	 * Reference figures read from the backup's _OtherOriginalData: Price, or
	 * CommissionIncome_Total and IntroduceCommissionIncome. While it is null, row clicks
	 * recalculate nothing.
	 */
	private DataNode originalData;
	/**
	 * The row being edited. For types below 2 its Obj children are edited in place; for type 2 the
	 * edits go to a separate list that is written back on confirm.
	 */
	private DataNode row;
	/**
	 * Holder whose ROWS list receives row on confirm when curType is below 2.
	 */
	private DataNode data;
	/**
	 * Parsed from _CurType in the backup, or zero when absent or unparsable. It picks the row
	 * source in loadList and the commit step in confirm.
	 */
	private int curType;
	private CommissionAdapter adapter;
	/**
	 * Set in onActivityCreated and cleared in back, so onDestroy saves the scroll offset only when
	 * the page is torn down without going through back.
	 */
	private boolean scrollSaveEnabled;
	
	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.public_customer, null);

		return view;
	}

	private void initViews() {
		setTitle("二级市场本楼盘成交");
		setTitleLeftBtn("返回");
		setTitleRightBtn("确定");

		parentLayout = (LinearLayout) findViewById(R.id.layout_parent);
		// The cast assumes layout_parent sits directly inside a MyScrollView in public_customer;
		// any other parent type throws ClassCastException here.
		scrollView = (MyScrollView) parentLayout.getParent();

		parentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodUtils.hideKeyboard(getActivity());
			}
		});
	}

	/**
	 * Recomputes the dependent commission rows in place from the base figures in compareValues.
	 * The base is Price when that key is present; otherwise it is CommissionIncome_Total, with
	 * IntroduceCommissionIncome subtracted for the case-count divisor. Type 0 treats
	 * CommissionMoney_Real as the input and derives CommissionPoint as a percentage of the base.
	 * Any other type treats CommissionPoint as the input and derives the amount. Missing rows are
	 * skipped, and only node values are written; no view is refreshed.
	 */
	public final static void computeCommission(HashMap<String, BigDecimal> compareValues, List<DataNode> rows, int type) {
		BigDecimal caseCount = zero;
		BigDecimal commissionIncomeTotal = zero;
		BigDecimal includeConsultationIncome = zero;
		// Example: CommissionIncome_Total 10000 and IntroduceCommissionIncome 2000 give a point
		// base of 10000 and a case-count base of 8000.
		if (compareValues.containsKey("Price")) {
			commissionIncomeTotal = compareValues.get("Price");
			includeConsultationIncome = compareValues.get("Price");
		} else {
			commissionIncomeTotal = compareValues.get("CommissionIncome_Total");
			includeConsultationIncome = commissionIncomeTotal.subtract(compareValues.get("IntroduceCommissionIncome"));
		}
		
		BigDecimal realCommotion = zero;
		BigDecimal commotionPoint = zero;
		if (type == 0) {
			DataNode commissionMoneyReal = FormAdapter.findRowByField(rows, "CommissionMoney_Real");
			if (commissionMoneyReal != null)
				realCommotion = NumberUtils.parseBigDecimal(commissionMoneyReal.getRawValue("V1"));
			// With a real amount of 300 on that base, the point is 300*100/10000 = 3 and the case
			// count is 300/8000 = 0.0375. A zero or negative base leaves both at zero.
			if (commissionIncomeTotal.compareTo(zero) > 0)
				commotionPoint = NumberUtils.divideHalfUp(realCommotion.multiply(oneHundred), commissionIncomeTotal);
			if (includeConsultationIncome.compareTo(zero) > 0)
				caseCount = NumberUtils.divideHalfUp(realCommotion, includeConsultationIncome);
			
			DataNode commissionFactor = FormAdapter.findRowByField(rows, "CommissionPoint");
			if (commissionFactor != null)
				commissionFactor.putValue("V1", NumberUtils.formatSixPlaces(commotionPoint));
		} else {
			DataNode commissionPointCell = FormAdapter.findRowByField(rows, "CommissionPoint");
			BigDecimal commissionPoint = zero;
			if (commissionPointCell != null)
				commissionPoint = NumberUtils.parseBigDecimal(commissionPointCell.getRawValue("V1"));
			// Unlike type 0, this product has no sign guard, because it only multiplies and
			// divides by the constant oneHundred.
			realCommotion = NumberUtils.divideHalfUp(commissionIncomeTotal.multiply(commissionPoint), oneHundred);
			if (includeConsultationIncome.compareTo(zero) > 0)
				caseCount = NumberUtils.divideHalfUp(realCommotion, includeConsultationIncome);
			
			DataNode commissionMoneyReal = FormAdapter.findRowByField(rows, "CommissionMoney_Real");
			if (commissionMoneyReal != null)
				commissionMoneyReal.putValue("V1", NumberUtils.formatTwoPlaces(realCommotion));
		}
		
		DataNode caseCountCell = FormAdapter.findRowByField(rows, "CaseCount");
		if (caseCountCell != null)
			caseCountCell.putValue("V1", NumberUtils.formatSixPlaces(caseCount));
		
		// The consultant amount is the real amount times ratio/100, written only when both rows
		// exist; for example, a ratio of 40 on 300 gives 120.
		DataNode priceReal = FormAdapter.findRowByField(rows, "PriceCommissionMoney");
		DataNode ratio = FormAdapter.findRowByField(rows, "CommissionConsultantRatio");
		if (priceReal != null && ratio != null) {
			priceReal.putValue("V1", NumberUtils.formatSixPlaces(realCommotion.multiply(
					NumberUtils.divideHalfUp(NumberUtils.parseBigDecimal(ratio.getRawValue("V1")),oneHundred))));
		}

		// The Expand and Operation amounts are each the real amount times their point row divided
		// by 100, with a missing point row counting as zero. Other receives their sum; for
		// example, points 10 and 5 on 300 give 30, 15 and 45.
		BigDecimal allotPoint = zero;
		DataNode rowByField = FormAdapter.findRowByField(rows, "CommissionMoney_Expand");
		DataNode pointRow = FormAdapter.findRowByField(rows, "CommissionMoney_ExpandPoint");
		BigDecimal tempAllotPoint = NumberUtils.divideHalfUp(realCommotion.multiply(pointRow != null
				? NumberUtils.parseBigDecimal(pointRow.getRawValue("V1"))
				: zero), oneHundred);
		if (rowByField != null)
			rowByField.putValue("V1", NumberUtils.formatTwoPlaces(tempAllotPoint));
		allotPoint = tempAllotPoint;
		BigDecimal operPoint = zero;
		rowByField = FormAdapter.findRowByField(rows, "CommissionMoney_Operation");
		pointRow = FormAdapter.findRowByField(rows, "CommissionMoney_OperationPoint");
		tempAllotPoint = NumberUtils.divideHalfUp(realCommotion.multiply(pointRow != null
				? NumberUtils.parseBigDecimal(pointRow.getRawValue("V1"))
				: zero), oneHundred);
		if (rowByField != null)
			rowByField.putValue("V1", NumberUtils.formatTwoPlaces(tempAllotPoint));
		operPoint = tempAllotPoint;
		if ((rowByField = FormAdapter.findRowByField(rows, "CommissionMoney_Other")) != null)
			rowByField.putValue("V1", NumberUtils.formatTwoPlaces(allotPoint.add(operPoint)));
	}
	
	private static class CommissionAdapter extends FormAdapter {
		
		private DealCommissionPage page;
		private MyScrollView scrollView;
		private DataNode originalRow;

		public CommissionAdapter(DealCommissionPage page, MyScrollView scrollView, DataNode originalRow, List<DataNode> rows, List<DataNode> names) {
			super(page, rows, names);
			this.page = page;
			this.originalRow = originalRow;
			this.scrollView = scrollView;
			
			// When the base adapter reports a change to a row's field, the form scrolls that row
			// to the top, focuses its input and shakes a toast anchored on the row's first child,
			// showing the field.
			setListener(new ValueChangeListener() {
				@Override
				public void onValueChanged(DataNode row, String field) {
					FormRow formRow = getRowView(row);
					CommissionAdapter.this.scrollView.stopAndScrollTo(0, formRow.getTop());
					formRow.requestInputFocus();
					DialogUtils.showShakeToast(CommissionAdapter.this.context, formRow.getChildAt(0), field);
				}
			});
			// EmpID and DeptID are registered as ignored keys with the base adapter; getRowFooter
			// below gives their rows a custom footer.
			addIgnoredKey("EmpID");
			addIgnoredKey("DeptID");
		}

		@Override
		public void onRowClick(DataNode row) {
			if (page.originalData == null)
				return;
			BigDecimal commissionParentValue = zero;
			BigDecimal commissionCellValue = zero;
			String field = row.getRawValue("FD1");
			boolean isExpand = false;
			if ("CommissionMoney_Real".equals(field)) {
				BigDecimal caseCount = zero;
				BigDecimal commissionIncomeTotal = zero;
				BigDecimal includeConsultationIncome = zero;
				// Here Price is chosen when its raw value is non-null, rather than when the key is
				// present.
				if (page.originalData.getRawValue("Price") != null) {
					commissionIncomeTotal = NumberUtils.parseBigDecimal(page.originalData.getRawValue("Price"));
					includeConsultationIncome = NumberUtils.parseBigDecimal(page.originalData.getRawValue("Price"));
				} else {
					commissionIncomeTotal = NumberUtils.parseBigDecimal(page.originalData.getRawValue("CommissionIncome_Total"));
					includeConsultationIncome = commissionIncomeTotal.subtract(NumberUtils.parseBigDecimal(page.originalData.getRawValue("IntroduceCommissionIncome")));
				}
				commissionParentValue = NumberUtils.parseBigDecimal(row.getRawValue("V1"));
				commissionCellValue = commissionParentValue;
				// A zero base gives a point of zero instead of dividing by zero; the case count is
				// guarded the same way.
				BigDecimal commissionCellR = commissionIncomeTotal.compareTo(zero) == 0
						? zero
						: NumberUtils.divideHalfUp(commissionParentValue.multiply(oneHundred), commissionIncomeTotal);
				caseCount = includeConsultationIncome.compareTo(zero) == 0 ? zero : NumberUtils.divideHalfUp(commissionParentValue, includeConsultationIncome);
				setRangeValues("CaseCount", NumberUtils.formatSixPlaces(caseCount), "");
				setRangeValues("CommissionPoint", NumberUtils.formatSixPlaces(commissionCellR), "");
				DataNode priceReal = FormAdapter.findRowByField(rows, "PriceCommissionMoney");
				DataNode ratio = FormAdapter.findRowByField(rows, "CommissionConsultantRatio");
				if (priceReal != null && ratio != null) {
					priceReal.putValue("V1", NumberUtils.formatSixPlaces(commissionParentValue.multiply(
							NumberUtils.divideHalfUp(NumberUtils.parseBigDecimal(ratio.getRawValue("V1")),oneHundred))));
					refreshRowView(priceReal);
				}
				// commissionCellValue holds the entered real amount at this point, so the
				// allocation block below is based on it.
				isExpand = true;
			} else if ("CommissionPoint".equals(field)) {
				//系数
				BigDecimal commissionIncomeTotal = zero;
				BigDecimal includeConsultationIncome = zero;
				if (page.originalData.getRawValue("Price") != null) {
					commissionIncomeTotal = NumberUtils.parseBigDecimal(page.originalData.getRawValue("Price"));
					includeConsultationIncome = NumberUtils.parseBigDecimal(page.originalData.getRawValue("Price"));
				} else {
					commissionIncomeTotal = NumberUtils.parseBigDecimal(page.originalData.getRawValue("CommissionIncome_Total"));
					includeConsultationIncome = commissionIncomeTotal.subtract(NumberUtils.parseBigDecimal(page.originalData.getRawValue("IntroduceCommissionIncome")));
				}
				commissionParentValue = NumberUtils.parseBigDecimal(row.getRawValue("V1"));
				// Example: a point of 3 on a base of 10000 gives 300, which becomes the real
				// amount and the source for the allocation below.
				commissionCellValue = NumberUtils.divideHalfUp(commissionIncomeTotal.multiply(commissionParentValue), oneHundred);
				setRangeValues("CaseCount", NumberUtils.formatSixPlaces(includeConsultationIncome.compareTo(zero) == 0 ? zero : NumberUtils.divideHalfUp(commissionCellValue, includeConsultationIncome)), "");
				setRangeValues("CommissionMoney_Real", NumberUtils.formatTwoPlaces(commissionCellValue), "");
				
				DataNode priceReal = FormAdapter.findRowByField(rows, "PriceCommissionMoney");
				DataNode ratio = FormAdapter.findRowByField(rows, "CommissionConsultantRatio");
				if (priceReal != null && ratio != null) {
					priceReal.putValue("V1", NumberUtils.formatSixPlaces(commissionCellValue.multiply(
							NumberUtils.divideHalfUp(NumberUtils.parseBigDecimal(ratio.getRawValue("V1")),oneHundred))));
					refreshRowView(priceReal);
				}
				isExpand = true;
			} else if ("CommissionConsultantRatio".equals(field)) {
				DataNode priceReal = FormAdapter.findRowByField(rows, "PriceCommissionMoney");
				if (priceReal != null) {
					// If the CommissionMoney_Real row is missing or its value fails to parse, the
					// exception is swallowed and the consultant amount is computed from zero.
					try {
						commissionCellValue = NumberUtils.parseBigDecimal(FormAdapter.findRowByField(rows, "CommissionMoney_Real").getRawValue("V1"));
					} catch (Exception e) {
					}
					priceReal.putValue("V1", NumberUtils.formatSixPlaces(commissionCellValue.multiply(
							NumberUtils.divideHalfUp(NumberUtils.parseBigDecimal(row.getRawValue("V1")),oneHundred))));
					refreshRowView(priceReal);
				}
			} else if ("PriceCommissionMoney".equals(field)) {
				DataNode ratio = FormAdapter.findRowByField(rows, "CommissionConsultantRatio");
				if (ratio != null) {
					try {
						commissionCellValue = NumberUtils.parseBigDecimal(FormAdapter.findRowByField(rows, "CommissionMoney_Real").getRawValue("V1"));
					} catch (Exception e) {
					}
					commissionParentValue = NumberUtils.parseBigDecimal(row.getRawValue("V1"));
					BigDecimal commissionCellR = commissionCellValue.compareTo(zero) == 0 ? zero : NumberUtils.divideHalfUp(commissionParentValue, commissionCellValue);
					// This is the reverse of the ratio branch: ratio = amount*100/real, so 120 on
					// 300 gives 40. A zero real amount sets the ratio to zero.
					ratio.putValue("V1", NumberUtils.formatSixPlaces(commissionCellValue.compareTo(zero) == 0 ? commissionCellValue : NumberUtils.divideHalfUp(commissionParentValue.multiply(oneHundred), commissionCellValue)));
					refreshRowView(ratio);
				}
			}
			// Only the real-amount and point branches reach this block.
			if (isExpand) {
				BigDecimal allotPoint = zero;
				DataNode rowByField = FormAdapter.findRowByField(rows, "CommissionMoney_Expand");
				DataNode pointRow = FormAdapter.findRowByField(rows, "CommissionMoney_ExpandPoint");
				// The point is divided by 100 first and then multiplied by the amount; a missing
				// point row gives zero.
				BigDecimal effect = pointRow != null
						? NumberUtils.divideHalfUp(NumberUtils.parseBigDecimal(pointRow.getRawValue("V1")),oneHundred)
						: zero;
				BigDecimal tempAllotPoint = commissionCellValue.multiply(effect);
				if (rowByField != null) {
					// The value is stored on the node and also pushed through setRangeValues so
					// the displayed range updates.
					rowByField.putValue("V1", NumberUtils.formatTwoPlaces(tempAllotPoint));
					setRangeValues("CommissionMoney_Expand", NumberUtils.formatTwoPlaces(tempAllotPoint), "");
				}
				allotPoint = tempAllotPoint;
				BigDecimal operPoint = zero;
				rowByField = FormAdapter.findRowByField(rows, "CommissionMoney_Operation");
				pointRow = FormAdapter.findRowByField(rows, "CommissionMoney_OperationPoint");
				effect = pointRow != null
						? NumberUtils.divideHalfUp(NumberUtils.parseBigDecimal(pointRow.getRawValue("V1")),oneHundred)
						: zero;
				tempAllotPoint = commissionCellValue.multiply(effect);
				if (rowByField != null) {
					rowByField.putValue("V1", NumberUtils.formatTwoPlaces(tempAllotPoint));
					setRangeValues("CommissionMoney_Operation", NumberUtils.formatTwoPlaces(tempAllotPoint), "");
				}
				operPoint = tempAllotPoint;
				// Other is set only through setRangeValues, to the sum of the Expand and Operation
				// amounts.
				if ((rowByField = FormAdapter.findRowByField(rows, "CommissionMoney_Other")) != null)
					setRangeValues("CommissionMoney_Other", NumberUtils.formatTwoPlaces(allotPoint.add(operPoint)), "");
			}
		}
		
		@Override
		public DataNode getRowFooter(DataNode row) {
			String field = row.getRawValue("FD1");
			if ("EmpID".equals(field) || "DeptID".equals(field)) {
				DataNode leftValue = null;
				if (originalRow != null)
					leftValue = originalRow.copy();
				else
					leftValue = new DataNode();
				DataNode rowByField = getRowByField("CommissionMoney_Real");
				if (rowByField != null)
					leftValue.putValue("CommissionMoney_Real", rowByField.getRawValue("V1"));
				return leftValue;
			} else {
				return super.getRowFooter(row);
			}
		}
	}
	
	private void loadList() {
		// Types below 2 bind the adapter to row's own Obj list, and other types bind it to the
		// backup ROWS list built in onActivityCreated. Views from any earlier load are removed
		// before the rows are added again.
		adapter = new CommissionAdapter(this, scrollView, originalData, curType < 2 ? row.getChildren("Obj") : bundle.getBackup().getChildren("ROWS"), null);
		parentLayout.removeAllViews();
		
		// The report rows from fillRows are added before the adapter's rows, so they appear above
		// them.
		DealReportFragment.fillRows(this, parentLayout, originalData);
		
		int count = adapter.getCount();
		for (int i=0; i<count; i++)
			parentLayout.addView(adapter.getView(i, null, null));
		
		// Restores the offset saved by onDestroy. The stored value is cleared first so it is
		// applied only once, and scrollTo is posted so it runs later, after the views just added
		// are in place.
		final int scrollY = NumberUtils.parseIntOrZero(bundle.getData().getRawValue("_ScrollY"));
		if (scrollY > 0) {
			bundle.getData().putValue("_ScrollY", "");
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, scrollY);
				}
			});
		}
	}
	
	private void confirm() {
		// Nothing is committed and the page stays open unless validateAndCollect succeeds. Types
		// below 2 append row to data's ROWS, type 2 replaces row's Obj with the edited backup
		// list, and other types change neither.
		if (adapter.validateAndCollect()) {
			if (curType < 2)
				data.getChildren("ROWS").add(row);
			if (curType == 2) {
				row.putChildren("Obj", bundle.getBackup().getChildren("ROWS"));
			}
			// _CanSearch is set to 1 in the cache base of the bundle data before the page closes.
			getCacheBase(bundle.getData()).putValue("_CanSearch", "1");
			back();
		}
	}
	
	@Override
	public void back() {
		// Cleared before super.back, so leaving through back or confirm does not save the scroll
		// offset.
		scrollSaveEnabled = false;
		super.back();
	}
	
	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any title button action.
		InputMethodUtils.hideKeyboard(getActivity());
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
			// confirm closes the page only after validation passes.
			confirm();
			break;
		}
	}

	@Override
	public boolean canBackToHome() {
		return false;
	}

	@Override
	public void onActivityCreated(int requestCode, Bundle savedInstanceState) {
		super.onActivityCreated(requestCode, savedInstanceState);

		// initViews runs only when ifCreateView reports true, while the state below is read on
		// every call.
		if (ifCreateView())
			initViews();
		
		scrollSaveEnabled = true;
		curType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
		row = bundle.getBackup().getChild("ROW");
		data = bundle.getBackup().getChild("_Data");
		originalData = bundle.getBackup().getChild("_OtherOriginalData");
		// The backup ROWS list is built only when absent, from each Obj child's copy() (empty if
		// row has none), so type 2 edits survive a rebuild of the page.
		if (bundle.getBackup().getChildren("ROWS") == null) {
			List<DataNode> list1 = row.getChildren("Obj");
			List<DataNode> nodes = new ArrayList<>();
			if (list1 != null) {
				for (int i=0; i< list1.size(); i++)
					nodes.add( list1.get(i) .copy());
			}
			bundle.getBackup().putChildren("ROWS", nodes);
		}
		
		// loadList needs row, originalData, curType and, for type 2, the backup ROWS list set
		// above.
		loadList();
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
	}

	@Override
	public void onDestroy() {
		if (scrollSaveEnabled)
			bundle.getData().putValue("_ScrollY", scrollView.getScrollY() + "");
		super.onDestroy();
	}

	@Override
	public boolean deactivationInputMethod(MotionEvent event) {
		// Returns true for every motion event, without inspecting it.
		return true;
	}
}
