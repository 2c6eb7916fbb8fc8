/*
 * Shows a record's chosen items as removable chips in a horizontal scroller; the list is parsed
 * from value 1 as JSON and written back to "v1" after each change. Removing a chip only flags its
 * item "FlagDeleted", so selectedItems keeps it and the saved JSON carries it, while reloadChips
 * skips flagged items when drawing. addItem relies on selectedItems having been set by
 * reloadChips, which the constructor runs through afterBuild.
 */
package com.cyrotor.bagency.form;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.api.JsonParser;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class TagListField extends FormRow {

	private LinearLayout.LayoutParams chipParams = ScreenUtil.LayoutParamsHelper.linearWrapWrap();
	private LinearLayout chipContainer;
	private HorizontalScrollView scrollView;
	private List<DataNode> selectedItems;
	private ImageView addButton;
	
	/**
	 * Field initialisers run after the superclass constructor, so spacing is read then; integer
	 * halving gives 7 for a spacing of 15.
	 */
	private int chipMargin = spacing / 2;

	private View.OnClickListener removeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DataNode item = (DataNode) v.getTag();
			item.putValue("FlagDeleted", "1");
			// The tag sits on the erase button, so its parent chip layout is what gets removed.
			chipContainer.removeView((View) v.getParent());
			dataRecord.putValue("v1", DataNode.toJsonArray(selectedItems));
		}
	};

	public TagListField(FormAdapter host, DataNode record) {
		super(host, record);
			chipParams.setMargins(chipMargin, chipMargin, chipMargin, chipMargin);
		afterBuild();
	}

	private void addChipView(final DataNode item) {
		LinearLayout linearLayout = new LinearLayout(context);
		TextView regionText = new TextView(context);
		ImageView eraseButton = new ImageView(context);

		linearLayout.setBackgroundResource(R.drawable.bg_btn_default);
		linearLayout.setPadding(chipMargin, 0, 0, 0);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		linearLayout.addView(regionText);
		linearLayout.addView(eraseButton);

		regionText.setTextColor(Color.WHITE);
		regionText.setText(item.getRawValue("Name"));
		
		eraseButton.setImageResource(R.drawable.btn_clear);
		eraseButton.setPadding(chipMargin, chipMargin, chipMargin, chipMargin);
		eraseButton.setTag(item);
		eraseButton.setOnClickListener(removeListener);
		chipContainer.addView(linearLayout, chipParams);
	}

	private void reloadChips() {
		selectedItems = JsonParser.parseList(getValue1());
		chipContainer.removeAllViews();
		
		if (!CommonUtils.isEmptyList(selectedItems)) {
			for (int i = 0, count = selectedItems.size(); i < count; i++) {
				DataNode item = selectedItems.get(i);
				if (!item.isChecked("FlagDeleted")) {
					addChipView(item);
				}
			}
		} else {
			// A null or empty parse becomes an empty list so addItem can still append to it.
			selectedItems = new ArrayList<DataNode>();
		}
	}
	
	@Override
	public void refresh() {
		reloadChips();
	}
	
	public void addItem(DataNode regionItem) {
		String code = regionItem.getValueOrEmpty("Code");
		// Matching is by "Code": a live duplicate is ignored, while a flagged one is removed and
		// the new item appended, so re-adding a deleted item moves it to the end unflagged.
		for (int i = 0, count = selectedItems.size(); i < count; i++) {
			DataNode item = selectedItems.get(i);
			if (code.equals(item.getRawValue("Code"))) {
				if (item.isChecked("FlagDeleted")) {
					selectedItems.remove(item);
					break;
				} else {
					return;
				}
			}
		}
		
		selectedItems.add(regionItem);
		addChipView(regionItem);
		dataRecord.putValue("v1", DataNode.toJsonArray(selectedItems));
		// Posted so the scroll runs after the new chip is laid out and its left edge is known,
		// bringing the last chip into view.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(chipContainer.getChildAt(chipContainer.getChildCount() - 1).getLeft(), 0);
			}
		});
	}

	@Override
	public boolean canEdit() {
		return false;
	}

	protected void afterBuild() {
		scrollView = new HorizontalScrollView(context);
		chipContainer = new LinearLayout(context);
		scrollView.addView(chipContainer);
		contentLayout.addView(scrollView, weightParams);

		reloadChips();
		contentLayout.setPadding(horizontalPadding, 0, 0, 0);
		// The add button appears only when "v2" is checked, and its taps go through the title
		// click listener.
		if (dataRecord.isChecked("v2")) {
			addButton = new ImageView(context);
			addButton.setImageResource(R.drawable.btn_add_for_model);
			addButton.setPadding(spacing, spacing, spacing, spacing);
			contentLayout.addView(addButton, ScreenUtil.LayoutParamsHelper.linearParams(minRowHeight, minRowHeight));	
			setTitleClickListener(addButton, true);
		}
	}

	@Override
	public void clearFocus() {
		super.clearFocus();
	}
}
