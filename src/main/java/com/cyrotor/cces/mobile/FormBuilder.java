/*
 * Builds an editable Android form from a list of comb groups, each holding LItem field
 * definitions, and later reads the form back. The constructor indexes items and can turn stored
 * single-choice codes into display names. render then adds one titled box per group, holding a
 * table built by createCombTable and createValueCell, and records each field's view in viewsByCode
 * under its ItemSimcode. validateForm and collectValues walk the same groups in the same order and
 * read those views, so render must run before either. The pickers write the user's choice straight
 * into the field's text, and the readers take their values from that text.
 */
package com.cyrotor.cces.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.alvafen.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FormBuilder {

	/** 按正常、必填的顺序												**/
	public static final int textColors[] = com.cyrotor.cces.mobile.referral.FormBuilder.labelColors;
	/**
	 * Indexed by row position parity in createCombTable, so consecutive rows alternate between the
	 * two backgrounds.
	 */
	public static final int rowBackgrounds[] = com.cyrotor.cces.mobile.referral.FormBuilder.rowBackgrounds;
	
	private Context context;
	private LayoutInflater inflater;
	private BaseFragment editListHost;
	/**
	 * Receives one box per comb group; its parent must be the MyScrollView, because the
	 * constructor casts it.
	 */
	private LinearLayout container;
	private List<DataNode> combs;
	private DataNode valueStore;
	/**
	 * Maps an ItemSimcode to the view holding that field's text. For range fields it maps to the
	 * wrapping LinearLayout, whose children 0 and 2 are the min and max EditTexts.
	 */
	private HashMap<String, View> viewsByCode;
	/**
	 * Filled only when initValues is true; a later item with the same ItemSimcode replaces the
	 * earlier one.
	 */
	private HashMap<String, DataNode> itemsByCode;
	private MyScrollView scrollView;
	
	
	public FormBuilder(BaseFragment editListHost, LayoutInflater inflater, 
			LinearLayout container, List<DataNode> combs, DataNode valueStore, boolean initValues) {
		this.editListHost = editListHost;
		this.context = editListHost.context;
		this.inflater = inflater;
		this.container = container;
		this.valueStore = valueStore;
		
		this.viewsByCode = new HashMap<String, View>();
		// Throws ClassCastException unless the container sits directly inside a MyScrollView,
		// which scrollToView later scrolls.
		this.scrollView = (MyScrollView)container.getParent();
		this.combs = combs;
		this.itemsByCode = new HashMap<String, DataNode>();
		
		// Single-choice (type 3) values in valueStore are rewritten from option code to option
		// name, so the combo shows text. Example: an option with Value "2" and Name "Male", and a
		// stored "2", leaves "Male" in the store.
		if(initValues) {
			int count = combs.size();
			for(int pos=0; pos<count; pos++) {
				List<DataNode> items = combs.get(pos).getChildren("LItem");
				int itemCount = items.size();
				for(int i=0; i<itemCount; i++) {
					String code = items.get(i).getRawValue("ItemSimcode");
					DataNode item = items.get(i);
					String itemType = item.getRawValue("ItemType");
					itemsByCode.put(code, items.get(i));
					if("3".equals(itemType) && valueStore.containsKey(code)) {
						List<DataNode> lvals = item.getChildren("ListVal");
						String value = valueStore.getRawValue(code);
						boolean found = false;
						for(int j=0, l=lvals.size(); j<l; j++) {
							if(lvals.get(j).getRawValue("Value").equals(value)) {
								value = lvals.get(j).getRawValue("Name");
								found = true;
								break;
							}
						}
						// A stored code that matches no option is blanked rather than left as a
						// raw code.
						valueStore.putValue(code, found?value:"");
					}
				}
			}
		}
	}
	
	//-------------------------------------------------------------------------------
	private OnClickListener listItemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final TextView textView = (TextView) v.findViewById(R.id.inner_text);
			final DataNode item = (DataNode)v.getTag();
			final List<DataNode> list = item.getChildren("ListVal");
			
			// The hint serves as the dialog title, and the current text marks the current choice.
			// Only the name is written back; validateForm maps it to a code with findValueByName.
			DialogUtils.showListSelection(context, textView.getHint().toString(), textView.getText().toString(), list, "Name", new DialogUtils.ClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String name = list.get(which).getRawValue("Name");
					textView.setText(name);
				}
			});
		}
	};
	
	//-------------------------------------------------------------------------------
	private OnClickListener checkItemClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final DataNode item = (DataNode) v.getTag();
			final TextView textView = (TextView)v.findViewById(R.id.inner_text);
			final List<DataNode> list = item.getChildren("ListVal");
			
			DialogUtils.showItemPicker(context, textView.getHint().toString(), list, textView.getText().toString(), "Name", new DialogUtils.ItemClickListener() {
				@Override
				public void onCheckedChanged(boolean[] checkedItems, int which, boolean isChecked) {
					StringBuilder builder = new StringBuilder();
					for(int i = 0, l = checkedItems.length; i < l; i++) {
						if(checkedItems[i]) {
							String name = list.get(i).getRawValue("Name");
							builder.append(",").append(name);
						}
					}
					// Nothing checked leaves the field empty, which fails the required check in
					// validateForm.
					if(builder.length() == 0) {
						textView.setText("");
					}else {
						textView.setText(builder.substring(1));
					}
				}
			});
		}
	};
	
	//-------------------------------------------------------------------------------
	private OnClickListener dateClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Bound to the date TextView itself, not the row, so only a tap on the date text opens
			// the picker.
			DateUtils.showDatePicker(v);
		}
	};
	
	//-------------------------------------------------------------------------------
	private View createValueCell(TableRow parent, DataNode item) {
		LinearLayout top = new LinearLayout(context);
		String itemType = item.getValueOrEmpty("ItemType");
		String key = item.getRawValue("ItemSimcode");
		if("1".equals(itemType)) {		// 1 为数字输入框，2 为输入框，3 为单选列表框，4 为多选列表框，5 为日期控件
			if(com.cyrotor.cces.mobile.referral.FormBuilder.isRangeKey(key)) {
				String maxKey = com.cyrotor.cces.mobile.referral.FormBuilder.getRangeMaxKey(key);
				// A range key with no max partner gets an empty cell and no viewsByCode entry.
				if(maxKey == null) {
					return top;
				}
				// The default's Value must split on "-" into exactly two parts. "18-60" gives min
				// 18 and max 60, while "5" or "1-2-3" keeps both sides blank.
				String[] defValue = new String[]{"", ""};
				String unit = item.getRawValue("ItemUnit");
				
				EditText minVal = new EditText(context);
				//设置默认值走ListVal下IsDefault为1的数据
				if(valueStore.containsKey(key)){
					minVal.setText(valueStore.getRawValue(key));
				}else{
					List<DataNode> lvals = item.getChildren("ListVal");
					if(lvals != null){
						int size = lvals.size();
						for(int i = 0 ;i < size; i ++){
							if("1".equals(lvals.get(i).getRawValue("IsDefault"))){
								if(lvals.get(i).getRawValue("Value") != null){
									String[] strs = lvals.get(i).getRawValue("Value").split("-");
									defValue = strs.length == 2 ? strs : defValue; 
								}
								break;
							}
						}
					}
					minVal.setText(defValue[0]);
				}
				minVal.setHint("请输入");
				minVal.setTextSize(14);
				minVal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				minVal.setSingleLine(true);
				minVal.setBackgroundResource(R.drawable.cces_bg_txt_fields);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.weight = 1f;
				top.addView(minVal, params);
				// The wrapper, not an EditText, is stored, so readers must reach the inputs by
				// child index. The order min, "-", max, unit fixes those indexes at 0 and 2.
				viewsByCode.put(key, top);
				
                editListHost.addEditListItem(minVal);
                
				DataNode maxItem = itemsByCode.get(maxKey);
				
				TextView sp = new TextView(context);
				sp.setText("-");
				top.addView(sp);
				
				EditText maxVal = new EditText(context);
				// Defaults are only parsed when the min key is absent from the store. If min is
				// stored but max is not, the max side gets "" rather than the default's upper
				// part.
				if(valueStore.containsKey(maxKey)){
					maxVal.setText(valueStore.getRawValue(maxKey));
				}else{
					maxVal.setText(defValue[1]);
				}
				maxVal.setHint("请输入");
				maxVal.setTextSize(14);
				maxVal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				maxVal.setSingleLine(true);
				maxVal.setBackgroundResource(R.drawable.cces_bg_txt_fields);
				
				LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params1.weight = 1f;
				top.addView(maxVal, params1);
				
				TextView tv = new TextView(context);
				tv.setText(unit);
				top.addView(tv);
				editListHost.addEditListItem(maxVal);
			}else {
				EditText editText = new EditText(context);
				// Non-range numeric fields take the default option's Name as their starting text,
				// not its Value.
				if(!valueStore.containsKey(key)){
					
					List<DataNode> listVals = item.getChildren("ListVal");
					int size = listVals.size();
					for(int i = 0; i < size ;i ++){
						if("1".equals(listVals.get(i).getRawValue("IsDefault"))){
							editText.setText(listVals.get(i).getRawValue("Name"));
							break;
						}
					}
					
				}else{
					editText.setText(valueStore.getRawValue(key));
				}
				editText.setHint("请输入" + item.getRawValue("ItemName"));
				editText.setTextSize(14);
				// Limits typing to digits with a decimal point; the range branch uses the same
				// input type.
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				editText.setBackgroundResource(R.drawable.cces_bg_txt_fields);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.weight = 1f;
				
				top.addView(editText, params);
				viewsByCode.put(key, editText);
                editListHost.addEditListItem(editText);
			}
		}else if("2".equals(itemType)) {
			// Free-text field: same default and stored-value rules as the numeric branch, with no
			// input type restriction.
			EditText editText = new EditText(context);
			if(!valueStore.containsKey(key)){
				List<DataNode> listVals = item.getChildren("ListVal");
				int size = listVals.size();
				for(int i = 0; i < size ;i ++){
					if("1".equals(listVals.get(i).getRawValue("IsDefault"))){
						editText.setText(listVals.get(i).getRawValue("Name"));
						break;
					}
				}
			}else{
				editText.setText(valueStore.getRawValue(key));
			}
			editText.setHint("请输入" + item.getRawValue("ItemName"));
			editText.setTextSize(14);
			editText.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1f;
			top.addView(editText, params);
			viewsByCode.put(key, editText);
	        editListHost.addEditListItem(editText);
		}else if("3".equals(itemType)) {	// 3. 单选列表控件
			TextView combo = new TextView(context);
			// Shows the option name for a stored code. If no option's Value matches, the stored
			// text is shown as is, which also covers a name the constructor already put there.
			if(valueStore.containsKey(key)){
				String value = valueStore.getRawValue(key);
				List<DataNode> listVals = item.getChildren("ListVal");
				for(int i = 0, l = listVals.size(); i < l; i++) {
					if(listVals.get(i).getRawValue("Value").equals(value)) {
						String name = listVals.get(i).getRawValue("Name");
						value = name;
						break;
					}
				}
				combo.setText(value);
			}else{
				List<DataNode> listVals = item.getChildren("ListVal");
				int size = listVals.size();
				for(int i = 0; i < size ;i ++){
					if("1".equals(listVals.get(i).getRawValue("IsDefault"))){
						combo.setText(listVals.get(i).getRawValue("Name"));
						break;
					}
				}
			}
			combo.setId(R.id.inner_text);
			combo.setHint("请选择" + item.getRawValue("ItemName"));
			combo.setBackgroundResource(R.drawable.cces_list_item_pref_more);
			top.addView(combo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			viewsByCode.put(key, combo);
			// The row gets the item tag and the click listener, so a tap anywhere on the row opens
			// the single-choice dialog.
			parent.setTag(item);
			parent.setOnClickListener(listItemClickListener);
		}else if("4".equals(itemType)) {	// 4. 多选列表控件
			TextView combo = new TextView(context);
			// A stored value is shown as stored. Otherwise every option with IsCheck "1" is
			// pre-selected, joined with commas the way checkItemClickListener joins them.
			if(valueStore.containsKey(key)){
				combo.setText(valueStore.getRawValue(key));
			}else{
				List<DataNode> listVals = item.getChildren("ListVal");
				StringBuilder builder = new StringBuilder();
				int size = listVals.size();
				for(int i = 0 ; i < size; i ++){
					if("1".equals(listVals.get(i).getRawValue("IsCheck"))){
						String name = listVals.get(i).getRawValue("Name");
						builder.append(",").append(name);
					}
				}
				if(builder.length() == 0) {
					combo.setText("");
				}else {
					combo.setText(builder.substring(1));
				}
			}
			combo.setHint("请选择" + item.getRawValue("ItemName"));
			combo.setBackgroundResource(R.drawable.cces_list_item_pref_more);
			combo.setId(R.id.inner_text);
			parent.setTag(item);
			parent.setOnClickListener(checkItemClickListener);
			
			top.addView(combo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			viewsByCode.put(key, combo);
		}else if("5".equals(itemType)) {
			TextView combo = new TextView(context);
			// Dates keep their display text both from the store and from the default's Name;
			// validateForm stores that text unchanged.
			if(!valueStore.containsKey(key)){
				List<DataNode> listVals = item.getChildren("ListVal");
				int size = listVals.size();
				for(int i = 0; i < size ;i ++){
					if("1".equals(listVals.get(i).getRawValue("IsDefault"))){
						combo.setText(listVals.get(i).getRawValue("Name"));
						break;
					}
				}
			}else{
				combo.setText(valueStore.getRawValue(key));
			}
			combo.setHint("请选择日期");
			combo.setGravity(Gravity.CENTER);
			combo.setTextSize(14);
			combo.setOnClickListener(dateClickListener);
			combo.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			// Uses wrap_content width, unlike the other controls, which stretch through weight 1.
			top.addView(combo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			viewsByCode.put(key, combo);
		}
		
		return top;
	}
	
	
	
	//-------------------------------------------------------------------------------
	private View createCombTable(DataNode row) {

		final int rowMinHeight = ViewUtils.dpToPx(32);
		final int rowPadding = ViewUtils.dpToPx(2);
		final int cellPadding = ViewUtils.dpToPx(8);
		
		TableRow.LayoutParams labelParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams valueParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		valueParams.weight =1f;
		valueParams.leftMargin = ViewUtils.dpToPx(8);
		
		
		TableLayout table = new TableLayout(context);
		// Column 1 holds the value cells; making it shrinkable keeps long values inside the screen
		// width.
		table.setColumnShrinkable(1, true);
		
		TableRow tr;
		TextView label;
		View valueCell;
		DataNode line;
		List<DataNode> lines = row.getChildren("LItem");
		int count = lines.size();
		for(int i=0; i<count; i++) {
			line = lines.get(i);
			
			tr = new TableRow(context);
			tr.setGravity(Gravity.CENTER_VERTICAL);
			
			label = new TextView(context);
			label.setText(line.getValueOrEmpty("ItemName"));
			// Required items (IsMust "1") use the second label color, all others the first.
			if("1".equals(line.getRawValue("IsMust"))) {
				label.setTextColor(textColors[1]);
			}else {
				label.setTextColor(textColors[0]);
			}
			label.setGravity(Gravity.RIGHT);
			tr.addView(label, labelParams);
			
			tr.setMinimumHeight(rowMinHeight);
			
			// The row is passed in before the cell is added, so types 3 and 4 can attach their tag
			// and click listener to it.
			valueCell = createValueCell(tr, line);
			valueCell.setPadding(rowPadding, 0, 0, 0);
			
			tr.addView(valueCell, valueParams);
			
			tr.setPadding(cellPadding, rowPadding, cellPadding, rowPadding);
			// 奇偶不同背景色
			tr.setBackgroundResource(rowBackgrounds[i&0x01]);
			table.addView(tr);
		}
		
		return table;
	}
	
	//-------------------------------------------------------------------------------
	public static String joinValueCodes(DataNode row, List<DataNode> valueList, String source) {
		String output = "";
		if(!CommonUtils.isEmptyList(valueList) && !CommonUtils.isEmptyString(source)) {
			DataNode root = new DataNode();
			// Pieces are compared untrimmed; this matches the comma-only joining done by the
			// multi-select pickers.
			String[] valueArray = source.split(",");
			List<DataNode> itemValues = new ArrayList<DataNode>();
			
			root.putValue("CombCode", row.getRawValue("CombCode"));
			root.putValue("ItemCode", row.getRawValue("ItemCode"));
			root.putValue("ItemName", row.getRawValue("ItemName"));
			root.putValue("values", source);
			root.putChildren("ItemValues", itemValues);
			
			DataNode d;
			for(int i=0, l = valueArray.length; i<l; i++) {
				if(valueArray != null) {
					for(int j=0, count = valueList.size(); j<count; j++) {
						d = valueList.get(j);
						// Every option whose Name equals the piece is added, so two options
						// sharing a name both appear.
						if(valueArray[i].equals(d.getRawValue("Name"))) {
							DataNode node = new DataNode();
							node.putValue("ValueName", d.getRawValue("Name"));
							node.putValue("ValueCode", d.getRawValue("Value"));
							itemValues.add(node);
						}
					}
				}
			}
			
			output = root.toJsonString();
		}
		return output;
	}
	
	/**
	 * Returns null for codes never rendered; range fields return their wrapping layout.
	 */
	public View getView(Object key) {
		return viewsByCode.get(key);
	}
	
	/**
	 * Set only by validateForm, once its contact and date checks pass. It stays null until then,
	 * and it keeps any values gathered before a failed field check.
	 */
	private DataNode formData;
	public DataNode getFormData() {
		return formData;
	}
	
	/**
	 * Returns the Value of the first option whose Name equals selected, or "" when none matches,
	 * including for empty text.
	 */
	public String findValueByName(DataNode combItem, String selected) {
		String value = "";
		List<DataNode> items = combItem.getChildren("ListVal");
		for(int i = 0, l = items.size(); i < l; i++) {
			if(selected.equals(items.get(i).getRawValue("Name"))) {
				value = items.get(i).getRawValue("Value");
				break;
			}
		}
		return value;
	}
	
	/**
	 * Climbs from the field to its TableRow, then the TableLayout and its box. The scroll offset is
	 * the box top plus the table top plus the row top, which assumes the box sits directly in the
	 * scrolled container.
	 */
	public void scrollToView(View target) {
		View p = (View)((View)target.getParent()).getParent();
		View p2 = (View)p.getParent();
		View p3 = (View)p2.getParent();
		// Example: box top 400, table top 40 and row top 96 scroll the view to y = 536.
		scrollView.stopAndScrollTo(0, p3.getTop() + p2.getTop() + p.getTop());
	}
	
	/**
	 * Checks the form in two stages, then gathers formData. The first stage applies fixed checks
	 * to known fields; the second applies per-item required and range rules in render order. The
	 * first failure focuses or scrolls to the field, shows a toast there and returns false.
	 * passCode selects JSON codes instead of display names for multi-select answers.
	 */
	public boolean validateForm(boolean passCode) {
		boolean success = false;
		View view = viewsByCode.get("ContactNumber");
		if(view != null && view instanceof EditText) {
			EditText contact = (EditText) view;
			String str = contact.getText().toString().trim();
			// The primary number must be 8 to 15 digits after trimming. Empty text fails here,
			// unlike the two optional numbers below, which only fail when non-empty.
			if(!str.matches("^[0-9]{8,15}$")) {
				contact.requestFocus();
				scrollToView(contact);
				DialogUtils.showToastAtView(context, contact, "请输入正确的电话号码！");
				return success;
			}
		}
		
		view = viewsByCode.get("ContactNumber2");
		if(view != null && view instanceof EditText) {
			EditText contact = (EditText) view;
			String str = contact.getText().toString().trim();
			if(str.length() > 0 && !str.matches("^[0-9]{8,15}$")) {
				contact.requestFocus();
				scrollToView(contact);
				DialogUtils.showToastAtView(context, contact, "请输入正确的电话号码！");
				return success;
			}
		}
		
		view = viewsByCode.get("ContactOther");
		if(view != null && view instanceof EditText) {
			EditText contact = (EditText) view;
			String str = contact.getText().toString().trim();
			if(str.length() > 0 && !str.matches("^[0-9]{8,15}$")) {
				contact.requestFocus();
				scrollToView(contact);
				DialogUtils.showToastAtView(context, contact, "请输入正确的电话号码！");
				return success;
			}
		}
		
		view = viewsByCode.get("ReceptionDate");
		if(view != null && view instanceof TextView) {
			TextView reception = (TextView) view;
			// A date later than today fails. This check scrolls and toasts but does not request
			// focus.
			if(DateUtils.compareDateTimes(reception.getText().toString().trim(), DateUtils.currentDate())>0) {
				scrollToView(reception);
				DialogUtils.showToastAtView(context, reception, "请选择正确的来访日期！");
				return success;
			}
		}
		
		view = viewsByCode.get("CallDate");
		if(view != null && view instanceof TextView) {
			TextView reception = (TextView) view;
			if(DateUtils.compareDateTimes(reception.getText().toString().trim(), DateUtils.currentDate())>0) {
				scrollToView(reception);
				DialogUtils.showToastAtView(context, reception, "请选择正确的来电日期！");
				return success;
			}
		}
		
		// A fresh node per call; earlier results are discarded once the fixed checks have passed.
		formData = new DataNode();
		DataNode item;
		List<DataNode> items;
		int count = combs.size();
		boolean errorFlag = false;
		form:
		for(int pos=0; pos<count; pos++) {
			items = combs.get(pos).getChildren("LItem");
			for(int i=0, l=items.size(); i<l; i++) {
				// An inner break only leaves the current group. The flag is seen on the next
				// group's first item, where the labeled break ends both loops. Later groups are
				// not read.
				if(errorFlag) {
					break form;
				}
				item = items.get(i);
				String itemType = item.getRawValue("ItemType");
				String key = item.getRawValue("ItemSimcode");
				
				// 非必填
				if(!"1".equals(item.getRawValue("IsMust"))) {
					if("1".equals(itemType)) {
						// Optional ranges may be partly or wholly empty. Only a filled pair with
						// min greater than max fails: "10" and "5" fail, "5" and "" pass.
						if(com.cyrotor.cces.mobile.referral.FormBuilder.isRangeKey(key)) {
							LinearLayout rangeRow = (LinearLayout)viewsByCode.get(key);
							EditText editText = (EditText)rangeRow.getChildAt(0);
							String min_value = editText.getText().toString().trim();
							formData.putValue(key, min_value);
							editText = (EditText)rangeRow.getChildAt(2);
							String max_value = editText.getText().toString().trim();
							
							if(min_value.length() > 0 && max_value.length() > 0) {
								// The comparison parses decimals, so text such as "1.5" keeps
								// its fraction.
								if(NumberUtils.parseDoubleOrZero(min_value) > NumberUtils.parseDoubleOrZero(max_value)) {
									editText = (EditText)rangeRow.getChildAt(0);
									editText.requestFocus();
									scrollToView(editText);
									DialogUtils.showToastAtView(context, editText, "请输入正确的区间值！");
									errorFlag = true;
									break;
								}
							}
							// The max side is stored under the partner key from getRangeMaxKey,
							// next to min under the item's own key.
							formData.putValue(com.cyrotor.cces.mobile.referral.FormBuilder.getRangeMaxKey(key), max_value);
						}else {
							EditText editText = (EditText)viewsByCode.get(key);
							formData.putValue(key, editText.getText().toString().trim());
						}
					}else if("2".equals(itemType)) {
						EditText editText = (EditText)viewsByCode.get(key);
						formData.putValue(key, editText.getText().toString().trim());
					}else if("3".equals(itemType)) {
						TextView textView = (TextView)viewsByCode.get(key);
						// Stores the option code for the shown name, or "" if nothing is selected.
						formData.putValue(key, findValueByName(item, textView.getText().toString().trim()));
					}else if("4".equals(itemType)) {
						TextView textView = (TextView)viewsByCode.get(key);
						// passCode true stores the JSON from joinValueCodes; false stores the
						// comma-joined names.
						if(passCode) {
							List<DataNode> valueList = item.getChildren("ListVal");
							formData.putValue(key, joinValueCodes(item, valueList, textView.getText().toString().trim()));
						}else {
							formData.putValue(key, textView.getText().toString().trim());
						}
					}else if("5".equals(itemType)) {
						TextView textView = (TextView)viewsByCode.get(key);
						formData.putValue(key, textView.getText().toString().trim());
					}
					// Optional items end here; the code below handles required items only.
					continue ;
				}
				
				// ItemType为1，2，3，4，5（必填）
				if("1".equals(itemType)) {
					
					if(com.cyrotor.cces.mobile.referral.FormBuilder.isRangeKey(key)) {
						LinearLayout rangeRow = (LinearLayout)viewsByCode.get(key);
						EditText editText = (EditText)rangeRow.getChildAt(0);
						String min_value = editText.getText().toString().trim();
						formData.putValue(key, min_value);
						editText = (EditText)rangeRow.getChildAt(2);
						String max_value = editText.getText().toString().trim();
						
						// A required range passes when either side is filled. Both empty fails,
						// and the toast shows the min input's hint.
						if(max_value.length() == 0 && min_value.length() == 0) {
							editText = (EditText)rangeRow.getChildAt(0);
							editText.requestFocus();
							scrollToView(editText);
							DialogUtils.showToastAtView(context, editText, editText.getHint().toString());
							errorFlag = true;
							break;
						}else if(min_value.length() > 0 && max_value.length() > 0) {
							if(NumberUtils.parseDoubleOrZero(min_value) > NumberUtils.parseDoubleOrZero(max_value)) {
								editText = (EditText)rangeRow.getChildAt(0);
								editText.requestFocus();
								scrollToView(editText);
								DialogUtils.showToastAtView(context, editText, "请输入正确的区间值！");
								errorFlag = true;
								break;
							} 
						}
						// The continue skips the type chain below; the max value is already stored
						// at this point.
						formData.putValue(com.cyrotor.cces.mobile.referral.FormBuilder.getRangeMaxKey(key), max_value);
						continue;
					}else {
						EditText editText = (EditText)viewsByCode.get(key);
						String string = editText.getText().toString().trim();
						if(string.length() == 0) {
							editText.requestFocus();
							scrollToView(editText);
							DialogUtils.showToastAtView(context, editText, editText.getHint().toString());
							errorFlag = true;
							break;
						}
						formData.putValue(key, string);
					}
					
				}else if("2".equals(itemType)) {
					EditText editText = (EditText)viewsByCode.get(key);
					String string = editText.getText().toString().trim();
					if(string.length() == 0) {
						editText.requestFocus();
						scrollToView(editText);
						DialogUtils.showToastAtView(context, editText, editText.getHint().toString());
						errorFlag = true;
						break;
					}
					formData.putValue(key, string);
				}else if("3".equals(itemType)) {
					TextView textView = (TextView)viewsByCode.get(key);
					String string = textView.getText().toString().trim();
					if(string.length() == 0) {
						textView.requestFocus();
						scrollToView(textView);
						DialogUtils.showToastAtView(context, textView, textView.getHint().toString());
						errorFlag = true;
						break;
					}
					// Required single choice: the name was checked as non-empty, then converted to
					// its code.
					formData.putValue(key, findValueByName(item, string));
				}else if("4".equals(itemType)) {
					TextView textView = (TextView)viewsByCode.get(key);
					String string = textView.getText().toString().trim();
					if(string.length() == 0) {
						textView.requestFocus();
						scrollToView(textView);
						DialogUtils.showToastAtView(context, textView, textView.getHint().toString());
						errorFlag = true;
						break;
					}
					if(passCode) {
						List<DataNode> valueList = item.getChildren("ListVal");
						formData.putValue(key, joinValueCodes(item, valueList, textView.getText().toString().trim()));
					}else {
						formData.putValue(key, textView.getText().toString().trim());
					}
				}else if("5".equals(itemType)) {	// 日期
					TextView textView = (TextView)viewsByCode.get(key);
					String string = textView.getText().toString().trim();
					if(string.length() == 0) {
						textView.requestFocus();
						scrollToView(textView);
						DialogUtils.showToastAtView(context, textView, textView.getHint().toString());
						errorFlag = true;
						break;
					}
					formData.putValue(key, string);
				}
				
			}	// end of for items
		
		}	// end of for combs
		// Reaching this point with no error flag is the only way the method returns true.
		if(!errorFlag) {
			success = true;
		}
		return success;
	}
	
	/**
	 * Reads every rendered field's trimmed text into a new node without validating it. Unlike
	 * validateForm, single choices keep their display name rather than their code, and
	 * multi-selects keep the comma-joined names. Range fields give two entries, min and max.
	 */
	public DataNode collectValues() {
		DataNode root = new DataNode();
		DataNode item;
		List<DataNode> items;
		for(int pos=0, count=combs.size(); pos<count; pos++) {
			items = combs.get(pos).getChildren("LItem");
			for(int i=0, l=items.size(); i<l; i++) {
				item = items.get(i);
				String itemType = item.getRawValue("ItemType");
				String key = item.getRawValue("ItemSimcode");
				if("1".equals(itemType))
				{
					if(com.cyrotor.cces.mobile.referral.FormBuilder.isRangeKey(key)) {
						LinearLayout rangeRow = (LinearLayout)viewsByCode.get(key);
						EditText editText = (EditText)rangeRow.getChildAt(0);
						root.putValue(key, editText.getText().toString().trim());
						editText = (EditText)rangeRow.getChildAt(2);
						root.putValue(com.cyrotor.cces.mobile.referral.FormBuilder.getRangeMaxKey(key), editText.getText().toString().trim());
					}else {
						EditText editText = (EditText)viewsByCode.get(key);
						root.putValue(key, editText.getText().toString().trim());
					}
				}else if("2".equals(itemType)) {
					EditText editText = (EditText)viewsByCode.get(key);
					root.putValue(key, editText.getText().toString().trim());
				}else if("3".equals(itemType)) {
					TextView textView = (TextView)viewsByCode.get(key);
					root.putValue(key, textView.getText().toString().trim());
				}else if("4".equals(itemType)) {
					TextView textView = (TextView)viewsByCode.get(key);
					root.putValue(key, textView.getText().toString().trim());
				}else if("5".equals(itemType)){
					TextView textView = (TextView)viewsByCode.get(key);
					root.putValue(key, textView.getText().toString().trim());
				}
				
			}	// end of for items
		}	// end of for combs
		return root;
	}
	
	
	
	/**
	 * Adds one inflated box per comb group, titled by CombExplain, holding that group's table.
	 * Freeze rules run last because they look up views that only exist once every table is built.
	 */
	public void render() {
		if(combs == null) {
			return;
		}
		DataNode group;
		LinearLayout box;
		TextView rowTitle;
		for(int i=0, l=combs.size(); i<l; i++) {
			group = combs.get(i);
			
			// The layout is inflated without a parent; container.addView below attaches it, which
			// the three-level climb in scrollToView relies on.
			box = (LinearLayout) inflater.inflate(R.layout._row_item, null);
			rowTitle = (TextView)box.findViewById(R.id.row_title);
			rowTitle.setText(group.getValueOrEmpty("CombExplain"));
			
			box.addView(createCombTable(group));
			container.addView(box);
			
		}
		// 执行是否冻结字段
        applyFreeze();
	}
	
	/**
	 * When the store's _IfFreeze is "1", the primary contact number is disabled, its background is
	 * cleared and it is removed from the host's edit list. validateForm still checks its format.
	 */
	public void applyFreeze() {
		if("1".equals(valueStore.getRawValue("_IfFreeze"))) {
			String fieldNames[] = new String[] {"ContactNumber"};
			View view;
			EditText text;
			for(String key : fieldNames) {
				view = viewsByCode.get(key);
	            if(view instanceof EditText) {
	            	text = (EditText)view;
	            	text.setEnabled(false);
	                text.setBackgroundColor(Color.TRANSPARENT);
	            	editListHost.removeEditListItem(text);
	            }
			}
		}
	}
	
}
