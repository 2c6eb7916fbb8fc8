/*
 * Edits a referral-deal commission entry. onActivityCreated reads the type, "ROW", "_Data" and
 * "_OtherOriginalData" from the backup bundle, and on first entry stores the copy() of each of
 * ROW's "Obj" rows as "ROWS" in the backup. fillList shows the rows built from otherOriginalData,
 * then the form rows (ROW's own Obj rows for new entries, ROWS when editing), and restores a saved
 * scroll offset. onRowClick and the static calculateCommission keep commission money, commission
 * point (a percent) and case count in line with a price base. save validates the form, writes the
 * result back into "_Data" or "Obj", flags the cached search and goes back.
 */
package com.cyrotor.cces.mobile.adjust;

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

public class CommissionPage extends MobileBaseFragment {

		
		/**
		 * row is the entry being edited, data is the parent whose "ROWS" list receives new
		 * entries, and otherOriginalData holds the deal amounts that the calculations divide by.
		 */
		private DataNode row, data, otherOriginalData;
		
		private int curType;
		private LinearLayout layoutParent;
		private MyScrollView scrollView;
		
		private boolean resumed;
		
		private CommissionAdapter adapter;
		
		
		private void initView() {
			
			setTitle("三级市场转介成交");
			
			setTitleLeftBtn("返回");
			setTitleRightBtn("确定");
			
			layoutParent = (LinearLayout) findViewById(R.id.layout_parent);
			// The parent layout sits directly inside a MyScrollView, which is used for scroll
			// restore and for scrolling to invalid rows.
			scrollView = (MyScrollView) layoutParent.getParent();
			layoutParent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					InputMethodUtils.hideKeyboard(getActivity());
				}
			});
		}
		
	    /**
	     * With "Price" present, it is both the total and the base; otherwise the total is
	     * CommissionIncome_Total and the base is IntroduceCommissionIncome. With valueIndex 0,
	     * point = money×100/total and caseCount = money/base. With any other valueIndex, money =
	     * total×point/100 and caseCount = money/base. For example, Price 200000 and money 4000
	     * give a point of 2 and a caseCount of 0.02. A divisor that is zero or negative leaves
	     * that result at zero.
	     */
	    public static final void calculateCommission(HashMap<String, BigDecimal> moneyValues, List<DataNode> nfoRows, 
	    		int valueIndex) {
	    	BigDecimal priceTotal = zero, caseTotal = zero;
	    	BigDecimal priceBase = zero, caseBase = zero;
	    	if (moneyValues.containsKey("Price")) {
	    		priceTotal = moneyValues.get("Price");
	    		priceBase = moneyValues.get("Price");
	    	}
	    	else {
	    		priceTotal = moneyValues.get("CommissionIncome_Total");
	    		priceBase = moneyValues.get("IntroduceCommissionIncome");
	    	}
	    	
	    	BigDecimal moneyValue = zero;
	    	BigDecimal resultA = zero, resultB = zero;
	    	
	    	if (valueIndex == 0) {
	    		
	    		//given commissionMoney, calc commissionPoint & caseCount
	    		
	    		DataNode sourceRow = FormAdapter.findRowByField(nfoRows, "CommissionMoney");
	    		if (sourceRow != null) {
	    			moneyValue = NumberUtils.parseBigDecimal(sourceRow.getRawValue("V1"));
	    		}
	    		if (priceTotal.compareTo(NumberUtils.zero) > 0) {
	    			resultA = NumberUtils.divideHalfUp(moneyValue.multiply(NumberUtils.oneHundred), priceTotal);
	    		}
	        	if (priceBase.compareTo(NumberUtils.zero) > 0) {
	        		resultB = NumberUtils.divideHalfUp(moneyValue, priceBase);
	        	}
	        	
	        	DataNode destRow = FormAdapter.findRowByField(nfoRows, "CommissionPoint");
	        	if (destRow != null) {
	        		destRow.putValue("V1", NumberUtils.formatSixPlaces(resultA));
	        	}
	    	}
	    	else {
	    		
	    		//given commissionPoint, calc commissionMoney & caseCount
	    		
	    		DataNode sourceRow = FormAdapter.findRowByField(nfoRows, "CommissionPoint");
	    		if (sourceRow != null) {
	    			moneyValue = NumberUtils.parseBigDecimal(sourceRow.getRawValue("V1"));
	    		}
	        	resultA = NumberUtils.divideHalfUp(priceTotal.multiply(moneyValue), NumberUtils.oneHundred);
	        	if (priceBase.compareTo(NumberUtils.zero) > 0) {
	        		resultB = NumberUtils.divideHalfUp(resultA, priceBase);
	        	}
	        	
	        	DataNode destRow = FormAdapter.findRowByField(nfoRows, "CommissionMoney");
	        	if (destRow != null) {
	        		destRow.putValue("V1", NumberUtils.formatTwoPlaces(resultA));
	        	}
	    	}
	    	DataNode destRow = FormAdapter.findRowByField(nfoRows, "CaseCount");
	    	if (destRow != null) {
	    		destRow.putValue("V1", NumberUtils.formatSixPlaces(resultB));
	    	}
	    }
		
		private void fillList() {
			
			// New entries (type below 2) edit ROW's own "Obj" rows directly, while edits work on
			// the "ROWS" copies held in the backup.
			adapter = new CommissionAdapter(this, this.scrollView, otherOriginalData, 
					curType < 2 ? row.getChildren("Obj") : bundle.getBackup().getChildren("ROWS"), null);
			
			layoutParent.removeAllViews();

			// The rows built from otherOriginalData are added first, above the form rows.
			DealReportFragment.fillRows(this, layoutParent, otherOriginalData);

			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				layoutParent.addView(adapter.getView(i, null, null));
			}
			
			// onDestroy saves the offset. It is cleared after one use so it applies only once, and
			// post delays the scroll until after layout.
			int scrollY = NumberUtils.parseIntOrZero(bundle.getData().getRawValue("_ScrollY"));
			if (scrollY > 0) {
				bundle.getData().putValue("_ScrollY", "");
				scrollView.post(new Runnable() {
					public void run() {
						scrollView.scrollTo(0, scrollY);
					}
				});
			}
		}

		/**
		 * For new entries the row is appended to data's "ROWS". For edits the working copies
		 * replace the row's "Obj" children, so changes reach the row only when the user confirms.
		 */
		private void save() {
			if (adapter.validateAndCollect()) {
				if (curType < 2) {
					data.getChildren("ROWS").add(row);
				}
				if (curType == 2) {
					row.putChildren("Obj", bundle.getBackup().getChildren("ROWS"));
				}
				getCacheBase(bundle.getData()).putValue("_CanSearch", "1");
				back();
			}
		}

	    @Override
		public View onCreateView(LayoutInflater inflater, Bundle arguments) {
	    	return inflater.inflate(R.layout.public_customer, null);
	    }
	    
	    @Override
	    public void back() {
	    	resumed = false;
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
	    
	    @Override
	    public void onActivityCreated(int anim, Bundle lastInstance) {
	    	
	    	super.onActivityCreated(anim, lastInstance);
	    	
	    	if (ifCreateView()) {
	    		initView();
	    	}
	    	
	    	resumed = true;
	    	
	    	//get current type
	    	curType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
	    	
	    	//get current row & data
	    	row = bundle.getBackup().getChild("ROW");
	    	data = bundle.getBackup().getChild("_Data");
	    	otherOriginalData = bundle.getBackup().getChild("_OtherOriginalData");
	    	
	    	//prepare rows
	    	if (null == bundle.getBackup().getChildren("ROWS")) {
	    		List<DataNode> sourceRows = row.getChildren("Obj");
	    		List<DataNode> destRows = new ArrayList<DataNode>();
	    		if (sourceRows != null) {
		    		for (int i = 0, count = sourceRows.size(); i < count; i++) {
		    			destRows.add(sourceRows.get(i).copy());
		    		}
	    		}
		    	bundle.getBackup().putChildren("ROWS", destRows);
	    	}
	    	
	    	//fill list
	    	fillList();
	    }
		
		public void onEnterAnimationEnd() {
			super.onEnterAnimationEnd();
		}
		
		@Override
		public void onDestroy() {
			// The offset is saved only while the page is active. back() clears resumed, so leaving
			// through back stores no offset.
			if (resumed) {
				bundle.getData().putValue("_ScrollY", "" + scrollView.getScrollY());
			}
			super.onDestroy();
		}

		public void onClick(View v) {
			
			InputMethodUtils.hideKeyboard(getActivity());

			switch (v.getId()) {
			case R.id.titlebar_btn_left:
				this.back();
				break;
			case R.id.titlebar_btn_other:
				save();
				break;
			default:
				break;
			}
		}
	    
		/**
		 * Form adapter that links the money, point and case-count rows to the deal amounts in
		 * baseRow, and scrolls to any row that fails validation.
		 */
		private static class CommissionAdapter extends FormAdapter {
			
			private DataNode baseRow;
			private CommissionPage parent;
			private MyScrollView scrollView;
			
			public CommissionAdapter(CommissionPage parent, MyScrollView scrollView, 
					DataNode baseRow, List<DataNode> rows, List<DataNode> interests) {
				
				super(parent, rows, interests);
				
				this.parent = parent;
				this.baseRow = baseRow;
				this.scrollView = scrollView;
				
				setListener(new FormAdapter.ValueChangeListener() {
					public void onValueChanged(DataNode row, String message) {
						
						FormRow formRow = CommissionAdapter.this.getRowView(row);
						
						// Scrolls the invalid row to the top before focusing it and shaking the
						// message toast on it.
						CommissionAdapter.this.scrollView.stopAndScrollTo(0, formRow.getTop());
						formRow.requestInputFocus();
						
						DialogUtils.showShakeToast(context, formRow.getChildAt(0), message);
					}
				});
			}
			
			@Override
			public void onRowClick(DataNode row) {
				
				// Recalculation needs the deal amounts, so clicks do nothing when
				// otherOriginalData is null.
				if (this.parent.otherOriginalData != null) {
					
					BigDecimal moneyTotal = zero, moneyBase = zero;
					
					String field = row.getRawValue("FD1");
					if ("CommissionMoney".equals(field)) {
						
						BigDecimal moneyReference = zero, moneyValue = zero;
						// Picks the base the same way calculateCommission does, but tests "Price"
						// for null, and a zero divisor gives zero. For example, with no price, a
						// total of 1000000, a base of 500000 and money of 15000, the point is 1.5
						// and the case count is 0.03.
						if (this.parent.otherOriginalData.getRawValue("Price") != null) {
							moneyTotal = NumberUtils.parseBigDecimal(parent.otherOriginalData.getRawValue("Price"));
							moneyBase = moneyTotal;
						}
						else {
							moneyTotal = NumberUtils.parseBigDecimal(parent.otherOriginalData.getRawValue("CommissionIncome_Total"));
							moneyBase = NumberUtils.parseBigDecimal(parent.otherOriginalData.getRawValue("IntroduceCommissionIncome"));
						}

						moneyReference = NumberUtils.parseBigDecimal(row.getRawValue("V1"));
						
						BigDecimal resultA, resultB;
						if (moneyTotal.compareTo(NumberUtils.zero) == 0) {
							resultA = NumberUtils.zero;
						}
						else {
							resultA = NumberUtils.divideHalfUp(moneyReference.multiply(NumberUtils.oneHundred), moneyTotal);
						}
						if (moneyBase.compareTo(NumberUtils.zero) == 0) {
							resultB = NumberUtils.zero;
						}
						else {
							resultB = NumberUtils.divideHalfUp(moneyReference, moneyBase);
						}
						setRangeValues("CaseCount", NumberUtils.formatSixPlaces(resultB), "");
						setRangeValues("CommissionPoint", NumberUtils.formatSixPlaces(resultA), "");
					}
					else if ("CommissionPoint".equals(field)) {
						
						BigDecimal pointValue = NumberUtils.zero;
						if (this.parent.otherOriginalData.getRawValue("Price") != null) {
							moneyTotal = NumberUtils.parseBigDecimal(parent.otherOriginalData.getRawValue("Price"));
							moneyBase = moneyTotal;
						}
						else {
							moneyTotal = NumberUtils.parseBigDecimal(parent.otherOriginalData.getRawValue("CommissionIncome_Total"));
							moneyBase = NumberUtils.parseBigDecimal(parent.otherOriginalData.getRawValue("IntroduceCommissionIncome"));
						}

		                pointValue = NumberUtils.parseBigDecimal(row.getRawValue("V1"));
						
						BigDecimal resultA, resultB;
						// The money is total×point/100, shown to two places; the case count is
						// money/base, shown to six places.
						resultA = NumberUtils.divideHalfUp(moneyTotal.multiply(pointValue), NumberUtils.oneHundred);
						if (moneyBase.compareTo(NumberUtils.zero) == 0) {
							resultB = NumberUtils.zero;
						}
						else {
							resultB = NumberUtils.divideHalfUp(resultA, moneyBase);
						}
						setRangeValues("CaseCount", NumberUtils.formatSixPlaces(resultB), "");
						setRangeValues("CommissionMoney", NumberUtils.formatTwoPlaces(resultA), "");
					}
				}
			}
			
			@Override
			public DataNode getRowFooter(DataNode row) {
				// Every row gets the same footer, the otherOriginalData node passed in as baseRow.
				return this.baseRow;
			}
		}
	}
