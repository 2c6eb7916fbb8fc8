/*
 * Shows one single-line numeric box that also accepts a decimal point, bound to the record's first
 * value, with an optional unit label from "un". When "pn" is set, the box also gets the title
 * click listener and the row gets an arrow icon. refresh reloads the box from getValue1.
 */
package com.cyrotor.bagency.form;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

/**
 * 单行数字输入框，可输入小数。
 */
public class InputItem extends FormRow {
    private EditText input;

    public InputItem(FormAdapter adapter, DataNode dataRecord) {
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
        // TYPE_NUMBER_FLAG_DECIMAL on top of the number class lets the keyboard offer a decimal
        // point, so values such as 3.5 can be typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setTextSize(12);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setText(getValue1());
        input.setHint(orDefaultInput(dataRecord.getRawValue("ph1")));
        input.setSingleLine(true);
        input.setBackgroundResource(R.drawable.mo_my_bg_edittext);
        contentLayout.addView(input, weightParams);

        if (!dataRecord.isEmpty("un")) {
            addTextLabel(dataRecord.getRawValue("un"));
        }

        setTextChangeListener(input);

        if (!dataRecord.isEmpty("pn")) {
            setTitleClickListener(input, false);
            // 显示箭头。
            addArrowIcon(contentLayout);
        }
    }

    /**
     * The box drops its focus before the base row clears its own, as the other input rows do.
     */
    @Override
    public void clearFocus() {
        input.clearFocus();
        super.clearFocus();
    }
}
