/*
 * Shows two numeric text boxes side by side for the record's first and second values, with an
 * optional unit label after them. Each box gets its own text-change listener from the base row:
 * setTextChangeListener for the first and setTextChangeListener2 for the second. refresh reloads
 * both boxes from getValue1 and getValue2.
 */
package com.cyrotor.bagency.form;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

/**
 * 两个数字输入框。
 */
public class DualInputItem extends FormRow {
    private EditText firstInput;
    private EditText secondInput;

    public DualInputItem(FormAdapter adapter, DataNode dataRecord) {
        super(adapter, dataRecord);
        afterBuild();
    }

    @Override
    public void refresh() {
        firstInput.setText(getValue1());
        secondInput.setText(getValue2());
    }

    @Override
    public boolean canEdit() {
        // pickedView names the view that was touched, so only the matching box gets focus; the
        // method returns false in every case.
        if (pickedView == firstInput)
            firstInput.requestFocus();
        else if (pickedView == secondInput)
            secondInput.requestFocus();
        return false;
    }

    protected void afterBuild() {
        firstInput = new EditText(context);
        firstInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        firstInput.setTextSize(12);
        firstInput.setGravity(Gravity.CENTER_VERTICAL);
        firstInput.setText(getValue1());
        firstInput.setHint(orDefaultInput(dataRecord.getRawValue("ph1")));
        firstInput.setSingleLine(true);
        firstInput.setBackgroundResource(R.drawable.mo_my_bg_edittext);
        contentLayout.addView(firstInput, weightParams);

        // The separator is added between the boxes, so contentLayout holds the first box, the
        // separator, the second box, then the optional unit label, in that order.
        addSeparatorLabel();

        secondInput = new EditText(context);

        secondInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        secondInput.setTextSize(12);
        secondInput.setGravity(Gravity.CENTER_VERTICAL);
        secondInput.setText(getValue2());
        secondInput.setHint(orDefaultInput(dataRecord.getRawValue("ph2")));
        secondInput.setSingleLine(true);
        secondInput.setBackgroundResource(R.drawable.mo_my_bg_edittext);
        contentLayout.addView(secondInput, weightParams);

        if (!dataRecord.isEmpty("un")) {
            addTextLabel(dataRecord.getRawValue("un"));
        }

        setTextChangeListener(firstInput);
        setTextChangeListener2(secondInput);

        // With a non-empty "pn", only the first box gets the title click listener, and the row
        // shows an arrow icon.
        if (!dataRecord.isEmpty("pn")) {
            setTitleClickListener(firstInput, false);
            addArrowIcon(contentLayout);
        }
    }

    @Override
    public void clearFocus() {
        firstInput.clearFocus();
        secondInput.clearFocus();
        super.clearFocus();
    }
}
