/*
 * Builds a single-line EditText that shows and refreshes from getValue2 rather than getValue1 and
 * reports edits through setTextChangeListenerForOperation. afterBuild runs from the constructor
 * after FormRow's setup and picks the keyboard type from the record before adding the field;
 * getEditText exposes the widget to callers.
 */
package com.cyrotor.bagency.form;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class OperationTextField extends FormRow {

	private EditText editText;
	
	public OperationTextField(FormAdapter host, DataNode record) {
		super(host, record);
		afterBuild();
	}

	@Override
	public void refresh() {
		editText.setText(getValue2());
	}

	@Override
	public boolean canEdit() {
		editText.requestFocus();
		return  false;
	}

	protected void afterBuild() {
		editText = new EditText(context);
		editText.setTextSize(12);
		editText.setGravity(Gravity.CENTER_VERTICAL);
		editText.setText(getValue2());
		editText.setHint(orDefaultInput(dataRecord.getRawValue("ph1")));
		editText.setSingleLine(true);
		editText.setBackgroundResource(R.drawable.mo_my_bg_edittext);
		// A "pwd" value of exactly "1" masks the input; a missing value fails the equals check and
		// falls to the else branch, where a "dn" containing either phrase switches to a phone
		// keypad.
		if ("1".equals(dataRecord.getRawValue("pwd"))) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			String nameField = dataRecord.getValueOrEmpty("dn");
			if (nameField.indexOf("电话") >= 0 || nameField.indexOf("联系方式") >= 0) {
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
			}
		}

		contentLayout.addView(editText, weightParams);
		setTextChangeListenerForOperation(editText);
		
		// When "oi" is set, an image is added after the field in place of the arrow icon the other
		// text rows use.
		if (!dataRecord.isEmpty("oi")) {
			addImageView(contentLayout, dataRecord.getRawValue("oi"));
		}
	}

	@Override
	public void clearFocus() {
		editText.clearFocus();
		super.clearFocus();
	}
	
	public EditText getEditText()
	{
		return editText;
	}
}
