/*
 * Inserts a spacer band between form rows. After clearing any views the FormRow base added, it
 * adds one plain View with a gray fill.
 */
package com.cyrotor.bagency.cell;

import android.graphics.Color;
import android.view.View;

import com.cyrotor.bagency.form.FormAdapter;
import com.cyrotor.bagency.form.FormRow;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.ScreenUtil;

public class SpaceDividerItem extends FormRow {

    public SpaceDividerItem(FormAdapter adapter, DataNode data) {
        super(adapter, data);
        this.removeAllViews();
        afterBuild();
    }

    private void afterBuild() {
        View view = new View(context);
        view.setBackgroundColor(Color.parseColor("#f2f2f2"));
        // The -1 argument equals ViewGroup.LayoutParams.MATCH_PARENT, and the 8dp height is
        // converted to pixels for the current screen density.
        addView(view, ScreenUtil.LayoutParamsHelper.linearParams(-1, ScreenUtil.dpToPx(8)));
    }

    // =========重载事件================
    @Override
    public void refresh() {

    }

    @Override
    public boolean canEdit () {
        return false;
    }
}
