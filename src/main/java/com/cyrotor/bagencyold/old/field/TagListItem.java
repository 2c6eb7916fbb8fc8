/*
 * Shows tags parsed from the JSON in getValue1 as chips in a horizontal scroller, each with a
 * delete icon. A deleted tag stays in the list with FlagDeleted "1" and is hidden, and each change
 * writes the whole list back to "v1" as a JSON array. An add icon appears only when "v2" is
 * checked. addTag appends new tags, revives a deleted one with the same "Code", and ignores a live
 * duplicate.
 */
package com.cyrotor.bagencyold.old.field;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.JsonParser;
import com.cyrotor.cces.util.DataUtils;
import com.alvafen.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class TagListItem extends FormRow {
	private HorizontalScrollView scroller;
	private LinearLayout tagContainer;
	private ImageView addButton;

	private LinearLayout.LayoutParams tagParams = ScreenUtil.LayoutParamsHelper.linearWrapWrap();
	private List<DataNode> tags;
	/**
	 * Half of smallSpacing, used for chip margins, the chip's left padding and the delete icon's
	 * padding.
	 */
	private int tagMargin = smallSpacing / 2;

	public TagListItem(DynamicFormAdapter adapter, DataNode dataRecord) {
		super(adapter, dataRecord);
		// Margins are set on the shared tagParams before buildContent, because every chip reuses
		// that one params object.
		tagParams.setMargins(tagMargin, tagMargin, tagMargin, tagMargin);
		buildContent();
	}

	private void addTagView(DataNode tag) {
		LinearLayout container = new LinearLayout(context);
		TextView nameView = new TextView(context);
		ImageView deleteView = new ImageView(context);

		container.setBackgroundResource(R.drawable.bg_btn_default);
		container.setPadding(tagMargin, 0, 0, 0);
		container.setGravity(Gravity.CENTER_VERTICAL);
		container.addView(nameView);
		container.addView(deleteView);

		nameView.setTextColor(Color.WHITE);
		nameView.setText(tag.getRawValue("Name"));
		deleteView.setImageResource(R.drawable.b_btn_clear);
		deleteView.setPadding(tagMargin, tagMargin, tagMargin, tagMargin);
		deleteView.setTag(tag);
		deleteView.setOnClickListener(deleteListener);

		tagContainer.addView(container, tagParams);
	}

	private void renderTags() {
		tagContainer.removeAllViews();
		// Deleted tags are skipped, not removed, so they still reach the JSON in "v1". When the
		// parsed list is empty, tags becomes a new empty list for addTag to append to.
		if (!DataUtils.isEmptyList(tags)) {
			for (int i = 0, len = tags.size(); i < len; i++) {
				DataNode tag = tags.get(i);
				if (!tag.isChecked("FlagDeleted"))
					addTagView(tag);
			}
		} else {
			tags = new ArrayList<DataNode>();
		}
	}

	private OnClickListener deleteListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			DataNode tag = (DataNode) v.getTag();
			tag.putValue("FlagDeleted", "1");
			// The chip is the delete icon's parent, so removing it drops the name and the icon
			// together.
			tagContainer.removeView((View) v.getParent());
			dataRecord.putValue("v1", DataNode.toJsonArray(tags));
		}
	};

	protected void buildContent() {
		scroller = new HorizontalScrollView(context);
		tagContainer = new LinearLayout(context);
		scroller.addView(tagContainer);
		contentLayout.addView(scroller, FormRow.weightParams);
		tags = JsonParser.parseList(getValue1());
		renderTags();
		
		contentLayout.setPadding(horizontalPadding, 0, 0, 0);
		if(dataRecord.isChecked("v2")){
			addButton = new ImageView(context);
			addButton.setImageResource(R.drawable.b_btn_add_for_model);
			addButton.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding);
			contentLayout.addView(addButton,ScreenUtil.LayoutParamsHelper.linearParams(minRowHeight, minRowHeight));
			setImageClickListener(addButton, true);
		}
	}

	@Override
	public boolean requestInputFocus() {
		return false;
	}
	
	public void addTag(DataNode tag) {
		String code = tag.getValueOrEmpty("Code");
		for (int i = 0, len = tags.size(); i < len; i++) {
			DataNode item = tags.get(i);
			if (code.equals(item.getRawValue("Code"))) {
				// A deleted tag with the same code is taken out and the new tag is appended at the
				// end; a live match makes the call a no-op. Example: with A deleted and B live,
				// adding A' gives B, A'.
				if (item.isChecked("FlagDeleted")) {
					tags.remove(item);
					break;
				} else {
					return;
				}
			}
		}
		tags.add(tag);
		addTagView(tag);
		dataRecord.putValue("v1", DataNode.toJsonArray(tags));
		// Posted so it runs later on the UI thread, once the new last chip has a position to
		// scroll to.
		scroller.post(new Runnable() {
			@Override
			public void run() {
				scroller.scrollTo(tagContainer.getChildAt(tagContainer.getChildCount() - 1).getLeft(), 0);
			}
		});
	}
	
	@Override
	public void refreshValue() {
		
	}
	
	@Override
	public void clearFocus() {
		super.clearFocus();
	}
}
