/*
 * A four-line, top-aligned, full-width text input seeded from getValue1 with the "ph1" hint. Edits
 * go through setTextChangeListener, and when the record has a "pn" value, taps also go through
 * setTextClickListener with false.
 */
package com.cyrotor.bagencyold.old.field;

import android.view.Gravity;
import android.widget.EditText;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class MultiLineInputItem extends FormRow {
	private EditText input;

	public MultiLineInputItem(DynamicFormAdapter adapter, DataNode dataRecord) {
		super(adapter, dataRecord);
		buildContent();
	}

	protected void buildContent() {
		input = new EditText(context);
		input.setTextSize(14);
		input.setGravity(Gravity.TOP);
		input.setText(getValue1());
		input.setHint(orInputHint(dataRecord.getRawValue("ph1")));
		input.setLines(4);
		input.setBackgroundResource(R.drawable.my_bg_edittext);
		contentLayout.addView(input, FormRow.fullWidthParams);
		
		// The change listener is attached before the optional click listener, and both stay on the
		// same EditText.
		setTextChangeListener(input);
		
		if (!dataRecord.isEmpty("pn"))
			setTextClickListener(input, false);
	}

	@Override
	public boolean requestInputFocus() {
		input.requestFocus();
		return false;
	}
	
	@Override
	public void clearFocus() {
		input.clearFocus();
		super.clearFocus();
	}
	
	@Override
	public void refreshValue() {
		input.setText(getValue1());
	}
}
