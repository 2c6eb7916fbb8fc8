/*
 * Edits an external referral's commission fields as a form and keeps the amount, the percentage
 * and the case count consistent with each other. onActivityCreated reads the row, its parent data
 * and the extra data from the bundle backup. It copies the row's "Obj" children into "ROWS" once,
 * then bindList draws the extra data's rows followed by one view per adapter row. A row click on
 * the amount or the percentage runs onRowClick, which recomputes the other two fields from the
 * income figures in otherData. Confirm validates the fields, then either appends the row to the
 * parent list or writes the edited copies back into it, and closes the screen.
 */
package com.cyrotor.cces.mobile.adjust;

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

/**
 * 外部转介
 */
public class CommissionFragment extends MobileBaseFragment {
	
	// $property$
	private int curType;
	/**
	 * Record being edited; its "Obj" children are the form fields, each holding its value under
	 * "V1".
	 */
	private DataNode row; 
	/**
	 * Parent record; its "ROWS" list receives the row on confirm when curType is below 2.
	 */
	private DataNode data;
	/**
	 * Supplies the income figures for recalculation and is the footer returned for every row; no
	 * recalculation runs while it is null.
	 */
	private DataNode otherData;

	// $view$
	private LinearLayout layoutParent;
	private MyScrollView scrollView;
	
	// $logic$
	private CommissionListAdapter adapter;

	/** 是否显示 */
	private boolean isActive;

	/*
	 * [生命周期]第一阶段： 界面创建 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.public_customer, null);
	}

	private void initViews() {
		setTitle("外部转介");
		setTitleLeftBtn("返回");
		setTitleRightBtn("确定");
		
		layoutParent = (LinearLayout) findViewById(R.id.layout_parent);
		scrollView = (MyScrollView)layoutParent.getParent();
		
		layoutParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodUtils.hideKeyboard(getActivity());
			}
		});
	}
	
	/**
	 * Fills the dependent commission fields in listItems with the same formulas as onRowClick.
	 * When data has "Price", that value serves as both incomes; otherwise the two named totals are
	 * used. Example with fromType 0: an amount of 5000 over an income of 200000 gives
	 * 5000×100/200000 = 2.5 percent, and with an introduce income of 10000 it gives a case count
	 * of 0.5. Any other fromType runs the formula backwards, so 2.5 percent of 200000 gives 5000.
	 */
	public static final void calculateCommission(HashMap<String, BigDecimal> data, List<DataNode> listItems, int fromType){
		BigDecimal income_total = NumberUtils.zero;
		BigDecimal introduce_commission_income = NumberUtils.zero;
		if(data.containsKey("Price")){
			income_total = data.get("Price");
			introduce_commission_income = data.get("Price");
		}else{
			income_total = data.get("CommissionIncome_Total");
			introduce_commission_income = data.get("IntroduceCommissionIncome");
		}
		
		BigDecimal commission_point = NumberUtils.zero; // 佣金比例
		BigDecimal commission_money = NumberUtils.zero; // 佣金金额
		BigDecimal case_count = NumberUtils.zero;  // 折件数
		
		if(fromType == 0){
			// 从佣金金额开始算佣金比例
			DataNode money = FormAdapter.findRowByField(listItems, "CommissionMoney");
			if(money != null) commission_money = NumberUtils.parseBigDecimal(money.getRawValue("V1"));
			// A zero or negative income leaves the percentage at zero instead of dividing.
			if(income_total.compareTo(NumberUtils.zero) > 0){
				commission_point = NumberUtils.divideHalfUp(commission_money.multiply(NumberUtils.oneHundred), income_total);
			}
			if(introduce_commission_income.compareTo(NumberUtils.zero) > 0){
				case_count = NumberUtils.divideHalfUp(commission_money, introduce_commission_income);
			}
			
			DataNode point = FormAdapter.findRowByField(listItems, "CommissionPoint");
			if(point != null){
				point.putValue("V1", NumberUtils.formatSixPlaces(commission_point));
			}
		}else{
			// 从佣金比例开始算佣金金额
			DataNode point = FormAdapter.findRowByField(listItems, "CommissionPoint");
			if(point != null){
				commission_point = NumberUtils.parseBigDecimal(point.getRawValue("V1"));
			}
			
			// The divisor is the constant hundred, so this direction needs no zero guard.
			commission_money = NumberUtils.divideHalfUp(income_total.multiply(commission_point), NumberUtils.oneHundred);
			if(introduce_commission_income.compareTo(NumberUtils.zero) > 0){
				case_count = NumberUtils.divideHalfUp(commission_money, introduce_commission_income);
			}
			
			DataNode money = FormAdapter.findRowByField(listItems, "CommissionMoney");
			if(money != null){
				money.putValue("V1", NumberUtils.formatTwoPlaces(commission_money));
			}
		}
		
		// The case count is written in both directions.
		DataNode count = FormAdapter.findRowByField(listItems, "CaseCount");
		if(count != null){
			count.putValue("V1", NumberUtils.formatSixPlaces(case_count));
		}
	}
	

	
	/**
	 * 绑定列表数据到控件
	 */
	private void bindList() {
		/*
		 * [概要]根据数据给适配器赋值
		 */
		
		/*
		 * [概要]将在适配器上的数据循环加载到控件上
		 */
		adapter = new CommissionListAdapter(this, scrollView, otherData, (curType < 2 ? row
				.getChildren("Obj") : bundle.getBackup().getChildren("ROWS")), null);
		
		// Clears earlier views before rebuilding: the rows built from otherData come first, then
		// one new view per adapter row. The adapter edits the row's own "Obj" list when curType is
		// below 2, and otherwise the "ROWS" copies made in onActivityCreated.
		this.layoutParent.removeAllViews();
		DealReportFragment.fillRows(this, this.layoutParent, this.otherData);
		for ( int i = 0, count = adapter.getCount(); i < count; i++) {
			this.layoutParent.addView(adapter.getView(i, null, null));
		}
		
		/*
		 * [概要]恢复滚动条位置。如果有数据>0，则为“返回”，否则是首次显示
		 */
		final int scrollY = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_ScrollY"));
		// A stored offset means the screen is being shown again. It is cleared so it applies once,
		// and the scroll is posted so it runs after the new views are laid out.
		if (scrollY > 0) {
			bundle.getBackup().putValue("_ScrollY", "");
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, scrollY);
				}
			});
		}
	}

	private void saveCommission() {
		// Nothing is saved or closed if any field fails validation; the adapter's listener points
		// at the failing row. When curType is 2, the edited copies replace the row's "Obj" list;
		// below 2, the row is appended to the parent's list.
		if (adapter.validateAndCollect()) {
			if (curType < 2) {
				data.getChildren("ROWS").add(row);
			}
			if (curType == 2) {
				row.putChildren("Obj", bundle.getBackup().getChildren("ROWS"));
			}
			// Sets the "_CanSearch" flag on the cache entry for this screen's data before closing.
			getCacheBase(bundle.getData()).putValue("_CanSearch", "1");
			back();
		}
	}

	/*
	 * [事件]点击事件
	 */
	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any title-bar action runs.
		InputMethodUtils.hideKeyboard(getActivity());
		switch (v.getId()) {
		case R.id.titlebar_btn_left: // 返回
			back();
			break;
		case R.id.titlebar_btn_other: // 确定
			saveCommission();
			break;
		}
	}

	/*
	 * [生命周期]第二阶段：数据赋值
	 */
	@Override
	public void onActivityCreated(int tabIndex, Bundle savedInstanceState) {
		super.onActivityCreated(tabIndex, savedInstanceState);
		// Views are set up only when the view was newly created, while the data fields below are
		// reloaded every time.
		if (ifCreateView()) {
			initViews();
		}
		
		/*
		 * [概要]数据类的初始化布局的数据
		 */
		isActive = true;
		curType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
		row = bundle.getBackup().getChild("ROW");
		data = bundle.getBackup().getChild("_Data");
		otherData = bundle.getBackup().getChild("_OtherOriginalData");

		// Copies are made only while "ROWS" is absent, so edits kept in the backup survive a
		// rebuilt screen. A missing "Obj" list gives an empty copy list.
		if (bundle.getBackup().getChildren("ROWS") == null) {
			List<DataNode> rows1 = row.getChildren("Obj");
			List<DataNode> rows2 = new ArrayList<DataNode>();
			if (rows1 != null) {
				int count = rows1.size();
				for (int i=0; i<count; ++i) rows2.add(rows1.get(i).copy());
			}
			bundle.getBackup().putChildren("ROWS", rows2);
		}
		
		bindList();
	}
	 
	/*
	 * [生命周期]第四阶段：活动状态
	 */
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		
	}

	/*
	 * [生命周期]第六阶段：界面销毁
	 */
	@Override
	public void onDestroy() {
		// back() clears isActive, so the scroll offset is stored only when the screen is destroyed
		// while still showing; bindList restores it later.
		if (isActive)
			bundle.getBackup().putValue("_ScrollY",
					"" + scrollView.getScrollY());
		super.onDestroy();
	}

	@Override
	public void back() {
		isActive = false;
		super.back();
	}

	@Override
	public boolean canBackToHome() {
		return false;
	}

	@Override
	public boolean deactivationInputMethod(MotionEvent ev) {
		return true;
	}

	// $logic$
	private static class CommissionListAdapter extends FormAdapter {

		private DataNode footerRow;
		private CommissionFragment fragment;
		private MyScrollView scrollView;
		
		/**
		 * footerRow is otherData. A validation error scrolls its row into view, focuses its input
		 * and shows a shaking toast anchored at the row's first child.
		 */
		public CommissionListAdapter(final CommissionFragment fragment, final MyScrollView scrollView, DataNode footerRow, List<DataNode> rows, List<DataNode> achieverData) {
			super(fragment, rows, achieverData);
			this.fragment  = fragment;
			this.footerRow = footerRow;
			this.scrollView = scrollView;
			setListener(new ValueChangeListener() {
				@Override
				public void onValueChanged(DataNode data, String errorMsg) {
					FormRow row = getRowView(data);
					CommissionListAdapter.this.scrollView.stopAndScrollTo(0, row.getTop());
					row.requestInputFocus();
					DialogUtils.showShakeToast(context, row.getChildAt(0), errorMsg);
				}
			});
		}
		
		@Override
		public void onRowClick(DataNode row) {
			// FD1 names the field this row edits. An edited amount recomputes the percentage and
			// the case count, and an edited percentage recomputes the amount and the case count;
			// any other field changes nothing. The income comes from otherData's "Price" when
			// present, used for both incomes. Unlike calculateCommission, only an exact zero
			// income is skipped, so a negative income still divides.
			if(fragment.otherData != null){
				BigDecimal income_total = NumberUtils.zero;
				BigDecimal introduce_commission_income = NumberUtils.zero;
				String commission_money_and_commission_point = row.getRawValue("FD1");
				BigDecimal case_count = NumberUtils.zero;
				
				if("CommissionMoney".equals(commission_money_and_commission_point)){
					BigDecimal commission_point = NumberUtils.zero; // 佣金比例
					BigDecimal commission_money = NumberUtils.zero; // 佣金金额
					
					if(fragment.otherData.getRawValue("Price") != null){
						income_total = NumberUtils.parseBigDecimal(fragment.otherData.getRawValue("Price"));
						introduce_commission_income = income_total;
					}else{
						income_total = NumberUtils.parseBigDecimal(fragment.otherData.getRawValue("CommissionIncome_Total"));
						introduce_commission_income = NumberUtils.parseBigDecimal(fragment.otherData.getRawValue("IntroduceCommissionIncome"));
					}
					
					commission_money = NumberUtils.parseBigDecimal(row.getRawValue("V1")); // 佣金金额
					
					if(income_total.compareTo(NumberUtils.zero) == 0){
						commission_point = NumberUtils.zero;
					}else{
						commission_point = NumberUtils.divideHalfUp(commission_money.multiply(NumberUtils.oneHundred), income_total);
					}
					if(introduce_commission_income.compareTo(NumberUtils.zero) == 0){
						case_count = NumberUtils.zero;
					}else{
						case_count = NumberUtils.divideHalfUp(commission_money, introduce_commission_income);
					}
					
					// Results go to the other rows by field name: six places for the percentage
					// and the count, two for the amount.
					setRangeValues("CaseCount", NumberUtils.formatSixPlaces(case_count), "");
					setRangeValues("CommissionPoint", NumberUtils.formatSixPlaces(commission_point), "");
				}else if("CommissionPoint".equals(commission_money_and_commission_point)){
					BigDecimal commission_point = NumberUtils.zero; // 佣金比例
					BigDecimal commission_money = NumberUtils.zero; // 佣金金额
					
					if(fragment.otherData.getRawValue("Price") != null){
						income_total = NumberUtils.parseBigDecimal(fragment.otherData.getRawValue("Price"));
						introduce_commission_income = income_total;
					}else{
						income_total = NumberUtils.parseBigDecimal(fragment.otherData.getRawValue("CommissionIncome_Total"));
						introduce_commission_income = NumberUtils.parseBigDecimal(fragment.otherData.getRawValue("IntroduceCommissionIncome"));
					}
					
					commission_point = NumberUtils.parseBigDecimal(row.getRawValue("V1")); // 佣金比例
					// Example: 3 percent of an income of 150000 gives 150000×3/100 = 4500.
					commission_money = NumberUtils.divideHalfUp(income_total.multiply(commission_point), NumberUtils.oneHundred);
					if(introduce_commission_income.compareTo(NumberUtils.zero) == 0){
						case_count = NumberUtils.zero;
					}else{
						case_count = NumberUtils.divideHalfUp(commission_money, introduce_commission_income);
					}
					
					setRangeValues("CaseCount", NumberUtils.formatSixPlaces(case_count), "");
					setRangeValues("CommissionMoney", NumberUtils.formatTwoPlaces(commission_money), "");
				}
			}
		}
		
		@Override
		public DataNode getRowFooter(DataNode row) {
			// Every row gets otherData as its footer.
			return footerRow;
		}
	}

}
