/*
 * Builds a horizontally scrollable strip of segment radio buttons, preselects the one matching
 * "v1", and on a click writes the chosen value back to "v1" and the host. Mode 2 pairs gender
 * labels with "0"/"1", mode 1 uses the gender labels themselves as values, mode 3 splits "sv" on
 * commas, and any other mode uses yes/no labels with "0"/"1". refreshValue rebuilds the whole
 * strip.
 */
package com.cyrotor.bagencyold.old.field;

import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.ScreenUtil;
import com.alvafen.views.SegmentRadioButton;
import com.alvafen.views.SegmentRadioGroup;

public class OptionRow extends FormRow {
	private static final String[] genderLabels = new String[] { "男", "女" };
	private static final String[] genderValues = new String[] { "0", "1" };
	private static final String[] yesNoLabels = new String[] { "否", "是" };
	private static final String[] yesNoValues = new String[] { "0", "1" };
	static int minWidth = ScreenUtil.dpToPx(60);
	
	private String[] labels, values;

	private SegmentRadioGroup group;
	private int mode;

	public OptionRow(DynamicFormAdapter adapter, DataNode record, int mode) {
		super(adapter, record);
		this.mode = mode;
		buildContent();
	}

	protected void buildContent() {
		group = new SegmentRadioGroup(context);
		group.setGravity(Gravity.CENTER_VERTICAL);
		group.setOrientation(LinearLayout.HORIZONTAL);
		if (mode == 2) {
			labels = genderLabels;
			values = genderValues;
		} else if (mode == 1) {
			labels = genderLabels;
			values = labels;
		} else if (mode == 3) {
			// Example: an "sv" of "A,B,C" gives three buttons whose labels and values are both A,
			// B and C. An empty "sv" splits into one empty label.
			labels = dataRecord.getValueOrEmpty("sv").split(",");
			values = labels;
		} else {
			labels = yesNoLabels;
			values = yesNoValues;
		}

		final String value1 = dataRecord.getValueOrEmpty("v1");
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				SegmentRadioButton radio = (SegmentRadioButton) v;
				// Compares the button's stored value with the current value, so a click on the
				// selected button is ignored.
				int index = (Integer) v.getTag();
				if(!values[index].equals(getValue1())){
					// When host.checkValue returns true, the value is neither stored in "v1" nor
					// saved.
					if (!host.checkValue(dataRecord, values[index])) {
						dataRecord.putValue("v1", values[index]);
						host.saveValue(dataRecord, dataRecord.getRawValue("v1"));
						host.refreshIfNeeded(dataRecord);
					}
				}
			}
		};
		SegmentRadioButton radio;
		int checkedIndex = -1;
		for (int i = 0, len = labels.length; i < len; i++) {
			radio = new SegmentRadioButton(context);
			radio.setTextSize(14);
			radio.setMinWidth(minWidth);
			radio.setGravity(Gravity.CENTER);
			radio.setText(labels[i]);
			radio.setTag(i);
			radio.setOnClickListener(listener);
			// If several values equal "v1", the last match wins. If none match, checkedIndex stays
			// -1 and nothing is preselected or saved.
			if (value1.equals(values[i]))
				checkedIndex = i;
			group.addView(radio);
		}
		group.postInvalidate();
		if (checkedIndex >= 0) {
			host.saveValue(dataRecord,value1);
			radio = (SegmentRadioButton) group.getChildAt(checkedIndex);
			radio.setChecked(true);
		}
		HorizontalScrollView scroller = new HorizontalScrollView(context);
		scroller.addView(group);
		scroller.setHorizontalScrollBarEnabled(false);
		contentLayout.addView(scroller, FormRow.wrapWrapParams);
	}

	@Override
	public boolean requestInputFocus() {
		return false;
	}

	@Override
	public void refreshValue() {
		// The group's parent is the HorizontalScrollView added by the previous build, so removing
		// it drops the old strip before buildContent adds a fresh one from the current "v1".
		contentLayout.removeView((View) group.getParent());
		buildContent();
	}
}
