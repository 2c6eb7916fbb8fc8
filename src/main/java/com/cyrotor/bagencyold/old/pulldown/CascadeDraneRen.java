/*
 * Drop-down menu of up to three cascaded ListViews over a DataNode tree, where the subclass
 * supplies each node's children and label. Committed picks are kept as children of the data node
 * under "_cacheLevel", "_cacheLevel_2" and "_cacheLevel_3". Picks still being browsed are kept
 * under "_tempLevel" and "_tempLevel_2". A click on a node at the configured depth, or on one
 * without children, copies the browse picks into the cache keys, hides the menu and calls the
 * OnLevelSelectedListener. The lists are built in createView(), which BaseDraneRen.show() calls
 * only while no content view exists, so setData() must come before the first show().
 */
package com.cyrotor.bagencyold.old.pulldown;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.bagencyold.old.dial.ColorPalette;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DataUtils;
import com.alvafen.base.ListAdapter2;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;

import java.util.List;

public abstract class CascadeDraneRen extends BaseDraneRen {

	public static interface OnLevelSelectedListener {
		void onLevelSelected(int level, int position, DataNode node);
	}

	/**
	 * Views of one row, kept in the row's tag so bindView() can reach them without searching
	 * again.
	 */
	private static class ItemHolder {
		TextView label;
		ImageView check;
		View divider;
	}

	private static class ItemRenderer implements ListAdapter2.ViewFactory<DataNode> {

		private int normalColor = ColorPalette.SLATE;
		private int selectedColor = ColorPalette.CYAN_LIGHT;
		/**
		 * margins[0] is the divider's left inset for inner rows; margins[1] is for the last row,
		 * which so runs the full width.
		 */
		private int[] margins = new int[] { ScreenUtil.getDimensionPx(R.dimen.dp_15), 0 };
		/**
		 * Set only by setAdapter(), which this class calls only for the first-level renderer, so
		 * only first-level rows get divider margins and forced-visible dividers.
		 */
		private boolean styled;
		private CascadeDraneRen owner;
		private ListAdapter2<DataNode> adapter;
		public DataNode selected;

		public ItemRenderer(CascadeDraneRen owner, DataNode selected) {
			this.owner = owner;
			this.selected = selected;
		}

		@Override
		public View createView(Context context, int position, LayoutInflater inflater, DataNode node) {
			ItemHolder holder = new ItemHolder();
			View view = inflater.inflate(R.layout.bpullmenu_down_list__item, null);
			holder.label = (TextView) view.findViewById(R.id.item_text);
			holder.check = (ImageView) view.findViewById(R.id.item_check);
			holder.divider = view.findViewById(R.id.item_line);

			holder.check.setVisibility(View.GONE);
			view.setTag(holder);
			return view;
		}

		@Override
		public View bindView(Context context, int position, View view, DataNode node) {
			ItemHolder holder = (ItemHolder) view.getTag();
			String text = owner.getItemText(node);
			holder.label.setText(text);

			// The check mark follows the owner's isSameLevel(), which by default compares
			// references, so an equal node held as a different instance gets no check.
			if (owner.isSameLevel(node, selected)) {
				holder.check.setVisibility(View.VISIBLE);
			} else {
				holder.check.setVisibility(View.GONE);
			}
			// Needs the adapter for the row count; e.g. with 5 rows, position 4 gets margins[1]
			// (0) and positions 0–3 get the 15dp inset.
			if (styled) {
				if (position + 1 == adapter.getCount()) {
					((LinearLayout.LayoutParams) holder.divider.getLayoutParams()).leftMargin = margins[1];
				} else {
					((LinearLayout.LayoutParams) holder.divider.getLayoutParams()).leftMargin = margins[0];
				}
				// Passing the params back is what makes the changed margin apply at the next
				// layout.
				holder.divider.setLayoutParams(holder.divider.getLayoutParams());
				holder.divider.setVisibility(View.VISIBLE);
			}
			return view;
		}

		public void setSelected(DataNode selected) {
			this.selected = selected;
		}

		public void setAdapter(ListAdapter2<DataNode> adapter) {
			this.adapter = adapter;
			this.styled = true;
		}

	}

	/**
	 * Depth of the cascade, kept within 1..3 by setLevel().
	 */
	private int level = 1;
	private LinearLayout contentLayout;
	private View extraView;
	private OnLevelSelectedListener selectListener;
	private DataNode data;

	private ListView firstList;
	private ListView secondList;
	private ListView thirdList;

	private ListAdapter2<DataNode> firstAdapter;
	private ListAdapter2<DataNode> secondAdapter;
	private ListAdapter2<DataNode> thirdAdapter;

	private ItemRenderer firstRenderer;
	private ItemRenderer secondRenderer;
	private ItemRenderer thirdRenderer;

	public CascadeDraneRen(Context context, FrameLayout container) {
		super(context, container);
		setDirection(Direction.Down);
	}

	@Override
	protected int getContainerHeight() {
		return container.getHeight();
	}

	/**
	 * Clamps into 1..3: 0 or a negative gives 1, and 5 gives 3.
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

	public void setSelectListener(OnLevelSelectedListener listener) {
		this.selectListener = listener;
	}

	public void setData(DataNode data) {
		this.data = data;
		// A "Level" value that parseIntOrZero reads as 0 ends up as level 1.
		setLevel(NumberUtils.parseIntOrZero(data.getRawValue("Level")));
	}

	/**
	 * Restores the lists from the committed picks. The first list shows data's children with
	 * "_cacheLevel" checked, each deeper list shows the children of the pick above it, and
	 * "_tempLevel" starts as a copy of the committed first pick.
	 */
	private void buildLists() {
		final List<DataNode> fl = getChildren(data);
		DataNode cached1 = data.getChild("_cacheLevel");
		data.putChild("_tempLevel", cached1);

		firstAdapter = new ListAdapter2<DataNode>(context, fl, firstRenderer = new ItemRenderer(this, cached1));
		firstRenderer.setAdapter(firstAdapter);
		firstList.setAdapter(firstAdapter);
		firstList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DataNode current = firstAdapter.getItemAt(position);
				// Level 1 commits at once. At deeper levels the row becomes the browse pick;
				// tapping the already checked row (same reference) only closes, otherwise the
				// check moves and the second list is refilled with the row's children.
				if (level == 1) {
					data.putChild("_cacheLevel", (DataNode) firstAdapter.getItemAt(position));
					hide();
					if (selectListener != null) {
						selectListener.onLevelSelected(level, position, current);
					}
				} else {
					data.putChild("_tempLevel", current);
					if (current == firstRenderer.selected) {
						hide();
					} else {
						firstRenderer.setSelected(current);
						firstAdapter.notifyDataSetChanged();
						if (level == 3) {
							// The third list still shows children of the previous second-level
							// pick, so it stays hidden until a new second-level row is tapped.
							thirdList.setVisibility(View.INVISIBLE);
						}
						List<DataNode> sl = (current == null) ? null : getChildren(current);
						// A first-level node without children is a final pick. It is committed,
						// and the deeper cache keys are cleared so stale second and third picks
						// are not restored next time.
						if (DataUtils.isEmptyList(sl)) {
							secondList.setVisibility(View.INVISIBLE);
							data.putChild("_cacheLevel", current);
							data.putChild("_cacheLevel_2", (DataNode) null);
							data.putChild("_cacheLevel_3", (DataNode) null);
							hide();
							if (selectListener != null) {
								selectListener.onLevelSelected(level, position, current);
							}
						} else {
							secondAdapter.setItems(sl);
							if (!secondList.isShown()) {
								secondList.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		});
		// Scrolls the first list to the committed pick.
		int firstIndex = DataUtils.indexOfItem(fl, cached1);
		firstList.setSelection(firstIndex);

		if (level == 2) { // 两级
			// With no prior pick the first item is preselected; an empty fl preselects nothing.
			if (cached1 == null && !DataUtils.isEmptyList(fl)) {// 默认第一个有效
				cached1 = fl.get(0);
				data.putChild("_tempLevel", cached1);
				firstRenderer.setSelected(cached1);
			}
			List<DataNode> sl = (cached1 == null) ? null : getChildren(cached1);
			DataNode cached2 = data.getChild("_cacheLevel_2");
			final int secondIndex = DataUtils.indexOfItem(sl, cached2);
			secondAdapter = new ListAdapter2<DataNode>(context, sl, secondRenderer = new ItemRenderer(this, cached2));
			secondList.setAdapter(secondAdapter);
			secondList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DataNode current = secondAdapter.getItemAt(position);
					// At level 2 a second-level row is final: it is committed together with the
					// first-level browse pick.
					if (level == 2) {
						data.putChild("_cacheLevel", data.getChild("_tempLevel"));
						data.putChild("_cacheLevel_2", (DataNode) secondAdapter.getItemAt(position));
						hide();
						if (selectListener != null) {
							selectListener.onLevelSelected(level, position, current);
						}
					} else {
						// Here the second list behaves like the first one at level 3. It records
						// "_tempLevel_2", closes on the checked row, and refills the third list,
						// or commits a childless node with "_cacheLevel_3" cleared.
						data.putChild("_tempLevel_2", current);
						if (current == secondRenderer.selected) {
							hide();
						} else {
							secondRenderer.setSelected(current);
							secondAdapter.notifyDataSetChanged();

							List<DataNode> tl = (current == null) ? null : getChildren(current);
							if (DataUtils.isEmptyList(tl)) {
								thirdList.setVisibility(View.INVISIBLE);
								data.putChild("_cacheLevel", data.getChild("_tempLevel"));
								data.putChild("_cacheLevel_2", current);
								data.putChild("_cacheLevel_3", (DataNode) null);
								hide();
								if (selectListener != null) {
									selectListener.onLevelSelected(level, position, current);
								}
							} else {
								thirdAdapter.setItems(tl);
								if (!thirdList.isShown()) {
									thirdList.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
			});

			if (DataUtils.isEmptyList(sl)) {
				secondList.setVisibility(View.INVISIBLE);
			} else {
				secondList.setSelection(secondIndex);
				secondList.setVisibility(View.VISIBLE);
			}
			// At level 2 the third list takes no space at all.
			thirdList.setVisibility(View.GONE);

		} else if (level == 3) {
			if (cached1 == null && !DataUtils.isEmptyList(fl)) {// 默认第一个有效
				cached1 = fl.get(0);
				data.putChild("_tempLevel", cached1);
				firstRenderer.setSelected(cached1);
			}
			List<DataNode> sl = (cached1 == null) ? null : getChildren(cached1);
			DataNode cached2 = data.getChild("_cacheLevel_2");
			// "_tempLevel_2" starts as the committed second pick, so a third-level click without
			// touching the second list commits that pick unchanged.
			data.putChild("_tempLevel_2", cached2);
			final int secondIndex = DataUtils.indexOfItem(sl, cached2);
			secondAdapter = new ListAdapter2<DataNode>(context, sl, secondRenderer = new ItemRenderer(this, cached2));
			secondList.setAdapter(secondAdapter);
			secondList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DataNode current = secondAdapter.getItemAt(position);
					if (level == 2) {
						data.putChild("_cacheLevel", data.getChild("_tempLevel"));
						data.putChild("_cacheLevel_2", (DataNode) secondAdapter.getItemAt(position));
						hide();
						if (selectListener != null) {
							selectListener.onLevelSelected(level, position, current);
						}
					} else {
						data.putChild("_tempLevel_2", current);
						if (current == secondRenderer.selected) {
							hide();
						} else {
							secondRenderer.setSelected(current);
							secondAdapter.notifyDataSetChanged();

							List<DataNode> tl = (current == null) ? null : getChildren(current);
							if (DataUtils.isEmptyList(tl)) {
								thirdList.setVisibility(View.INVISIBLE);
								data.putChild("_cacheLevel", data.getChild("_tempLevel"));
								data.putChild("_cacheLevel_2", current);
								data.putChild("_cacheLevel_3", (DataNode) null);
								hide();
								if (selectListener != null) {
									selectListener.onLevelSelected(level, position, current);
								}
							} else {
								thirdAdapter.setItems(tl);
								if (!thirdList.isShown()) {
									thirdList.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
			});

			// The third list shows children of the committed second pick. When cached2 is null, tl
			// is null and the list is left INVISIBLE until a second-level row is tapped.
			List<DataNode> tl = (cached2 == null) ? null : getChildren(cached2);
			DataNode cached3 = data.getChild("_cacheLevel_3");
			final int thirdIndex = DataUtils.indexOfItem(tl, cached3);
			thirdAdapter = new ListAdapter2<DataNode>(context, tl, thirdRenderer = new ItemRenderer(this, cached3));
			thirdList.setAdapter(thirdAdapter);
			thirdList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DataNode current = thirdAdapter.getItemAt(position);

					// Tapping the checked row closes without committing or notifying. Any other
					// row commits both browse picks plus this row.
					if (current == thirdRenderer.selected) {
						hide();
					} else {
						thirdRenderer.setSelected(current);
						thirdAdapter.notifyDataSetChanged();

						data.putChild("_cacheLevel", data.getChild("_tempLevel"));
						data.putChild("_cacheLevel_2", data.getChild("_tempLevel_2"));
						data.putChild("_cacheLevel_3", current);
						hide();
						if (selectListener != null) {
							selectListener.onLevelSelected(level, position, current);
						}
					}
				}
			});

			// Empty lists become INVISIBLE rather than GONE, so they keep their space in the
			// layout.
			if (DataUtils.isEmptyList(sl)) {
				secondList.setVisibility(View.INVISIBLE);
			} else {
				secondList.setSelection(secondIndex);
				secondList.setVisibility(View.VISIBLE);
			}
			if (DataUtils.isEmptyList(tl)) {
				thirdList.setVisibility(View.INVISIBLE);
			} else {
				thirdList.setSelection(thirdIndex);
				thirdList.setVisibility(View.VISIBLE);
			}
		} else {
			// Level 1 shows only the first list.
			secondList.setVisibility(View.GONE);
			thirdList.setVisibility(View.GONE);
		}

	}

	public abstract List<DataNode> getChildren(DataNode node);
	public abstract String getItemText(DataNode node);
	/**
	 * Decides which row shows the check mark; by default rows match only by reference.
	 */
	public boolean isSameLevel(DataNode node, DataNode selected) {
		return node == selected;
	}

	@Override
	protected View createView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.bpullmenu_down_list, null);

		contentLayout = (LinearLayout) contentView.findViewById(R.id.layout_content);
		firstList = (ListView) contentView.findViewById(R.id.listview);
		secondList = (ListView) contentView.findViewById(R.id.listview2);
		thirdList = (ListView) contentView.findViewById(R.id.listview3);

		firstList.setDividerHeight(0);
		secondList.setDividerHeight(0);
		thirdList.setDividerHeight(0);

		// A tap on the content layout that no list takes closes the menu at once, without the hide
		// animation.
		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideImmediately();
			}
		});
		// extraView goes after the three lists, with its own layout params when it has them.
		if (extraView != null) {
			if (extraView.getLayoutParams() == null) {
				contentLayout.addView(extraView);
			} else {
				contentLayout.addView(extraView, extraView.getLayoutParams());
			}
		}
		buildLists();
		return contentView;
	}
}
