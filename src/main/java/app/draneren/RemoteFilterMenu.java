/*
 * Fetches list rows from a server page through a SafeTask and shows them in a BaseDraneRen popup,
 * labelled "Name" and selected by "Value", or by node in object mode. The page name comes from the
 * config's "PN" field. The "V1" field seeds the preselected keys. A searchable menu sends the
 * typed text as "Key" and loads again on every edit. A menu that is not searchable saves each
 * successful result in a local cache by page name and can read it back in show. show either reuses
 * rows or calls loadRemoteData, which shows the progress bar. The task's result lands in items,
 * and populateList then builds the adapter and click handling, or an error or retry view. All of
 * these use views assigned in createContentView.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.base.ClearButtonWatcher;
import com.cyrotor.cces.base.ItemListAdapter;
import com.cyrotor.cces.user.CacheDatabase;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个远程加载list数据的过滤菜单
 */
public class RemoteFilterMenu extends BaseDraneRen implements ItemListAdapter.ViewFactory<DataNode> {
    private boolean enabled;

    /**
     * Supplies "PN" (page name) and "V1" (preselected key or comma-separated keys); it is read in
     * the constructor, so it must not be null.
     */
    private DataNode config;
    private String title;
    /**
     * Each entry is copied into the request after Key and PKey, so an entry with either name
     * replaces it.
     */
    private DataNode extraParams;

    /**
     * Its "FD1" value is sent as "PKey", or an empty string when no parent is set.
     */
    private DataNode parentItem;
    /**
     * Null after a failed load; populateList treats null and empty the same, as the error or retry
     * case.
     */
    private List<DataNode> items;
    private String pageName;

    /**
     * Assigned only for searchable menus; its text becomes the request's "Key".
     */
    private TextView searchInput;
    private ListView listView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private ItemListAdapter<DataNode> adapter;
    /**
     * Accepts every row, because the server already filters by Key; filterItems therefore keeps
     * the adapter list in the same order as items.
     */
    private Matcher2<DataNode> filter;

    private OnItemPickedListener pickListener;
    private SafeTask loadTask;
    /**
     * Taken from the last result; a code that parses to 2 shows errorMessage without a retry
     * option.
     */
    private String errorCode;
    private String errorMessage;
    /**
     * Used as a set of key strings with null values. Single mode matches each row's "Value"
     * against it; the key-based multi-select toggle stores "Value".
     */
    private HashMap<String, Void> selectedKeys;
    /**
     * Created by setObjectMode; bindView reads it only when objectMode is on.
     */
    private HashMap<DataNode, Void> selectedItems;

    private boolean searchable;
    private boolean multiMode;
    private boolean objectMode;
    private boolean useCache;
    private RemoteMultiSelectListener multiListener;
    private RemoteLoader loader;
    /**
     * Obtained only for menus that are not searchable, which are the only ones that read or write
     * the cache.
     */
    private CacheDatabase.ItemValueDao cache;

    /**
     * Searchable menus get the pass-through filter, and the rest get the cache DAO instead. The
     * height is fixed at 250 dp by equal min and max.
     */
    public RemoteFilterMenu(Context context, FrameLayout root, String title, DataNode config, boolean searchable) {
        super(context, root);
        this.selectedKeys = new HashMap<String, Void>();
        this.title = title;
        this.config = config;
        this.searchable = searchable;

        if (this.searchable) {
            this.filter = new Matcher2<DataNode>() {
                @Override
                public boolean matches(String key, DataNode item) {
                    return true;
                }
            };
        } else {
            this.cache = App.localCache.itemValueDao();
        }

        setMaxHeight(ViewUtils.dpToPx(250.0F));
        setMinHeight(ViewUtils.dpToPx(250.0F));

        this.pageName = this.config.getRawValue("PN");
    }


    /**
     * Same contract as FilterListMenu.filterItems: an empty or null key returns the source list
     * itself, and otherwise a new list in source order.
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
     * The earlier load is passed to SafeTask.stopTask before a new one replaces it, so each edit
     * in the search box starts a fresh request. The list is hidden and the progress bar shown
     * until populateList runs.
     */
    private void loadRemoteData() {
        SafeTask.stopTask(this.loadTask);

        this.listView.setVisibility(View.INVISIBLE);
        this.emptyView.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);

        this.loadTask = new SafeTask(this.context) {
            // Runs from doInBackground. It builds a request node with Key (typed text, or empty
            // when not searchable), PKey and the extra params, and serializes it as XML under the
            // "r" tag. A custom RemoteLoader takes the place of the session manager call.
            public Result loadRows(XmlBuilder... params) {
                DataNode p = new DataNode();
                String parentKey = RemoteFilterMenu.this.parentItem != null ? RemoteFilterMenu.this.parentItem.getValueOrEmpty("FD1") : "";
                p.putValue("Key", RemoteFilterMenu.this.searchable ? RemoteFilterMenu.this.searchInput.getText().toString() : "");
                p.putValue("PKey", parentKey);

                if (RemoteFilterMenu.this.extraParams != null) {
                    for (Map.Entry<String, String> param : extraParams.getValues().entrySet()) {
                        p.putValue(param.getKey(), param.getValue());
                    }
                }

                Result result = null;
                if (RemoteFilterMenu.this.loader != null) {
                    result = RemoteFilterMenu.this.loader.fetchRows(RemoteFilterMenu.this.pageName, p.toXml("r"));
                } else {
                    result = App.sessionManager.getItemValueNew(RemoteFilterMenu.this.pageName, p.toXml("r"));
                }

                // Only menus that are not searchable, which always request with an empty Key,
                // store the returned rows, keyed by page name.
                if (!RemoteFilterMenu.this.searchable) {
                    if (result.isSuccess()) {
                        RemoteFilterMenu.this.cache.saveAll(RemoteFilterMenu.this.pageName, result.getObj().getChildren("rows"));
                    }
                }
                return result;
            }

            // Runs from onPostExecute. Success stores the "rows" children; failure clears items.
            // Both paths record the code and message and then redraw through populateList.
            public void handleResult(Result result) {
                if (result.isSuccess()) {
                    RemoteFilterMenu.this.items = result.getObj().getChildren("rows");
                } else {
                    RemoteFilterMenu.this.items = null;
                }
                RemoteFilterMenu.this.errorCode = result.getCode();
                RemoteFilterMenu.this.errorMessage = result.getMessage();
                RemoteFilterMenu.this.populateList();
            }

            @Override
            public Result doInBackground(XmlBuilder... params) {
                return loadRows(params);
            }

            @Override
            public void onPostExecute(Result result) {
                handleResult(result);
            }
        };
        this.loadTask.execute(new XmlBuilder[0]);
    }

    @Override
    protected int measureContentHeight() {
        int height = ViewUtils.dpToPx(32.0F);
        if (this.isSearchable()) {
            height += ViewUtils.dpToPx(48.0F);
        }

        return height;
    }

    /**
     * Makes the config's V1 the single preselected key, so tapping that row dismisses without
     * calling the listener.
     */
    public RemoteFilterMenu setPickListener(OnItemPickedListener listener) {
        this.selectedKeys.put(this.config.getRawValue("V1"), null);
        this.pickListener = listener;
        return this;
    }

    public RemoteFilterMenu setMultiSelectListener(RemoteMultiSelectListener listener) {
        // V1 is split on commas. Example: "3,7" preselects keys "3" and "7", while an empty V1
        // yields one empty key.
        String[] keys = this.config.getValueOrEmpty("V1").split(",");
        this.multiMode = true;
        this.multiListener = listener;
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                this.selectedKeys.put(keys[i], null);
            }
        }
        return this;
    }

    /**
     * Turns on multi mode and preselects the V1 keys the same way setMultiSelectListener does.
     */
    public RemoteFilterMenu setMultiSelectListenerForItems(List<DataNode> selectedItem, RemoteMultiSelectListener listener) {
        String[] keys = this.config.getValueOrEmpty("V1").split(",");
        this.multiMode = true;
        this.multiListener = listener;
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                this.selectedKeys.put(keys[i], null);
            }
        }
        return this;
    }

    private static class RemoteItemHolder {
        int position;
        TextView label;
        ImageView checkIcon;
    }

    @Override
    public View createView(Context context, int viewType, LayoutInflater inflater, DataNode dataModel) {
        RemoteItemHolder holder = new RemoteItemHolder();
        View convertView = inflater.inflate(R.layout.old_draneren_up_list__item, null);
        holder.label = (TextView) convertView.findViewById(R.id.item_text);
        holder.checkIcon = (ImageView) convertView.findViewById(R.id.item_check);
        holder.checkIcon.setVisibility(View.VISIBLE);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public View bindView(Context context, int position, View convertView, DataNode dataModel) {
        RemoteItemHolder holder = (RemoteItemHolder) convertView.getTag();
        holder.label.setText(dataModel.getRawValue("Name"));
        if (this.objectMode) {
            if (this.selectedItems.containsKey(dataModel)) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            if (this.selectedKeys.containsKey(dataModel.getRawValue("Value"))) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }
        }
        holder.position = position;
        return convertView;
    }

    public void setLoader(RemoteLoader loader) {
        this.loader = loader;
    }

    public void setExtraParams(DataNode params) {
        this.extraParams = params;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Replaces selectedItems with an empty map each time, so any earlier object selections are
     * lost; bindView needs this call before object mode draws anything.
     */
    public RemoteFilterMenu setObjectMode(boolean value) {
        this.objectMode = value;
        this.selectedItems = new HashMap<DataNode, Void>();
        return this;
    }

    @Override
    protected void onOverlayClick() {
        if (!this.isSearchable()) {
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

    public void setParentItem(DataNode parentItem) {
        this.parentItem = parentItem;
    }

    public boolean isSearchable() {
        return this.searchable;
    }

    @Override
    public void hideImmediately() {
        // Stops a pending load as well, so its result is not applied after the popup closes.
        BaseActivity.InputMethodUtils.hideKeyboard((Activity) context);
        SafeTask.stopTask(this.loadTask);
        super.hideImmediately();
    }

    @Override
    public void animateDismiss() {
        // Clears focus instead of calling hideKeyboard, and leaves the load task running.
        BaseActivity.InputMethodUtils.clearFocus((Activity) context);
        super.animateDismiss();
    }

    @Override
    public View createContentView() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.old_draneren_up_search_list, null);
        if (this.isSearchable()) {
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

            searchEdit.addTextChangedListener(new ClearButtonWatcher(clearButton) {
                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    RemoteFilterMenu.this.loadRemoteData();
                }
            });

            this.searchInput = searchEdit;
        }

        ((TextView) contentView.findViewById(R.id.title)).setText(title);
        this.listView = (ListView) contentView.findViewById(R.id.listview);
        this.progressBar = (ProgressBar) contentView.findViewById(R.id.progress);
        this.emptyView = (TextView) contentView.findViewById(R.id.show_desc);
        this.progressBar.setVisibility(View.VISIBLE);
        return contentView;
    }

    @Override
    public void show() {
        super.show();

        if (!this.searchable && this.useCache) {
            this.items = this.cache.listBySource(this.pageName);
        }

        if (this.items == null || this.items.size() == 0) {
            this.loadRemoteData();

        } else {
            this.populateList();
        }
    }

    /**
     * Non-empty rows build a new adapter and click handler each call. Empty or null rows show
     * either the server message (code 2) or a tap-to-reload prompt.
     */
    public void populateList() {
        if (this.items != null && this.items.size() != 0) {
            if (this.multiMode) {
                // The sentinel row has only "Name", so its "Value" is null. The label check stops
                // a second insert when cached or reused rows already begin with it.
                if (this.items.size() == 0 || !"不限".equals(this.items.get(0).getRawValue("Name"))) {
                    DataNode item = new DataNode();
                    item.putValue("Name", "不限");
                    this.items.add(0, item);
                }
            }

            this.adapter = new ItemListAdapter<DataNode>(this.context, this.items, this);
            if (this.searchInput != null) {
                this.adapter.setItems(filterItems(this.items, this.searchInput.toString().toLowerCase().trim(), this.filter));
            }
            this.listView.setAdapter(this.adapter);
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    if (view.getTag() != null) {
                        RemoteItemHolder holder = (RemoteItemHolder) view.getTag();
                        if (multiMode) {
                            // Row 0 is the sentinel, because it is inserted first and the filter
                            // keeps every row in order; tapping it clears all checks and reports
                            // an all-false array.
                            if (holder.position == 0) {
                                if (objectMode) {
                                    selectedItems.clear();
                                } else {
                                    selectedKeys.clear();
                                }

                                if (multiListener != null) {
                                    boolean[] checkedItems = new boolean[items.size()];
                                    multiListener.onSelectionChanged(checkedItems, items, holder.position, true);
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
                                        boolean[] checkedItems = new boolean[items.size()];
                                        int size = items.size();
                                        for (int i = 0; i < size; i++) {
                                            checkedItems[i] = selectedItems.containsKey(items.get(i));
                                        }
                                        // The position passed is the adapter's, which equals the
                                        // index in items because the filter drops nothing.
                                        multiListener.onSelectionChanged(checkedItems, items, holder.position, selectedItems.containsKey(item));
                                    }
                                } else {
                                    String key = ((DataNode) adapter.getItemAt(holder.position)).getRawValue("Value");
                                    if (selectedKeys.containsKey(key)) {
                                        selectedKeys.remove(key);
                                    } else {
                                        selectedKeys.put(key, null);
                                    }

                                    if (multiListener != null) {
                                        boolean[] checkedItems = new boolean[items.size()];
                                        int size = items.size();
                                        for (int i = 0; i < size; i++) {
                                            checkedItems[i] = selectedKeys.containsKey(items.get(i).getRawValue("Value"));
                                        }
                                        // Flags are rebuilt from each row's "Value", so rows
                                        // sharing a Value report the same state.
                                        multiListener.onSelectionChanged(checkedItems, items, holder.position, selectedKeys.containsKey(key));
                                    }
                                }
                            }

                            adapter.notifyDataSetChanged();
                        } else {
                            // Dismisses first. A row whose Value is already selected, such as the
                            // V1 preselection, gives no callback.
                            animateDismiss();
                            if (selectedKeys.containsKey(((DataNode) adapter.getItemAt(holder.position)).getRawValue("Value"))) {
                                return;
                            }

                            if (pickListener == null) {
                                return;
                            }

                            int itemPosition = holder.position;
                            DataNode itemNode = (DataNode) adapter.getItemAt(holder.position);
                            // if search bar is active, get original position
                            if (isSearchable()) {
                                int size = items.size();
                                for (int i = 0; i < size; i++) {
                                    if (items.get(i) == itemNode) {
                                        itemPosition = i;
                                        break;
                                    }
                                }
                            }

                            pickListener.onItemPicked(itemPosition, itemNode);
                        }
                    }
                }
            });
            // Scrolls to the first row whose Value is preselected; multi mode skips this step.
            if (!this.multiMode) {
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    DataNode item = items.get(i);
                    if (selectedKeys.containsKey(item.getRawValue("Value"))) {
                        listView.setSelection(i);
                        break;
                    }
                }
            }

            this.progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

        } else {
            // Error code 2 shows the server's message and removes any click handler. Every other
            // empty case, including a successful empty result, shows a fixed prompt that reloads
            // when tapped.
            if (NumberUtils.parseIntOrZero(errorCode) == 2) {
                this.progressBar.setVisibility(View.INVISIBLE);
                this.listView.setVisibility(View.INVISIBLE);
                this.emptyView.setText(errorMessage);
                this.emptyView.setVisibility(View.VISIBLE);
                this.emptyView.setOnClickListener(null);
                return;
            }
            this.progressBar.setVisibility(View.INVISIBLE);
            this.listView.setVisibility(View.INVISIBLE);
            this.emptyView.setText("点我刷新~~");
            this.emptyView.setVisibility(View.VISIBLE);
            this.emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RemoteFilterMenu.this.loadRemoteData();
                }
            });
        }
    }

    /**
     * selectedIndices follows items, including the sentinel at index 0; isChecked is the tapped
     * row's new state.
     */
    public interface RemoteMultiSelectListener {
        public void onSelectionChanged(boolean[] selectedIndices, List<DataNode> items, int position, boolean isChecked);
    }

    public interface OnItemPickedListener {
        public void onItemPicked(int position, DataNode node);
    }

    /**
     * Called from the task's background method in place of the session manager, with the page name
     * and the XML request; its Result goes to the same success and cache handling.
     */
    public interface RemoteLoader {
        public Result fetchRows(String pageName, String request);
    }
}
