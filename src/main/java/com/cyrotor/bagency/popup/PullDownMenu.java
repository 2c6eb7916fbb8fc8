/*
 * Presents an abstract drop-down menu of up to three linked ListViews for choosing a path through
 * a DataNode tree, with subclasses supplying each node's children and display text. setData stores
 * the root node and sets the level from its "Level" value, and createContentView later inflates
 * the columns and calls buildLists to fill them and wire their taps. The root node also stores the
 * selection as children: "_cacheLevel", "_cacheLevel_2" and "_cacheLevel_3" hold the committed
 * path, while "_tempLevel" and "_tempLevel_2" hold the path being browsed. Finishing a choice
 * writes the cache, hides the menu and calls the OnItemSelectListener.
 */
package com.cyrotor.bagency.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ListAdapter2;
import com.alvafen.util.CommonUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;

import java.util.List;

public abstract class PullDownMenu extends DraneRen {

    private LinearLayout contentLayout;
    private ListView firstList;
    private ListView secondList;
    private ListView thirdList;
    private DataNode data;
    private OnItemSelectListener itemSelectListener;
    private View extraView;
    private ListAdapter2<DataNode> adapter1;
    private ListAdapter2<DataNode> adapter2;
    private ListAdapter2<DataNode> adapter3;
    private MenuAdapter holder1;
    private MenuAdapter holder2;
    private MenuAdapter holder3;
    /**
     * Number of columns in use, kept in 1..3 by setLevel.
     */
    private int level = 1;

    public PullDownMenu(Context context, FrameLayout container) {
        super(context, container);
        setDirection(Direction.Down);
    }

    @Override
    protected int getContainerHeight() {
        return this.container.getHeight();
    }

    /**
     * Clamps to the supported column count: 0 or -2 becomes 1, 5 becomes 3, and 2 stays 2.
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

    public void setItemSelectListener(OnItemSelectListener listener) {
        this.itemSelectListener = listener;
    }

    /**
     * Must be called before createContentView, since buildLists reads and writes children of this
     * node without a null check. The "Level" value sets how many columns are built.
     */
    public void setData(DataNode record) {
        this.data = record;
        setLevel(NumberUtils.parseIntOrZero(data.getRawValue("Level") ) );
    }

    public abstract List<DataNode> getChildren(DataNode parent);

    public abstract String getItemText(DataNode item);

    /**
     * The default compares by reference. MenuAdapter uses this only to decide which row shows the
     * check mark, while the tap handlers compare against the holder's selectedItem with ==
     * directly.
     */
    public boolean isSameItem(DataNode a, DataNode b) {
        return ( a == b );
    }

    @Override
    protected View createContentView() {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.draneren_down_list, null);
        contentLayout = (LinearLayout) view.findViewById(R.id.layout_content);
        firstList = (ListView) view.findViewById(R.id.listview);
        secondList = (ListView) view.findViewById(R.id.listview2);
        thirdList = (ListView) view.findViewById(R.id.listview3);
        firstList.setDividerHeight(0);
        secondList.setDividerHeight(0);
        thirdList.setDividerHeight(0);
        // A tap on the layout around the lists closes the menu. Taps on list rows go to the lists'
        // own item listeners instead.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        if (extraView != null) {
            if (extraView.getLayoutParams() == null) {
                contentLayout.addView(extraView);
            } else {
                contentLayout.addView(extraView, extraView.getLayoutParams());
            }
        }
        // A single-column menu clears the column container's background. Deeper menus make the
        // first list fill the full height so the columns line up. Setting the params again makes
        // the new height take effect.
        if (level <= 1) {
            ((ViewGroup) firstList.getParent()).setBackgroundColor(Color.TRANSPARENT);
        } else {
            firstList.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            firstList.setLayoutParams(firstList.getLayoutParams());
        }
        // Runs after the lists are found and the level is known, because every branch of
        // buildLists depends on both.
        buildLists();
        return view;
    }

    private void buildLists() {
        List<DataNode> rootItems = getChildren(data);
        // Browsing starts from the committed root item. "_tempLevel" tracks the root item being
        // browsed, so an abandoned browse never touches the committed cache.
        DataNode first = data.getChild("_cacheLevel");
        data.putChild("_tempLevel", first);
        //根视图
        adapter1 = new ListAdapter2<DataNode>(context, rootItems,
                holder1 = new MenuAdapter(this, first));
        // Only the first column's holder gets its adapter, so only that column draws dividers.
        // holder2 and holder3 keep dividersEnabled false.
        holder1.setAdapter(adapter1);
        firstList.setAdapter(adapter1);
        firstList
                .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        DataNode item = adapter1.getItemAt(position);
                        // In a one-column menu any root tap is final and is committed and reported
                        // at once.
                        if (level == 1) {
                            data.putChild("_cacheLevel",
                                    adapter1.getItemAt(position));
                            hide();
                            if (itemSelectListener != null)
                                itemSelectListener.onItemSelected(level,
                                        position, item);
                        } else {
                            data.putChild("_tempLevel", item);
                            // Tapping the root item that is already checked only closes the menu
                            // and reports nothing.
                            if (item == holder1.selectedItem) {
                                hide();
                            } else {
                                holder1.setSelectedItem(item);
                                adapter1.notifyDataSetChanged();
                                // The old grandchildren belong to the previous second-level item.
                                // INVISIBLE rather than GONE keeps the third column's width, so
                                // the columns don't shift.
                                if (level == 3) {
                                    // INVISIBLE hides the old grandchildren while
                                    // keeping the column's width.
                                    thirdList.setVisibility(View.INVISIBLE);
                                }
                                List<DataNode> children = null;
                                if (item == null) {
                                    children = null;
                                } else {
                                    children = (item == null ? null
                                            : getChildren(item));
                                }
                                // A root item with no children ends the choice here. The deeper
                                // cache slots are cleared so a stale sub-selection is not left
                                // behind. The reported level is the menu's level, not the depth,
                                // so tapping a childless root item at position 4 in a three-column
                                // menu calls onItemSelected(3, 4, item).
                                if (CommonUtils.isEmptyList(children)) {
                                    secondList.setVisibility(View.INVISIBLE);
                                    data.putChild("_cacheLevel", item);
                                    data.putChild("_cacheLevel_2", (DataNode) null);
                                    data.putChild("_cacheLevel_3", (DataNode) null);
                                    hide();
                                    if (itemSelectListener != null)
                                        itemSelectListener.onItemSelected(level,
                                                position, item);
                                } else {
                                    // holder2 keeps its previous selectedItem, so a check mark
                                    // appears in the new list only if that item matches one of the
                                    // new children.
                                    adapter2.setItems(children);
                                    if (!secondList.isShown()) {
                                        secondList.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                });
        // Scrolls the first column to the committed root item.
        int index1 = CommonUtils.indexOfItem(rootItems, first);
        firstList.setSelection(index1);
        if (level == 2) {
            // With nothing cached, the first root item is preselected. An empty root list
            // preselects nothing.
            if (first == null && !CommonUtils.isEmptyList(rootItems)) {
                first = rootItems.get(0);
                data.putChild("_tempLevel", first);
                holder1.setSelectedItem(first);
            }
            List<DataNode> items = (first == null ? null
                    : getChildren(first));
            // The committed second-level item is checked and scrolled to in the second column.
            DataNode selected = data.getChild("_cacheLevel_2");
            int index2 = CommonUtils.indexOfItem(items, selected);
            adapter2 = new ListAdapter2<DataNode>(context, items,
                    holder2 = new MenuAdapter(this, selected));
            secondList.setAdapter(adapter2);
            secondList
                    .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            DataNode item = adapter2.getItemAt(position);
                            // In a two-column menu a second-column tap is final. It commits the
                            // root item being browsed from "_tempLevel" together with this item.
                            if (level == 2) {
                                data.putChild("_cacheLevel",
                                        data.getChild("_tempLevel"));
                                data.putChild("_cacheLevel_2",
                                        adapter2.getItemAt(position));
                                hide();
                                if (itemSelectListener != null)
                                    itemSelectListener.onItemSelected(level,
                                            position, item);
                            } else {
                                data.putChild("_tempLevel_2", item);
                                if (item == holder2.selectedItem) {
                                    hide();
                                } else {
                                    holder2.setSelectedItem(item);
                                    adapter2.notifyDataSetChanged();
                                    List<DataNode> children = (item == null ? null
                                            : getChildren(item));
                                    if (CommonUtils.isEmptyList(children)) {
                                        thirdList.setVisibility(View.INVISIBLE);
                                        data.putChild("_cacheLevel", data.getChild("_tempLevel"));
                                        data.putChild("_cacheLevel_2", item);
                                        data.putChild("_cacheLevel_3", (DataNode) null);
                                        hide();
                                        if (itemSelectListener != null)
                                            itemSelectListener.onItemSelected(
                                                    level, position, item);
                                    } else {
                                        adapter3.setItems(children);
                                        if (!thirdList.isShown()) {
                                            thirdList.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        }
                    });
            // An empty second column is made INVISIBLE to keep its width, and the third column is
            // GONE because a two-column menu never uses it.
            if (CommonUtils.isEmptyList(items)) {
                secondList.setVisibility(View.INVISIBLE);
            } else {
                secondList.setSelection(index2);
                secondList.setVisibility(View.VISIBLE);
            }
            thirdList.setVisibility(View.GONE);
        } else if (level == 3) {
            if (first == null && !CommonUtils.isEmptyList(rootItems)) {
                first = rootItems.get(0);
                data.putChild("_tempLevel", first);
                holder1.setSelectedItem(first);
            }
            List<DataNode> items = (first == null ? null
                    : getChildren(first));
            // Copying the committed second item into "_tempLevel_2" means a third-column tap made
            // without touching the second column still commits that same second item.
            DataNode second = data.getChild("_cacheLevel_2");
            data.putChild("_tempLevel_2", second);
            int index2 = CommonUtils.indexOfItem(items, second);
            adapter2 = new ListAdapter2<DataNode>(context, items,
                    holder2 = new MenuAdapter(this, second));
            secondList.setAdapter(adapter2);
            secondList
                    .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            DataNode item = adapter2.getItemAt(position);
                            if (level == 2) {
                                data.putChild("_cacheLevel",
                                        data.getChild("_tempLevel"));
                                data.putChild("_cacheLevel_2",
                                        adapter2.getItemAt(position));
                                hide();
                                if (itemSelectListener != null)
                                    itemSelectListener.onItemSelected(level,
                                            position, item);
                            } else {
                                // Records the second item being browsed, so a later third-column
                                // tap can commit it along with its child.
                                data.putChild("_tempLevel_2", item);
                                if (item == holder2.selectedItem) {
                                    hide();
                                } else {
                                    holder2.setSelectedItem(item);
                                    adapter2.notifyDataSetChanged();
                                    List<DataNode> children = (item == null ? null
                                            : getChildren(item));
                                    // A second-level item with no children ends the choice at
                                    // depth two, and the third cache slot is cleared.
                                    if (CommonUtils.isEmptyList(children)) {
                                        thirdList.setVisibility(View.INVISIBLE);
                                        data.putChild("_cacheLevel", data.getChild("_tempLevel"));
                                        data.putChild("_cacheLevel_2", item);
                                        data.putChild("_cacheLevel_3", (DataNode) null);
                                        hide();
                                        if (itemSelectListener != null)
                                            itemSelectListener.onItemSelected(
                                                    level, position, item);
                                    } else {
                                        adapter3.setItems(children);
                                        if (!thirdList.isShown()) {
                                            thirdList.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        }
                    });
            // Grandchildren are taken from the committed second item. With none committed, the
            // third column starts empty.
            List<DataNode> grandSons = (second == null ? null
                    : getChildren(second));
            DataNode third = data.getChild("_cacheLevel_3");
            int index3 = CommonUtils.indexOfItem(grandSons, third);
            adapter3 = new ListAdapter2<DataNode>(context, grandSons,
                    holder3 = new MenuAdapter(this, third));
            thirdList.setAdapter(adapter3);
            thirdList
                    .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            DataNode item = adapter3.getItemAt(position);
                            // Tapping the checked third item only closes the menu, without
                            // reporting.
                            if (item == holder3.selectedItem) {
                                hide();
                            } else {
                                holder3.setSelectedItem(item);
                                adapter3.notifyDataSetChanged();
                                // Commits the whole browsed path at once. After browsing root A
                                // and second B, tapping C at position 2 stores A, B and C and
                                // calls onItemSelected(3, 2, C).
                                data.putChild("_cacheLevel", data.getChild("_tempLevel"));
                                data.putChild("_cacheLevel_2", data.getChild("_tempLevel_2"));
                                data.putChild("_cacheLevel_3", item);
                                hide();
                                if (itemSelectListener != null)
                                    itemSelectListener.onItemSelected(level,
                                            position, item);
                            }
                        }
                    });
            if (CommonUtils.isEmptyList(items)) {
                secondList.setVisibility(View.INVISIBLE);
            } else {
                secondList.setSelection(index2);
                secondList.setVisibility(View.VISIBLE);
            }
            if (CommonUtils.isEmptyList(grandSons)) {
                thirdList.setVisibility(View.INVISIBLE);
            } else {
                thirdList.setSelection(index3);
                thirdList.setVisibility(View.VISIBLE);
            }
        } else {
            // A one-column menu shows only the first list.
            secondList.setVisibility(View.GONE);
            thirdList.setVisibility(View.GONE);
        }
    }

    /**
     * level carries the menu's column count, not the column the tapped item came from. position is
     * the item's index within its own column.
     */
    public static interface OnItemSelectListener {
        public void onItemSelected(int level, int position, DataNode item);
    }

    /**
     * Cached on each row view through setTag, so bindView avoids repeated findViewById lookups.
     */
    private static class ViewHolder {
        TextView title;
        ImageView check;
        View divider;
    }

    /**
     * Builds and binds the rows of one column and remembers which item in that column carries the
     * check mark.
     */
    private static class MenuAdapter implements
            ListAdapter2.ViewFactory<DataNode> {

        private PullDownMenu menu;
        private int normalColor = ColorPalette.INK_BLUE;
        private int selectedColor = ColorPalette.SCARLET;

        /**
         * Public so the tap handlers can compare a tapped item with it directly.
         */
        public DataNode selectedItem;
        private boolean dividersEnabled;
        /**
         * Index 0 is the 15dp divider inset used for most rows. Index 1 is the zero inset for the
         * last row, which draws a full-width divider.
         */
        private int[] padding = new int[]{ScreenUtil.getDimensionPx(R.dimen.dp_15), 0};
        private ListAdapter2<DataNode> adapter;

        public MenuAdapter(PullDownMenu menu, DataNode selected) {
            this.menu = menu;
            this.selectedItem = selected;
        }

        @Override
        public View createView(Context context, int position,
                               LayoutInflater inflater, DataNode item) {
            ViewHolder holder = new ViewHolder();
            View view = inflater.inflate(
                    R.layout.draneren_down_list__item, null);
            holder.title = (TextView) view.findViewById(R.id.item_text);
            holder.check = (ImageView) view.findViewById(R.id.item_check);
            holder.divider = (View) view.findViewById(R.id.item_line);
            holder.check
                    .setImageResource(R.drawable.pullupmenu_selected);
            // Rows start unchecked, and bindView shows the check only for the selected item.
            holder.check.setVisibility(View.GONE);
            view.setTag(holder);
            return view;
        }

        @Override
        public View bindView(Context context, int position, View view,
                             DataNode item) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.title.setText(menu.getItemText(item));

            if (menu.isSameItem(item, this.selectedItem)) {
                holder.check.setVisibility(View.VISIBLE);
            } else {
                holder.check.setVisibility(View.GONE);
            }

            // dividersEnabled is true only after setAdapter, so adapter is never null here. With 5
            // items, position 4 gets a left margin of 0 and positions 0 to 3 get the 15dp inset.
            if (dividersEnabled) {
                if (position + 1 == adapter.getCount()) {
                    ((LinearLayout.LayoutParams) (holder.divider.getLayoutParams()))
                            .leftMargin = padding[1];
                } else {
                    ((LinearLayout.LayoutParams) (holder.divider.getLayoutParams()))
                            .leftMargin = padding[0];
                }
                // Setting the same params object again requests a layout pass, so the changed
                // margin takes effect.
                holder.divider.setLayoutParams(holder.divider
                        .getLayoutParams());
                holder.divider.setVisibility(View.VISIBLE);
            }
            return view;
        }

        public void setAdapter(ListAdapter2<DataNode> adapter) {
            this.adapter = adapter;
            this.dividersEnabled = true;
        }

        /**
         * Changes only the stored item. The caller must call notifyDataSetChanged so visible rows
         * rebind and move the check mark.
         */
        public void setSelectedItem(DataNode item) {
            this.selectedItem = item;
        }
    }
}
