/*
 * Shows a list of DataNode rows, labelled by displayKey, in a BaseDraneRen popup, with an optional
 * search bar that narrows the list locally and either single-pick or multi-check selection.
 * Callers configure it through the fluent setters, and createContentView then builds the list. In
 * multi mode createContentView also puts a sentinel row at index 0 of items, and tapping that row
 * clears every check. Checked state lives in one of three places: selectedKeys (display strings),
 * selectedItems (nodes, object mode) or selectedItem (one node, compared by identity); bindView
 * reads it to draw check icons and the click handler updates it. Listeners get indices into the
 * full items list, not into the filtered one, so positions are translated back after a search.
 */
package app.draneren;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.base.ClearButtonWatcher;
import com.cyrotor.cces.base.ItemListAdapter;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.view.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterListMenu extends BaseDraneRen implements ItemListAdapter.ViewFactory<DataNode> {
    /**
     * Text put in the title view of the inflated layout.
     */
    private String title;
    private String displayKey;
    /**
     * Kept by reference, so the sentinel row that createContentView inserts in multi mode also
     * appears in the caller's list.
     */
    private List<DataNode> items;
    /**
     * Null means no search bar and no filter; when set, only the first one or two keys are
     * searched.
     */
    private String[] searchKeys;

    private boolean multiMode;
    /**
     * Used as a set of display strings with null values; the single-mode check icons, the
     * single-mode early return and the key-based multi toggle all look strings up here.
     */
    private HashMap<String, Void> selectedKeys;
    /**
     * Created only by setMultiSelectItems, which is also the only place objectMode is turned on,
     * so it exists whenever bindView reads it in object mode.
     */
    private HashMap<DataNode, Void> selectedItems;

    private boolean objectMode;
    /**
     * Compared by reference in bindView and in the initial scroll, not by equals.
     */
    private DataNode selectedItem;

    private ListView listView;
    private ItemListAdapter<DataNode> adapter;
    /**
     * Set only when searchKeys is non-null; afterTextChanged passes it to filterItems with an
     * already lowercased, trimmed key.
     */
    private Matcher2<DataNode> filter;

    private SelectListener singleListener;
    private CheckListener multiListener;

    /**
     * Passing null searchKeys gives a menu with no search bar.
     */
    public FilterListMenu(Context context, FrameLayout root, String title, List<DataNode> items, String displayKey) {
        this(context, root, title, items, displayKey, null);
    }

    public FilterListMenu(Context context, FrameLayout root, String title, List<DataNode> items, String displayKey, final String[] searchKeys) {
        super(context, root);
        this.selectedKeys = new HashMap<String, Void>();
        this.title = title;
        this.displayKey = displayKey;
        this.items = items;
        this.searchKeys = searchKeys;

        // An empty list keeps the size checks, the sentinel insert and measureContentHeight
        // working when no items are given.
        if (this.items == null) {
            this.items = new ArrayList<DataNode>();
        }

        if (this.searchKeys != null) {
            // Substring match against lowercased field values. Example: typed "AB " becomes "ab",
            // and the value "Tab" becomes "tab", where indexOf finds it at 1, so the row matches.
            this.filter = new Matcher2<DataNode>() {
                String[] keys = searchKeys;

                @Override
                public boolean matches(String key, DataNode item) {
                    boolean matches = true;
                    // One key reads the raw value; two or more keys OR the first two using
                    // getValueOrEmpty, and any later keys are ignored.
                    if (keys.length == 1) {
                        matches = item.getRawValue(keys[0]).toLowerCase().indexOf(key) >= 0;
                    } else {
                        matches = item.getValueOrEmpty(keys[0]).toLowerCase().indexOf(key) >= 0
                                || item.getValueOrEmpty(keys[1]).toLowerCase().indexOf(key) >= 0;
                    }
                    return matches;
                }
            };
        }

        // Limits the popup to 150–300 dp.
        setMaxHeight(ViewUtils.dpToPx(300.0F));
        setMinHeight(ViewUtils.dpToPx(150.0F));
    }

    /**
     * An empty or null key returns the source list itself, not a copy. Otherwise it builds a new
     * list in source order, holding only the items the matcher accepts, and it calls the matcher
     * only in that case.
     */
    public static <T> List<T> filterItems(List<T> source, String key, Matcher2<T> filter) {
        if (key == null || key.length() == 0) {
            return source;
        }

        List<T> filtered = new ArrayList<T>();
        int size = source.size();
        for (int i = 0; i < size; i++) {
            if (filter.matches(key, source.get(i))) {
                filtered.add(source.get(i));
            }
        }
        return filtered;
    }

    /**
     * position is the row index in the adapter's current list, which may be filtered, so click
     * handlers must map it back to items.
     */
    private static class FilterItemHolder {
        int position;
        TextView label;
        ImageView checkIcon;
    }

    @Override
    protected int measureContentHeight() {
        int height = ViewUtils.dpToPx(32.0F);
        if (hasSearchBar()) {
            height += ViewUtils.dpToPx(48.0F);
        }

        int count = items.size();
        height += count * (ViewUtils.dpToPx(32.0F) + listView.getDividerHeight());
        return height;
    }

    public FilterListMenu setSingleSelectListener(SelectListener listener) {
        this.singleListener = listener;
        return this;
    }

    public FilterListMenu setSelectedItem(DataNode item) {
        this.selectedItem = item;
        return this;
    }

    /**
     * Marks a row as already chosen by its display text, so tapping it in single mode only
     * dismisses, with no callback.
     */
    public FilterListMenu addSelectedKey(String key) {
        this.selectedKeys.put(key, null);
        return this;
    }

    /**
     * Turns on multi and object mode; rows are then looked up in a HashMap, so a row counts as
     * checked by the node's equals and hashCode.
     */
    public FilterListMenu setMultiSelectItems(List<DataNode> selectedItems, CheckListener listener) {
        this.multiMode = true;
        this.objectMode = true;
        this.multiListener = listener;
        this.selectedItems = new HashMap<DataNode, Void>();
        if (selectedItems != null) {
            for (int i = 0; i < selectedItems.size(); i++) {
                this.selectedItems.put(selectedItems.get(i), null);
            }
        }
        return this;
    }

    /**
     * Keys are compared with each row's display text; the click toggle reads getRawValue, while
     * bindView uses getValueOrEmpty.
     */
    public FilterListMenu setMultiSelectKeys(String[] keys, CheckListener listener) {
        this.multiMode = true;
        this.multiListener = listener;
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                this.selectedKeys.put(keys[i], null);
            }
        }
        return this;
    }

    @Override
    public View createView(Context context, int viewType, LayoutInflater inflater, DataNode dataModel) {
        FilterItemHolder holder = new FilterItemHolder();
        View convertView = inflater.inflate(R.layout.old_draneren_up_list__item, null);
        holder.label = (TextView) convertView.findViewById(R.id.item_text);
        holder.checkIcon = (ImageView) convertView.findViewById(R.id.item_check);
        holder.checkIcon.setVisibility(View.VISIBLE);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public View bindView(Context context, int position, View convertView, DataNode dataModel) {
        FilterItemHolder holder = (FilterItemHolder) convertView.getTag();
        holder.label.setText(dataModel.getRawValue(this.displayKey));
        if (this.objectMode) {
            if (this.selectedItems.containsKey(dataModel)) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            if (this.selectedItem == null) {
                if (this.selectedKeys.containsKey(dataModel.getValueOrEmpty(this.displayKey))) {
                    holder.checkIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.checkIcon.setVisibility(View.INVISIBLE);
                }
            } else if (this.selectedItem == dataModel) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }
        }

        // Refreshed on each bind because recycled views move between positions.
        holder.position = position;
        return convertView;
    }

    @Override
    protected void onOverlayClick() {
        if (!this.hasSearchBar()) {
            super.onOverlayClick();
            return;
        }

        int[] rootLoc = new int[2];
        container.getLocationOnScreen(rootLoc);

        int[] popupPanelLoc = new int[2];
        contentView.getLocationOnScreen(popupPanelLoc);

        int popupPanelY = popupPanelLoc[1] - rootLoc[1];
        int minY = this.containerHeight - this.panelHeight;
        if (popupPanelY < minY) {
            BaseActivity.InputMethodUtils.hideKeyboard((Activity) this.context);
        } else {
            super.onOverlayClick();
        }
    }

    public boolean hasSearchBar() {
        return this.searchKeys != null;
    }

    @Override
    public void hideImmediately() {
        // The keyboard is hidden before dismissal in both exit paths, so it is not left open over
        // the screen.
        BaseActivity.InputMethodUtils.hideKeyboard((Activity) context);
        super.hideImmediately();
    }

    @Override
    public void animateDismiss() {
        BaseActivity.InputMethodUtils.hideKeyboard((Activity) context);
        super.animateDismiss();
    }

    @Override
    public View createContentView() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.old_draneren_up_list, null);

        if (hasSearchBar()) {
            contentView.findViewById(R.id.searchbar_parent).setVisibility(View.VISIBLE);

            final TextView titleTV = ((TextView) contentView.findViewById(R.id.title));
            titleTV.setText(title);

            final EditText searchEdit = (EditText) contentView.findViewById(R.id.searchbar_content);
            final View clearButton = contentView.findViewById(R.id.searchbar_btn_del);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchEdit.setText("");
                }
            });

            // Each edit filters the full items list again, not the current result, so deleting
            // characters widens the list, and an empty box restores it all.
            searchEdit.addTextChangedListener(new ClearButtonWatcher(clearButton) {
                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    String key = s.toString().toLowerCase().trim();
                    adapter.setItems(filterItems(items, key, filter));
                }
            });
        }

        if (multiMode) {
            // Skipping the insert when row 0 already has the sentinel label stops a second
            // sentinel being added if the content view is built again over the same list.
            if (items.size() == 0 || !"不限".equals(items.get(0).getRawValue(this.displayKey))) {
                DataNode item = new DataNode();
                item.putValue(this.displayKey, "不限");
                this.items.add(0, item);
            }
        }

        ((TextView) contentView.findViewById(R.id.title)).setText(title);
        listView = (ListView) contentView.findViewById(R.id.listview);
        adapter = new ItemListAdapter<DataNode>(context, items, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (view.getTag() != null) {
                    FilterItemHolder holder = (FilterItemHolder) view.getTag();
                    if (multiMode) {
                        // The sentinel is found by reference to items.get(0); a search can hide
                        // it, but it never changes what items holds.
                        if (adapter.getItemAt(holder.position) == items.get(0)) {
                            if (objectMode) {
                                selectedItems.clear();
                            } else {
                                selectedKeys.clear();
                            }

                            if (multiListener != null) {
                                // After a clear, the listener gets an all-false array the size of
                                // items, the tapped position and true.
                                boolean[] checkedItems = new boolean[items.size()];
                                multiListener.onCheckedChanged(checkedItems, holder.position, true);
                            }
                        } else {
                            if (objectMode) {
                                DataNode item = (DataNode) adapter.getItemAt(holder.position);
                                if (selectedItems.containsKey(item)) {
                                    selectedItems.remove(item);
                                } else {
                                    selectedItems.put(item, null);
                                }

                                if (multiListener != null) {
                                    // The array follows the full items list, and the changed index
                                    // comes from indexOf, so a tap in a filtered list still
                                    // reports the row's place in items.
                                    boolean[] checkedItems = new boolean[items.size()];
                                    int size = items.size();
                                    for (int i = 0; i < size; i++) {
                                        checkedItems[i] = selectedItems.containsKey(items.get(i));
                                    }
                                    multiListener.onCheckedChanged(checkedItems, items.indexOf(item), selectedItems.containsKey(item));
                                }
                            } else {
                                // Rows with the same display text share one key, so toggling one
                                // toggles them all.
                                String key = ((DataNode) adapter.getItemAt(holder.position)).getRawValue(displayKey);
                                if (selectedKeys.containsKey(key)) {
                                    selectedKeys.remove(key);
                                } else {
                                    selectedKeys.put(key, null);
                                }

                                if (multiListener != null) {
                                    boolean[] checkedItems = new boolean[items.size()];
                                    int size = items.size();
                                    for (int i = 0; i < size; i++) {
                                        checkedItems[i] = selectedKeys.containsKey(items.get(i).getRawValue(displayKey));
                                    }
                                    multiListener.onCheckedChanged(checkedItems, items.indexOf(adapter.getItemAt(holder.position)),
                                            selectedKeys.containsKey(key));
                                }
                            }
                        }

                        // Redraws rows so bindView shows the new check state.
                        adapter.notifyDataSetChanged();
                    } else {
                        // The popup is dismissed first. If the row's display text is already in
                        // selectedKeys, no callback fires, since the current choice was tapped
                        // again.
                        animateDismiss();
                        if (selectedKeys.containsKey(((DataNode) adapter.getItemAt(holder.position)).getValueOrEmpty(displayKey))) {
                            return;
                        }

                        if (singleListener == null) {
                            return;
                        }

                        int itemPosition = holder.position;
                        // if search bar is active, get original position
                        if (hasSearchBar()) {
                            DataNode item = (DataNode) adapter.getItemAt(holder.position);
                            int size = items.size();
                            for (int i = 0; i < size; i++) {
                                if (items.get(i) == item) {
                                    itemPosition = i;
                                    break;
                                }
                            }
                        }

                        singleListener.onSelected(itemPosition);
                    }
                }
            }
        });

        // Scrolls to the first preselected row: by reference to selectedItem when it is set,
        // otherwise by display text in selectedKeys. Multi mode skips this step.
        if (!multiMode) {
            if (selectedItem == null) {
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    DataNode item = items.get(i);
                    if (selectedKeys.containsKey(item.getRawValue(displayKey))) {
                        listView.setSelection(i);
                        break;
                    }
                }
            } else {
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    if (items.get(i) == selectedItem) {
                        listView.setSelection(i);
                        break;
                    }
                }
            }
        }

        return contentView;
    }
}
