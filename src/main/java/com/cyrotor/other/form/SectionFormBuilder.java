/*
 * Groups form rows into titled sections instead of one table. The constructor's createTable call
 * does nothing here; each addTitledSection inflates a header, sets its title and opens a new table
 * that receives all later rows, so it must be called before any row is added.
 */
package com.cyrotor.other.form;

import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseFragment;

public class SectionFormBuilder extends ItemFormBuilder {
    public SectionFormBuilder(BaseFragment host, LinearLayout container) {
        super(host, container);
    }

    @Override
    public void createTable() {
    }

    public void addTitledSection(String headerText, String subText) {
        LinearLayout newSection = (LinearLayout) inflater.inflate(R.layout.nh__row_item, null);
        TextView tv = (TextView) newSection.findViewById(R.id.row_title);
        tv.setText(headerText);
        table = new TableLayout(context);
        table.setColumnShrinkable(1, true);
        newSection.addView(table);
        container.addView(newSection);
    }
}
