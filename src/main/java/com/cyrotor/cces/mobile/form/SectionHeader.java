/*
 * Draws a section title bar from the record's "T" text on a light gray background, with an
 * optional action icon after the title. The icon exists only when "AT" is non-empty. Tapping it
 * looks that name up through controller.findRowByName and passes both nodes to
 * controller.openDetail, or shows a toast when the lookup returns null. The header holds no value,
 * so setValues and refreshView do nothing.
 */
package com.cyrotor.cces.mobile.form;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.ViewUtils;

public class SectionHeader extends FormRow {

    private ImageView actionIcon;
    private TextView sectionTitleView;

    protected static int smallPadding = ViewUtils.dpToPx(2.0F);
    protected static int titlePadding = ViewUtils.dpToPx(12.0F);

    public SectionHeader(FormAdapter controller, DataNode data) {
        super(controller, data, true);
        buildContent();
    }

    private void buildContent() {

        contentLayout.removeAllViews();

        sectionTitleView = new TextView(context);

        sectionTitleView.setText(dataRecord.getRawValue("T"));
        sectionTitleView.setTextSize(18);
        sectionTitleView.setTextColor(blackColor);
        sectionTitleView.setSingleLine(true);
        sectionTitleView.setPadding(0, titlePadding, 0, 0);

        contentLayout.addView(sectionTitleView, weightedParams);

        // Without an "AT" value no icon is created, and actionIcon stays null.
        if (!TextUtils.isEmpty(dataRecord.getRawValue("AT"))) {

            actionIcon = new ImageView(context);

            actionIcon.setPadding(hPadding, hPadding, hPadding, hPadding);

            contentLayout.addView(actionIcon, wrapMatchParams);

            actionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lookup runs at click time, so the row opened is whatever matches the
                    // name when tapped.
                    openDetail(controller.findRowByName(dataRecord.getRawValue("AT")));
                }
            });

            // An "OPP" of exactly "Delete" shows the delete icon; any other value, or none, shows
            // the add icon.
            if ("Delete".equals(dataRecord.getRawValue("OPP"))) {
                actionIcon.setImageResource(R.drawable.ic_inner_btn_del);
            } else {
                actionIcon.setImageResource(R.drawable.ic_inner_btn_zhuanjie_add);
            }

        }

        contentLayout.setBackgroundColor(lightGrayColor);
        contentLayout.setPadding(hPadding, 0, 0, 0);

    }

    @Override
    public void setValues(DataNode values) {
        // 不需要
    }

    @Override
    public void refreshView() {
        // 不需要
    }

    public void openDetail(DataNode detail) {

        if (detail == null) {
            DialogUtils.showToast(context, "数据错误，请及时与开发者联系！");
        } else {
            controller.openDetail(dataRecord, detail, 0);
        }

    }

    @Override
    public boolean requestInputFocus() {
        return false;
    }
}
