/*
 * Collects two numbers as a pair of single-line inputs sharing width through weightedParams around
 * a range separator, optionally followed by a unit label from "U". Values come from "V1" and "V2",
 * with hints from "PH1" and "PH2". setValues writes them under the keys in "FD1" and "FD2".
 * requestInputFocus refocuses whichever input lastClickedView names, and clearFocus clears both
 * inputs before the row itself.
 */
package com.cyrotor.cces.mobile.form;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class DoubleEditField extends FormRow {

    private EditText firstEdit;
    private EditText secondEdit;

    public DoubleEditField(FormAdapter controller, DataNode data) {
        super(controller, data);
        buildContent();
    }

    protected void buildContent() {

        firstEdit = new EditText(context);

        // TYPE_CLASS_NUMBER with no signed or decimal flag limits this input to plain digits;
        // EditField instead picks its type through applyNumberInputType.
        firstEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        firstEdit.setTextSize(14);
        firstEdit.setGravity(Gravity.CENTER_VERTICAL);
        firstEdit.setText(dataRecord.getRawValue("V1"));
        firstEdit.setHint(withInputHint(dataRecord.getRawValue("PH1")));
        firstEdit.setSingleLine(true);
        firstEdit.setBackgroundResource(R.drawable.cces_bg_txt_fields);

        contentLayout.addView(firstEdit, weightedParams);

        addRangeSeparator();

        secondEdit = new EditText(context);

        secondEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        secondEdit.setTextSize(14);
        secondEdit.setGravity(Gravity.CENTER_VERTICAL);
        secondEdit.setText(dataRecord.getRawValue("V2"));
        secondEdit.setHint(withInputHint(dataRecord.getRawValue("PH2")));
        secondEdit.setSingleLine(true);
        secondEdit.setBackgroundResource(R.drawable.cces_bg_txt_fields);

        contentLayout.addView(secondEdit, weightedParams);

        // The unit label is added after both inputs, and only when "U" has a value.
        if (!dataRecord.isEmpty("U")) {
            addLabel(dataRecord.getRawValue("U"));
        }

        // Each input gets its own text listener so the first and second values are handled
        // separately.
        setTextChangeListener(firstEdit);
        setTextChangeListener2(secondEdit);
    }

    @Override
    public void refreshView() {
        setRowTitleColor(dataRecord.isChecked("IM"));
        firstEdit.setText(dataRecord.getRawValue("V1"));
        secondEdit.setText(dataRecord.getRawValue("V2"));
    }

    @Override
    public void setValues(DataNode values) {
        values.putValue(dataRecord.getRawValue("FD1"), firstEdit.getText().toString());
        values.putValue(dataRecord.getRawValue("FD2"), secondEdit.getText().toString());
    }

    @Override
    public boolean requestInputFocus() {

        // An input is focused only if it was the last one clicked; otherwise focus is left alone.
        // The method returns false either way.
        if (lastClickedView == firstEdit) {
            firstEdit.requestFocus();
        } else if (lastClickedView == secondEdit) {
            secondEdit.requestFocus();
        }

        return false;
    }

    @Override
    public void clearFocus() {
        firstEdit.clearFocus();
        secondEdit.clearFocus();
        super.clearFocus();
    }
}
