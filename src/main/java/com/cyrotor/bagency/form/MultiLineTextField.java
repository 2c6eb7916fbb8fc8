/*
 * Builds a four-line, top-aligned EditText inside the row's content layout, filled from getValue1
 * and reported back through setTextChangeListener. The constructor runs afterBuild right after the
 * FormRow setup, so editText exists before refresh, canEdit or clearFocus touch it.
 */
package com.cyrotor.bagency.form;

import android.view.Gravity;
import android.widget.EditText;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class MultiLineTextField extends FormRow {

	private EditText editText;
	
	public MultiLineTextField(FormAdapter host, DataNode record) {
		super(host, record);
		afterBuild();
	}

	@Override
	public void refresh() {
		editText.setText(getValue1());
	}

	@Override
	public boolean canEdit() {
		editText.requestFocus();
		return  false;
	}

	protected void afterBuild() {
		editText = new EditText(context);
		editText.setTextSize(12);
		editText.setGravity(Gravity.TOP);
		editText.setText(getValue1());
		editText.setHintTextColor(textColors[0]);
		editText.setHint(orDefaultInput(dataRecord.getRawValue("ph1")));
		editText.setLines(4);
		editText.setBackgroundResource(R.drawable.mo_my_bg_edittext);
		contentLayout.addView(editText, weightParams);
		setTextChangeListener(editText);
		
		// Only rows with a non-empty "pn" value get the title click handler and an arrow icon.
		if (!dataRecord.isEmpty("pn")) {
			setTitleClickListener(editText, false);
			addArrowIcon(contentLayout);
		}
	}

	@Override
	public void clearFocus() {
		editText.clearFocus();
		super.clearFocus();
	}
}
