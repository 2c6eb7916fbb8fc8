/*
 * Edits one value in a single-line input filled from "V1", with a hint from "PH1" and an optional
 * unit label from "U" after it. setTextChangeListener watches the input, and setValues writes its
 * text under the key in "FD1". refreshView reloads the text from the record and sets the title
 * color from "IM".
 */
package com.cyrotor.cces.mobile.form;

import android.view.Gravity;
import android.widget.EditText;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class EditField extends FormRow {

    private EditText editView;

    public EditField(FormAdapter controller, DataNode data) {
        super(controller, data);
        buildContent();
    }

    protected void buildContent() {

        editView = new EditText(context);

        // Passes true only when "INegative" is exactly "1"; any other value, or none, passes
        // false.
        applyNumberInputType(editView, "1".equals(dataRecord.getRawValue("INegative")));
        editView.setTextSize(14);
        editView.setGravity(Gravity.CENTER_VERTICAL);
        editView.setText(dataRecord.getRawValue("V1"));
        editView.setHint(withInputHint(dataRecord.getRawValue("PH1")));
        editView.setSingleLine(true);
        editView.setBackgroundResource(R.drawable.cces_bg_txt_fields);

        contentLayout.addView(editView, weightedParams);

        if (!dataRecord.isEmpty("U")) {
            addLabel(dataRecord.getRawValue("U"));
        }

        setTextChangeListener(editView);
    }

    @Override
    public void refreshView() {
        setRowTitleColor(dataRecord.isChecked("IM"));
        editView.setText(dataRecord.getRawValue("V1"));
    }

    @Override
    public void setValues(DataNode values) {
        values.putValue(dataRecord.getRawValue("FD1"), editView.getText().toString());
    }

    @Override
    public boolean requestInputFocus() {
        // Focus always goes to the single input, and the result is false as in the other fields.
        editView.requestFocus();
        return false;
    }

    @Override
    public void clearFocus() {
        editView.clearFocus();
        super.clearFocus();
    }
}
