/*
 * Renders the comma-separated entries of V2 as scrolling segmented buttons, where the entry text
 * itself is the value. The button whose text equals V1 is checked and reported to the controller.
 * A tap stores the text in V1, pushes it to the controller and refreshes row visibility.
 */
package com.cyrotor.cces.mobile.form;

import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.view.SegmentedRadioButton;
import com.cyrotor.cces.view.SegmentedRadioGroup;
import com.cyrotor.cces.view.ViewUtils;

public class SegmentedTextChoiceField extends FormRow {
	
	static int segmentWidth = ViewUtils.dpToPx(60f);
	private SegmentedRadioGroup radioGroup;

	public SegmentedTextChoiceField(FormAdapter controller, DataNode record) {
		super(controller, record);
		buildContent();
	}

	protected void buildContent() {
		radioGroup = new SegmentedRadioGroup(context);
		radioGroup.setGravity(Gravity.CENTER_VERTICAL);
		radioGroup.setOrientation(LinearLayout.HORIZONTAL);
		
		// An empty V2 yields a single blank segment.
		String[] items = dataRecord.getValueOrEmpty("V2").split(",");
		String value = dataRecord.getValueOrEmpty("V1");
		
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				SegmentedRadioButton btn = (SegmentedRadioButton) v;
				if (btn.getText().toString().equals(dataRecord.getValue("V1"))) return;
				dataRecord.putValue("V1", btn.getText().toString());
				controller.putFieldValue(dataRecord, btn.getText().toString());
				
				controller.refreshRowVisibility();
			}
		};
		
		int checkedIndex = -1;
		for (int i = 0, count = items.length; i < count; i++) {
			SegmentedRadioButton radioButton = new SegmentedRadioButton(context);
			radioButton.setTextSize(14);
			radioButton.setMinWidth(segmentWidth);
			radioButton.setGravity(Gravity.CENTER);
			radioButton.setText(items[i]);
			radioButton.setOnClickListener(listener);
			// With duplicate entries, the last one equal to V1 is checked.
			if (value.equals(items[i])) checkedIndex = i;
			radioGroup.addView(radioButton);
		}
		radioGroup.postInvalidate();
		// There is no default fallback: if V1 matches no entry, nothing is checked and the
		// controller is not given a value.
		if (checkedIndex >= 0) {
			controller.putFieldValue(dataRecord, value);
			((SegmentedRadioButton) radioGroup.getChildAt(checkedIndex)).setChecked(true);
		}
		
		HorizontalScrollView scroller = new HorizontalScrollView(context);
		scroller.addView(radioGroup);
		scroller.setHorizontalScrollBarEnabled(false);
		contentLayout.addView(scroller, wrapWrapParams);
	}

	@Override
	public void setValues(DataNode target) {
		// setValues writes V1 under FD1, so an unselected field writes whatever V1 already holds.
		target.putValue(dataRecord.getValue("FD1"), dataRecord.getValue("V1"));
	}

	@Override
	public boolean requestInputFocus() {
		return false;
	}

	@Override
	public void refreshView() {
	}

}
