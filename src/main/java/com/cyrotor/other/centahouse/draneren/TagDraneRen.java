/*
 * Shows a drop-down panel of filter tag groups, one per DataNode given to setData, each with a
 * title and a grid of tag buttons three to a row. Each group gets its own TagClickListener that
 * stages taps on the group node: a single pick under _cacheLevel, or a list under _cacheMultiple
 * when the group's Type is ItemMultiple. Nothing is committed until the search button copies the
 * staged values into _Level or _Multiple, hides the panel and calls the search listener. setData
 * must come before view creation, because createView iterates the stored list.
 */
package com.cyrotor.other.centahouse.draneren;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class TagDraneRen extends BaseDraneRen {
	private LinearLayout contentLayout;
	private View view;
	
	private List<DataNode> data;
	/**
	 * One click listener per group, at the same index as its group in data.
	 */
	private List<TagClickListener> tagHolders;
	
	private OnSearchListener searchListener;
	
	public interface OnSearchListener {
		void onSearch();
	}
	
	public TagDraneRen(Context context, FrameLayout container) {
		super(context, container);
		setDirection(Direction.Down);
	}
	
	private static int smallPadding = ScreenUtils.getDimensionSize(R.dimen.dp_4);
	private static int padding = ScreenUtils.getDimensionSize(R.dimen.dp_15);
	private static int topMargin = ScreenUtils.getDimensionSize(R.dimen.dp_7);
	private static int tagHeight = ScreenUtils.getDimensionSize(R.dimen.dp_30);
	private static ColorStateList tagTextColor = ScreenUtils.getColorStateListValue(R.color.ch__color_search_tag);
	
	/**
	 * Spacer params shared by every divider: full width and 15dp high.
	 */
	private static LinearLayout.LayoutParams dividerParams = ScreenUtils.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding);
	
	public static final View createDivider(Context context) {
		View view = new View(context);
		view.setLayoutParams(dividerParams);
		return view;
	}
	
	/**
	 * Builds one group's title and tag grid and primes the listener with the group's options and
	 * current picks; the listener must be non-null unless the group is marked Disabled.
	 */
	public static final LinearLayout createTagGroup(Context context, DataNode rootNode, TagClickListener listener) {
		boolean disabled = rootNode.isChecked("Disabled");

		LinearLayout groupLayout = new LinearLayout(context);
		groupLayout.setOrientation(LinearLayout.VERTICAL);

		List<DataNode> tags = rootNode.getChildren("Item");
		
		DataNode selectedLevel = rootNode.getChild("_Level");
		
		TextView textGroupTitle = new TextView(context);
		textGroupTitle.setText(rootNode.getRawValue("Name"));
		textGroupTitle.setTextSize(11.0f);
		textGroupTitle.setTextColor(ColorPalette.SILVER);
		textGroupTitle.setPadding(padding, padding, padding, smallPadding);
		
		LinearLayout tagContainer = new LinearLayout(context);
		tagContainer.setOrientation(LinearLayout.VERTICAL);
		
		// Zero width with weight 1 splits each row evenly among its three cells; this one params
		// object is used for every tag in the group.
		LinearLayout.LayoutParams tagParams = ScreenUtils.createWeightedLayoutParams(0, tagHeight, 1);
		tagParams.topMargin = topMargin;
		tagParams.leftMargin = padding;
		tagParams.rightMargin = tagParams.leftMargin;
		
		LinearLayout rowLayout = new LinearLayout(context);
		tagContainer.addView(rowLayout);
		
		boolean multiple = "ItemMultiple".equals(rootNode.getRawValue("Type"));
		// Committed multi picks; an absent list becomes an empty one, so the listener can add to
		// it.
		List<DataNode> selectedTags = rootNode.getChildren("_Multiple");
		if (selectedTags == null)
			selectedTags = new ArrayList<DataNode>();
		rootNode.putChildren("_cacheMultiple", selectedTags);
		// The single-select working pick starts from the committed _Level.
		if (!multiple)
			rootNode.putChild("_cacheLevel", selectedLevel);
		
		if (disabled) {
			// A disabled group shows its tags disabled, with no click handling or selection
			// highlight.
			listener = null;
		} else {
			listener.setOptions(multiple, tags, selectedTags);
		}
		
		int size = tags.size();
		int row = 0;
		for (int i = 0; i < size; ++i) {
			DataNode tag = tags.get(i);
			TextView text = new TextView(context);
			text.setText(tag.getRawValue("Name"));
			// The tag node is stored on the view, so the click listener can recover it.
			text.setTag(tag);
			text.setBackgroundResource(R.drawable.ch__bg_search_tag);
			text.setSingleLine(true);
			text.setTextColor(tagTextColor);
			text.setTextSize(12.0f);
			text.setEllipsize(TextUtils.TruncateAt.END);
			text.setGravity(Gravity.CENTER);
			
			if (disabled) {
				text.setEnabled(false);
			} else {
				text.setOnClickListener(listener);
				if (multiple) {
					if (selectedTags.contains(tag)) {
						listener.addSelectedView(text);
						text.setSelected(true);
					}
				} else { // single select
					// A reference comparison with the committed _Level picks the view to
					// highlight.
					if (tag == selectedLevel) {
						listener.selectedView = text;
						text.setSelected(true);
					}
				}
			}
			
			rowLayout.addView(text, tagParams);
			++row;
			
			// After every third tag a new row is started, so 7 tags give rows of 3, 3 and 1.
			if (row == 3) {
				row = 0;
				rowLayout = new LinearLayout(context);
				tagContainer.addView(rowLayout);
			}
		}
		
		// An exact multiple of three leaves a trailing empty row, which is dropped; a short row is
		// padded with blank cells so its tags keep a third of the width each, so a row of 1 gets 2
		// blanks.
		if (rowLayout.getChildCount() == 0) {
			tagContainer.removeView(rowLayout);
		} else {
			if (rowLayout.getChildCount() < 3) {
				do {
					TextView fakeText = new TextView(context);
					fakeText.setVisibility(View.VISIBLE);
					rowLayout.addView(fakeText, tagParams);
				} while (rowLayout.getChildCount() < 3);
			}
		}
		
		groupLayout.addView(textGroupTitle);
		groupLayout.addView(tagContainer);
		
		return groupLayout;
	}
	
	@Override
	protected int getContainerHeight() {
		return container.getHeight();
	}
	
	public void setSearchListener(OnSearchListener listener) {
		this.searchListener = listener;
	}
	
	public void setData(List<DataNode> data) {
		this.data = data;
		if (this.data == null)
			this.data = new ArrayList<DataNode>();
	}
	
	@Override
	protected View createView() {
		view = LayoutInflater.from(context).inflate(R.layout.ch__draneren_down_more, null);
		contentLayout = (LinearLayout) view.findViewById(R.id.layout_content);
		
		tagHolders = new ArrayList<TagClickListener>();
		
		int size = data.size();
		for (int i = 0; i < size; ++i) {
			// Listeners start with no selected view; createTagGroup then fills in the options and
			// the current selection.
			tagHolders.add(new TagClickListener(data.get(i), null));
			// Spacers go only between groups, not before the first.
			if (i > 0)
				contentLayout.addView(TagDraneRen.createDivider(context));
			contentLayout.addView(TagDraneRen.createTagGroup(context, data.get(i), tagHolders.get(i)));
		}
		
		view.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit the cached selection of every group
				int size = data.size();
				for (int i = 0; i < size; ++i) {
					DataNode d = data.get(i);
					// Groups are told apart by Type the same way createTagGroup does, so the
					// staged keys match.
					if ("ItemMultiple".equals(d.getRawValue("Type"))) {
						d.putChildren("_Multiple", d.getChildren("_cacheMultiple"));
						d.putChildren("_cacheMultiple", (List<DataNode>)null);
					} else {
						d.putChild("_Level", d.getChild("_cacheLevel"));
						d.putChildren("_cacheLevel", (List<DataNode>)null);
					}
				}
				hide();
				if (searchListener != null)
					searchListener.onSearch();
			}
		});
		
		return view;
	}
	
	/**
	 * Per-group click handler holding the group's working selection; setOptions must run before
	 * the first click, because it sets the mode and, in multi mode, creates the selected-view
	 * list.
	 */
	private static class TagClickListener implements View.OnClickListener {
		private DataNode group;
		private View selectedView;
		private List<View> selectedViews;
		
		private List<DataNode> options;
		private List<DataNode> selectedTags;
		private boolean multiple;
		
		public TagClickListener(DataNode group, View selectedView) {
			this.group = group;
			this.selectedView = selectedView;
		}
		
		/**
		 * In multi mode this empties both the view list and the staged tag list; in single mode it
		 * drops the staged pick.
		 */
		public void clearSelection() {
			if (multiple) {
				int size = selectedViews.size();
				for (int i = 0; i < size; ++i) {
					selectedViews.get(i).setSelected(false);
				}
				selectedViews.clear();
				selectedTags.clear();
			} else {
				group.putChild("_cacheLevel", (DataNode) null);
				if (selectedView != null)
					selectedView.setSelected(false);
			}
		}
		
		public void addSelectedView(View view) {
			selectedViews.add(view);
		}
		
		public void setOptions(boolean multiple, List<DataNode> options, List<DataNode> selectedTags) {
			this.multiple = multiple;
			if (this.multiple) {
				selectedViews = new ArrayList<View>();
			}
			this.options = options;
			this.selectedTags = selectedTags;
		}
		
		@Override
		public void onClick(View v) {
			DataNode tag = (DataNode) v.getTag();
			if (multiple) {
				// Tapping a highlighted tag deselects it.
				if (selectedViews.contains(v)) {
					selectedTags.remove(tag);
					selectedViews.remove(v);
					v.setSelected(false);
				} else {
					
					if (options.get(0) == tag) { // the first option clears the selection
						clearSelection();
						
					} else {
						// Keeps the staged tag list free of duplicates.
						if (!selectedTags.contains(tag))
							selectedTags.add(tag);
						selectedViews.add(v);
						v.setSelected(true);
					}
					
				}
			} else {
				// Tapping the highlighted tag toggles it: off if a pick is staged, and back on if
				// it was just turned off.
				if (selectedView == v) {
					if (this.group.getChild("_cacheLevel") == null) {
						selectedView.setSelected(true);
						this.group.putChild("_cacheLevel", tag);
					} else {
						selectedView.setSelected(false);
						this.group.putChild("_cacheLevel", (DataNode) null);
					}
				} else {
					// A different tag replaces the staged pick and moves the highlight.
					this.group.putChild("_cacheLevel", tag);
					
					if (selectedView != null)
						selectedView.setSelected(false);
					
					selectedView = v;
					selectedView.setSelected(true);
				}
			}
			
		}
	}

}
