/*
 * Builds an Android data-entry form inside a LinearLayout container as a stack of titled sections,
 * each holding a two-column table of label and value rows. addSection or addHiddenSection must
 * come before any row method, because rows are appended to whichever table was created last. Each
 * row records its value widget, or the panel wrapping several widgets, in views under the caller's
 * key, and records whether it is required in requiredMap. fillValues writes a DataNode into those
 * widgets, validate checks required fields and builds pendingData, and collectValues reads every
 * field without checks. Link-row clicks go to listeners set from outside, and date and time fields
 * open pickers through DateUtils.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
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
import com.cyrotor.cces.view.MyScrollView;
import com.cyrotor.cces.view.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormBuilder2 {

	/**
	 * Index 0 colours optional labels and index 1 colours required ones. rowBackgrounds is indexed
	 * by row parity, so each array needs at least two entries.
	 */
	public static final int[] textColors = FormBuilder.labelColors;
	public static final int[] rowBackgrounds = FormBuilder.rowBackgrounds;
	
	public static final View.OnClickListener noOpListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {}
	};
	
	public static final int accentColor = Color.parseColor("#2E8B57");
	
	/**
	 * These LayoutParams are static, so one instance is shared by every builder and every view
	 * that uses it; a change to one reaches all of them.
	 */
	public static final LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * Its leftMargin is written by applyDimensions in every constructor, so the most recently
	 * built form sets the gap before each time field in all forms.
	 */
	public static final LinearLayout.LayoutParams wrapMarginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	public static final LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * The weight of 1 set below lets an input take the leftover width of its panel; a range row's
	 * two inputs share that width.
	 */
	public static final LinearLayout.LayoutParams matchWeightParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	static {
		matchWeightParams.weight = 1;
	}
	
	/**
	 * Zero or less leaves the label width free. It is read only while a row is created, so
	 * setLabelEms must be called before rows are added.
	 */
	private int labelEms; // label column width
	private int rowMinHeight;
	private int doubleRowHeight;
	private int smallPadding;
	private int mediumPadding;
	private int sidePadding;
	private TableRow.LayoutParams labelParams;
	private TableRow.LayoutParams valueParams;
	
	/**
	 * Keyed by the caller's key. Types 1–5, 7 and the default register the widget itself, while
	 * type 6 and range rows register the LinearLayout panel. The data methods use instanceof
	 * LinearLayout to tell the two apart, and EditText, TextView and CheckBox are not
	 * LinearLayouts.
	 */
	private HashMap<Object, View> views;
	/**
	 * validate iterates this map. Because it is a HashMap, fields are visited in hash order rather
	 * than screen order, so the first field reported as invalid may not be the topmost one.
	 */
	private HashMap<Object, Boolean> requiredMap;
	
	private LinearLayout container;
	
	private MyScrollView scrollView;
	
	private BaseFragment host;
	private Context context;
	private LayoutInflater inflater;
	
	private TableLayout table;
	/**
	 * Counts rows across every section and is never reset when a new section starts, so the
	 * alternating backgrounds continue from one section into the next.
	 */
	private int rowIndex;
	
	/**
	 * Replaced on every validate call and set to null when validation fails.
	 */
	private DataNode pendingData; // created by validate()
	
	private View.OnClickListener rowClickListener;
	private View.OnClickListener itemClickListener;
	/**
	 * When non-null, checkBoxListener calls this after it swaps a checkbox's label.
	 */
	private View.OnClickListener checkChangeListener;
	
	/**
	 * host supplies both the context and the inflater. The row and section methods use table,
	 * which stays null until a section is added.
	 */
	public FormBuilder2(BaseFragment host, LinearLayout container) {
		this.host = host;
		this.context = host.context;
		
		this.container = container;
		this.inflater = host.getLayoutInflater();
		
		this.views = new HashMap<Object, View>();
		requiredMap = new HashMap<Object, Boolean>();
		// When the container sits inside a ScrollView, that parent must be a MyScrollView or the
		// cast throws. Without a ScrollView parent, scrollToView does nothing.
		if (container.getParent() instanceof ScrollView) {
			this.scrollView = (MyScrollView) container.getParent();
		}
		applyDimensions();
	}
	
	public View getView(Object key) {
		return views.get(key);
	}
	
	/**
	 * must call after validate()
	 */
	public DataNode getPendingData() {
		// Null before the first validate call and after any validate call that failed.
		return pendingData;
	}

	/**
	 * Converts fixed dp sizes to pixels for the current screen. For example, a 2dp small padding
	 * gives a medium padding of 4dp in pixels, and rows are at least 32dp tall.
	 */
	private void applyDimensions() {
		rowMinHeight = ViewUtils.dpToPx(32.0F);
		doubleRowHeight = rowMinHeight * 2;
		
		smallPadding = ViewUtils.dpToPx(2.0F);
		mediumPadding = smallPadding * 2;
		sidePadding = ViewUtils.dpToPx(8.0F);
		
		labelParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		valueParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		// A weight of 1 lets the value column take whatever width the label column leaves free.
		valueParams.weight = 1;
		valueParams.leftMargin = ViewUtils.dpToPx(8.0F);
		
		wrapMarginParams.leftMargin = sidePadding;
	}
	
	/**
	 * type = 1 : 输入框
	 * type = 2 : 多行输入框
	 * type = 3 : 链接
	 * type = 4 : 链接 Item
	 * type = 5 : 日期
	 * type = 6 : 日期 + 时间
	 * type = 7 : 是否
	 */
	private LinearLayout createValueView(TableRow row, String type, String value, Object key, String hint) {
		// Returns a horizontal panel for the row's value column and registers the value widget in
		// views under key. Only types 3 and 4 touch row, attaching a click handler and the key as
		// its tag.
		LinearLayout valueContainer = new LinearLayout(context);
		
		if ("1".equals(type)) {
			EditText edit = new EditText(context);
			edit.setText(value);
			edit.setHint(hint);
			edit.setTextSize(14);
			edit.setGravity(Gravity.TOP);
			// Type 1 accepts only decimal-number input.
			edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			edit.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			valueContainer.addView(edit, matchWeightParams);
			
			host.addEditListItem(edit);
			views.put(key, edit);
		} else if ("2".equals(type)) {
			EditText edit = new EditText(context);
			edit.setText(value);
			edit.setHint(hint);
			edit.setTextSize(14);
			edit.setGravity(Gravity.TOP);
			edit.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			valueContainer.addView(edit, matchParams);
			
			host.addEditListItem(edit);
			views.put(key, edit);
		} else if ("3".equals(type)) {
			TextView links = new TextView(context);
			links.setText(value);
			links.setHint(hint);
			links.setBackgroundResource(R.drawable.cces_list_item_pref_more);
			links.setTag(key);
			valueContainer.addView(links, matchParams);
			views.put(key, links);
			
			// The shared id lets clickRowTextListener and clickRowItemListener find this TextView
			// from the clicked row with findViewById.
			links.setId(R.id.inner_text);
			row.setTag(key);
			row.setOnClickListener(clickRowTextListener);
		} else if ("4".equals(type)) {
			TextView links = new TextView(context);
			links.setText(value);
			links.setHint(hint);
			links.setBackgroundResource(R.drawable.cces_list_item_pref_more);
			links.setTag(key);
			valueContainer.addView(links, matchParams);
			views.put(key, links);
			
			links.setId(R.id.inner_text);
			row.setTag(key);
			row.setOnClickListener(clickRowItemListener);
		} else if ("5".equals(type)) {
			TextView date = new TextView(context);
			date.setText(value);
			// Type 5 ignores the hint argument and always shows its own fixed hint.
			date.setHint("请选择日期");
			
			date.setGravity(Gravity.CENTER);
			date.setTextSize(14);
			date.setOnClickListener(datePickerListener);
			date.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			valueContainer.addView(date, wrapParams);
			
			views.put(key, date);
		} else if ("6".equals(type)) {
			// A value whose first space comes after its first character is split on spaces; for
			// example "A B" puts "A" in the date field and "B" in the time field. A null value, a
			// value with no space, or one starting with a space leaves both fields empty.
			if (value == null)
				value = "";
			String[] datetime; 
			if (value.indexOf(" ") > 0) {
				datetime = value.split(" ");
			} else {
				datetime = new String[] {"", ""};
			}
			TextView date = new TextView(context);
			date.setHint("请选择日期");
			date.setText(datetime[0]);
			
			date.setGravity(Gravity.CENTER);
			date.setTextSize(14);
			date.setOnClickListener(datePickerListener);
			date.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			valueContainer.addView(date, wrapParams);
			
			TextView time = new TextView(context);
			time.setHint("请选择时间");
			time.setText(datetime[1]);
			time.setGravity(Gravity.CENTER);
			time.setTextSize(14);
			time.setOnClickListener(timePickerListener);
			time.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			valueContainer.addView(time, wrapMarginParams);

			// The panel is registered rather than either child, so the data methods treat child 0
			// as the date and child 1 as the time.
			views.put(key, valueContainer);
		} else if ("7".equals(type)) {
			CheckBox isCheck = new CheckBox(context);
			// The checkbox starts checked and labelled "是" when the value is "是", otherwise
			// unchecked and labelled "否". checkBoxListener swaps the label on each click.
			isCheck.setChecked("是".equals(value));
			isCheck.setText(isCheck.isChecked() ? "是" : "否");
			// The key is stored as the tag so a listener receiving this checkbox can tell which
			// field it belongs to.
			isCheck.setTag(key);
			
			isCheck.setOnClickListener(checkBoxListener);
			valueContainer.addView(isCheck, wrapParams);
			views.put(key, isCheck);
		} else {
			// Any unknown type code becomes a plain read-only TextView.
			TextView text = new TextView(context);
			text.setText(value);
			text.setTextSize(14);
			valueContainer.addView(text, wrapParams);
			views.put(key, text);
		}
		
		return valueContainer;
	}
	
	/**
	 * 
	 * @return 行中放置取值控件的panel
	 */
	private LinearLayout addLabeledRow(String key, boolean required) {
		// Builds the same label, padding and background as addFieldRow but leaves the value panel
		// empty for the caller to fill. It does not touch views or requiredMap; the caller must
		// register the field itself.
		TableRow row = new TableRow(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		TextView label = new TextView(context);
		if (labelEms > 0) {
			label.setMaxEms(labelEms);
			label.setMinEms(labelEms);
		}
		label.setText(key);
		if (required)
			label.setTextColor(textColors[1]);
		else
			label.setTextColor(textColors[0]);
		label.setGravity(Gravity.RIGHT);
		row.addView(label, labelParams);
		
		row.setMinimumHeight(rowMinHeight);
		
		LinearLayout panel = new LinearLayout(context);
		panel.setPadding(smallPadding, 0, 0, 0);
		row.addView(panel, valueParams);
		
		row.setPadding(sidePadding, smallPadding, sidePadding, smallPadding);
		// 奇偶行交替背景
		row.setBackgroundResource(rowBackgrounds[rowIndex++ & 1]);
		
		table.addView(row);
		
		return panel;
	}

	/**
	 * Scrolls so that the row holding view comes into sight. The offset is measured from the top
	 * of the container, which is the scroll view's child.
	 */
	public void scrollToView(final View view) {
		if (scrollView != null) {
			// The view must sit two levels below its row (widget, then panel, then row). The
			// target offset is the section group's top plus the table's top plus the row's top.
			final View row = (View) view.getParent().getParent();
			final View vgroup = (View) row.getParent();
			final View section = (View) vgroup.getParent();

			scrollView.stopAndScrollTo(0, section.getTop() + vgroup.getTop() + row.getTop());
		}

	}
	
	@SuppressWarnings("deprecation")
	public void fillValues(DataNode dn) {
		for (@SuppressWarnings("rawtypes") Map.Entry item : views.entrySet()) {
			if (item.getValue() instanceof LinearLayout) {
				LinearLayout viewpanel = (LinearLayout) item.getValue();
				// In a range panel, child 0 is the minimum and child 2 is the maximum. Child 1 is
				// the "-" separator.
				if (FormBuilder.isRangeKey(item.getKey().toString())) {
					((EditText) viewpanel.getChildAt(0)).setText(dn.getRawValue(item.getKey()
							.toString()));
					((EditText) viewpanel.getChildAt(2)).setText(dn.getRawValue(FormBuilder
							.getRangeMaxKey(item.getKey().toString())));
				} else {
					String value = dn.getRawValue(item.getKey().toString());
					// Reads the format that collectValues writes, "date time". " B" fills only the
					// time, "A " fills only the date, and "A B" fills both. An empty value leaves
					// both fields as they are.
					if (value.length() > 0) {
						if (value.startsWith(" ")) {//时间
							((TextView) viewpanel.getChildAt(1)).setText(value.trim());
						} else if(value.endsWith(" ")) {
							((TextView) viewpanel.getChildAt(0)).setText(value.trim());
						} else {
							String[] datetime = value.split(" ");
							((TextView) viewpanel.getChildAt(0)).setText(datetime[0]);
							((TextView) viewpanel.getChildAt(1)).setText(datetime[1]);
						}
					}
				}
            } else if (item.getValue() instanceof HorizontalScrollView) {
            } 
			else {
				((TextView) item.getValue()).setText(dn.getRawValue(item.getKey().toString()));
			}
		}
	}
	
	/**
	 * Adds a min–max numeric row labelled with dn's ItemName, with the unit from ItemUnit shown
	 * after it. formSetting is not read.
	 */
	public void addRangeRow(DataNode dn, DataNode formSetting, String keyname, boolean required) {
		List<DataNode> label = dn.getChildren("ListVal");
		String key = dn.getRawValue("ItemName");
		String[] value;
		// The preset is taken from the first ListVal child's Value only when splitting it on "-"
		// gives exactly two parts. For example, "10-20" gives "10" and "20", while "10", "1-2-3"
		// or no ListVal child gives two empty fields.
		if(label.size() <= 0 
		        || label.get(0).getRawValue("Value") == null
		        || label.get(0).getRawValue("Value").split("-").length != 2) {
			value = new String[] {"", ""};
		} else {
			value = label.get(0).getRawValue("Value").split("-");
		}
		final LinearLayout child = addLabeledRow(key, required);
        
		EditText child1 = new EditText(context);
		child1.setText(value[0]);
		child1.setHint("请输入");
		child1.setTextSize(14);
		child1.setGravity(Gravity.TOP);
		child1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		child1.setBackgroundResource(R.drawable.cces_bg_txt_fields);
		// The panel's child order must stay min (0), "-" (1), max (2) and unit (3), because
		// fillValues, validate and collectValues read children 0 and 2.
		child.addView(child1, matchWeightParams);
		
		requiredMap.put(keyname, required);
		// The data methods read this panel as a range only when FormBuilder.isRangeKey accepts
		// keyname. Otherwise they read children 0 and 1 as a date/time pair.
		views.put(keyname, child);
		host.addEditListItem(child1);
		
		TextView tv = new TextView(context);
		tv.setText("-");
		child.addView(tv);

		EditText child2 = new EditText(context);
		child2.setText(value[1]);
		child2.setHint("请输入");
		child2.setTextSize(14);
		child2.setGravity(Gravity.TOP);
		child2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		child2.setBackgroundResource(R.drawable.cces_bg_txt_fields);
		child.addView(child2, matchWeightParams);
		
		TextView unit = new TextView(context);
		unit.setText(dn.getRawValue("ItemUnit"));
		child.addView(unit);
		host.addEditListItem(child2);
	}
	
	public void setLabelEms(int ems) {
		this.labelEms = ems;
	}

	public void setItemClickListener(View.OnClickListener listener) {
		this.itemClickListener = listener;
	}
	
	/**
	 * For a panel, all its children are enabled or disabled. A missing key does
	 * nothing.
	 */
	public void setFieldEnabled(Object key, boolean enable) {
		View vid = views.get(key);
		if (vid instanceof LinearLayout) {
            LinearLayout lin= (LinearLayout) vid;
            for (int i = 0; i < lin.getChildCount(); i++) {
                lin.getChildAt(i).setEnabled(enable);
            }
            return;
        }
		if (vid instanceof CheckBox) {
			vid.setEnabled(enable);
			return;
		}
		if (vid instanceof EditText) {
			vid.setEnabled(enable);
			return;
		}
		if (vid == null) {
			return;
		}
		vid.setEnabled(enable);
	}
	
	/**
	 * 添加区间输入框
	 * @param fieldName 标签文字
	 * @param dn 包含 ListVal 与 ItemUnit 的数据
	 * @param formSetting 未使用
	 * @param keyname 取值所用的键
	 * @param required 是否必填
	 */
	public void addRangeRow(String fieldName, DataNode dn, DataNode formSetting, String keyname, boolean required) {
		List<DataNode> label = dn.getChildren("ListVal");
		String[] value;
		if(label.size() <= 0 || label.get(0).getRawValue("Value") == null || label.get(0).getRawValue("Value").split("-").length != 2) {
			value = new String[] {"", ""};
		} else {
			value = label.get(0).getRawValue("Value").split("-");
		}
		final LinearLayout child = addLabeledRow(fieldName, required);
        
		EditText child1 = new EditText(context);
		child1.setText(value[0]);
		child1.setHint("请输入");
		child1.setTextSize(14);
		child1.setGravity(Gravity.TOP);
		child1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		child1.setBackgroundResource(R.drawable.cces_bg_txt_fields);
		child.addView(child1, matchWeightParams);
		
		requiredMap.put(keyname, required);
		views.put(keyname, child);
		host.addEditListItem(child1);
		
		TextView tv = new TextView(context);
		tv.setText("-");
		child.addView(tv);

		EditText child2 = new EditText(context);
		child2.setText(value[1]);
		child2.setHint("请输入");
		child2.setTextSize(14);
		child2.setGravity(Gravity.TOP);
		child2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		child2.setBackgroundResource(R.drawable.cces_bg_txt_fields);
		child.addView(child2, matchWeightParams);

		TextView unit = new TextView(context);
		unit.setText(dn.getRawValue("ItemUnit"));
		child.addView(unit);
		host.addEditListItem(child2);
	}
	
	/**
	 * 在容器中新增一片内容
	 * @param title 包含明细的标题
	 * @param content 未使用
	 */
	public void addSection(String title, String content) {
		// The inflated layout must contain a TextView with id row_title.
		LinearLayout group = (LinearLayout) inflater.inflate(R.layout._row_item, null);
		TextView postTitle = (TextView) group.findViewById(R.id.row_title);
		postTitle.setText(title);
		
		// The new table becomes the target for every later row until the next section is added.
		table = new TableLayout(context);
		// Column 1, the value column, may shrink, so long values wrap instead of pushing the row
		// past the screen edge.
		table.setColumnShrinkable(1, true);
		
		group.addView(table);
		container.addView(group);
	}
	
	public void addDateRow(String label, String value, Object key, boolean required) {
		// The hint passed here is ignored by type 5, which uses its own fixed hint.
		addFieldRow("5", label, value, "请选择日期", key, required);
	}
	
	public void addInputRow(String label, String value, String hint, Object key, boolean required) {
		addFieldRow("1", label, value, hint, key, required);
	}
	
	/**
	 * Attached to type 3 rows. It finds the row's inner_text TextView, which carries the field key
	 * as its tag, and passes it to rowClickListener. With no listener set, the click does nothing.
	 */
	private View.OnClickListener clickRowTextListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (rowClickListener != null) {
				rowClickListener.onClick(v.findViewById(R.id.inner_text));
			}
		}
	};
	
	/**
	 * Expects the clicked view to be a TextView tagged with a DataNode whose ListVal1 children are
	 * the options, shown by their Name.
	 */
	private View.OnClickListener choiceListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DataNode tag = (DataNode) v.getTag();
			final TextView textView = (TextView) v;
			final List<DataNode> options = tag.getChildren("ListVal1");
			DialogUtils.showListSelection(context, "请选择", textView.getText().toString(), options, "Name",
					new DialogUtils.ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (rowIndex != which) {
						// Shows the chosen option's Name and sets IsDefault to "1" on that option
						// and "0" on every other, so the selection is kept in the DataNode itself.
						textView.setText(options.get(which).getRawValue("Name"));
						int size = options.size();
						for (int index = 0; index < size; index++) {
							if (index == which) {
								options.get(index).putValue("IsDefault", "1");
							} else {
								options.get(index).putValue("IsDefault", "0");
							}
						}
					}
				}
			});
		}
	};
	
	public void setRowClickListener(View.OnClickListener l) {
		this.rowClickListener = l;
	}
	
	public void addCheckBoxRow(String label, String value, Object keyname, boolean required) {
		addFieldRow("7", label, value, "", keyname, required);
	}
	
	public void addMultilineRow(String label, String value, String hint, Object keyname, boolean required) {
		addFieldRow("2", label, value, hint, keyname, required);
		
	}
	/**
	 * case 1:input: String type 1
	 * case 2: inputTextArea: String type 2
	 * case 3: link: String type 3
	 * case 4: link item: String type 4
	 * case 5: date: String type 5
	 * case 6: date + time: String type 6
	 * case 7: booleanBox: String type 7
	 */
	private void addFieldRow(String type, String label, String value, String hint, Object keyname, boolean required) { 
		TableRow row = new TableRow(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		TextView keyText = new TextView(context);
		keyText.setText(label);
		if (labelEms > 0) {
			keyText.setMaxEms(labelEms);
			keyText.setMinEms(labelEms);
		}
		
		if (required) {
			keyText.setTextColor(textColors[1]);
		} else {
			keyText.setTextColor(textColors[0]);
		}
		keyText.setGravity(Gravity.RIGHT);
		row.addView(keyText, labelParams);
		
		row.setMinimumHeight(rowMinHeight);
		
		LinearLayout valueText = createValueView(row, type, value, keyname, hint);
		valueText.setPadding(smallPadding, 0, 0, 0);
		row.addView(valueText, valueParams);
		
		row.setPadding(sidePadding, smallPadding, sidePadding, smallPadding);
		// Shares the parity counter with addLabeledRow, so range rows and plain rows alternate
		// backgrounds together.
		row.setBackgroundResource(rowBackgrounds[rowIndex++ & 1]);
		
		table.addView(row);
		// Every row key must be recorded here, or validate will neither check nor collect the
		// field.
		requiredMap.put(keyname, required);
	}
	
	public void addLinkRow(String label, String value, String hint, Object keyname, boolean required) {
		addFieldRow("3", label, value, hint, keyname, required);
	}
	
	/**
	 * Adds a section whose view with id row is hidden but whose table still takes rows. The group
	 * is still added to the container, so scrollToView's offset sum works the same way.
	 */
	public void addHiddenSection() {
		LinearLayout group = (LinearLayout) inflater.inflate(R.layout._row_item, null);
		group.findViewById(R.id.row).setVisibility(View.GONE);
		table = new TableLayout(context);
		table.setColumnShrinkable(1, true);
		group.addView(table);
		container.addView(group);
	}

	public void addLinkItemRow(String label, String value, String hint, Object keyname, boolean required) {
		addFieldRow("4", label, value, hint, keyname, required);
	}
	
	/**
	 * Does for type 4 rows what clickRowTextListener does for type 3, but forwards to
	 * itemClickListener.
	 */
	private View.OnClickListener clickRowItemListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (itemClickListener != null) {
				itemClickListener.onClick(v.findViewById(R.id.inner_text));
			}
		}
	};
	
	
	/**
	 * CheckBox toggles its checked state before calling its click listener, so isChecked here
	 * already gives the new state.
	 */
	private View.OnClickListener checkBoxListener = new View.OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			CheckBox checkBox = (CheckBox) v;
			if (checkBox.isChecked()) {
				checkBox.setText("是");
			} else {
				checkBox.setText("否");
			}
			if (checkChangeListener != null)
				checkChangeListener.onClick(v);
		}
	};
	
	private View.OnClickListener datePickerListener = new View.OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			// The clicked TextView is passed to DateUtils, which shows the picker for it.
			DateUtils.showDatePicker(v);
		}
	};
	
	private View.OnClickListener timePickerListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DateUtils.showTimePicker(v);
		}
	};
	
	/**
	 * 当表单项数据完整时，产生pendingData，
	 * 否则scrollView滚动到错误项，并弹浮框报错
	 * @return 是否验证通过
	 */
	public boolean validate() {
	    // Checks only the keys in requiredMap. It stops at the first failure, focusing or
	    // scrolling to that field and showing a toast, which is the field's hint or a range
	    // message.
	    boolean rst = true;
	    pendingData = new DataNode();
	    
	    for (Map.Entry<Object, Boolean> keyTag : requiredMap.entrySet()) {
            View vid = views.get(keyTag.getKey());
            // Required fields must be non-empty once trimmed. The trimmed value goes into
            // pendingData under the key's string form.
            if (keyTag.getValue().booleanValue()) {//required
                if (vid instanceof EditText) {
                    EditText editText = (EditText) vid;
                    String val = editText.getText().toString().trim();
                    if (val.length() == 0) {
                        editText.requestFocus();
                        scrollToView(editText);
                        DialogUtils.showToastAtView(context, editText, editText.getHint().toString());
                        rst = false;
                        break;
                    } else {
                        pendingData.putValue(keyTag.getKey().toString(), val);
                    }
                } else if (vid instanceof LinearLayout) {
                    LinearLayout linearLayout = (LinearLayout) vid;
                    // A required range fails when both ends are empty. It also fails when both are
                    // filled and the minimum is larger, for example min "20" and max "10". min "5"
                    // with an empty max passes and stores "5" and "".
                    if (FormBuilder.isRangeKey(keyTag.getKey().toString())) {
                        //检查区间值
                        EditText childAt0 = (EditText) linearLayout.getChildAt(0);
                        String minVal = childAt0.getText().toString().trim();
                        // The minimum is stored before the checks, but a failure discards
                        // pendingData anyway.
                        pendingData.putValue(keyTag.getKey().toString(), minVal);
                        EditText childAt2 = (EditText) linearLayout.getChildAt(2);
                        String maxVal = childAt2.getText().toString().trim();
                        
                        if(maxVal.length() == 0 && minVal.length() == 0) {//区间值都是空，提示用户输入区间值
                            childAt0.requestFocus();
                            scrollToView(childAt0);
                            DialogUtils.showToastAtView(context, childAt0, childAt0.getHint().toString());
                            rst = false;
                            break;
                        }
                        if(minVal.length() > 0 && maxVal.length() > 0) {//区间值都不是空，检查小区间肯定小于大区间值
                            if(NumberUtils.parseDoubleOrZero(minVal) > NumberUtils.parseDoubleOrZero(maxVal)) {
                                childAt0.requestFocus();
                                scrollToView(childAt0);
                                DialogUtils.showToastAtView(context, childAt0, "请输入正确的区间值！");
                                rst = false;
                                break;
                            }
                        }
                        //成功跳到下一个
                        pendingData.putValue(FormBuilder.getRangeMaxKey(keyTag.getKey().toString()), maxVal);
                    } else {
                        // Child 0 holds the date and child 1 the time; each must be non-empty, and
                        // an empty one produces a toast with its own hint. The pair is stored as
                        // "date time".
                        TextView time = (TextView) linearLayout.getChildAt(0);
                        if(time.getText().toString().length() == 0) {
                            scrollToView(time);
                            DialogUtils.showToastAtView(context, time, time.getHint().toString());
                            rst = false;
                            break;
                        } else {
                            TextView date = (TextView) linearLayout.getChildAt(1);
                            if(date.getText().toString().length() == 0) {
                                scrollToView(date);
                                DialogUtils.showToastAtView(context, date, date.getHint().toString());
                                rst = false;
                                break;
                            } else {
                                pendingData.putValue(keyTag.getKey().toString(), time.getText().toString() + " " + date.getText().toString());
                            }
                        }
                    }
                } else if (vid instanceof HorizontalScrollView) {
                    
                } else {
                    // Link, date and checkbox rows land here. A checkbox label set by this class
                    // is always "是" or "否", so a required checkbox never fails here.
                    TextView tv = (TextView) vid;
                    String val = tv.getText().toString().trim();
                    if (val.length() == 0) {
                        scrollToView(tv);
                        DialogUtils.showToastAtView(context, tv, tv.getHint().toString());
                        rst = false;
                        break;
                    } else {
                        pendingData.putValue(keyTag.getKey().toString(), val);
                    }
                    
                }
                
            }
            else {// not require        
                // Optional fields are stored whatever they hold. The only check is the same
                // min-greater-than-max test for ranges when both ends are filled.
                if (vid instanceof LinearLayout) {
                    LinearLayout linearLayout = (LinearLayout) vid;
                    if (FormBuilder.isRangeKey(keyTag.getKey().toString())) {
                        EditText childAt0 = (EditText) linearLayout.getChildAt(0);
                        String minVal = childAt0.getText().toString().trim();
                        pendingData.putValue(keyTag.getKey().toString(), minVal);
                        EditText childAt2 = (EditText) linearLayout.getChildAt(2);
                        String maxVal = childAt2.getText().toString().trim();
                        
                        if(minVal.length() > 0 && maxVal.length() > 0) {//区间值都不是空，检查小区间肯定小于大区间值
                            if(NumberUtils.parseDoubleOrZero(minVal) > NumberUtils.parseDoubleOrZero(maxVal)) {
                                childAt0.requestFocus();
                                scrollToView(childAt0);
                                DialogUtils.showToastAtView(context, childAt0, "请输入正确的区间值！");
                                rst = false;
                                break;
                            }
                        }
                        //成功到下一个
                        pendingData.putValue(FormBuilder.getRangeMaxKey(keyTag.getKey().toString()), maxVal);
                    } else {
                        TextView time = (TextView) linearLayout.getChildAt(0);
                        TextView date = (TextView) linearLayout.getChildAt(1);
                        // An optional date/time with both fields empty is stored as a single
                        // space, " ".
                        pendingData.putValue(keyTag.getKey().toString(), time.getText().toString() + " " + date.getText().toString());
                    }
                }
                else if (vid instanceof HorizontalScrollView) {
                    
                }
                else {
                    TextView tv = (TextView) vid;
                    String val = tv.getText().toString().trim();
                    pendingData.putValue(keyTag.getKey().toString(), val);
                }
            }
        }
	    
	    
	    // On failure, any values collected before the failing field are dropped, so getPendingData
	    // returns null.
	    if (!rst) {
	        pendingData = null;
	    }
	    return rst;
	}
	
	/**
	 * Reads every field in views into a new DataNode with no required or range checks. It uses the
	 * formats validate uses: a range as min and max keys, a date/time as "date time", and anything
	 * else as trimmed text, which is "是" or "否" for a checkbox.
	 */
	public DataNode collectValues() {
		DataNode dataNode = new DataNode();
		for (@SuppressWarnings("rawtypes") Map.Entry item : views.entrySet()) {
			if (item.getValue() instanceof LinearLayout) {
				LinearLayout linearLayout = (LinearLayout) item.getValue();
				if (FormBuilder.isRangeKey(item.getKey().toString())) {
					EditText childAt0 = (EditText) linearLayout.getChildAt(0);
					String minVal = childAt0.getText().toString().trim();
					dataNode.putValue(item.getKey().toString(), minVal);
					EditText childAt2 = (EditText) linearLayout.getChildAt(2);
					String maxVal = childAt2.getText().toString().trim();
					dataNode.putValue(FormBuilder.getRangeMaxKey(item.getKey().toString()), maxVal);
				} else {
					TextView time = (TextView) linearLayout.getChildAt(0);
					String date = ((TextView)linearLayout.getChildAt(1)).getText().toString();
					dataNode.putValue(item.getKey().toString(), time.getText().toString() + " " + date);
				}
            } else {
                TextView viewById = (TextView) item.getValue();
                String val = viewById.getText().toString().trim();
                dataNode.putValue(item.getKey().toString(), val);
            }
		}
		return dataNode;
	}

}
