/*
 * Shows a drop-down panel of up to three side-by-side ListViews that walk a DataNode tree, where
 * each node's "Item" children form the next list. setData must come before the view is created,
 * because createView calls buildLists, which reads the root node and the clamped Level to decide
 * how many lists to wire. Committed picks live on the root under _cacheLevel, _cacheLevel_2 and
 * _cacheLevel_3. Taps on upper lists only stage picks under _tempLevel and _tempLevel_2 and open
 * the next list. Choosing an entry with no children, or any entry on the deepest list, commits the
 * staged path, hides the panel and reports the level, the row position and the item to the
 * listener.
 */
package com.cyrotor.other.centahouse.draneren;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ItemListAdapter;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;

import java.util.List;

public class LevelDraneRen extends BaseDraneRen {
	private LinearLayout contentLayout;
	
	private ListView firstList, secondList, thirdList;
	private ItemListAdapter<DataNode> firstAdapter, secondAdapter, thirdAdapter;
	
	/**
	 * Row factories for each list; each holds the entry drawn as highlighted, compared by
	 * reference in the click handlers.
	 */
	private LevelAdapter firstSelection, secondSelection, thirdSelection;
	
	private DataNode data;
	private OnLevelSelectListener listener;
	
	private View extraView;
	
	/**
	 * Number of cascading lists, kept in 1..3 by setLevel; every click handler and buildLists
	 * branch on it.
	 */
	private int level = 1;
	
	public interface OnLevelSelectListener {
		void onLevelSelected(int level, int index, DataNode item);
	}

	public LevelDraneRen(Context context, FrameLayout container) {
		super(context, container);
		setDirection(Direction.Down);
	}
	
	// Picks on the upper lists are kept under _tempLevel / _tempLevel_2 until a leaf is chosen
	private void buildLists() {
		List<DataNode> firsts = data.getChildren("Item");
		DataNode selected = data.getChild("_cacheLevel");
		// The committed first pick is staged at once, so a second- or third-list tap that commits
		// from _tempLevel still has a value even if the first list is never tapped.
		data.putChild("_tempLevel", selected);
		// The factory is kept in firstSelection so the click handler can move the highlight.
		firstAdapter = new ItemListAdapter<DataNode>(context, firsts, firstSelection = new LevelAdapter(selected));
		firstSelection.setAdapter(firstAdapter);
		firstList.setAdapter(firstAdapter);
		firstList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DataNode item = firstAdapter.getItemAt(position);
				// At level 1 every tap is final: the pick is committed and reported without a
				// staging step.
				if (level == 1) {
					data.putChild("_cacheLevel", firstAdapter.getItemAt(position));
					animateHide();
					if (listener != null) {
						listener.onLevelSelected(level, position, item);
					}
				} else {
					// Staged even when the highlighted entry is tapped again; that case only
					// closes the panel and commits nothing.
					data.putChild("_tempLevel", item);
					if (item == firstSelection.selectedItem) {
						animateHide();
					} else {
						firstSelection.setSelectedItem(item);
						firstAdapter.notifyDataSetChanged();
						
						// A new first pick invalidates the third column, which still shows
						// children of the old second pick.
						if (level == 3)
							thirdList.setVisibility(View.INVISIBLE);
						
						// A first-level entry without children is itself the answer: it is
						// committed with the deeper caches set to null, so a stale second or third
						// pick cannot survive, and it is reported.
						List<DataNode> children = item == null ? null : item.getChildren("Item");
						if (CommonUtils.isEmptyList(children)) {
							secondList.setVisibility(View.INVISIBLE);
							data.putChild("_cacheLevel", item);
							data.putChild("_cacheLevel_2", (DataNode) null);
							data.putChild("_cacheLevel_3", (DataNode) null);
							animateHide();
							if (listener != null) {
								listener.onLevelSelected(level, position, item);
							}
						} else {
							// Otherwise the second list is refilled with this entry's children,
							// and nothing is committed until a deeper tap.
							secondAdapter.setItems(children);
							if (!secondList.isShown())
								secondList.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
		// Scrolls the first list to where the committed pick sits.
		int selectedIndex = CommonUtils.indexOfItem(firsts, selected);
		firstList.setSelection(selectedIndex);
		
		
		
		if (level == 2) {
			if (selected == null && !CommonUtils.isEmptyList(firsts)) {
				// With nothing cached, the first entry is staged as the default so the second list
				// has something to show. An empty "Item" list stages nothing.
				selected = firsts.get(0);
				data.putChild("_tempLevel", selected);
				firstSelection.setSelectedItem(selected);
			}
			// The second list holds the children of the committed or defaulted first pick; with
			// none, it is hidden below.
			List<DataNode> seconds = selected == null ? null : selected.getChildren("Item");
			DataNode selectedItem = data.getChild("_cacheLevel_2");
			int selectedItemIndex = CommonUtils.indexOfItem(seconds, selectedItem);
			secondAdapter = new ItemListAdapter<DataNode>(context, seconds, secondSelection = new LevelAdapter(selectedItem));
			secondList.setAdapter(secondAdapter);
			secondList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DataNode item = secondAdapter.getItemAt(position);
					if (level == 2) {
						// At level 2 the second list is the last, so the staged first pick and
						// this one are committed together; _cacheLevel_3 is left as it was.
						data.putChild("_cacheLevel", data.getChild("_tempLevel"));
						data.putChild("_cacheLevel_2", secondAdapter.getItemAt(position));
						animateHide();
						if (listener != null) {
							listener.onLevelSelected(level, position, item);
						}
					} else {
						data.putChild("_tempLevel_2", item);
						if (item == secondSelection.selectedItem) {
							animateHide();
						} else {
							secondSelection.setSelectedItem(item);
							secondAdapter.notifyDataSetChanged();
							
							List<DataNode> children = item == null ? null : item.getChildren("Item");
							// A second-level entry without children commits the staged first pick
							// with itself and clears the third cache.
							if (CommonUtils.isEmptyList(children)) {
								thirdList.setVisibility(View.INVISIBLE);
								data.putChild("_cacheLevel", data.getChild("_tempLevel"));
								data.putChild("_cacheLevel_2", item);
								data.putChild("_cacheLevel_3", (DataNode) null);
								animateHide();
								if (listener != null) {
									listener.onLevelSelected(level, position, item);
								}
							} else {
								thirdAdapter.setItems(children);
								if (!thirdList.isShown())
									thirdList.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			});
			// An empty or null second list is made INVISIBLE, which still keeps its space in the
			// layout.
			if (CommonUtils.isEmptyList(seconds)) {
				secondList.setVisibility(View.INVISIBLE);
			} else {
				secondList.setSelection(selectedItemIndex);
				secondList.setVisibility(View.VISIBLE);
			}
			
			// GONE rather than INVISIBLE, so the unused third list takes no room in the layout.
			thirdList.setVisibility(View.GONE);
			
		} else if (level == 3) {
			if (selected == null && !CommonUtils.isEmptyList(firsts)) {
				selected = firsts.get(0);
				data.putChild("_tempLevel", selected);
				firstSelection.setSelectedItem(selected);
			}
			List<DataNode> seconds = selected == null ? null : selected.getChildren("Item");
			DataNode selectedItem = data.getChild("_cacheLevel_2");
			// Staging the committed second pick lets a third-list tap commit a full path even when
			// the second list is never touched.
			data.putChild("_tempLevel_2", selectedItem);
			int selectedItemIndex = CommonUtils.indexOfItem(seconds, selectedItem);
			secondAdapter = new ItemListAdapter<DataNode>(context, seconds, secondSelection = new LevelAdapter(selectedItem));
			secondList.setAdapter(secondAdapter);
			secondList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DataNode item = secondAdapter.getItemAt(position);
					if (level == 2) {
						data.putChild("_cacheLevel", data.getChild("_tempLevel"));
						data.putChild("_cacheLevel_2", secondAdapter.getItemAt(position));
						animateHide();
						if (listener != null) {
							listener.onLevelSelected(level, position, item);
						}
					} else {
						data.putChild("_tempLevel_2", item);
						if (item == secondSelection.selectedItem) {
							animateHide();
						} else {
							secondSelection.setSelectedItem(item);
							secondAdapter.notifyDataSetChanged();
							
							List<DataNode> children = item == null ? null : item.getChildren("Item");
							if (CommonUtils.isEmptyList(children)) {
								thirdList.setVisibility(View.INVISIBLE);
								data.putChild("_cacheLevel", data.getChild("_tempLevel"));
								data.putChild("_cacheLevel_2", item);
								data.putChild("_cacheLevel_3", (DataNode) null);
								animateHide();
								if (listener != null) {
									listener.onLevelSelected(level, position, item);
								}
							} else {
								thirdAdapter.setItems(children);
								if (!thirdList.isShown())
									thirdList.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			});
			// The third list starts from children of the committed second pick; with _cacheLevel_2
			// null it gets a null list and is hidden at the end.
			List<DataNode> thirds = selectedItem == null ? null : selectedItem.getChildren("Item");
			DataNode selectedLastItem = data.getChild("_cacheLevel_3");
			int selectedLastItemIndex = CommonUtils.indexOfItem(thirds, selectedLastItem);
			thirdAdapter = new ItemListAdapter<DataNode>(context, thirds, thirdSelection = new LevelAdapter(selectedLastItem));
			thirdList.setAdapter(thirdAdapter);
			thirdList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DataNode item = thirdAdapter.getItemAt(position);
					// Re-tapping the highlighted leaf only closes the panel, without committing or
					// notifying.
					if (item == thirdSelection.selectedItem) {
						animateHide();
					} else {
						thirdSelection.setSelectedItem(item);
						thirdAdapter.notifyDataSetChanged();
						
						// A leaf commits the whole staged path: first and second picks from the
						// temp keys, plus this item.
						data.putChild("_cacheLevel", data.getChild("_tempLevel"));
						data.putChild("_cacheLevel_2", data.getChild("_tempLevel_2"));
						data.putChild("_cacheLevel_3", item);
						animateHide();
						if (listener != null) {
							listener.onLevelSelected(level, position, item);
						}
					}
				}
			});
			
			if (CommonUtils.isEmptyList(seconds)) {
				secondList.setVisibility(View.INVISIBLE);
			} else {
				secondList.setSelection(selectedItemIndex);
				secondList.setVisibility(View.VISIBLE);
			}
			
			if (CommonUtils.isEmptyList(thirds)) {
				thirdList.setVisibility(View.INVISIBLE);
			} else {
				thirdList.setSelection(selectedLastItemIndex);
				thirdList.setVisibility(View.VISIBLE);
			}
			
		} else {
			// Level 1 uses only the first list.
			secondList.setVisibility(View.GONE);
			thirdList.setVisibility(View.GONE);
		}
		
	}

	@Override
	protected int getContainerHeight() {
		return container.getHeight();
	}
	
	/**
	 * Clamps to 1..3: 0 or a negative value gives 1, and 5 gives 3.
	 */
	public void setLevel(int level) {
		if (level <= 0) {
			this.level = 1;
		} else if (level > 3) {
			this.level = 3;
		} else {
			this.level = level;
		}
	}
	
	/**
	 * Must be called before the view is created, because createView is where the extra view is
	 * attached to the content layout.
	 */
	public void setExtraView(View view, LinearLayout.LayoutParams params) {
		if (params != null)
			view.setLayoutParams(params);
		this.extraView = view;
	}
	
	public void setData(DataNode rootNode) {
		this.data = rootNode;
		// Level is stored as a raw string and parsed, and a result of 0 is clamped to 1 by
		// setLevel.
		setLevel( NumberUtils.parseIntOrZero(data.getRawValue("Level")) );
	}
	
	public void setListener(OnLevelSelectListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected View createView() {
		View view = LayoutInflater.from(context).inflate(R.layout.ch__draneren_down_list, null);
		contentLayout = (LinearLayout) view.findViewById(R.id.layout_content);
		firstList = (ListView) view.findViewById(R.id.listview);
		secondList = (ListView) view.findViewById(R.id.listview2);
		thirdList = (ListView) view.findViewById(R.id.listview3);
		
		firstList.setDividerHeight(0);
		secondList.setDividerHeight(0);
		thirdList.setDividerHeight(0);
		
		// A tap landing on the content layout itself, outside the lists, closes the panel.
		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
		if (extraView != null) {
			// The view is attached with its own layout params when it has any, such as those
			// passed to setExtraView.
			if (extraView.getLayoutParams() == null)
				contentLayout.addView(extraView);
			else
				contentLayout.addView(extraView, extraView.getLayoutParams());
		}
		
		// Needs data to be set, because buildLists reads the root node.
		buildLists();
		
		return view;
	}
	
	/**
	 * Creates and binds the rows of one list and remembers which entry is highlighted;
	 * ItemListAdapter calls createView for a new row and bindView to fill it.
	 */
	private static class LevelAdapter implements ItemListAdapter.ViewFactory<DataNode> {
		private int normalColor = ColorPalette.SLATE_GRAY;
		private int selectedColor = ColorPalette.CORAL_ORANGE;
		
		private boolean showDivider;
		/**
		 * Divider left margins: index 0 (15dp) for inner rows and index 1 (0) for the last row.
		 */
		private int[] dividerMargins = new int[] { ScreenUtils.getDimensionSize(R.dimen.dp_15), 0 };
		
		/**
		 * Set only through setAdapter, which also turns dividers on; in this file only the first
		 * list's factory receives it.
		 */
		private ItemListAdapter<DataNode> adapter;
		
		public DataNode selectedItem;
		
		public LevelAdapter(DataNode item) {
			this.selectedItem = item;
		}

		@Override
		public View createView(Context context, int position, LayoutInflater layoutInflater, DataNode item) {
			ItemHolder holder = new ItemHolder();
			View view = layoutInflater.inflate(R.layout.ch__draneren_down_list__item, null);
			holder.text = (TextView) view.findViewById(R.id.item_text);
			holder.check = (ImageView) view.findViewById(R.id.item_check);
			holder.line = view.findViewById(R.id.item_line);
			
			// The check icon is never shown; the highlight is given by text colour alone.
			holder.check.setVisibility(View.GONE);
			
			view.setTag(holder);
			return view;
		}

		@Override
		public View bindView(Context context, int position, View view, DataNode item) {
			ItemHolder holder = (ItemHolder) view.getTag();
			
			holder.text.setText(item.getRawValue("Name"));
			// Reference comparison, matching how the click handlers test selectedItem.
			if (selectedItem == item) {
				holder.text.setTextColor(selectedColor);
			} else {
				holder.text.setTextColor(normalColor);
			}
			
			if (showDivider) {
				// The last row's divider runs full width: with 5 rows, position 4 gets margin 0
				// and positions 0 to 3 get the 15dp indent.
				if (( position + 1) == adapter.getCount()) {
					((LinearLayout.LayoutParams)holder.line.getLayoutParams()).leftMargin = dividerMargins[1];
				} else {
					((LinearLayout.LayoutParams)holder.line.getLayoutParams()).leftMargin = dividerMargins[0];
				}
				// Setting the same params object again makes the view lay out with the changed
				// margin.
				holder.line.setLayoutParams(holder.line.getLayoutParams());
				holder.line.setVisibility(View.VISIBLE);
			}
			
			return view;
		}
		
		public void setAdapter(ItemListAdapter<DataNode> adapter) {
			this.adapter = adapter;
			this.showDivider = true;
		}
		
		public void setSelectedItem(DataNode item) {
			this.selectedItem = item;
		}
		
	}
	
	/**
	 * Row views cached in the row's tag by createView, so bindView does not look them up again.
	 */
	private static class ItemHolder {
		TextView text;
		ImageView check;
		View line;
	}

}
