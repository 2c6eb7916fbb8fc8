/*
 * Builds a clickable form row: a thin scarlet vertical bar, then the record's "dn" text as a
 * single-line label, then an arrow icon when Field1 is non-empty. Unlike the add-image row, the
 * click listener goes on the whole row rather than on the icon, and it asks the host to refresh
 * the list field for this record. refresh does nothing and canEdit returns false.
 */
package com.cyrotor.bagency.form;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;

/**
 * 能够响应点击的行。
 */
public class ClickableRowItem extends FormRow {
    public ClickableRowItem(FormAdapter adapter, DataNode dataRecord) {
        super(adapter, dataRecord, true);
        afterBuild();
    }

    private TextView label;

    private ImageView arrowView;

    private View divider;

    /**
     * Width and height come from the dp_4 and dp_20 dimension resources, and this one static
     * instance is shared by every row's divider.
     */
    private static LinearLayout.LayoutParams dividerParams2 = ScreenUtil.LayoutParamsHelper.linearParams(ScreenUtil.getDimensionPx(R.dimen.dp_4), ScreenUtil.getDimensionPx(R.dimen.dp_20));

    private void afterBuild() {
        contentLayout.removeAllViews();
        // 分隔竖排
        divider = new View(context);
        divider.setBackgroundColor(ColorPalette.SCARLET);
        contentLayout.addView(divider, dividerParams2);
        // 文字
        label = new TextView(context);
        label.setText(dataRecord.getRawValue("dn"));
        label.setTextSize(16);
        label.setTextColor(rowBackground);
        label.setSingleLine(true);
        label.setPadding(spacing, spacing, spacing, spacing);
        contentLayout.addView(label, weightParams);
        // 内容区左侧
        contentLayout.setPadding(horizontalPadding, 0, 0, 0);

        // 右侧箭头
        if(!CommonUtils.isEmptyString(getField1())) {
            setImageType(R.drawable.arrow_to);
        }
    }

    /**
     * 在单元格最右端显示特定标识。
     *
     * @param tag 标识，可以是以下任意一个：
     *            <ul>
     *            <li>R.drawable.arrow_to</li>
     *            <li>R.drawable.btn_add_for_model</li>
     *            </ul>
     */
    private void setImageType(int tag) {

        // The listener installed below is set on the row view itself, so touching anywhere in the
        // row triggers it. Only rows with a Field1 value ever reach this method and get a
        // listener.
        arrowView = new ImageView(context);
        arrowView.setImageResource(tag);
        arrowView.setPadding(spacing, spacing, spacing, spacing);
        contentLayout.addView(arrowView, matchWrapParams);

        // 向视图添加点击事件
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 点击事件。
                host.refreshListField(dataRecord);
            }
        });
    }

    @Override
    public void refresh() {

    }

    @Override
    public boolean canEdit() {
        return false;
    }

}
