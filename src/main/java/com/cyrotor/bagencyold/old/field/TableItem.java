/*
 * Renders a grid from the host's group record named by "fd1". The first "Rows" child supplies
 * header captions from "dn", later rows are formatted by DynamicFormAdapter.formatValue, and
 * columns whose header cell has "dt" of "hd" are hidden. With only a header, a blank row tagged -1
 * is added. Taps call host.openDetail with the row index, long presses may offer deletion, and
 * refreshValue rebuilds only when the row count changes.
 */
package com.cyrotor.bagencyold.old.field;

import android.graphics.Color;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrotor.bagencyold.old.dial.ColorPalette;
import com.cyrotor.bagencyold.old.pulldown.MenuOption;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class TableItem extends FormRow {
	public static final int textColor = ColorPalette.CYAN_LIGHT, headerBackground = ColorPalette.CYAN_LIGHT,
			gridBackground = ColorPalette.GRAY_LIGHTEST;
	/**
	 * All sizes derive from one dp: cellPadding is twice dividerPx and outerPadding four times it,
	 * so a 3-px divider gives 6 and 12 px.
	 */
	public static int dividerPx = ScreenUtil.dpToPx(1), cellPadding = dividerPx + dividerPx, outerPadding = cellPadding
			+ cellPadding, screenWidth = ScreenUtil.getScreenWidth();

	private TableLayout table;
	private DataNode data;
	private int rowCount;

	private OnLongClickListener rowLongClick = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// A data row's tag is its index in "Rows", where the header is 0.
			final int index = (Integer) v.getTag();
			List<DataNode> rows = data.getChildren("Rows");
			if (rows.size() > index) {
				DataNode row = rows.get(index);
				// Rows marked "_IsNew" can always be deleted, other rows only when the group
				// record has "ShowDelMenu" checked. The long press is consumed either way.
				if (row.isChecked("_IsNew")) {
					showRowMenu(v, index);
				} else if (data.isChecked("ShowDelMenu")) {
					showRowMenu(v, index);
				}
			}
			return true;
		}

	};
	private OnClickListener rowClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			openRow(index);
		}
	};

	public TableItem(DynamicFormAdapter adapter, DataNode dataRecord) {
		super(adapter, dataRecord, false);
		data = host.findGroupRecord(dataRecord.getRawValue("fd1"));
		setMinimumHeight(0);
		buildTable();
	}

	private void showRowMenu(View v, final int index) {
		List<MenuOption> options = new ArrayList<MenuOption>();
		options.add(MenuOption.DELETE);
		host.showActionMenu(v, options, new MenuOption.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				if (position == 0) {
					List<DataNode> rows = data.getChildren("Rows");
					if (rows.size() > index) {
						DataNode row = rows.get(index);
						// Existing rows are flagged with FlagDeleted "1" and kept in "_DelRows",
						// while new rows are simply dropped.
						if (!row.isChecked("_IsNew")) {
							row.putValue("FlagDeleted", "1");
							data.addChild("_DelRows", row);
						}
						rows.remove(index);
					}
					// Table positions match row tags, with the header at 0. When only the header
					// and this row remain (2 children), the table is rebuilt so the blank -1 row
					// appears.
					if (table.getChildCount() > index) {
						if (table.getChildCount() == 2)
							// render table item again, show the "add" row
							buildTable();
						else
							table.removeViewAt(index);
					}
					reindexRows();
				}
			}
		});
	}

	private void buildTable() {
		contentLayout.removeAllViews();
		if (data == null)
			return;
		List<DataNode> rows = data.getChildren("Rows");
		// An empty or absent row list leaves contentLayout empty.
		if (rows == null || rows.size() <= 0)
			return;

		this.rowCount = rows.size();
		table = new TableLayout(context);
		table.setPadding(dividerPx, dividerPx, 0, 0);
		table.setBackgroundColor(gridBackground);
		TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		tableRowParams.setMargins(0, 0, dividerPx, dividerPx);
		List<DataNode> cells = rows.get(0).getChildren("Row");
		// Hidden columns are decided once, from the header row; extra cells in longer data rows
		// fall outside skipper and are shown.
		boolean[] skipper = new boolean[cells.size()];
		for (int j = 0, cellCount = cells.size(); j < cellCount; j++)
			// skip hidden field, "hd" = hidden
			skipper[j] = "hd".equals((cells.get(j)).getRawValue("dt"));

		for (int i = 0, rowCount = rows.size(); i < rowCount; i++) {
			TextView text;
			TableRow tr = new TableRow(context);
			cells = rows.get(i).getChildren("Row");
			if (i == 0) { // header
				int backgroundColor = headerBackground;
				for (int j = 0, cellCount = cells.size(); j < cellCount; j++) {
					if (skipper[j])
						continue;
					DataNode cell = cells.get(j);
					text = new TextView(context);
					text.setMaxWidth(screenWidth);
					text.setSingleLine(true);
					text.setText(cell.getRawValue("dn"));
					text.setPadding(outerPadding, outerPadding, outerPadding, outerPadding);
					text.setTextSize(14);
					text.setTextColor(Color.WHITE);
					text.setBackgroundColor(backgroundColor);
					tr.addView(text, tableRowParams);
				}
			} else {
				int backgroundColor = Color.WHITE;
				for (int j = 0, cellCount = cells.size(); j < cellCount; j++) {
					if (j < skipper.length && skipper[j]) // skip
						continue;
					DataNode cell = cells.get(j);
					text = new TextView(context);
					text.setMaxWidth(screenWidth);
					text.setSingleLine(true);
					text.setText(DynamicFormAdapter.formatValue(cell));
					text.setPadding(outerPadding, outerPadding, outerPadding, outerPadding);
					text.setTextSize(14);
					text.setTextColor(textColor);
					text.setBackgroundColor(backgroundColor);
					tr.addView(text, tableRowParams);
				}
				tr.setTag(i);
				tr.setOnClickListener(rowClick);
				tr.setOnLongClickListener(rowLongClick);
			}
			table.addView(tr);
		}
		// At this point cells still holds the header's cells, so the blank row gets one empty cell
		// per visible column.
		if (rows.size() == 1) {
			TableRow tr = new TableRow(context);
			for (int j = 0, cellCount = cells.size(); j < cellCount; j++) {
				// skip hidden field, "hd" = hidden
				if (skipper[j])
					continue;
				TextView text = new TextView(context);
				text.setPadding(outerPadding, outerPadding, outerPadding, outerPadding);
				text.setTextSize(14);
				text.setTextColor(textColor);
				text.setBackgroundColor(Color.WHITE);
				tr.addView(text, tableRowParams);
			}
			// openRow passes this -1 on to host.openDetail.
			tr.setTag(-1);
			tr.setOnClickListener(rowClick);
			table.addView(tr);
		}
		HorizontalScrollView scroller = new HorizontalScrollView(context);
		LinearLayout layout = new LinearLayout(context);
		layout.addView(table);
		layout.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
		scroller.addView(layout);
		contentLayout.addView(scroller, FormRow.fullWidthParams);
	}

	private void reindexRows() {
		int childCount = table.getChildCount();
		// Starting at 1 skips the header. A tag is lowered to its position when that position is
		// smaller, so removing child 2 of 5 turns tags 3 and 4 into 2 and 3, and a -1 tag stays
		// unchanged.
		for (int i = 1; i < childCount; i++) {
			View row = table.getChildAt(i);
			if (i < (Integer) row.getTag())
				row.setTag(i);
		}
	}

	public void buildContent() {
		buildTable();
	}

	@Override
	public boolean requestInputFocus() {
		return false;
	}

	@Override
	public void refreshValue() {
		// Edits that keep the same number of rows do not redraw the table.
		if (this.data != null && data.getChildren("Rows") != null && rowCount != data.getChildren("Rows").size())
			buildTable();
	}

	public void openRow(int index) {
		host.openDetail(dataRecord, data, index);
	}
}
