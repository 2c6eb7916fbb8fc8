/*
 * Renders the rows of a linked node as a bordered grid with a leading checkbox per row, and tracks
 * which rows are ticked. The constructor swaps the given record for the node that
 * controller.findRowByName returns for its "AT" value. buildContent reads that node's "ROWS"
 * children, treating row 0 as the header and the rest as data rows. Tick state lives on each row
 * node as "__Checked" ("1" or "0"); checkListener writes it and getSelectList reads it. removeRows
 * and refreshView both go back through buildContent, which clears and redraws the whole grid.
 */
package com.cyrotor.cces.mobile.form;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.view.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class CheckableTable extends FormRow {

    /**
     * This is the node found through "AT", not the record passed in. When no row matches it is
     * null, buildContent draws nothing, and getSelectList returns an empty list.
     */
    protected DataNode data;
    /**
     * Rebuilt on each buildContent. Its child i is the TableRow for row node i, which
     * checkListener relies on when it ticks boxes by index.
     */
    protected TableLayout table;

    public static final int textColor = Color.parseColor("#6e6e6e");
    public static final int headerColor = Color.parseColor("#d7e6f9");
    public static final int cellColor = Color.parseColor("#ffffff");
    public static final int borderColor = Color.parseColor("#d4d4d4");

    /**
     * Grid lines are the table's gray background showing through gaps of this width. The table
     * pads left and top by it, and each cell has right and bottom margins of it, so with 1dp every
     * cell edge shows exactly one 1dp line.
     */
    public static int borderWidth = ViewUtils.dpToPx(1.0F);
    public static int scrollPadding = ViewUtils.dpToPx(2.0F);
    public static int cellPadding = ViewUtils.dpToPx(4.0F);
    /**
     * Cells keep their text on one line, so a value longer than this cap is cut off instead of
     * widening its column.
     */
    public static int maxCellWidth = ViewUtils.getMaxTextWidth();

    /**
     * Size of "ROWS" at the last build that found rows; refreshView compares against it.
     */
    protected int rowCount;

    public CheckableTable(FormAdapter controller, DataNode data) {
        super(controller, data, false);
        this.data = this.controller.findRowByName(data.getRawValue("AT"));
        setMinimumHeight(0);
        buildContent();
    }

    protected void buildContent() {

        // Clearing first makes a rebuild replace the old grid rather than stack a second one under
        // it.
        contentLayout.removeAllViews();

        if (data == null) return;

        List<DataNode> rows = data.getChildren("ROWS");
        if (rows == null || rows.size() <= 0) return;

        this.rowCount = rows.size();

        table = new TableLayout(context);
        table.setPadding(borderWidth, borderWidth, 0, 0);
        table.setBackgroundColor(borderColor);

        // One params object is shared by every cell. MATCH_PARENT height stretches each cell to
        // its row's height, so backgrounds meet the grid lines.
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, borderWidth, borderWidth);
        // Visibility is decided once from the header cells. A header cell flagged "IH" hides the
        // column at that index in every row, so header flags [no, yes, no] show columns 0 and 2
        // throughout.
        List<DataNode> columns = rows.get(0).getChildren("Obj");
        boolean[] hiddenColumns = new boolean[columns.size()];

        for (int i = 0, columnSize = columns.size(); i < columnSize; i++) {

            DataNode row = columns.get(i);

            if (row.isChecked("IH")) {
                hiddenColumns[i] = true;
            } else {
                hiddenColumns[i] = false;
            }
        }

        TableRow tableRow;

        // Each row gets a checkbox tagged with its row index before its first cell. It is added at
        // j == 0, ahead of the hidden check, so it appears even when column 0 is hidden.
        for (int i = 0, rowsSize = rows.size(); i < rowsSize; i++) {

            tableRow = new TableRow(context);
            columns = rows.get(i).getChildren("Obj");

            if (i == 0) {

                int backgroundColor = headerColor;

                for (int j = 0, columnSize = columns.size(); j < columnSize; j++) {

                    if (j == 0) {

                        CheckBox checkBox = new CheckBox(context);

                        checkBox.setChecked(rows.get(i).isChecked("__Checked"));
                        checkBox.setTag(i);
                        checkBox.setBackgroundColor(backgroundColor);
                        checkBox.setOnClickListener(checkListener);
                        tableRow.addView(checkBox, params);

                    }

                    if (hiddenColumns[j]) continue;

                    DataNode row = columns.get(j);

                    TextView txtV = new TextView(context);

                    txtV.setMaxWidth(maxCellWidth);
                    txtV.setSingleLine(true);
                    txtV.setText(row.getRawValue("T"));
                    txtV.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                    txtV.setTextSize(14);
                    txtV.setTextColor(textColor);
                    txtV.setBackgroundColor(backgroundColor);

                    tableRow.addView(txtV, params);
                }

            } else {

                final int backgroundColor = cellColor;

                for (int j = 0, columnSize = columns.size(); j < columnSize; j++) {

                    if (j == 0) {

                        CheckBox checkBox = new CheckBox(context);

                        checkBox.setBackgroundColor(backgroundColor);
                        checkBox.setTag(i);
                        checkBox.setOnClickListener(checkListener);
                        checkBox.setChecked(rows.get(i).isChecked("__Checked"));
                        tableRow.addView(checkBox, params);

                    }

                    if (hiddenColumns[j]) continue;

                    DataNode row = columns.get(j);

                    TextView txtV = new TextView(context);

                    txtV.setMaxWidth(maxCellWidth);
                    txtV.setSingleLine(true);
                    txtV.setText(FormAdapter.getDisplayValue(row));
                    txtV.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                    txtV.setTextSize(14);
                    txtV.setTextColor(textColor);
                    txtV.setBackgroundColor(backgroundColor);

                    tableRow.addView(txtV, params);
                }
            }

            table.addView(tableRow);
        }

        // With only a header, a blank row is appended: one empty cell in the checkbox slot plus
        // one per visible column. columns still holds row 0's cells here, since the loop ended on
        // it. The header click ignores this case, so nothing reads the blank row.
        if (rows.size() == 1) {
            tableRow = new TableRow(context);
            final int backgroundColor = cellColor;

            for (int j = 0, columnSize = columns.size(); j < columnSize; j++) {

                if (j == 0) {

                    TextView txtV = new TextView(context);

                    txtV.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                    txtV.setTextSize(14);
                    txtV.setTextColor(textColor);
                    txtV.setBackgroundColor(backgroundColor);

                    tableRow.addView(txtV, params);
                }

                if (hiddenColumns[j]) continue;

                final TextView txtV = new TextView(context);

                txtV.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                txtV.setTextSize(14);
                txtV.setTextColor(textColor);
                txtV.setBackgroundColor(backgroundColor);

                tableRow.addView(txtV, params);
            }

            table.addView(tableRow);
        }

        // Wrapping the padded table in a HorizontalScrollView lets grids wider than the screen
        // scroll sideways.
        HorizontalScrollView hsv = new HorizontalScrollView(context);
        LinearLayout layout2 = new LinearLayout(context);
        layout2.addView(this.table);
        layout2.setPadding(scrollPadding, scrollPadding, scrollPadding, scrollPadding);
        hsv.addView(layout2);
        contentLayout.addView(hsv, matchWrapParams);

    }

    /**
     * Each given node is dropped from "ROWS" with List.remove(Object), which removes only its
     * first equal entry and ignores absent ones. The rebuild then realigns the checkbox tags and
     * rowCount with the new indices. A null or empty argument skips both steps.
     */
    public void removeRows(List<DataNode> rows) {

        if (rows == null || rows.size() == 0) return;

        List<DataNode> allRows = data == null ? null : data.getChildren("ROWS");
        if (allRows != null && allRows.size() > 0) {
            for (int i = 0, rowsSize = rows.size(); i < rowsSize; i++) {
                allRows.remove(rows.get(i));
            }
        }

        buildContent();

    }

    /**
     * Index 0 is skipped because it is the header, whose flag only mirrors select-all.
     */
    public List<DataNode> getSelectList() {

        List<DataNode> rows = data == null ? null : data.getChildren("ROWS");

        List<DataNode> result = new ArrayList<DataNode>();

        if (rows == null || rows.size() <= 0) return result;

        for (int i = 1, rowsSize = rows.size(); i < rowsSize; i++) {
            if (rows.get(i).isChecked("__Checked")) result.add(rows.get(i));
        }

        return result;
    }

    private View.OnClickListener checkListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Checkbox tags are row indices set in buildContent; 0 means the header checkbox.
            int tag = (Integer) view.getTag();

            CheckBox v = (CheckBox) view;

            List<DataNode> rows = data.getChildren("ROWS");

            if (tag == 0) {

                // With only the header there are no data rows, so a header click changes no flags.
                if (rows.size() > 1) {

                    if (v.isChecked()) {

                        // Index 0 is included, so the header's own flag is written too.
                        for (int i = 0, rowsSize = rows.size(); i < rowsSize; i++) {

                            rows.get(i).putValue("__Checked", "1");

                            ((CheckBox) ((TableRow) table.getChildAt(i)).getChildAt(0)).setChecked(true);
                            ((CheckBox) ((TableRow) table.getChildAt(i)).getChildAt(0)).postInvalidate();

                        }

                    } else {

                        for (int i = 0, rowsSize = rows.size(); i < rowsSize; i++) {

                            rows.get(i).putValue("__Checked", "0");

                            ((CheckBox) ((TableRow) table.getChildAt(i)).getChildAt(0)).setChecked(false);
                            ((CheckBox) ((TableRow) table.getChildAt(i)).getChildAt(0)).postInvalidate();

                        }

                    }

                }

            } else {

                DataNode node = rows.get(tag);
                node.putValue("__Checked", v.isChecked() ? "1" : "0");

                // Ticking a row ticks the header only when every data row now reads "1". For
                // example, with three data rows and two already ticked, ticking the third ticks
                // the header. Unticking any row always clears it.
                if (v.isChecked()) {

                    boolean isSelAll = true;

                    for (int i = 1, rowsSize = rows.size(); i < rowsSize; i++) {
                        isSelAll = "1".equals(rows.get(i).getRawValue("__Checked")) && isSelAll;
                    }

                    if (isSelAll) {

                        rows.get(0).putValue("__Checked", "1");
                        ((CheckBox) ((TableRow) table.getChildAt(0)).getChildAt(0)).setChecked(true);
                        ((CheckBox) ((TableRow) table.getChildAt(0)).getChildAt(0)).postInvalidate();

                    }

                } else {

                    rows.get(0).putValue("__Checked", "0");
                    ((CheckBox) ((TableRow) table.getChildAt(0)).getChildAt(0)).setChecked(false);
                    ((CheckBox) ((TableRow) table.getChildAt(0)).getChildAt(0)).postInvalidate();

                }

            }
        }
    };

    @Override
    public void refreshView() {
        if (data == null) return;
        List<DataNode> rows = data.getChildren("ROWS");
        // The grid is rebuilt only when the row count changed, so tick changes alone don't redraw
        // it. A null "ROWS" counts as 0.
        if (rowCount != (rows == null ? 0 : rows.size())) buildContent();
    }

    @Override
    public void setValues(DataNode values) {
        // 此处不需要
    }

    @Override
    public boolean requestInputFocus() {
        return false;
    }
}
