/*
 * Form row with a four-line text box after the title. The base watcher copies each edit into V1,
 * and setValues writes the current text into the caller's node under the FD1 key.
 */
package com.cyrotor.cces.mobile.form;

import android.view.Gravity;
import android.widget.EditText;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

/**
 * 多行文字控件
 *
 */
public class MultiLineTextRow extends FormRow{

    private EditText editText;

    public MultiLineTextRow(FormAdapter controller, DataNode data) {
        super(controller, data);
        // Runs after the base constructor has built contentLayout, so the box is placed after the
        // title.
        addMultiLineInput();
    }

    protected void addMultiLineInput() {
        editText = new EditText(context);
        editText.setTextSize(14);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        editText.setText(dataRecord.getRawValue("V1"));
        editText.setHint(withInputHint(dataRecord.getRawValue("PH1")));
        editText.setLines(4);
        editText.setBackgroundResource(R.drawable.cces_bg_txt_fields);
        contentLayout.addView(editText, matchWrapParams);
        setTextChangeListener(editText);
    }

    @Override
    public void refreshView() {
        setRowTitleColor(dataRecord.isChecked("IM"));
        // This setText also fires the watcher, which writes V1 back and dispatches the row.
        editText.setText(dataRecord.getRawValue("V1"));
    }

    @Override
    public boolean requestInputFocus() {
        editText.requestFocus();
        // Focus is requested, but the method always returns false.
        return false;
    }

    @Override
    public void clearFocus() {
        editText.clearFocus();
        super.clearFocus();
    }

    @Override
    public void setValues(DataNode params) {
        params.putValue(dataRecord.getRawValue("FD1"), editText.getText().toString());
    }
}
