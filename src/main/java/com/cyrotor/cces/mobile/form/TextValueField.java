/*
 * Shows one read-only value, either the raw "V1" or, after setFormatted(true), the text
 * FormAdapter.getDisplayValue builds from the record. getShowValue chooses between the two, and
 * buildContent, setFormatted and refreshView all set the text through it.
 */
package com.cyrotor.cces.mobile.form;

import android.widget.TextView;

import com.cyrotor.cces.data.DataNode;

public class TextValueField extends FormRow {

    private TextView valueView;

    /**
     * This is false until setFormatted is called, so buildContent first shows the raw value.
     */
    private boolean formatted;

    public TextValueField(FormAdapter controller, DataNode data) {
        super(controller, data);
        buildContent();
    }

    private String getShowValue() {
        final String string;
        if (formatted) {
            string = FormAdapter.getDisplayValue(dataRecord);
        } else {
            string = dataRecord.getRawValue("V1");
        }
        return string;
    }

    /**
     * Returns this so the call can be chained after construction; it re-sets the text because
     * buildContent has already shown the unformatted value.
     */
    public TextValueField setFormatted(boolean formatted) {
        this.formatted = formatted;
        valueView.setText(getShowValue());
        return this;
    }

    protected void buildContent() {

        valueView = new TextView(context);

        valueView.setTextSize(14);
        valueView.setText(getShowValue());

        contentLayout.addView(valueView, matchWrapParams);

    }

    @Override
    public void refreshView() {
        setRowTitleColor(dataRecord.isChecked("IM"));
        valueView.setText(getShowValue());
    }

    @Override
    public void setValues(DataNode values) {
        // The view's text is what gets stored, so a formatted row writes the formatted text rather
        // than "V1".
        values.putValue(dataRecord.getRawValue("FD1"), valueView.getText().toString());
    }

    @Override
    public boolean requestInputFocus() {
        return false;
    }
}
