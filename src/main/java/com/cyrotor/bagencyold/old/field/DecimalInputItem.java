/*
 * Builds a one-line numeric text field seeded from getValue1, with the "ph1" hint and an optional
 * "un" unit label. Edits go through setTextChangeListener, and refreshValue rewrites the text from
 * getValue1.
 */
package com.cyrotor.bagencyold.old.field;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class DecimalInputItem extends FormRow {
	private EditText input;

	public DecimalInputItem(DynamicFormAdapter adapter, DataNode dataRecord) {
		super(adapter, dataRecord);
		buildContent();
	}

	protected void buildContent() {
		input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		input.setTextSize(14);
		input.setGravity(Gravity.CENTER_VERTICAL);
		input.setText(getValue1());
		input.setHint(orInputHint(dataRecord.getRawValue("ph1")));
		input.setSingleLine(true);
		input.setBackgroundResource(R.drawable.my_bg_edittext);
		contentLayout.addView(input, FormRow.weightedWrapParams);
		
		// The unit label is added only when the record has a non-empty "un" value, and it is added
		// after the input.
		if (!dataRecord.isEmpty("un"))
			addTextLabel(dataRecord.getRawValue("un"));
		
		setTextChangeListener(input);
	}

	@Override
	public boolean requestInputFocus() {
		input.requestFocus();
		// Focus moves to the field, but false is still returned to the caller.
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
