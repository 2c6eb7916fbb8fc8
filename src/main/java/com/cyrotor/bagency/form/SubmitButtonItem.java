/*
 * Builds a full-width button labelled with the record's "dn" text; a tap hands the record to the
 * host through onRecordAttached. refresh does nothing and canEdit returns false.
 */
package com.cyrotor.bagency.form;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.ScreenUtil;

/**
 * 按钮行。
 */
public class SubmitButtonItem extends FormRow {
    private TextView button;

    public SubmitButtonItem(FormAdapter adapter, DataNode dataRecord) {
        super(adapter, dataRecord);
        afterBuild();
    }

    @Override
    public void refresh() {

    }

    @Override
    public boolean canEdit() {
        return false;
    }

    /**
     * The button is 36 dp tall and as wide as the content area. The shared static instance gets
     * margins of twice the spacing on each side once, when the class loads, which needs spacing to
     * be a static field of the base class.
     */
    protected static final LinearLayout.LayoutParams buttonParams = ScreenUtil.LayoutParamsHelper.linearParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dpToPx(36));

    static {
        buttonParams.leftMargin = spacing + spacing;
        buttonParams.rightMargin = spacing + spacing;
    }

    protected void afterBuild() {
        contentLayout.removeAllViews();
        contentLayout.setBackgroundColor(textAppearance);
        // Padding is cleared so the button's own margins alone set its inset.
        contentLayout.setPadding(0,0,0,0);
        button = new TextView(context);
        button.setTextSize(16);
        button.setText(dataRecord.getRawValue("dn"));
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.bg_btn_default);
        button.setTextColor(Color.WHITE);
        contentLayout.addView(button, buttonParams);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onRecordAttached(dataRecord);
            }
        });
    }
}
