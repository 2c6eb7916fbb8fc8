/*
 * Shows the record's display text V2 in an arrow-styled text view wired to FormRow's multi-select
 * picker, and on setValues writes the view's text into the target under the key named by FD1.
 */
package com.cyrotor.cces.mobile.form;

import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class MultiSelectTextField extends FormRow {
	
	private TextView valueView;

	public MultiSelectTextField(FormAdapter controller, DataNode record) {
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
		setSelectMultiClickListener(valueView);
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
		// Re-reads the required flag IM and V2 from the record, so changes made to the record
		// elsewhere reach the view.
		setRowTitleColor(dataRecord.isChecked("IM"));
		valueView.setText(dataRecord.getValue("V2"));
	}

}
