/*
 * Shows the record's getValue2 text in a tappable row with a "ph1" select hint. It saves that
 * value to the host as soon as the row is built and passes taps to setTextPopupListener with true,
 * where SelectTextItem passes false.
 */
package com.cyrotor.bagencyold.old.field;

import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class ExpandableTextItem extends FormRow {
	private TextView textView;

	public ExpandableTextItem(DynamicFormAdapter adapter, DataNode dataRecord) {
		super(adapter,dataRecord);
		buildContent();
	}
	
	protected void buildContent(){
		textView = new TextView(context);
		textView.setTextSize(14);
		textView.setText(getValue2());
		textView.setHint(orSelectHint(dataRecord.getRawValue("ph1")));
		textView.setBackgroundResource(R.drawable.bg_model_item_pref_more);
		
		contentLayout.addView(textView,fullWidthParams);
		
		// Saving during construction pushes the current display value to the host before any user
		// action.
		host.saveValue(dataRecord, getValue2());
		setTextPopupListener(textView, true);
	}

	@Override
	public boolean requestInputFocus() {
		return false;
	}

	@Override
	public void refreshValue() {
		textView.setText(getValue2());
	}
}
