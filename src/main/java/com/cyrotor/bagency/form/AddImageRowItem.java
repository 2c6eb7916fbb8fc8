/*
 * Builds a form row that shows the record's "dn" text as a single-line label and, when Field1 is
 * non-empty, an add icon on the right. Tapping the icon asks the host to refresh the list field
 * for this record. The constructor passes true to the base constructor and then runs afterBuild,
 * which replaces the content area's children. refresh does nothing and canEdit always returns
 * false, so the row reacts only through the icon.
 */
package com.cyrotor.bagency.form;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.CommonUtils;

/**
 * 带添加按钮的行，点击按钮时响应。
 */
public class AddImageRowItem extends FormRow {
    public AddImageRowItem(FormAdapter adapter, DataNode dataRecord) {
        super(adapter, dataRecord, true);
        afterBuild();
    }

    private TextView label;

    private ImageView addImageView;

    private void afterBuild() {
        // Clears whatever the base constructor placed in the content area, so the label and the
        // optional icon are the only children, with the label first.
        contentLayout.removeAllViews();
        // 文字
        label = new TextView(context);
        label.setText(dataRecord.getRawValue("dn"));
        label.setTextSize(16);
        label.setTextColor(rowBackground);
        label.setSingleLine(true);
        label.setPadding(spacing, spacing, spacing, spacing);
        contentLayout.addView(label, weightParams);
        // 容器背景
        contentLayout.setBackgroundColor(textAppearance);
        // 内容区左侧
        contentLayout.setPadding(horizontalPadding, 0, 0, 0);

        // 右侧添加按钮
        if(!CommonUtils.isEmptyString(getField1())) {
            // Without a Field1 value no icon is added, so the row then has no click handler at
            // all.
            setImageType(R.drawable.btn_add_for_model);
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

        addImageView = new ImageView(context);
        addImageView.setImageResource(tag);
        addImageView.setPadding(spacing, spacing, spacing, spacing);
        contentLayout.addView(addImageView, matchWrapParams);

        // 向视图添加点击事件
        addImageView.setOnClickListener(new View.OnClickListener() {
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
