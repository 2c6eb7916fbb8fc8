/*
 * Shows the record's V2 in an arrow-styled text view opened by FormRow's select listener with
 * false as its flag, registers V2 with the controller when built, and on setValues writes the
 * shown text under the key named by FD1.
 */
package com.cyrotor.cces.mobile.form;

import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class SelectTextField extends FormRow {
	
	private TextView valueView;

	public SelectTextField(FormAdapter controller, DataNode record) {
		super(controller, record);
		buildContent();
	}
	
	protected void buildContent() {
		valueView = new TextView(context);
		valueView.setTextSize(14);
		valueView.setText(dataRecord.getValue("V2"));
		valueView.setHint(withSelectHint(dataRecord.getValue("PH1")));
		valueView.setBackgroundResource(R.drawable.bg_arrow);
		contentLayout.addView(valueView, matchWrapParams);
		// The current V2 is registered with the controller before any selection is made.
		controller.putFieldValue(dataRecord, dataRecord.getValue("V2"));
		setSelectClickListener(valueView, false);
	}
	
	@Override
	public void setValues(DataNode target) {
		target.putValue(dataRecord.getValue("FD1"), valueView.getText().toString());
	}

	@Override
	public boolean requestInputFocus() {
		return false;
	}

	@Override
	public void refreshView() {
		setRowTitleColor(dataRecord.isChecked("IM"));
		valueView.setText(dataRecord.getValue("V2"));
	}

}
