/*
 * Form row for a date-and-time field: one box shows the record's 'v1' and 'v2' joined by a space,
 * falls back to the 'ph1' hint when empty, and opens the date-time picker through
 * setDateTimeListener.
 */
package com.cyrotor.bagencyold.old.field;

import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class DateTimeItem extends FormRow {

    private TextView textView;

    protected void buildContent() {
        textView = new TextView(context);
        textView.setTextSize(14);
        textView.setHint(orSelectDateTimeHint(dataRecord.getRawValue("ph1")));
        // When both parts are empty the joined text is trimmed to empty, so the hint is shown.
        textView.setText((dataRecord.getValueOrEmpty("v1") + " " + dataRecord.getValueOrEmpty("v2")).trim());
        textView.setBackgroundResource(R.drawable.my_bg_edittext);
        contentLayout.addView(textView, wrapWrapParams);
        setDateTimeListener(textView);
    }

    public DateTimeItem(DynamicFormAdapter adapter, DataNode record) {
        super(adapter, record);
        buildContent();
    }

    @Override
    public void refreshValue() {
        // Uses the same join as buildContent so a redraw looks like the first draw, e.g. 'a' and
        // 'b' show 'a b', while 'a' with no 'v2' shows 'a'.
        textView.setText((dataRecord.getValueOrEmpty("v1") + " " + dataRecord.getValueOrEmpty("v2")).trim());
    }

    @Override
    public boolean requestInputFocus() {
        return false;
    }

}
