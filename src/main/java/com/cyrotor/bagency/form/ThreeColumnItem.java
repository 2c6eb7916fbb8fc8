/*
 * Fills the title with Field1 and the content area with three texts: Value1 on the left, the
 * Field2 label in the middle and Value2 on the right. The outer texts share weightParams and
 * truncate with an ellipsis, while the middle label uses the title layout parameters. refresh
 * updates only the two values, not the labels.
 */
package com.cyrotor.bagency.form;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.cyrotor.cces.data.DataNode;

/**
 * 三列内容区的信息，示例：
 * <p>
 * {Field1}{Value1}{Field2}{Value2}
 * <p>
 * 中间的标签实际上存储在Field2。
 * </p>
 */
public class ThreeColumnItem extends FormRow {
    private TextView leftView;
    private TextView middleView;
    private TextView rightView;

    public ThreeColumnItem(FormAdapter adapter, DataNode dataRecord) {
        super(adapter, dataRecord);
        afterBuild();
    }

    @Override
    public void refresh() {
        leftView.setText(getValue1());
        rightView.setText(getValue2());
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    protected void afterBuild() {
        // 创建控件。
        leftView = new TextView(context);
        leftView.setTextSize(12);
        leftView.setSingleLine(true);
        leftView.setEllipsize(TextUtils.TruncateAt.END);
        contentLayout.addView(leftView, weightParams);

        middleView = new TextView(context);
        middleView.setTextSize(12);
        middleView.setGravity(Gravity.RIGHT);
        // A checked "mf" flag picks the second entry of textColors for the middle label; otherwise
        // the first entry is used.
        middleView.setTextColor(textColors[dataRecord.isChecked("mf") ? 1 : 0]);
        contentLayout.addView(middleView, getTitleLayoutParams());

        rightView = new TextView(context);
        rightView.setTextSize(12);
        rightView.setSingleLine(true);
        rightView.setEllipsize(TextUtils.TruncateAt.END);
        contentLayout.addView(rightView, weightParams);

        titleView.setText(getField1());
        leftView.setText(getValue1());
        middleView.setText(getField2());
        rightView.setText(getValue2());
    }
}
