/*
 * Draws a horizontal rule between form rows. After clearing any views the FormRow base added, it
 * adds one plain View with a light gray fill, sized by the inherited dividerParams.
 */
package com.cyrotor.bagency.cell;

import android.graphics.Color;
import android.view.View;

import com.cyrotor.bagency.form.FormAdapter;
import com.cyrotor.bagency.form.FormRow;
import com.cyrotor.cces.data.DataNode;

public class LineDividerItem extends FormRow {

    public LineDividerItem(FormAdapter adapter, DataNode data) {
        super(adapter, data);
        this.removeAllViews();
        afterBuild();
    }

    private void afterBuild() {
        View view = new View(context);
        view.setBackgroundColor(Color.parseColor("#e4e4e4"));
        addView(view, dividerParams);
    }

    // =========重载事件================
    @Override
    public void refresh() {

    }

    @Override
    public boolean canEdit() {
        return false;
    }
}
