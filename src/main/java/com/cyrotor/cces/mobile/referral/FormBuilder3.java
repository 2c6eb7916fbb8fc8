/*
 * Builds data-entry forms inside a LinearLayout of sections, each a TableLayout of labeled rows,
 * and reads the entered values back into a DataNode. addSection must run first, because it creates
 * the TableLayout that the row methods append to or insert into, and rows always go into the most
 * recent section. Each field row records its value view in viewsByKey and its required flag in
 * requiredByKey under a caller key, and fillData, validate, collectData, removeRows and getRowView
 * all work from those two maps. Segmented radio rows keep their selection in the IsDefault value
 * of each segment's DataNode tag, and onRadioGroupChanged uses it to swap in the rows linked to
 * the selected segment directly below the group's row.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseFragment;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.BorderedFrame;
import com.cyrotor.cces.view.MyScrollView;
import com.cyrotor.cces.view.SegmentedRadioButton;
import com.cyrotor.cces.view.SegmentedRadioGroup;
import com.cyrotor.cces.view.ViewUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Notes:
 * Always call {@code addSection} before adding any rows, explicit or implicit. 
 * That's because TableLayout is created there.
 */

public class FormBuilder3 {
	/**
	 * Called after a click has moved the selection, with the group, the clicked button and that
	 * button's DataNode tag; clicks on the segment that is already selected do not reach it.
	 */
	public interface SegmentChangeListener {
		void onSegmentChanged(SegmentedRadioGroup srg, SegmentedRadioButton srb, DataNode data);
	}
	/**
	 * Swallows clicks so they stop at the view that carries it; addTable puts it on the frame
	 * around each grid.
	 */
	public final static View.OnClickListener noOpListener = new View.OnClickListener() { public void onClick(View v) {} };
	public final static int greenColor = Color.parseColor("#2E8B57");
	/**
	 * Label colors: index 0 colors optional field labels and index 1 colors required ones.
	 */
	public final static int[] textColors = FormBuilder.labelColors;
	/**
	 * Row backgrounds, picked by the parity of rowIndex so that rows alternate between the first
	 * two entries.
	 */
	public final static int[] rowBackgrounds = FormBuilder.rowBackgrounds;
	/**
	 * These LayoutParams are static, so every builder and every view that uses them shares the
	 * same instances, and a change to one changes the layout of all of them.
	 */
	public final static LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	/**
	 * Its left margin is set to edgePadding in initDimensions, so it only carries that margin once
	 * a builder has been constructed.
	 */
	public final static LinearLayout.LayoutParams wrapMarginParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	public final static LinearLayout.LayoutParams matchWrapParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	/**
	 * Given weight 1 below, so an EditText added with it takes the width left over beside a unit
	 * or hint label in the same row.
	 */
	public final static LinearLayout.LayoutParams matchWeightParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	static {
		matchWeightParams.weight = 1;
	}
	
	/**
	 * Counts the rows this builder has created, inserted rows included, so the striping follows
	 * creation order rather than position in the table.
	 */
	private int rowIndex;
	private LayoutInflater inflater;
	private Context context;
	private BaseFragment host;
	private LinearLayout container;
	/**
	 * Filled by validate; after a failed validate it is null until the next call.
	 */
	private DataNode result;
	/**
	 * TableLayout of the current section; it stays null until addSection runs, and every row
	 * method dereferences it.
	 */
	private TableLayout table;
	private SegmentChangeListener segmentChangeListener;
	private View.OnClickListener labelClickListener;
	private View.OnClickListener pickClickListener;
	private View.OnClickListener checkChangeListener;
	
	/**
	 * Set on the whole row of a type "3" field, so a tap anywhere on the row reaches the caller's
	 * listener, which receives the value TextView (found by its inner_text id) rather than the
	 * row.
	 */
	private View.OnClickListener labelClickForwarder = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (labelClickListener != null) labelClickListener.onClick(v.findViewById(R.id.inner_text));
		}
	};
	
	private View.OnClickListener listPickerListener = new View.OnClickListener() {
		public void onClick(View v) {
			final DataNode holder = (DataNode) v.getTag();
			final TextView textView = (TextView) v;
			final List<DataNode> items = holder.getChildren("ListVal1");
			DialogUtils.showListSelection(context,
					"请选择", 
					textView.getText().toString(), 
					items, 
					"Name",
					new DialogUtils.ClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (rowIndex == which) return;
							textView.setText(items.get(which).getRawValue("Name"));
							int count = items.size();
							for (int i=0; i<count; i++) {
								if (i == which) {
									items.get(i).putValue("IsDefault", "1");
								} else {
									items.get(i).putValue("IsDefault", "0");
								}
							} 
						}
					});
		}

	};
	
	/**
	 * Same forwarding as labelClickForwarder, for type "4" rows and the pick listener.
	 */
	private View.OnClickListener pickClickForwarder = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (pickClickListener != null) pickClickListener.onClick(v.findViewById(R.id.inner_text));
		}
	};
	
	/**
	 * Switches the check box text between its two fixed labels to match the new checked state,
	 * then notifies checkChangeListener if one is set.
	 */
	private View.OnClickListener checkToggleListener = new View.OnClickListener() {
		public void onClick(View v) {
			CheckBox c = (CheckBox)v;
			if (c.isChecked()){
				c.setText("是");
			} else {
				c.setText("否");
			}
			if (checkChangeListener != null){
				checkChangeListener.onClick(v);
			}
		}
	};
	
	private View.OnClickListener datePickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DateUtils.showDatePicker(v);
		}
	};
	
	private View.OnClickListener timePickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DateUtils.showTimePicker(v);
		}
	};
	
	/**
	 * Expects the clicked view's parent to be a type "9" range layout, where index 0 holds the
	 * start date, 1 the separator and 2 the end date, and clears both dates.
	 */
	private View.OnClickListener clearListener = new View.OnClickListener() {
		public void onClick(View v) {
			LinearLayout parent = (LinearLayout) v.getParent();
			TextView child1 = (TextView) parent.getChildAt(0);
			child1.setText("");
			TextView child2 = (TextView) parent.getChildAt(2);
			child2.setText("");
		}
	};
	
	private MyScrollView scrollView;
	
	private int rowMinHeight;
	private int radioMinWidth;
	private int smallPadding;
	private int mediumPadding;
	private int edgePadding;
	private TableRow.LayoutParams labelParams;
	private TableRow.LayoutParams valueParams;
	/**
	 * Maps each caller key to its value view: the EditText or TextView of a simple field, the
	 * wrapping LinearLayout of a range or date-time field, or the group of a radio row.
	 */
	private HashMap<Object, View> viewsByKey;
	/**
	 * Holds every key validate visits; a false entry still makes validate copy the field's value
	 * into the result, only without the emptiness check.
	 */
	private HashMap<Object, Boolean> requiredByKey;
	/**
	 * Keyed by a parent item code and a segment value joined by one space, for example "K 1",
	 * mapping to the node whose "LItem" children describe the rows shown while that segment is
	 * selected.
	 */
	private HashMap<String, DataNode> linkedItems = new HashMap<String, DataNode>();
	
	
	/**
	 * Takes the fragment's context and inflater, and measures the dp-based sizes once so every row
	 * made by this builder uses the same pixel values.
	 */
	public FormBuilder3(BaseFragment host, LinearLayout container) {
		this.host = host;
		this.context = host.context;
		this.container = container;
		inflater = host.getLayoutInflater();
		viewsByKey = new HashMap<Object, View>();
		requiredByKey = new HashMap<Object, Boolean>();
		// Scrolling is only enabled when the container sits directly in a ScrollView, and the cast
		// needs that ScrollView to be a MyScrollView.
		if (container.getParent() instanceof ScrollView) {
			scrollView = (MyScrollView) container.getParent();
		}
		initDimensions();
	}
	
	public View getView(Object key) {
		return viewsByKey.get(key);
	}
	
	public DataNode getResult() {
		return result;
	}
	
	/**
	 * Appends a read-only grid whose header cells come from titles and whose body cells come from
	 * each row node's Name value, both split on ";", and registers the grid's TableLayout (not the
	 * frame) under key.
	 */
	public BorderedFrame addTable(String titles, List<DataNode> rows, Object key) {
		BorderedFrame rootView = new BorderedFrame(context);
		TableLayout stockTable = new TableLayout(context);

		// For example "A;B;C" gives three header cells: A with edgePadding on its left, C with
		// edgePadding on its right and B with mediumPadding all round.
		String[] titleArray = titles.split(";");
		TableRow headerRow = new TableRow(context);
		int titleColumns = titleArray.length;
		for (int t=0; t<titleColumns; t++) {
			TextView column = new TextView(context);
			column.setText(titleArray[t]);
			if (t == 0) {
				// First colum should have edgePadding to the left
				column.setPadding(edgePadding, mediumPadding, mediumPadding, mediumPadding);
			} else if (t == titleColumns-1) {
				// Last column shold have edgePadding to the right
				column.setPadding(mediumPadding, mediumPadding, edgePadding, mediumPadding);
			} else {
				column.setPadding(mediumPadding, mediumPadding, mediumPadding, mediumPadding);
			}
			headerRow.addView(column);
		}
		headerRow.setBackgroundColor(greenColor);
		stockTable.addView(headerRow);
		if (rows != null) {
			int count = rows.size();
			for (int r=0; r<count; r++) {
				DataNode holder = rows.get(r);
				TableRow row1 = new TableRow(context);
				// Each body row is split on its own, so a row may have more or fewer cells than
				// the header has titles.
				String[] columnArray = holder.getRawValue("Name").split(";");
				int columns = columnArray.length;
				for (int c=0; c<columns; c++) {
					TextView column = new TextView(context);
					column.setText(columnArray[c]);
					if (c == 0) {
						// First colum should have edgePadding to the left
						column.setPadding(edgePadding, mediumPadding, mediumPadding, mediumPadding);
					} else if (c == columns-1) {
						// Last column shold have edgePadding to the right
						column.setPadding(mediumPadding, mediumPadding, edgePadding, mediumPadding);
					} else {
						column.setPadding(mediumPadding, mediumPadding, mediumPadding, mediumPadding);
					}
					row1.addView(column);
				} 
				stockTable.addView(row1);
			}
		}
		
		// Just to consume click events
		rootView.setOnClickListener(noOpListener);
		viewsByKey.put(key, stockTable);
		
		rootView.addView(stockTable);
		// The frame goes into the current section table, so addSection must have run.
		table.addView(rootView);
		return rootView;
		
	}
	
	/**
	 * Appends a labeled row to the current table and returns the empty value LinearLayout for the
	 * caller to fill; it registers nothing, so the caller must add the key to viewsByKey and
	 * requiredByKey itself.
	 */
	private LinearLayout addLabeledRow(String name, boolean required) {
		TableRow row = new TableRow(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		TextView child1 = new TextView(context);
		child1.setText(name);
		if (required) {
			child1.setTextColor(textColors[1]);
		} else {
			child1.setTextColor(textColors[0]);
		}
		child1.setGravity(Gravity.RIGHT);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(child1);
		row.addView(ll, labelParams);
		row.setMinimumHeight(rowMinHeight);
		LinearLayout ll2 = new LinearLayout(context);
		ll2.setPadding(smallPadding, 0, 0, 0);
		row.addView(ll2, valueParams);
		row.setPadding(edgePadding, smallPadding, edgePadding, smallPadding);
		// rowIndex++ & 1 takes the parity before incrementing: rows 0, 1 and 2 get backgrounds 0,
		// 1 and 0.
		row.setBackgroundResource(rowBackgrounds[rowIndex++ & 1]);
		table.addView(row);
		
		return ll2;
	}
	
	/**
	 * Same as addLabeledRow but inserts the row at the given child index of the current table; a
	 * negative index appends it.
	 */
	private LinearLayout addLabeledRowAt(String name, int index, boolean required) {
		TableRow row = new TableRow(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		TextView child1 = new TextView(context);
		child1.setText(name);
		if (required) {
			child1.setTextColor(textColors[1]);
		} else {
			child1.setTextColor(textColors[0]);
		}
		child1.setGravity(Gravity.RIGHT);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(child1);
		row.addView(ll, labelParams);
		row.setMinimumHeight(rowMinHeight);
		LinearLayout ll2 = new LinearLayout(context);
		ll2.setPadding(smallPadding, 0, 0, 0);
		row.addView(ll2, valueParams);
		row.setPadding(edgePadding, smallPadding, edgePadding, smallPadding);
		row.setBackgroundResource(rowBackgrounds[rowIndex++ & 1]);
		if (index >=0 ) {
			table.addView(row, index);
		} else {
			table.addView(row);
		}
		return ll2;
	}
	/**
	 * Returns the Value of the first item whose IsDefault is set, or "" when none is; the list
	 * itself must not be null.
	 */
	private static final String getDefaultValue(List<DataNode> items) {
		int count = items.size();
		for (int i=0; i<count; i++) {
			if (items.get(i).isChecked("IsDefault")) {
				return items.get(i).getRawValue("Value");
			}
		}
		return "";
	}
	/**
	 * Builds a label plus a value view of the given type, appends the row to the current table and
	 * records whether the key is required.
	 */
	private void addFieldRow(String type, String name, String value, String hint, Object key, boolean required) {
		TableRow row = new TableRow(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView child1 = new TextView(context);
		child1.setText(name);
		if (required) {
			child1.setTextColor(textColors[1]);
		} else {
			child1.setTextColor(textColors[0]);
		}
		child1.setGravity(Gravity.RIGHT);
		ll.addView(child1);
		row.addView(ll, labelParams);
		row.setMinimumHeight(rowMinHeight);
		// createValueView records the value view in viewsByKey, so after this call the key is
		// registered in both maps.
		View v = createValueView(row, type, value, key, hint);
		v.setPadding(smallPadding, 0, 0, 0);
		row.addView(v, valueParams);
		row.setPadding(edgePadding, smallPadding, edgePadding, smallPadding);
		row.setBackgroundResource(rowBackgrounds[rowIndex++ & 1]);
		table.addView(row);
		requiredByKey.put(key, required);
	}
	
	/**
	 * Insert-at-index variant of addFieldRow; a negative index appends.
	 */
	private void addFieldRowAt(String type, int index, String name, String value, String hint, Object key, boolean required) {
		TableRow row = new TableRow(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		TextView child1 = new TextView(context);
		child1.setText(name);
		if (required) {
			child1.setTextColor(textColors[1]);
		} else {
			child1.setTextColor(textColors[0]);
		}
		child1.setGravity(Gravity.RIGHT);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(child1);
		row.addView(ll, labelParams);
		row.setMinimumHeight(rowMinHeight);
		View v = createValueView(row, type, value, key, hint);
		v.setPadding(smallPadding, 0, 0, 0);
		row.addView(v, valueParams);
		row.setPadding(edgePadding, smallPadding, edgePadding, smallPadding);
		row.setBackgroundResource(rowBackgrounds[rowIndex++ & 1]);
		if (index >=0) {
			table.addView(row, index);
		} else {
			table.addView(row);
		}
		requiredByKey.put(key, required);
	}
	
	/**
	 * Builds one segment per item, each tagged with its item node, and checks the segment of the
	 * last item whose IsDefault is set.
	 */
	private SegmentedRadioGroup createRadioGroup(List<DataNode> items) {
		SegmentedRadioGroup srg = new SegmentedRadioGroup(context);
		srg.setOrientation(LinearLayout.HORIZONTAL);
		srg.setGravity(Gravity.CENTER_VERTICAL);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SegmentedRadioButton srb = (SegmentedRadioButton) v;
				SegmentedRadioGroup sg = (SegmentedRadioGroup) srb.getParent();
				for (int i=0; i<sg.getChildCount(); i++) {
					DataNode holder = (DataNode) sg.getChildAt(i).getTag();
					if (v == sg.getChildAt(i)) {
						// A click on the segment that is already the default returns at once, so
						// neither linked rows nor the listener are touched.
						if ("1".equals(holder.getRawValue("IsDefault"))) return;
						holder.putValue("IsDefault", "1");
					} else {
						holder.putValue("IsDefault", "0");
					}
				}
				// Runs with the IsDefault flags already updated, so the linked rows match the new
				// selection before segmentChangeListener is called.
				onRadioGroupChanged(sg);
				if (segmentChangeListener != null) {
					segmentChangeListener.onSegmentChanged(sg, srb, (DataNode)v.getTag());
				}
			}
		};
		int count = items.size();
		// Falls back to the first segment when no item is flagged; items must not be empty,
		// because with no children getChildAt(0) returns null and the setChecked call below
		// throws.
		int checked = 0;
		for (int i=0; i<count; i++) {
			SegmentedRadioButton srb = new SegmentedRadioButton(context);
			srb.setText(items.get(i).getRawValue("Name"));
			srb.setGravity(Gravity.CENTER);
			srb.setMinimumWidth(radioMinWidth);
			srb.setTextSize(14);
			srb.setOnClickListener(listener);
			srb.setTag(items.get(i));
			if (items.get(i).isChecked("IsDefault")) checked = i;
			srg.addView(srb);
		}
		((SegmentedRadioButton)srg.getChildAt(checked)).setChecked(true);
		srg.postInvalidate();
		return srg;
	}
	
	/**
	 * Wraps the value view for the type code in a new LinearLayout and registers it: "1" numeric
	 * edit, "2" text edit, "8" four-line edit, "3" and "4" clickable text, "5" date, "9" date
	 * range, "6" date and time, "7" check box, and plain text for any other code.
	 */
	private LinearLayout createValueView(TableRow row, String type, String value, Object key, String hint) {
		LinearLayout ll = new LinearLayout(context);
		if ("1".equals(type)) {
			// Numeric single-line input text
			EditText editText = new EditText(context);
			editText.setText(value);
			editText.setHint(hint);
			editText.setTextSize(14);
			editText.setGravity(Gravity.TOP);
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			editText.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			// Numeric edits use matchWeightParams, while the other edits use matchWrapParams.
			ll.addView(editText, matchWeightParams);
			// Each EditText is handed to the host fragment as well as registered here.
			host.addEditListItem(editText);
			viewsByKey.put(key, editText);
		}
		else if ("2".equals(type)) {
			// Normal single-line input text
			EditText editText = new EditText(context);
			editText.setText(value);
			editText.setHint(hint);
			editText.setTextSize(14);
			editText.setGravity(Gravity.TOP);
			editText.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			ll.addView(editText, matchWrapParams);
			host.addEditListItem(editText);
			viewsByKey.put(key, editText);
		}
		else if ("8".equals(type)) {
			// Multi-line input text
			EditText editText = new EditText(context);
			editText.setText(value);
			editText.setHint(hint);
			editText.setLines(4);
			editText.setTextSize(14);
			editText.setGravity(Gravity.TOP);
			editText.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			ll.addView(editText, matchWrapParams);
			host.addEditListItem(editText);
			viewsByKey.put(key, editText);
		}
		else if ("3".equals(type)) {
			// Clickable text
			TextView textView = new TextView(context);
			textView.setText(value);
			textView.setHint(hint);
			textView.setBackgroundResource(R.drawable.cces_list_item_pref_more);
			// The key is put on both the text and the row, and the inner_text id is what
			// labelClickForwarder and pickClickForwarder search for from the clicked row.
			textView.setTag(key);
			ll.addView(textView, matchWrapParams);
			viewsByKey.put(key, textView);
			textView.setId(R.id.inner_text);
			row.setTag(key);
			row.setOnClickListener(labelClickForwarder);
		} 
		else if ("4".equals(type)) {
			// Clickable text
			TextView textView = new TextView(context);
			textView.setText(value);
			textView.setHint(hint);
			textView.setBackgroundResource(R.drawable.cces_list_item_pref_more);
			textView.setTag(key);
			ll.addView(textView, matchWrapParams);
			viewsByKey.put(key, textView);
			textView.setId(R.id.inner_text);
			row.setTag(key);
			row.setOnClickListener(pickClickForwarder);
		} 
		else if ("5".equals(type)) {
			// Date picker
			TextView textView = new TextView(context);
			textView.setText(value);
			textView.setHint("请选择日期");
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(14);
			// The date picker is opened on the text view itself, and the chosen date is written
			// there by DateUtils.
			textView.setOnClickListener(datePickListener);
			textView.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			ll.addView(textView, wrapParams);
			viewsByKey.put(key, textView);
		} 
		else if ("9".equals(type)) {
			// Range date picker
			if (value == null) value="";
			// A space after the first character splits the value into start and end, so "a b"
			// gives "a" and "b"; "a " splits to one part and is padded to "a" and ""; a null
			// value, one with no space, or one starting with a space leaves both empty.
			String[] array = value.indexOf(" ")>0 ? value.split(" ") : new String[]{"", ""};
			if (array.length == 1) array = new String[]{array[0], ""};
			TextView textView = new TextView(context);
			textView.setHint("开始日期");
			textView.setText(array[0]);
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(14);
			textView.setOnClickListener(datePickListener);
			textView.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			ll.addView(textView, wrapParams);
			// The separator sits at child index 1, which is why clearListener, fillData, validate
			// and collectData read the end date from index 2 when there are more than two
			// children.
			textView = new TextView(context);
			textView.setText(" - ");
			ll.addView(textView);
			textView = new TextView(context);
			textView.setHint("结束日期");
			textView.setText(array[1]);
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(14);
			textView.setOnClickListener(datePickListener);
			textView.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			ll.addView(textView, wrapParams);
			
			ImageView clearBtn = new ImageView(context);
			clearBtn.setPadding(edgePadding, edgePadding, edgePadding, edgePadding);
			clearBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
			clearBtn.setImageResource(R.drawable.ic_inner_dialog_cancel);
			clearBtn.setOnClickListener(clearListener);
			ll.addView(clearBtn, wrapParams);
			// The whole layout is registered, so the other methods treat it as a range and read
			// its children by position.
			viewsByKey.put(key, ll);
		} 
		else if ("6".equals(type)) {
			// Date and time picker
			if (value == null) value = "";
			// Same split as the date range, but this layout has only two children, so the time is
			// read back from index 1.
			String[] array = value.indexOf(" ")>0 ? value.split(" ") : new String[]{"", ""};
			if (array.length == 1) array = new String[]{array[0], ""};
			TextView textView = new TextView(context);
			textView.setHint("请选择日期");
			textView.setText(array[0]);
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(14);
			textView.setOnClickListener(datePickListener);
			textView.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			ll.addView(textView, wrapParams);
			
			textView = new TextView(context);
			textView.setHint("请选择时间");
			textView.setText(array[1]);
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(14);
			textView.setOnClickListener(timePickListener);
			textView.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			ll.addView(textView, wrapMarginParams);
			viewsByKey.put(key, ll);
		} 
		else if ("7".equals(type)) {
			// CheckBox
			CheckBox cb = new CheckBox(context);
			cb.setText("否");
			cb.setTag(key);
			cb.setOnClickListener(checkToggleListener);
			ll.addView(cb, wrapParams);
			viewsByKey.put(key, cb);
		}
		else {
			// Just text
			TextView textView = new TextView(context);
			textView.setText(value);
			textView.setTextSize(14);
			ll.addView(textView, wrapParams);
			viewsByKey.put(key, textView);
		}
		return ll;
	}
	
	
	/**
	 * Converts the dp sizes to pixels: rows at least 32dp high, segments 64dp wide, and padding of
	 * 2dp, 4dp and 8dp.
	 */
	private void initDimensions() {
		rowMinHeight = ViewUtils.dpToPx(32);
		radioMinWidth = rowMinHeight+rowMinHeight;
		smallPadding = ViewUtils.dpToPx(2);
		mediumPadding = smallPadding + smallPadding;
		edgePadding = ViewUtils.dpToPx(8);
		labelParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		valueParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		valueParams.weight = 1;
		valueParams.leftMargin = ViewUtils.dpToPx(8);
		// This writes a static field, so each new builder sets the shared margin again, to the
		// same value.
		wrapMarginParams.leftMargin = edgePadding;
	}
	
	/**
	 * Inflates a titled section row, which must be a LinearLayout, and replaces table with a new
	 * TableLayout inside it, so every later row goes into this section and none go into earlier
	 * ones.
	 */
	public void addSection(String title, String subtitle) {
		View row = inflater.inflate(R.layout._row_item, null);
		TextView titleView = (TextView) row.findViewById(R.id.row_title);
		titleView.setText(title);
		table = new TableLayout(context);
		// Column 1 holds the value views, and letting it shrink keeps long values within the
		// table's width.
		table.setColumnShrinkable(1, true);
		
		((LinearLayout)row).addView(table);
		container.addView(row);
		
	}
	
	/**
	 * Numeric single-line field (type "1").
	 */
	public void addEditRow(String name, String value, String hint, Object key, boolean required) {
		addFieldRow("1", name, value, hint, key, required);
	}
	
	public void addMultiLineRow(String name, String value, String hint, Object key, boolean required) {
		addFieldRow("8", name, value, hint, key, required);
	}
	
	public void addPlainTextRow(String name, String value, String hint, Object key, boolean required) {
		addFieldRow("2", name, value, hint, key, required);
	}
	
	public void addClickableRow(String name, String value, String hint, Object key, boolean required) {
		addFieldRow("3", name, value, hint, key, required);
	}
	
	public void addSelectableRow(String name, String value, String hint, Object key, boolean required) {
		addFieldRow("4", name, value, hint, key, required);
	}
	
	public void addDateRow(String name, String value, Object key, boolean required) {
		addFieldRow("5", name, value, "请选择日期", key, required);
	}
	
	/**
	 * Builds the two-date range layout of type "9", which sets its own hints, so the hint passed
	 * here is not shown.
	 */
	public void addDateTimeRow(String name, String value, Object key, boolean required) {
		addFieldRow("9", name, value, "请选择日期", key, required);
	}
	
	/**
	 * Plain text row that is not required; it is still listed in requiredByKey, so validate copies
	 * its text into the result.
	 */
	public void addLabelRow(String name, String value, Object key) {
		addFieldRow("", name, value, "", key, false);
	}
	
	/**
	 * Inserts a plain text row at index of the current table, or appends it when index is
	 * negative; onRadioGroupChanged uses it for linked items of any type other than "1" or "8".
	 */
	public void addInputRow(int index, String name, String value, Object key) {
		addFieldRowAt("", index, name, value, "", key, false);
	}
	
	/**
	 * Adds a numeric input row followed by a text label.
	 * @param key
	 * @param name
	 * @param value
	 * @param hint1 hint of the input
	 * @param hint2 text shown after the input
	 * @param required
	 */
	public void addEditRowWithHint(String key, String name, String value, String hint1, String hint2, boolean required) {
		// Appends a numeric edit that takes the free width, followed by hint2 as a plain label,
		// and registers the edit itself under key.
		LinearLayout ll = addLabeledRow(name, required);
		EditText et = new EditText(context);
		et.setText(value);
		et.setHint(hint1);
		et.setTextSize(14);
		et.setGravity(Gravity.TOP);
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		et.setBackgroundResource(R.drawable.cces_bg_txt_fields);
		ll.addView(et, matchWeightParams);
		requiredByKey.put(key, required);
		viewsByKey.put(key, et);
		host.addEditListItem(et);
		TextView tv = new TextView(context);
		tv.setText(hint2);
		ll.addView(tv);
	}
	
	public void addEditRowAt(int index, String name, String value, String hint, Object key, boolean required) {
		addFieldRowAt("1", index, name, value, hint, key, required);
	}
	
	/**
	 * The listener receives the value TextView of the tapped type "3" row, not the row.
	 */
	public void setLabelClickListener(View.OnClickListener labelClickListener) {
		this.labelClickListener = labelClickListener;
	}
	
	/**
	 * The listener receives the value TextView of the tapped type "4" row.
	 */
	public void setPickClickListener(View.OnClickListener pickClickListener) {
		this.pickClickListener = pickClickListener;
	}
	
	/**
	 * Expects view to sit inside a wrapper inside a TableRow, and adds the section's top, the
	 * table's top within its section and the row's top within the table to get the row's offset in
	 * the container.
	 */
	public void scrollToView(View view) {
		if (scrollView != null) {
			View tableRow = (View) view.getParent().getParent();
			View tableLayout = (View) tableRow.getParent();
			scrollView.stopAndScrollTo(0, ((View) tableLayout.getParent()).getTop()+tableLayout.getTop()+tableRow.getTop());
		}
	}
	
	@SuppressWarnings("unchecked")
	public void fillData(DataNode holder) {
		// Sets each registered view's text from the holder value stored under the key's string
		// form, and leaves radio groups as they are.
		Iterator<?> it = viewsByKey.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Object, View> entry = (Map.Entry<Object, View>) it.next();
			if (entry.getValue() instanceof SegmentedRadioGroup) {
				continue;
			} else if (entry.getValue() instanceof LinearLayout) {
				// Is a range view. Find which two texts have to be set
				LinearLayout ll = (LinearLayout) entry.getValue();
				// Range presets use a space to mark which side is present: " b" fills only the
				// end, "a " only the start, and "a b" both.
				String preset = holder.getRawValue(entry.getKey().toString());
				// A missing or empty preset leaves the range untouched.
				if (preset == null || preset.length() <= 0 ) {
					
				} else if (preset.startsWith(" ")) {
					// Range starts with space: " "
					if (ll.getChildCount() > 2) {
						// Second value at index 2
						((TextView)ll.getChildAt(2)).setText(preset.trim());
					} else {
						// Second value at index 1
						((TextView)ll.getChildAt(1)).setText(preset.trim());
					}
				} else if (preset.endsWith(" ")) {
					// Range ends with space: + " "
					((TextView)ll.getChildAt(0)).setText(preset.trim());
				} else {
					// Range has spaces inside 
					String[] array = preset.split(" ");
					// With no space at all the split gives one part, which fills only the start.
					if (array.length > 1) {
						// Both parts are present
						((TextView)ll.getChildAt(0)).setText(array[0]);
						if (ll.getChildCount() > 2) {
							// Second value at index 2
							((TextView)ll.getChildAt(2)).setText(array[1]);
						} else {
							// Second value at index 1
							((TextView)ll.getChildAt(1)).setText(array[1]);
						}
					} else {
						// Only the first part is present
						((TextView)ll.getChildAt(0)).setText(array[0]);
					}
				}
			} else {
				((TextView)entry.getValue()).setText(holder.getRawValue(entry.getKey().toString()));
			}
		}
	}
	
	
	/**
	 * Checks the fields in requiredByKey and builds result from them; it stops at the first
	 * failure with a toast at the offending view and leaves result null. HashMap iteration order
	 * decides which failure is shown first, not the order of the rows.
	 */
	@SuppressWarnings("unchecked")
	public boolean validate() {
		boolean r = true;
		result = new DataNode();
		Iterator<?> it = requiredByKey.entrySet().iterator();
		outer:
		while (it.hasNext()) {
			Map.Entry<Object, Boolean> entry = (Map.Entry<Object, Boolean>) it.next();
			View view = viewsByKey.get(entry.getKey());
			// Radio groups are never checked for emptiness; only the Value of the flagged segment
			// is stored.
			if (view instanceof SegmentedRadioGroup) {
				// Store the value of the selected segment
				SegmentedRadioGroup grp = (SegmentedRadioGroup) view;
				for (int i=0; i<grp.getChildCount(); i++) {
					DataNode holder = (DataNode) grp.getChildAt(i).getTag();
					if (holder.isChecked("IsDefault")) {
						result.putValue(entry.getKey().toString(), holder.getRawValue("Value"));
						break;
					}
				}
			} else if (!entry.getValue()) {
				if (view instanceof LinearLayout) {
					LinearLayout vRange = (LinearLayout) view;
					TextView child = (TextView) vRange.getChildAt(0);
					if (vRange.getChildCount() > 2) {
						TextView child2 = (TextView) vRange.getChildAt(2);
						String str = child.getText().toString().trim() + " " + child2.getText().toString().trim();
						// With both sides empty the joined string is a single space of length 1,
						// and the order check is skipped.
						if(str.length()>1){
							// A hyphen after the first character is taken to mean the sides are
							// dates and they are compared with DateUtils; otherwise they are
							// compared as numbers, with unparsable text counting as zero.
							if (str.indexOf("-") > 0) {
								// The order is only checked when both sides are filled, that is,
								// when the space is neither the first nor the last character.
								if (str.indexOf(" ") > 0 && str.lastIndexOf(" ") < str.length()-1 
										&& DateUtils.compareDateTimes(child.getText().toString().trim(),child2.getText().toString().trim()) > 0) {
									scrollToView(vRange);
									DialogUtils.showToastAtView(context, vRange, "请选择正确的时间！");
									r = false;
									break outer;
								}
							} else {
								// Example: start "5" and end "3" give "5 3"; both sides are
								// present and 5 > 3, so the toast is shown and validation fails.
								if (str.indexOf(" ") > 0 && str.lastIndexOf(" ") < str.length()-1
										&& NumberUtils.parseDoubleOrZero(child.getText().toString().trim())
										> NumberUtils.parseDoubleOrZero(child2.getText().toString().trim())) {
									scrollToView(vRange);
									DialogUtils.showToastAtView(context, vRange, "请输入正确的区间值！");
									r = false;
									break outer;
								}
							}
						}
						// The key itself names the two result fields, separated by a space, so
						// such a key needs at least one space or parts[1] is out of range.
						String[] parts = entry.getKey().toString().split(" ");
						result.putValue(parts[0], child.getText().toString().trim());
						result.putValue(parts[1], child2.getText().toString().trim());
					} else {
						TextView child2 = (TextView) vRange.getChildAt(1);
						String str = child.getText().toString() + " " +child2.getText().toString();
						if(str.length()==1){
							str = "";
						}else{
							str.trim();
						}
						result.putValue(entry.getKey().toString(), str);
					}
				} else {
					TextView child = (TextView) view;
					result.putValue(entry.getKey().toString(), child.getText().toString().trim());
				}
			} else if (view instanceof EditText) {
				EditText et = (EditText) view;
				String val = et.getText().toString().trim();
				if (val.length() != 0) {
					result.putValue(entry.getKey().toString(), val);
				} else {
					et.requestFocus();
					scrollToView(et);
					DialogUtils.showToastAtView(context, et, et.getHint().toString());
					r = false;
					break outer;
				}
			} else if (view instanceof LinearLayout) {
				// The first value of a required range must be filled
				LinearLayout vRange = (LinearLayout) view;
				TextView child = (TextView) vRange.getChildAt(0);
				// This length check is on the untrimmed text, so a start made of spaces passes it.
				if(child.getText().toString().length()==0){
					scrollToView(child);
					DialogUtils.showToastAtView(context, child, child.getHint().toString());
					r = false;
					break outer;
				}else{
					if (vRange.getChildCount() > 2) {
						TextView child2 = (TextView) vRange.getChildAt(2);
						String str = child.getText().toString().trim() + " " + child2.getText().toString().trim();
						if(str.length()>1){
							if (str.indexOf("-") > 0) {
								if (str.indexOf(" ") > 0 && str.lastIndexOf(" ") < str.length()-1
										&& DateUtils.compareDateTimes(child.getText().toString().trim(),child2.getText().toString().trim()) > 0) {
									scrollToView(vRange);
									DialogUtils.showToastAtView(context, vRange, "请选择正确的时间！");
									r = false;
									break outer;
								}
							} else {
								if (str.indexOf(" ") > 0 && str.lastIndexOf(" ") < str.length()-1
										&& NumberUtils.parseDoubleOrZero(child.getText().toString().trim())
										> NumberUtils.parseDoubleOrZero(child2.getText().toString().trim())) {
									scrollToView(vRange);
									DialogUtils.showToastAtView(context, vRange, "请输入正确的区间值！");
									r = false;
									break outer;
								}
							}
							// Stored only on this branch, so a required range with a start and an
							// empty end still stores both parts.
							String[] parts = entry.getKey().toString().split(" ");
							result.putValue(parts[0], child.getText().toString().trim());
							result.putValue(parts[1], child2.getText().toString().trim());
						}
					} else {
						TextView child2 = (TextView) vRange.getChildAt(1);
						if(child2.getText().toString().length()!=0){
							String str = child.getText().toString().trim() + " " + child2.getText().toString().trim();
							if(str.length()==1){
								str = "";
							}else{
								str.trim();
							}
							result.putValue(entry.getKey().toString(), str);
						}else{
							scrollToView(child2);
							DialogUtils.showToastAtView(context, child2, child2.getHint().toString());
							r = false;
							break outer;
						}
					}
				}
				// Skips straight to the next entry once the range has been handled.
				continue;
			} else {
				TextView tv = (TextView) view;
				String val = tv.getText().toString().trim();
				if (val.length() != 0) {
					result.putValue(entry.getKey().toString(), val);
				} else {
					scrollToView(tv);
					DialogUtils.showToastAtView(context, tv, tv.getHint().toString());
					r = false;
					break outer;
				}
			}
		}
		// Clearing result lets getResult tell a failed run from a passing one.
		if (!r) result = null;
		return r;
	}
	
	/**
	 * Collects all values without checking required fields.
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public DataNode collectData() {
		// Reads every registered view into a new node without any check; radio groups are skipped.
		DataNode model = new DataNode();
		Iterator<?> it = viewsByKey.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Object, View> entry = (Map.Entry<Object, View>) it.next();
			if (entry.getValue() instanceof SegmentedRadioGroup) {
				continue;
			} else if (entry.getValue() instanceof LinearLayout) {
				LinearLayout vRange = (LinearLayout) entry.getValue();
				if (vRange.getChildCount() > 2) {
					TextView child = (TextView) vRange.getChildAt(0);
					TextView child2 = (TextView) vRange.getChildAt(2);
					// Range sides are joined with one space and not trimmed, so an empty range
					// comes back as " " under the whole key, not split into two fields as validate
					// does.
					model.putValue(entry.getKey().toString(), child.getText().toString() + " " + child2.getText().toString());
				} else {
					TextView child = (TextView) vRange.getChildAt(0);
					TextView child2 = (TextView) vRange.getChildAt(1);
					model.putValue(entry.getKey().toString(), child.getText().toString() + " " + child2.getText().toString());
				}
			} else {
				TextView tv = (TextView) entry.getValue();
				// Simple fields store their trimmed text under the key's string form.
				model.putValue(entry.getKey().toString(), tv.getText().toString().trim());
			}
		}
		return model;
	}
	
	/**
	 * Adds a row with a segmented radio group and registers the rows linked to its values.
	 * 
	 * The key is stored in the group's tag.
	 * 
	 * @param key
	 * @param name
	 * @param items the segments
	 * @param linkedList rows linked to a parent item value
	 * @param required
	 */
	public void addRadioRow(String key, String name, List<DataNode> items, List<DataNode>linkedList, boolean required) {
		LinearLayout ll = addLabeledRow(name, required);
		SegmentedRadioGroup srg = createRadioGroup(items);
		srg.setTag(key);
		ll.addView(srg);
		viewsByKey.put(key, srg);
		requiredByKey.put(key, required);
		int linkedCount = linkedList.size();
		for (int i=0; i<linkedCount; i++) {
			DataNode holder = linkedList.get(i);
			// A later entry with the same parent code and value replaces an earlier one.
			linkedItems.put(holder.getRawValue("ParentItemCode") + " " + holder.getRawValue("ParentItemValue"), holder);
		}
		// Runs once at build time, so the rows linked to the default segment appear as soon as the
		// group does.
		this.onRadioGroupChanged(srg);
	}
	
	/**
	 * Removes the rows linked to the segments that are not the default one and
	 * inserts the rows linked to the default segment below the group's row.
	 */
	public void onRadioGroupChanged(SegmentedRadioGroup srg) {
		// Expects srg to sit inside the value LinearLayout of a TableRow inside the section's
		// TableLayout, as addRadioRow places it.
		String key = srg.getTag().toString();
		// Walk up from the group to its TableRow and the TableLayout holding it
		View tableRow = (View) srg.getParent().getParent();
		TableLayout tableLayout = (TableLayout)srg.getParent().getParent().getParent();
		// Insert after the group's row; 1 when the row is not found
		int insertIndex = 1;
		int sz = tableLayout.getChildCount();
		for (int i=0; i<sz; i++) {
			if (tableLayout.getChildAt(i) == tableRow) {
				insertIndex = i+1;
				break;
			}
		}
		
		int count = srg.getChildCount();
		int checkedIndex = 0;
		// Remove the linked rows of the segments that are not the default one
		for (int i=0; i<count; i++) {
			DataNode holder = (DataNode) srg.getChildAt(i).getTag();
			
			if (linkedItems.get(key + " " + holder.getRawValue("Value"))!=null) {
				List<DataNode> keys = linkedItems.get(key + " " + holder.getRawValue("Value")).getChildren("LItem"); 
				if (keys != null) {
					if (holder.isChecked("IsDefault")) checkedIndex = i;
					else {
						String checkArray[] = new String[keys.size()];
						for (int j=0, m=keys.size(); j<m; j++) {
							checkArray[j] = keys.get(j).getRawValue("ItemCode");
						}
						removeRows(checkArray);
					}
				}
			}
		}
		DataNode holder = (DataNode) srg.getChildAt(checkedIndex).getTag();
		if (linkedItems.get(key + " " + holder.getRawValue("Value"))!=null) {
			List<DataNode> keys = linkedItems.get(key + " " + holder.getRawValue("Value")).getChildren("LItem"); 
			if (keys != null) {
				// Inserting from the last item backwards at the same index leaves the rows in list
				// order: items A, B and C inserted as C, B, A at index i end up as A, B, C.
				for (int j=keys.size()-1; j>=0; j--) {
					DataNode item = keys.get(j);
					String name = item.getRawValue("ItemName");
					String type = item.getRawValue("ItemType");
					String code = item.getRawValue("ItemCode");
					String unit = item.getRawValue("ItemUnit");
					String value = getDefaultValue(item.getChildren("ListVal"));
					boolean required = item.isChecked("IsMust");
					boolean isInterval = item.isChecked("IntervalValue");
					// Type "1" becomes a numeric edit with its unit, type "8" a range or a single
					// numeric edit as IntervalValue says, and any other type a plain text row
					// showing the default value.
					if ("1".equals(type)) {
						addTextFieldRowAt(insertIndex, code, name, value, unit, required);
					} else if ("8".equals(type)){
						if(isInterval){
							addRangeRowAt(insertIndex, code, name, value, unit, required);
						}else{
							addEditRowAt(insertIndex, name, value, unit, code, required);
						}
					} else {
						addInputRow(insertIndex, name, getDefaultValue(item.getChildren("ListVal")), code);
					}
				}
			}
		}
		TableLayout gp = ((TableLayout)srg.getParent().getParent().getParent());
		gp.postInvalidate();
	}
	
	/**
	 * Removes each named row from its parent and drops its key from both maps, so later reads and
	 * validation no longer see it.
	 */
	public void removeRows(String[] names) {
		for (int i=0, count = names.length; i<count; i++) {
			View view = getRowView(names[i]);
			if (view != null) {
				ViewGroup parent = (ViewGroup) view.getParent();
				parent.removeView(view);
				viewsByKey.remove(names[i]);
				requiredByKey.remove(names[i]);
			}
		}
	}
	
	/**
	 * Range and date-time layouts sit directly in their row, so their parent is the row; other
	 * value views sit in a wrapper inside the row, so the row is two levels up.
	 */
	public View getRowView(Object key) {
		View view = viewsByKey.get(key);
		if (view == null) return null;
		if (view instanceof LinearLayout) {
			return (View) view.getParent();
		}
		// Other value views sit in a wrapper layout inside the row
		return (View) view.getParent().getParent();
	}
	
	/**
	 * Two numeric inputs separated by "-" and followed by the unit, stored as one range view.
	 */
	public void addRangeRow(String key, String name, String value, String unit, boolean required){
		// Only a value that splits into exactly two parts is used: "10 20" fills both edits, while
		// "10", null or "1 2 3" leave both empty.
		String[] array = value != null && value.split(" ").length==2 ? value.split(" ") : new String[]{"", ""};
		LinearLayout ll = addLabeledRow(name, required);
		EditText et = new EditText(context);
		et.setText(array[0]);
		et.setHint("请输入");
		et.setTextSize(14);
		et.setGravity(Gravity.TOP);
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		et.setBackgroundResource(R.drawable.cces_bg_txt_fields);
		ll.addView(et, matchWeightParams);
		requiredByKey.put(key, required);
		viewsByKey.put(key, ll);
		host.addEditListItem(et);
		
		TextView tv = new TextView(context);
		tv.setText("-");
		ll.addView(tv);
		et = new EditText(context);
		et.setText(array[1]);
		et.setHint("请输入");
		et.setTextSize(14);
		et.setGravity(Gravity.TOP);
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		et.setBackgroundResource(R.drawable.cces_bg_txt_fields);
		ll.addView(et, matchWeightParams);
		
		tv = new TextView(context);
		tv.setText(unit);
		ll.addView(tv);
		host.addEditListItem(et);
	}
	
	/**
	 * Same as addRangeRow, but inserted at the given table index, or appended when it is negative.
	 */
	public void addRangeRowAt(int index,String key, String name, String value, String unit, boolean required){
		String[] array = value != null && value.split(" ").length==2 ? value.split(" ") : new String[]{"", ""};
		LinearLayout ll = addLabeledRowAt(name, index, required);
		EditText et = new EditText(context);
		et.setText(array[0]);
		et.setHint("请输入");
		et.setTextSize(14);
		et.setGravity(Gravity.TOP);
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		et.setBackgroundResource(R.drawable.cces_bg_txt_fields);
		ll.addView(et, matchWeightParams);
		requiredByKey.put(key, required);
		viewsByKey.put(key, ll);
		host.addEditListItem(et);
		
		TextView tv = new TextView(context);
		tv.setText("-");
		ll.addView(tv);
		et = new EditText(context);
		et.setText(array[1]);
		et.setHint("请输入");
		et.setTextSize(14);
		et.setGravity(Gravity.TOP);
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		et.setBackgroundResource(R.drawable.cces_bg_txt_fields);
		ll.addView(et, matchWeightParams);
		
		tv = new TextView(context);
		tv.setText(unit);
		ll.addView(tv);
		host.addEditListItem(et);
	}
	
	/**
	 * Inserts a numeric edit followed by its unit label at the given index and registers the edit
	 * itself, so it is checked as a single edit, not as a range.
	 */
	public void addTextFieldRowAt(int index, String key, String name, String value, String unit, boolean required) {
		LinearLayout ll = addLabeledRowAt(name, index, required);
		EditText et = new EditText(context);
		et.setText(value);
		et.setHint("请输入");
		et.setTextSize(14);
		et.setGravity(Gravity.TOP);
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		et.setBackgroundResource(R.drawable.cces_bg_txt_fields);
		ll.addView(et, matchWeightParams);
		requiredByKey.put(key, required);
		viewsByKey.put(key, et);
		host.addEditListItem(et);
		TextView tv = new TextView(context);
		tv.setText(unit);
		ll.addView(tv);
	}
	
}
