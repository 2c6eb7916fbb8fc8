/*
 * Shows one single-line text box with masked password input, bound to the record's first value
 * through setTextChangeListener. refresh reloads the box from getValue1, and getEditText lets
 * callers reach the box directly.
 */
package com.cyrotor.bagency.form;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

/**
 * 单行密码输入框。
 */
public class EditItem extends FormRow {
    private EditText input;

    public EditItem(FormAdapter adapter, DataNode dataRecord) {
        super(adapter, dataRecord);
        afterBuild();
    }

    @Override
    public void refresh() {
        input.setText(getValue1());
    }

    @Override
    public boolean canEdit() {
        input.requestFocus();
        return false;
    }

    protected void afterBuild() {
        input = new EditText(context);
        input.setTextSize(12);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setText(getValue1());
        input.setHint(orDefaultInput(dataRecord.getRawValue("ph1")));
        input.setSingleLine(true);
        input.setHintTextColor(textColors[0]);
        input.setBackgroundResource(R.drawable.mo_my_bg_edittext);
        // The text class and password variation flags combine so the typed characters are masked.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        contentLayout.addView(input, rowParams);

        setTextChangeListener(input);

        // Unlike the numeric rows, a non-empty "pn" adds only the title click listener here, with
        // no arrow icon.
        if (!dataRecord.isEmpty("pn")) {
            setTitleClickListener(input, false);
        }
    }

    @Override
    public void clearFocus() {
        input.clearFocus();
        super.clearFocus();
    }

    public EditText getEditText() {
        return this.input;
    }
}
