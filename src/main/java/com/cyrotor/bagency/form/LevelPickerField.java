/*
 * Builds a single-choice level picker from a form record: a small title from "dn" above a grid of
 * the record's "item" children, three to a row. The current choice is held on the record as the
 * "_Level" child, and when that is missing it is found by matching "v1" against each item's
 * "Code". One ItemClickListener per build tracks the highlighted view and writes the chosen Code
 * and Name to "v1" and "v2", or clears them on deselect. refresh redraws everything from the
 * record's current values.
 */
package com.cyrotor.bagency.form;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.BitmapUtils;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class LevelPickerField extends FormRow {

	/**
	 * Index 0 colours unselected items; index 1 colours the selected item and its background
	 * drawable.
	 */
	protected final static int[] textColors2 = {
		ColorPalette.SILVER,
		ColorPalette.ORANGE_RED
	};
	
	private static int hPadding = ScreenUtil.getDimensionPx(R.dimen.dp_16);
	private static int smallPadding = ScreenUtil.getDimensionPx(R.dimen.dp_8);
	private static int rowHeight = ScreenUtil.getDimensionPx(R.dimen.dp_30);
	
	/**
	 * A single drawable, built once at class load in the selected colour, is set as background on
	 * whichever item is selected.
	 */
	private static Drawable selectedBackground = BitmapUtils.createFilledDrawable(0, ScreenUtil.getDimensionPx(R.dimen.dp_15), ScreenUtil.getDimensionPx(R.dimen.dp_1), textColors2[1]);
	/**
	 * Text sizes in sp for unselected (12) and selected (13) items, indexed like textColors2.
	 */
	private static final int[] textSizes = {12, 13};
	private static LinearLayout.LayoutParams fullWidthParams = ScreenUtil.LayoutParamsHelper.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, hPadding);
	
	public LevelPickerField(FormAdapter host, DataNode record) {
		super(host, record, true);
		afterBuild();
	}
	
	/**
	 * When the field is checked "Disabled" the listener is dropped and items get no click
	 * handling; otherwise the listener's selectedView is primed with the preselected item's view.
	 */
	public static final LinearLayout createLevelView(Context context, DataNode field, 
		ItemClickListener clickListener)
	{
		boolean readOnly = field.isChecked("Disabled");
		
		LinearLayout lly = new LinearLayout(context);
		lly.setOrientation(LinearLayout.VERTICAL);
		lly.setPadding(0, 0, 0, smallPadding);
		
		List<DataNode> list = field.getChildren("item");
		// A null or empty item list becomes an empty one, so the grid ends up with no rows.
		if (CommonUtils.isEmptyList(list)) {
			list = new ArrayList<DataNode>();
		}
		
		DataNode selectedItem = field.getChild("_Level");
		// The first item whose "Code" equals "v1" is cached as "_Level", so later builds find it
		// directly.
		if (selectedItem == null && !field.isEmpty("v1")) {
			String code = field.getValueOrEmpty("v1");
			for (int i = 0, count = list.size(); i < count; i++) {
				if (code.equals(list.get(i).getRawValue("Code"))) {
					selectedItem = list.get(i);
					field.putChild("_Level", selectedItem);
					break;
				}
			}
		}
		
		TextView title = new TextView(context);
		title.setText(field.getRawValue("dn"));
		title.setTextSize(12);
		title.setTextColor(textColors[0]);
		title.setPadding(hPadding, smallPadding, hPadding, smallPadding);
		
		LinearLayout listLayout = new LinearLayout(context);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Width 0 with weight 1 gives each of the three cells in a row an equal share of the
		// width, less the side margins.
		LinearLayout.LayoutParams weightParams = ScreenUtil.LayoutParamsHelper.linearWeighted(0, rowHeight, 1);
		LinearLayout.LayoutParams rowParams = ScreenUtil.LayoutParamsHelper.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
		rowParams.topMargin = smallPadding;
		weightParams.leftMargin = hPadding;
		weightParams.rightMargin = weightParams.leftMargin;
	
		LinearLayout rowLayout = new LinearLayout(context);
		listLayout.addView(rowLayout, rowParams);
		
		if (readOnly) {
			clickListener = null;
		}
		
		int count = 0;
		for (int i = 0, size = list.size(); i < size; i++) {
			DataNode item = list.get(i);
			
			TextView valueView = new TextView(context);
			valueView.setText(item.getRawValue("Name"));
			valueView.setPadding(smallPadding, 0, smallPadding, 0);
			valueView.setTag(item);
			valueView.setSingleLine(true);
			valueView.setEllipsize(TextUtils.TruncateAt.END);
			valueView.setGravity(Gravity.CENTER);
			
			setItemSelected(valueView, false);
			if (readOnly) {
				setItemSelected(valueView, false);
			} else {
				valueView.setOnClickListener(clickListener);
				// Identity comparison: only the exact node stored under "_Level" counts as
				// selected.
				if (selectedItem == item) {
					// Recording the preselected view lets a first tap on another item unhighlight
					// it.
					clickListener.selectedView = valueView;
					setItemSelected(valueView, true);
				}
			}
			
			rowLayout.addView(valueView, weightParams);
			// three items per row
			count ++;
			// A fresh row is started after every third item, so 6 items leave an empty trailing
			// row.
			if (count == 3) {
				rowLayout = new LinearLayout(context);
				listLayout.addView(rowLayout, rowParams);
				count = 0;
			}
		}
		
		// An empty trailing row is dropped (0 or 6 items); a partial one is padded with empty
		// cells so its items keep the same width as full rows, e.g. 7 items give rows of 3, 3 and
		// 1 plus 2 fillers.
		if (rowLayout.getChildCount() == 0) {
			listLayout.removeView(rowLayout);
		} else if (rowLayout.getChildCount() < 3) {
			while (rowLayout.getChildCount() < 3) {
				TextView dummy = new TextView(context);
				dummy.setVisibility(View.VISIBLE);
				rowLayout.addView(dummy, weightParams);
			}
		}
        	
		lly.addView(title);
		lly.addView(listLayout);
		return lly;
	}
	
	/**
	 * Applies the selected or unselected look (state flag, text colour and size, shared or
	 * transparent background); null views are ignored.
	 */
	private static void setItemSelected(View item, boolean selected) {
		if (item == null) {
			return;
		}
		
		item.setSelected(selected);
		
		if (selected) {
			if (item instanceof TextView) {
				((TextView) item).setTextColor(textColors2[1]);
				((TextView) item).setTextSize(textSizes[1]);
			}
			
			item.setBackgroundDrawable(selectedBackground);
		} else {
			if (item instanceof TextView) {
				((TextView) item).setTextColor(textColors2[0]);
				((TextView) item).setTextSize(textSizes[0]);
			}
			
			item.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	/**
	 * Holds the view highlighted for one build; tapping it again toggles the choice, tapping
	 * another moves it.
	 */
	private static class ItemClickListener implements View.OnClickListener {
		private View selectedView;
		private DataNode field;

		public ItemClickListener(DataNode field, View selectedView) {
			this.field = field;
			this.selectedView = selectedView;
		}
		@Override
		public void onClick(View v) {
			String value1 = null;
			String value2 = null;
			
			DataNode item = (DataNode) v.getTag();
			// Repeat tap on the highlighted view: if "_Level" is empty the item is chosen again,
			// otherwise it is cleared and both values stay null.
			if (selectedView == v) {
				if (field.getChild("_Level") == null) {
					setItemSelected(selectedView, true);
					field.putChild("_Level", item);
					value1 = item.getRawValue("Code");
					value2 = item.getRawValue("Name");
				} else {
					setItemSelected(selectedView, false);
					field.putChild("_Level", (DataNode) null);
				}
				
			} else {
				field.putChild("_Level", item);
				value1 = item.getRawValue("Code");
				value2 = item.getRawValue("Name");
				
				if (selectedView != null) {
					setItemSelected(selectedView, false);
				}
				
				selectedView = v;
				setItemSelected(selectedView, true);
			}
			
			// Runs on every path, so deselecting writes null to "v1" and "v2".
			field.putValue("v1", value1);
			field.putValue("v2", value2);
		}
	}
	
	/**
	 * Discards earlier children and builds anew with a listener whose selectedView starts null.
	 */
	private void afterBuild() {
		contentLayout.removeAllViews();
		contentLayout.setPadding(0, 0, 0, 0);
		
		ItemClickListener listener = new ItemClickListener(dataRecord, null);
		LinearLayout lly = createLevelView(context, dataRecord, listener);
		contentLayout.addView(lly, rowParams);
	}
	
	@Override
	public void refresh() {
		afterBuild();
	}

	@Override
	public boolean canEdit() {
		return false;
	}
}
