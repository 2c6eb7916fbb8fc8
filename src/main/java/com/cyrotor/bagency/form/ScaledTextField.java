/*
 * Builds a top-aligned EditText whose height comes from the record instead of a fixed line count,
 * filled from getValue1 and watched through setTextChangeListener. afterBuild runs from the
 * constructor after FormRow's setup, so editText is set before refresh or clearFocus use it.
 */
package com.cyrotor.bagency.form;

import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;

public class ScaledTextField extends FormRow {

	private EditText editText;
	
	public ScaledTextField(FormAdapter host, DataNode record) {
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
		editText.setBackgroundResource(R.drawable.mo_my_bg_edittext);
		// Height is the "fd2" value read as dp, with minRowHeight passed as the fallback to
		// parseIntOrDefault; for example "80" gives dpToPx(80). Width wraps content and weight 1
		// shares the row's width.
		contentLayout.addView(editText, ScreenUtil.LayoutParamsHelper.linearWeighted(LinearLayout.LayoutParams.WRAP_CONTENT, 
			ScreenUtil.dpToPx(NumberUtils.parseIntOrDefault(dataRecord.getRawValue("fd2"), minRowHeight)), 1));
		setTextChangeListener(editText);
		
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
