/*
 * Read-only row that shows getValue2 when it is non-empty and otherwise getValue1, plus an
 * optional "un" unit label. refreshValue re-applies the same choice.
 */
package com.cyrotor.bagencyold.old.field;

import android.widget.TextView;

import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DataUtils;

public class ValueTextItem extends FormRow {
	private TextView valueView;

	public ValueTextItem(DynamicFormAdapter adapter, DataNode dataRecord) {
		super(adapter, dataRecord);
		buildContent();
	}

	private String getShowValue() {
		// Example: a value2 of "" and a value1 of "12" shows "12", while a value2 of "Twelve"
		// shows "Twelve" whatever value1 is.
		return DataUtils.isEmpty(this.getValue2()) ? this.getValue1()
				: this.getValue2();
	}

	protected void buildContent() {
		valueView = new TextView(context);
		valueView.setTextSize(14);
		valueView.setText(getShowValue());
		contentLayout.addView(valueView, FormRow.weightParams);

		if (!dataRecord.isEmpty("un"))
			addTextLabel(dataRecord.getRawValue("un"));
	}

	@Override
	public boolean requestInputFocus() {
		return false;
	}

	@Override
	public void refreshValue() {
		valueView.setText(getShowValue());
	}
}
