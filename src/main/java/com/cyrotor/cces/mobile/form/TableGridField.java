/*
 * Renders the grid node named by the record's AT value as a bordered, horizontally scrolling
 * table. Row 0 supplies the header titles (T) and, through its IH flags, which columns are hidden;
 * every other row shows its fields' display values. A tap on a data row opens it through
 * controller.openDetail, and a long press offers deletion followed by a rebuild. Rows with a
 * checked UnAllowEditCommission field get no listeners. A header-only grid gets one blank row
 * tagged -1. refreshView rebuilds when the ROWS size changes.
 */
package com.cyrotor.cces.mobile.form;

import android.graphics.Color;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.view.ViewUtils;

import app.draneren.ActionItem;

import java.util.List;

public class TableGridField extends FormRow {
	
	public static final int textColor = Color.parseColor("#6e6e6e");
	public static final int headerBgColor = Color.parseColor("#d7e6f9");
	public static final int rowBgColor = Color.parseColor("#ffffff");
	public static final int borderColor = Color.parseColor("#d4d4d4");
	/**
	 * Grid lines come from the table's border-colour background showing through 1 dp gaps: left
	 * and top padding on the table, and right and bottom margins on each cell.
	 */
	public static int borderWidth = ViewUtils.dpToPx(1f);
	public static int outerPadding = ViewUtils.dpToPx(2f);
	public static int cellPadding = ViewUtils.dpToPx(4f);
	/**
	 * Caps each cell at one screen width; wider content is cut to a single line.
	 */
	public static int maxCellWidth = ViewUtils.getScreenWidth();

	protected TableLayout table;
	/**
	 * ROWS size at the last build, header row included.
	 */
	protected int rowCount;
	protected DataNode gridData;

	public TableGridField(FormAdapter controller, DataNode record) {
		super(controller, record, false);
		// gridData is resolved once here, so a rebuild reuses this node rather than looking it up
		// again.
		gridData = controller.findRowByName(record.getValue("AT"));
		setMinimumHeight(0);
		buildContent();
	}

	private OnLongClickListener onCellLongClick = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			// The tag is the row's index in ROWS; data rows start at 1 because 0 is the header.
			final int position = (Integer) view.getTag();
			confirmDeleteRow(view, position);
			return true;
		}
	};

	private OnClickListener onCellClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			final int position = (Integer) view.getTag();
			openRow(position);
		}
	};

	private void confirmDeleteRow(View view, final int position) {
		controller.showActionMenu(view, new ActionItem[]{
				ActionItem.createDeleteItem(1, 0)
		}, new ActionItem.IndexListener() {
			@Override
			public void onSelected(int i) {
				switch (i) {
				case 0:
					List<DataNode> rows = gridData.getChildren("ROWS");
					// The index is checked against ROWS size before removal; the blank row tagged
					// -1 never gets here because it has no long-click listener.
					if (rows.size() > position) rows.remove(position);
					if (table.getChildCount() > position) {
						// Rebuilding also resets rowCount to the new ROWS size.
						if (table.getChildCount() == 2) buildContent();
						else buildContent();
					}
					break;
				case 1:
					break;
				default:
					break;
				}
			}
		});
	}

	protected void buildContent() {

		contentLayout.removeAllViews();
		if (gridData != null) {
			List<DataNode> rows = gridData.getChildren("ROWS");
			// A missing grid node or empty ROWS leaves the row blank.
			if (rows != null && rows.size() > 0) {
				rowCount = rows.size();

				TableRow.LayoutParams params = null;

				table = new TableLayout(context);
				table.setPadding(borderWidth, borderWidth, 0, 0);
				table.setBackgroundColor(borderColor);

				params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, borderWidth, borderWidth);

				TextView cell;
				DataNode item;
				TableRow row;
				List<DataNode> fields = rows.get(0).getChildren("Obj");
				// Hidden flags come from the header row only and are applied to every row by
				// column index.
				boolean[] hidden = new boolean[fields.size()];
				for (int i = 0, count = fields.size(); i < count; i++)
					hidden[i] = fields.get(i).isChecked("IH");

				for (int i = 0, count = rows.size(); i < count; i++) {
					boolean unAllowEditCommission = false;
					row = new TableRow(context);
					fields = rows.get(i).getChildren("Obj");

					if (i == 0) { // title
						int bgcolor = headerBgColor;
						for (int j = 0, count2 = fields.size(); j < count2; j++) {
							item = fields.get(j);
							if (hidden[j]) continue;

							cell = new TextView(context);
							cell.setMaxWidth(maxCellWidth);
							cell.setSingleLine(true);
							cell.setText(item.getValue("T"));
							cell.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
							cell.setTextSize(14);
							cell.setTextColor(textColor);
							cell.setBackgroundColor(bgcolor);
							row.addView(cell, params);
						}
					} else {
						int bgcolor = rowBgColor;
						for (int j = 0, count2 = fields.size(); j < count2; j++) {
							item = fields.get(j);
							// UnAllowEditCommission is checked before the hidden skip, so a hidden
							// column can still lock its row against opening and deletion.
							if ("UnAllowEditCommission".equals(item.getValue("FD1")) && item.isChecked("V1"))
								unAllowEditCommission = true;
							
							if (hidden[j]) continue;
							
							cell = new TextView(context);
							cell.setMaxWidth(maxCellWidth);
							cell.setSingleLine(true);
							cell.setText(FormAdapter.getDisplayValue(item));
							cell.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
							cell.setTextSize(14);
							cell.setTextColor(textColor);
							cell.setBackgroundColor(bgcolor);
							row.addView(cell, params);
						}
						// The ROWS index is stored on the row so the shared listeners know which
						// row was touched.
						row.setTag(i);
						if (!unAllowEditCommission) {
							row.setOnClickListener(onCellClick);
							row.setOnLongClickListener(onCellLongClick);
						}
					}
					table.addView(row);
				}
				// fields still holds the header's fields here, so the blank row has one empty cell
				// per visible header column.
				if (rows.size() == 1) {
					// 只有表头时追加一行空白行
					row = new TableRow(context);
					int bgcolor = rowBgColor;
					boolean unAllowEditCommission = false;
					for (int j = 0, count2 = fields.size(); j < count2; j++) {
						item = fields.get(j);
						if ("UnAllowEditCommission".equals(item.getValue("FD1")) && item.isChecked("V1"))
							unAllowEditCommission = true;
						
						if (hidden[j]) continue;
						
						cell = new TextView(context);
						cell.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
						cell.setTextSize(14);
						cell.setTextColor(textColor);
						cell.setBackgroundColor(bgcolor);
						row.addView(cell, params);
					}
					// The blank row gets only a click listener, so tapping it calls openRow(-1).
					row.setTag(-1);
					if (!unAllowEditCommission) {
						row.setOnClickListener(onCellClick);
					}
					table.addView(row);
				}

				// The table is wrapped in a padded LinearLayout inside a horizontal scroller, so
				// tables wider than the screen scroll.
				HorizontalScrollView scroller = new HorizontalScrollView(context);
				LinearLayout container = new LinearLayout(context);
				container.addView(table);
				container.setPadding(outerPadding, outerPadding, outerPadding, outerPadding);
				scroller.addView(container);
				contentLayout.addView(scroller, matchWrapParams);
			}
		}
	}

	public void openRow(int position) {
		// Passes the record, the grid node and the ROWS index (or -1) to the controller, which
		// handles the detail screen.
		this.controller.openDetail(dataRecord, gridData, position);
	}

	@Override
	public void setValues(DataNode target) {

	}

	@Override
	public boolean requestInputFocus() {
		return false;
	}

	@Override
	public void refreshView() {
		if (gridData == null) return;
		List<DataNode> rows = gridData.getChildren("ROWS");
		// Only a change in the number of ROWS triggers a rebuild; edits that keep the count are
		// not redrawn here.
		if (rowCount != rows.size()) {
			buildContent();
		}
	}

	/**
	 * Rebuilds unconditionally, for callers that changed row contents without changing the count.
	 */
	public void reload() {
		buildContent();
	}

}
