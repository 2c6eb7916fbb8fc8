/*
 * Two numeric single-line inputs for a range: the first is bound to getValue1 and "ph1", the
 * second to getValue2 and "ph2". A separator label sits between them, with an optional "un" unit
 * label after them. Each input has its own change listener, and a "pn" value adds a click listener
 * to the first input only.
 */
package com.cyrotor.bagencyold.old.field;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class RangeInputItem extends FormRow {
	private EditText input1, input2;

	public RangeInputItem(DynamicFormAdapter adapter, DataNode dataRecord) {
		super(adapter, dataRecord);
		buildContent();
	}

	protected void buildContent() {
		input1 = new EditText(context);
		// TYPE_CLASS_NUMBER without the decimal flag, so the keyboard offers whole numbers only.
		input1.setInputType(InputType.TYPE_CLASS_NUMBER);
		input1.setTextSize(14);
		input1.setGravity(Gravity.CENTER_VERTICAL);
		input1.setText(getValue1());
		input1.setHint(orInputHint(dataRecord.getRawValue("ph1")));
		input1.setSingleLine(true);
		input1.setBackgroundResource(R.drawable.my_bg_edittext);
		contentLayout.addView(input1, FormRow.weightedWrapParams);

		addSeparatorLabel();

		input2 = new EditText(context);
		input2.setInputType(InputType.TYPE_CLASS_NUMBER);
		input2.setTextSize(14);
		input2.setGravity(Gravity.CENTER_VERTICAL);
		input2.setText(getValue2());
		input2.setHint(orInputHint(dataRecord.getRawValue("ph2")));
		input2.setSingleLine(true);
		input2.setBackgroundResource(R.drawable.my_bg_edittext);
		contentLayout.addView(input2, FormRow.weightedWrapParams);

		if (!dataRecord.isEmpty("un"))
			addTextLabel(dataRecord.getRawValue("un"));

		setTextChangeListener(input1);
		setTextChangeListener2(input2);

		if (!dataRecord.isEmpty("pn"))
			setTextClickListener(input1, false);
	}

	@Override
	public boolean requestInputFocus() {
		// Focus returns to whichever input pickedView refers to; if it is neither input, nothing
		// is focused. The method always returns false.
		if (pickedView == input1)
			input1.requestFocus();
		else if (pickedView == input2)
			input2.requestFocus();
		return false;
	}

	@Override
	public void clearFocus() {
		input1.clearFocus();
		input2.clearFocus();
		super.clearFocus();
	}

	@Override
	public void refreshValue() {
		input1.setText(getValue1());
		input2.setText(getValue2());
	}
}
