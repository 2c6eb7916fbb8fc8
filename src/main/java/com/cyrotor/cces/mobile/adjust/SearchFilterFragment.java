/*
 * Lets the user edit a list of search filter items and hands the edited list back to the calling
 * page. Each item's ItemType picks its editor: "dTd" gives a start and end date pair, "ss" a
 * three-column grid of options, "s" selectable text, and any other type plain text.
 * onActivityCreated deep-copies pageData's "List" once into the bundle under "__SearchList", so
 * edits survive re-creation but reach pageData only when confirmFilter writes the copy back. Reset
 * clears the working values and re-renders. The scroll offset is saved in onDestroy and restored
 * by render(true).
 */
package com.cyrotor.cces.mobile.adjust;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePopupWindow;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.MyScrollView;
import com.alvafen.util.BitmapUtils;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.DateUtil;
import com.alvafen.util.ScreenUtil;

import java.util.Date;
import java.util.List;

public class SearchFilterFragment extends MobileBaseFragment {
	/**
	 * Derived spacings in px: smallMargin 4dp, margin 8dp, padding 12dp, largeMargin 16dp,
	 * extraMargin 24dp.
	 */
	private  static int lineWidth = ScreenUtil.dpToPx(1);
	private  static int smallMargin = ScreenUtil.dpToPx(4);
	private  static int margin = smallMargin + smallMargin;
	private  static int padding = margin + smallMargin;
	private  static int largeMargin = margin + margin;
	private  static int extraMargin = largeMargin + margin;
	private  static int textColor = ColorPalette.CHARCOAL;
	private  static int hintColor = ColorPalette.CHARCOAL;
	private  static int textSize = 14;
	/**
	 * These params are static, so every instance and every created view shares the same objects
	 * and margins.
	 */
	private  static LinearLayout.LayoutParams itemParams = ScreenUtil.LayoutParamsHelper.linearMatchWrap();
	private  static LinearLayout.LayoutParams labelParams = ScreenUtil.LayoutParamsHelper.linearMatchWrap();
	private  static LinearLayout.LayoutParams rowParams = ScreenUtil.LayoutParamsHelper.linearMatchWrap();
	private  static LinearLayout.LayoutParams weightParams = ScreenUtil.LayoutParamsHelper.linearWeighted(0, extraMargin, 1);
	private  static LinearLayout.LayoutParams cellParams = ScreenUtil.LayoutParamsHelper.linearWeighted(0, extraMargin, 1);
	private  static LinearLayout.LayoutParams wrapParams = ScreenUtil.LayoutParamsHelper.linearParams(LinearLayout.LayoutParams.WRAP_CONTENT, extraMargin);
	private  static Drawable normalBackground = BitmapUtils.createFilledDrawable(ColorPalette.GREY_SURFACE_2, padding, 0, 0);
	/**
	 * setItemSelected uses index 0 for unselected options and index 1 for selected ones.
	 */
	private  static Drawable[] selectorBackgrounds = new Drawable[]{
		BitmapUtils.createFilledDrawable(ColorPalette.GREY_SURFACE_2, padding, 0, 0),
		BitmapUtils.createFilledDrawable(0, padding, lineWidth, ColorPalette.VERMILION)
	};
	/**
	 * Sets margins on the shared static params each time an instance is made, always to the same
	 * values.
	 */
	public SearchFilterFragment() {
		itemParams.topMargin = largeMargin;
		itemParams.bottomMargin = margin;
		labelParams.topMargin = margin;
		rowParams.leftMargin = padding;
		rowParams.rightMargin = padding;
		cellParams.leftMargin = padding;
	}
	private  boolean loaded;
	private  DataNode pageData;
	private  List<DataNode> items;
	private  LinearLayout container;
	private  MyScrollView scrollView;
	private  View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DataNode item = (DataNode)v.getTag();
			TextView tv = (TextView)v;
		}
	};
	private View.OnClickListener startDateListener = new View.OnClickListener() {
		// The view's tag is the filter item; the start field writes ItemValue and the end field
		// ItemValue2.
		@Override
		public void onClick(View v) {
			DataNode item = (DataNode)v.getTag();
			TextView tv = (TextView)v;
			showDatePicker(item, tv, true);
		}
	};
	private View.OnClickListener endDateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DataNode item = (DataNode)v.getTag();
			TextView tv = (TextView)v;
			showDatePicker(item, tv, false);
		}
	};

	/**
	 * For "dTd" the two dates are joined with "/" and the slash is kept when one side is empty:
	 * "A" and "B" give "A/B", "A" alone gives "A/", "B" alone gives "/B", and neither gives null.
	 * "ss" and "s" return the display name in ItemValue2; other types return ItemValue.
	 */
	public static final String formatItemValue(DataNode item) {
		String result = null;
		String type = item.getRawValue("ItemType");
		if ("dTd".equals(type)) {
			String date1 = item.getRawValue("ItemValue");
			String date2 = item.getRawValue("ItemValue2");
			if (CommonUtils.isEmptyString(date1)) {
				if (!CommonUtils.isEmptyString(date2)) {
					result = "/" + date2;
				}
			} else {
				if (CommonUtils.isEmptyString(date2)) {
					result = date1 + "/";
				} else {
					result = date1 + "/" + date2;
				}
			}
		} else if ("ss".equals(type) || "s".equals(type)) {
			result = item.getRawValue("ItemValue2");
		} else {
			result = item.getRawValue("ItemValue");
		}
		return result;
	}

	private void showDatePicker(final DataNode item, final TextView tv, final boolean isStart) {
		// Opens on the date already shown, or on the current date when the field is empty.
		Date date = tv.length() == 0 ? DateUtil.getNow() : DateUtil.parseDate(tv.getText().toString());
		TimePopupWindow pvTime = new TimePopupWindow(context, TimePopupWindow.Type.YEAR_MONTH_DAY);
		pvTime.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date) {
				// The item stores the same formatted text the view shows, so a re-render or a
				// later picker parses it back.
				tv.setText(DateUtil.formatDate(date));
				if (isStart) {
					item.putValue("ItemValue", tv.getText().toString());
				} else {
					item.putValue("ItemValue2", tv.getText().toString());
				}
			}
		});
		pvTime.showAtLocation(tv, Gravity.BOTTOM, 0, 0, date);
	}

	/**
	 * 查询条件选择变化
	 */
	private static class ItemSelectListener implements View.OnClickListener {
		private DataNode item;
		private View selectedView;

		public ItemSelectListener(DataNode item, View selectedView) {
			this.item = item;
			this.selectedView = selectedView;
		}

		@Override
		public void onClick(View v) {
			DataNode node = (DataNode)v.getTag();
			String code = null;
			String value = null;
			if (selectedView == v) {
				if (item.getChild("_selectItem") == null) {
					setItemSelected(selectedView, true);
					item.putChild("_selectItem", node);
					code = node.getRawValue("Code");
					value = node.getRawValue("Name");
				} else {
					setItemSelected(selectedView, false);
					item.putChild("_selectItem", null);
				}
			} else {
				item.putChild("_selectItem", node);
				code = node.getRawValue("Code");
				value = node.getRawValue("Name");
				if (selectedView != null) {
					setItemSelected(selectedView, false);
				}
				selectedView = v;
				setItemSelected(selectedView, true);
			}
			// Both values are rewritten on every click, and they become null when the option is
			// deselected.
			item.putValue("ItemValue", code);
			item.putValue("ItemValue2", value);
		}
	}

	/**
	 * Rebuilds every item view, then a divider and the reset and confirm buttons. Only initViews
	 * passes true, so a reset neither uses nor clears a saved scroll offset.
	 */
	private void render(boolean withCache) {
		container.removeAllViews();
		for (int i = 0, len = items.size(); i < len; i++) {
			DataNode item = items.get(i);
			container.addView(createItemView(item), itemParams);
		}
		// Width -1 is MATCH_PARENT, which gives a full-width divider 1px high.
		LinearLayout.LayoutParams lp = ScreenUtil.LayoutParamsHelper.linearParams(-1, 1);
		lp.topMargin = extraMargin;
		View line = new View(context);
		line.setBackgroundColor(ColorPalette.SILVER);
		container.addView(line, lp);
		int buttonHeight = ScreenUtil.dpToPx(32);
		LinearLayout buttons = new LinearLayout(context);
		buttons.setPadding(padding, padding, padding, padding);
		TextView tv;
		tv = new TextView(context);
		tv.setTextColor(ColorPalette.CHARCOAL);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(16);
		tv.setText("重  置");
		tv.setBackgroundColor(Color.TRANSPARENT);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetFilter();
			}
		});
		buttons.addView(tv, ScreenUtil.LayoutParamsHelper.linearWeighted(0, buttonHeight, 1));
		tv = new TextView(context);
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(16);
		tv.setText("确  认");
		tv.setBackgroundDrawable(BitmapUtils.createFilledDrawable(ColorPalette.SKY_BLUE, 0, 0, 0));
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmFilter();
			}
		});
		LinearLayout.LayoutParams lp1 = ScreenUtil.LayoutParamsHelper.linearWeighted(0, buttonHeight, 1);
		// A 48dp gap separates the confirm button from the reset button.
		lp1.leftMargin = extraMargin + extraMargin;
		buttons.addView(tv, lp1);
		container.addView(buttons);
		if (withCache) {
			final int scrollY = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_ScrollY"));
			if (scrollY > 0) {
				bundle.getBackup().putValue("_ScrollY", "");
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, scrollY);
					}
				});
			}
		}
	}
	/**
	 * A title row holding ItemName sits above a content row filled by the editor for the item's
	 * type; unknown types fall back to plain text.
	 */
	private View createItemView(DataNode item) {
		LinearLayout itemLayout = new LinearLayout(context);
		itemLayout.setOrientation(LinearLayout.VERTICAL);
		{
			TextView title = new TextView(context);
			title.setTextSize(16);
			title.setTextColor(ColorPalette.CHARCOAL);
			title.setText(item.getRawValue("ItemName"));
			itemLayout.addView(title, rowParams);
		}
		{
			String type = item.getRawValue("ItemType");
			LinearLayout content = new LinearLayout(context);
			if ("dTd".equals(type)) {
				addRangeItem(item, content);
			} else if ("ss".equals(type)) {
				addOptionItems(item, content);
			} else if ("s".equals(type)) {
				addSelectableTextItem(item, content);
			} else {
				addTextItem(item, content);
			}
			content.setPadding(padding, 0, padding, 0);
			itemLayout.addView(content, labelParams);
		}
		return itemLayout;
	}

	private void initViews() {
		setTitle("筛选");
		setTitleLeftBtn("返回");
		container = (LinearLayout)findViewById(R.id.layout_parent);
		scrollView = (MyScrollView)container.getParent();
		//点击消隐键盘
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
			}
		});
		render(true);
	}

	/**
	 * Ignores null, sets the view's selected state and swaps its background between the two
	 * selector drawables.
	 */
	private static void setItemSelected(View v, boolean selected) {
		if (v != null) {
			v.setSelected(selected);
			if (selected) {
				if (v instanceof TextView) {
					((TextView)v).setTextColor(textColor);
					((TextView)v).setTextSize(textSize);
				}
				v.setBackgroundDrawable(selectorBackgrounds[1]);
			} else {
				if (v instanceof TextView) {
					((TextView)v).setTextColor(textColor);
					((TextView)v).setTextSize(textSize);
				}
				v.setBackgroundDrawable(selectorBackgrounds[0]);
			}
		}
	}

	/**
	 * Skips items marked IsInvalid and items of type "l". "ss" items also drop "_selectItem" so
	 * the toggle logic starts with nothing selected. The views are then rebuilt from the cleared
	 * values.
	 */
	private void resetFilter() {
		for (int i = 0, len = items.size(); i < len; i++) {
			DataNode item = items.get(i);
			if (!item.isChecked("IsInvalid")) {
				String type = item.getRawValue("ItemType");
				if ("l".equals(type)) {
					continue;
				}
				if ("ss".equals(type)) {
					item.putChild("_selectItem", null);
					item.putValue("ItemValue", "");
					item.putValue("ItemValue2", "");
				} else {
					item.putValue("ItemValue", "");
					item.putValue("ItemValue2", "");
				}
			}
		}
		render(false);
	}

	/**
	 * Writes the working copy into pageData and sets cache status "2" before leaving, which is how
	 * the caller learns the filter changed.
	 */
	public void confirmFilter() {
		pageData.putChildren("List", items);
		setCanCacheStatus("2");
		back();
	}

	/**
	 * 填充文本
	 */
	public void addTextItem(DataNode item, LinearLayout cell) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tv.setPadding(padding, 0, padding, 0);
		tv.setTextSize(textSize);
		tv.setTextColor(textColor);
		tv.setText(item.getRawValue("ItemValue"));
		tv.setBackgroundDrawable(normalBackground);
		cell.addView(tv, weightParams);
	}
	/**
	 * 选中文本框
	 */
	public void addSelectableTextItem(DataNode item, LinearLayout cell) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tv.setPadding(padding, 0, padding, 0);
		tv.setTextSize(textSize);
		tv.setTextColor(textColor);
		tv.setText(item.getRawValue("ItemValue2"));
		
		// Items marked IsInvalid stay read-only.
		if (!item.isChecked("IsInvalid")) {
			tv.setOnClickListener(itemClickListener);
		}
		
		tv.setBackgroundDrawable(normalBackground);
		cell.addView(tv, weightParams);
	}

	public void addOptionItems(DataNode item, LinearLayout cell) {
		// Fills rows of three: after the third view column is set to -1, and the loop's increment
		// brings it back to 0 for the next row. The first view in a row uses weightParams and
		// later ones use cellParams with a left margin. Five options give rows of 3 and 2, and the
		// last row gets one empty filler so widths match. Three options leave a trailing empty
		// row, which is removed.
		List<DataNode> children = item.getChildren("Item");
		cell.setOrientation(LinearLayout.VERTICAL);
		ItemSelectListener listener = new ItemSelectListener(item, null);
		LinearLayout row = new LinearLayout(context);
		cell.addView(row);
		String selectedItemCode = item.getValueOrEmpty("ItemValue");
		for (int i = 0, column = 0, len = children.size(); i < len; i++, column++) {
			DataNode child = children.get(i);
			TextView tv = new TextView(context);
			//直接显示Name
			tv.setText(child.getRawValue("Name"));
			tv.setPadding(margin, 0, margin, 0);
			tv.setTag(child);
			tv.setSingleLine(true);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setGravity(Gravity.CENTER);
			setItemSelected(tv, false);
			tv.setOnClickListener(listener);
			// An option whose Code matches the stored ItemValue is pre-highlighted, and
			// "_selectItem" plus the listener's selectedView are restored so the next click
			// toggles correctly.
			if (selectedItemCode.equals(child.getRawValue("Code"))) {
				listener.selectedView = tv;
				item.putChild("_selectItem", child);
				setItemSelected(tv, true);
			}
			if (column == 0) {
				row.addView(tv, weightParams);
			} else {
				row.addView(tv, cellParams);
			}
			if (column == 2) {
				column = -1;
				row = new LinearLayout(context);
				row.setPadding(0, largeMargin, 0, 0);
				cell.addView(row);
			}
		}
		if (row.getChildCount() == 0) {
			cell.removeView(row);
		} else if (row.getChildCount() < 3) {
			while (row.getChildCount() < 3) {
				TextView tv = new TextView(context);
				tv.setVisibility(View.VISIBLE);
				row.addView(tv, cellParams);
			}
		}
	}

	/**
	 * Builds a start field, a separator and an end field. Both date fields carry the item as their
	 * tag, so the date listeners know which node to update.
	 */
	public void addRangeItem(DataNode item, LinearLayout cell) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(padding, 0, padding, 0);
		tv.setTextSize(textSize);
		tv.setTextColor(textColor);
		tv.setHintTextColor(hintColor);
		tv.setHint(item.getRawValue("ItemHint"));
		tv.setTag(item);
		tv.setText(item.getRawValue("ItemValue"));
		tv.setOnClickListener(startDateListener);
		tv.setBackgroundDrawable(normalBackground);
		cell.addView(tv, weightParams);
		tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(textSize);
		tv.setText("　-　");
		tv.setTextColor(textColor);
		cell.addView(tv, wrapParams);
		tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(margin, 0, margin, 0);
		tv.setTextSize(textSize);
		tv.setTextColor(textColor);
		tv.setText(item.getRawValue("ItemValue2"));
		tv.setHintTextColor(hintColor);
		tv.setHint(item.getRawValue("ItemHint2"));
		tv.setTag(item);
		tv.setOnClickListener(endDateListener);
		tv.setBackgroundDrawable(normalBackground);
		cell.addView(tv, weightParams);		
	}

	@Override
	public void onActivityCreated(int enterAnimResId, Bundle savedInstanceState) {
		super.onActivityCreated(enterAnimResId, savedInstanceState);
		this.pageData = bundle.getBackup().getChild("_Data");
		// The working list is reused when present, so partial edits survive re-creation; the first
		// entry deep-copies it so pageData stays untouched until confirm.
		this.items = bundle.getList("__SearchList");
		if (this.items == null) {
			this.items = DataNode.deepCopyList(pageData.getChildren("List"));
			bundle.putList("__SearchList", this.items);
		}
		if (ifCreateView()) {
			initViews();
		}
		loaded = true;
	}
	
	@Override
	public void back() {
		// Clearing loaded stops onDestroy from saving a scroll offset after an explicit back.
		loaded = false;
		super.back();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.public_customer, null);
	}

	@Override
	public void onClick(View v) {
		BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		// The title bar's other button confirms just like the confirm button.
		case R.id.titlebar_btn_other:
			confirmFilter();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Saves the offset only while loaded, so re-creation resumes at the same scroll position.
		if (loaded) {
			bundle.getBackup().putValue("_ScrollY", "" + scrollView.getScrollY());
		}
		super.onDestroy();
	}
}
