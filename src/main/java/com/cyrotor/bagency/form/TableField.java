/*
 * Renders a sub-record's "Rows" children as a scrollable grid whose first row supplies column
 * titles and whose later rows are tappable. The constructor finds the sub-record named by "fd1"
 * through the host and calls buildTable, which rebuilds from scratch; refresh rebuilds only when
 * the row count changes. A tap opens the host's detail view, a long press goes to the host's
 * delete menu, and deleteRow removes a row from data and table before updateRowTags realigns view
 * tags with list indexes.
 */
package com.cyrotor.bagency.form;

import android.graphics.Color;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.bagency.popup.ActionItem;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class TableField extends FormRow {

	public static final int dataTextColor = ColorPalette.SCARLET;
	public static final int headerBackground = ColorPalette.SCARLET;
	public static final int tableBackground = ColorPalette.LIGHT_GREY;
	
	/**
	 * Grid lines are the grey table background showing through: the table is padded by borderWidth
	 * on left and top, and each cell has a borderWidth margin on right and bottom. With
	 * borderWidth of 3 px, cellPadding is 6 and cellPaddingWide 12.
	 */
	public static int borderWidth = ScreenUtil.dpToPx(1);
	public static int cellPadding = borderWidth + borderWidth;
	public static int cellPaddingWide = cellPadding + cellPadding;
	public static int maxCellWidth = ScreenUtil.getScreenWidth();
	
	private TableLayout table;
	private DataNode rowsData;
	/**
	 * Number of "Rows" entries, header included, at the last build; refresh compares against it.
	 */
	private int rowCount;
	
	private View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			int index = (Integer) v.getTag();
			host.updateRowDeleteMenu(TableField.this, v, dataRecord, rowsData, index);
			return true;
		}
	};
	
	private View.OnClickListener rowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int rowIndex = (Integer) v.getTag();
			editRow(rowIndex);
		}
	};
	
	public TableField(FormAdapter host, DataNode data) {
		super(host, data, false);
		String dsId = data.getRawValue("fd1");
		rowsData = this.host.findSubRecordByName(dsId);
		setMinimumHeight(0);
		buildTable();
	}
	
	private void buildTable() {
		// Clearing first lets buildTable run again to replace an existing table; with no
		// sub-record or no rows the field stays empty.
		contentLayout.removeAllViews();
		
		if (rowsData == null) {
			return;
		}
		
		List<DataNode> rows = rowsData.getChildren("Rows");
		if (rows == null || rows.size() <= 0) {
			return;
		}
		
		rowCount = rows.size();
		table = new TableLayout(context);
		table.setPadding(borderWidth, borderWidth, 0, 0);
		table.setBackgroundColor(tableBackground);

		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, borderWidth, borderWidth);
		
		// Column visibility is decided once from the first row: any column whose "dt" is "hd" is
		// dropped from every row by position.
		List<DataNode> sample = rows.get(0).getChildren("Row");
		boolean[] dropList = new boolean[sample.size()];
		for (int i = 0; i < sample.size(); i++) {
			if ("hd".equals(sample.get(i).getRawValue("dt"))) {
				dropList[i] = true;
			} else {
				dropList[i] = false;
			}
		}
		
		for (int i = 0, count = rows.size(); i < count; i++) {
			TableRow row = new TableRow(context);
			List<DataNode> columns = rows.get(i).getChildren("Row");
			
			if (i == 0) { // header
				for (int j = 0, cnt = columns.size(); j < cnt; j++) {
					if (dropList[j]) {
						continue;
					}
					
					DataNode column = columns.get(j);
					TextView column1 = new TextView(context);
					
					column1.setMaxWidth(maxCellWidth);
					column1.setSingleLine(true);
					
					column1.setText(column.getRawValue("dn"));
					column1.setPadding(cellPaddingWide, cellPaddingWide, cellPaddingWide, cellPaddingWide);
					column1.setTextSize(14);
					column1.setTextColor(Color.WHITE);
					column1.setBackgroundColor(headerBackground);
					
					row.addView(column1, params);
				}
			} else {
				for (int j = 0, cnt = columns.size(); j < cnt; j++) {
					// Data rows may have more columns than the first row, so positions beyond
					// dropList are always shown.
					if (j < dropList.length && dropList[j]) {
						continue;
					}
					
					DataNode column = columns.get(j);
					TextView column1 = new TextView(context);

					column1.setMaxWidth(maxCellWidth);
					column1.setSingleLine(true);
					
					column1.setText(FormAdapter.formatValue(column));
					column1.setPadding(cellPaddingWide, cellPaddingWide, cellPaddingWide, cellPaddingWide);
					column1.setTextSize(14);
					column1.setTextColor(dataTextColor);
					column1.setBackgroundColor(Color.WHITE);
					
					row.addView(column1, params);
				}
				
				// The tag equals i, the list index, since the header sits at index 0 in both the
				// list and the table.
				row.setTag(i);
				row.setOnClickListener(rowClickListener);
				row.setOnLongClickListener(rowLongClickListener);
			}
			
			table.addView(row);
		}
		
		// With only the header row, an empty placeholder row tagged -1 is added so there is
		// something to tap; a tap passes -1 to editRow.
		if (rows.size() == 1) { // row holder
			TableRow row = new TableRow(context);
			
			for (int i = 0, cnt = sample.size(); i < cnt; i++) {
				if (dropList[i]) {
					continue;
				}
			
				TextView column1 = new TextView(context);
				
				column1.setPadding(cellPaddingWide, cellPaddingWide, cellPaddingWide, cellPaddingWide);
				column1.setTextSize(14);
				column1.setTextColor(dataTextColor);
				column1.setBackgroundColor(Color.WHITE);
				
				row.addView(column1, params);
			}
			
			row.setTag(-1);
			row.setOnClickListener(rowClickListener);
			
			table.addView(row);
		}
		
		HorizontalScrollView scroll = new HorizontalScrollView(context);
		LinearLayout lly = new LinearLayout(context);
		lly.addView(table);
		
		lly.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
		scroll.addView(lly);
		contentLayout.addView(scroll, rowParams);
	}
	
	private void updateRowTags() {
		int count = table.getChildCount();
		for (int i = 1; i < count; i++) {
			View row = table.getChildAt(i);
			// After removeViewAt, views past the removed spot sit one position lower than their
			// tags; tags 1,2,3 minus child 2 leave 1,3, and the loop lowers the 3 to 2.
			if (i < (Integer) row.getTag()) {
				row.setTag(i);
			}
		}
	}

	@Override
	public void refresh() {
		if (rowsData != null) {
			List<DataNode> rows = rowsData.getChildren("Rows");
			// Only a change in count triggers a rebuild; a missing list counts as zero.
			if (rowCount != (rows == null ? 0 : rows.size())) {
				buildTable();
			}
		}
	}

	public void deleteRow(int rowIndex) {
		DataNode rowData;
		List<DataNode> rows = rowsData.getChildren("Rows");
		if (rows.size() > rowIndex) {
			rowData = rows.get(rowIndex); 
			// Rows not flagged "_IsNew" are marked "FlagDeleted" and kept under "_DelRows"; new
			// rows are simply dropped from the list.
			if (!rowData.isChecked("_IsNew")) {
				rowData.putValue("FlagDeleted", "1");
				rowsData.addChild("_DelRows", rowData);
			}
			
			rows.remove(rowIndex);
		}
		
		if (table.getChildCount() > rowIndex) {
			// Two children means header plus the last data row, so the table is rebuilt to bring
			// back the placeholder row instead of removing the view.
			if (table.getChildCount() == 2) {
				buildTable();
			} else {
				table.removeViewAt(rowIndex);
			}
		}
		
		this.updateRowTags();
	}
	
	public void showRowMenu(View itemView, final int rowIndex) {
		List<ActionItem> actionItems = new ArrayList<ActionItem>();
		actionItems.add(ActionItem.DELETE);
		host.showActionMenu(itemView, actionItems, new ActionItem.ActionListener() {

			@Override
			public void onAction(int index) {
				if (index == 0) {
					deleteRow(rowIndex);
				}
			}
		});
	}
	
	public void editRow(int rowIndex) {
		host.openDetailFragment(dataRecord, rowsData, rowIndex);
	}

	@Override
	public boolean canEdit() {
		return false;
	}
	
	public void afterBuild() {
		buildTable();
	}
}
