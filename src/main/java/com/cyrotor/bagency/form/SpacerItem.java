/*
 * Turns a row into an empty band whose height is set by Value1 in dp.
 */
package com.cyrotor.bagency.form;

import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.ScreenUtil;

/**
 * 单元格间隔区。
 */
public class SpacerItem extends FormRow {
    public SpacerItem(FormAdapter adapter, DataNode dataRecord) {
        super(adapter, dataRecord, true);
        afterBuild();
    }

    private void afterBuild() {
        contentLayout.removeAllViews();
        int heightDp = com.cyrotor.cces.util.NumberUtils.parseIntOrZero(getValue1());
        // A Value1 of "8" gives dpToPx(8), while a value that parses to 0 falls back to lineWidth
        // pixels.
        int heightPx = heightDp == 0 ? lineWidth : ScreenUtil.dpToPx(heightDp);
        contentLayout.setPadding(0, heightPx, 0,0);
        // A zero minimum height lets the top padding alone set the band's height.
        contentLayout.setMinimumHeight(0);
        contentLayout.setBackgroundColor(textAppearance);
    }

    @Override
    public void refresh() {

    }

    @Override
    public boolean canEdit() {
        return false;
    }
}
