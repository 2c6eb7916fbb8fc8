/*
 * Builds a form row whose value is a single-line EditText bound to the record's "v1" field.
 * FormRow's watcher writes every text change back to "v1" and calls host.refreshOnce. The input is
 * masked when "pwd" is "1". When "pn" is set, clicking the row also opens the pull-down picker.
 */
package com.cyrotor.bagencyold.old.field;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class EditTextRow extends FormRow {
    private EditText editText;

    public EditTextRow(DynamicFormAdapter host, DataNode dataRecord) {
        super(host, dataRecord);
        initEditText();
    }

    protected void initEditText() {
        editText = new EditText(context);
        editText.setTextSize(14);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        // The text is filled before setTextChangeListener attaches the watcher, so this first fill
        // neither rewrites "v1" nor calls host.refreshOnce.
        editText.setText(getValue1());
        editText.setHint(orInputHint(dataRecord.getRawValue("ph1")));
        editText.setSingleLine(true);
        editText.setBackgroundResource(R.drawable.my_bg_edittext);
        if ("1".equals(dataRecord.getRawValue("pwd")))
            editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        contentLayout.addView(editText, weightParams);
        setTextChangeListener(editText);
        // A non-empty "pn" makes the whole content area clickable: setTextClickListener puts the
        // listener on contentLayout, not on the EditText.
        if(!dataRecord.isEmpty("pn")) {
            setTextClickListener(editText,false);
        }
    }

    @Override
    public void refreshValue() {
        // setText fires the watcher added in setTextChangeListener, so this rewrites "v1"
        // with its own value and calls host.refreshOnce.
        editText.setText(getValue1());
    }

    @Override
    public boolean requestInputFocus() {
        editText.requestFocus();
        // This always reports false, whether or not the EditText actually took focus.
        return false;
    }
    @Override
    public void clearFocus() {
        editText.clearFocus();
        super.clearFocus();
    }

    public EditText getEditText() {
        return editText;
    }
}
