/*
 * Renders a header-style row: the record's "dn" text as a single-line label on the hint
 * background, plus an add icon only when getField1 is non-empty. Tapping the icon passes the
 * record to host.onContactSelected. The row holds no editable value, so refreshValue does nothing.
 */
package com.cyrotor.bagencyold.old.field;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DataUtils;

public class LabelAddItem extends FormRow {
	private TextView label;
	private ImageView addButton;
	
	public LabelAddItem(DynamicFormAdapter adapter, DataNode dataRecord) {
		super(adapter, dataRecord, true);
		buildContent();
	}
	
	private void buildContent(){
		// Clears whatever the base constructor placed in contentLayout, so the label becomes the
		// first child.
		contentLayout.removeAllViews();
		label = new TextView(context);
		label.setText(dataRecord.getRawValue("dn"));
		label.setTextSize(16);
		label.setTextColor(hintTextColor);
		label.setSingleLine(true);
		label.setPadding(smallSpacing, smallSpacing, smallSpacing, smallSpacing);
		contentLayout.addView(label,weightedWrapParams);
		
		contentLayout.setBackgroundColor(hintColor);
		// Only the left side gets padding; top, right and bottom are set to zero.
		contentLayout.setPadding(horizontalPadding, 0, 0, 0);
		
		if (!DataUtils.isEmpty(getField1())) {
			setImageType(R.drawable.b_btn_add_for_model);
		}
	}
	
	/**
	 * Creates the add icon with equal padding on all sides and wires its click to
	 * host.onContactSelected for this record. It runs at most once, from buildContent.
	 */
	private void setImageType(int resId){
		addButton = new ImageView(context);
		addButton.setImageResource(resId);
		addButton.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding);
		contentLayout.addView(addButton,wrapParams);
		
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				host.onContactSelected(dataRecord);
			}
		});
	}
	
	@Override
	public void refreshValue() {
	}

	@Override
	public boolean requestInputFocus() {
		return false;
	}
}
