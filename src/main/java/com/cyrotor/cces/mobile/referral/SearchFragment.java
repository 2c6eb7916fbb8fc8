/*
 * Builds a filter form from the search item definitions held in the shared bundle, lets the user
 * fill it in, and returns the result to the previous screen. onActivityCreated reads the item list
 * and the current type before calling initViews, which needs both to build the search bar, the
 * date and text rows and the select rows. It then fills the form from the one-shot "_Cache" record
 * if there is one, otherwise from the current "SearchItem" record. Pressing search writes the
 * collected record and "_OnSearchingBack" into the bundle and goes back. onDestroy saves the form
 * to "_Cache" only while canCache is still true, and every back path clears that flag.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ClearButtonWatcher;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.LookupTables;
import com.cyrotor.cces.util.SearchFilters;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends MobileBaseFragment {

    private ImageView clearButton;
    private EditText searchInput;
    private LinearLayout listLayout;
    private FormBuilder formBuilder;
    /**
     * Definition rows read from the bundle's "SearchItem" list; each carries ItemCode, ItemName,
     * COL_NAME and optional SelectItem children.
     */
    private List<DataNode> itemList;

    /**
     * Maps each ItemCode to its definition row so that a clicked select row can find its options
     * in showSelectDialog.
     */
    private HashMap<String, DataNode> itemMap;
    private String curType;

    private boolean canCache; // 销毁时是否缓存搜索条件

    private void initViews() {
        searchInput = (EditText) findViewById(R.id.searchbar_content);
        clearButton = (ImageView) findViewById(R.id.searchbar_btn_del);
        listLayout = (LinearLayout) findViewById(R.id.layout_parent);

        setTitle("筛选");
        setTitleLeftBtn("返回");
        setTitleRightBtn("搜索");

        searchInput.setText("");

        // Type "4" gets a different hint, and type "3" hides the whole search bar, which also
        // keeps the search handler below from writing the name or number keys.
        if ("4".equals(curType)) {
            searchInput.setHint("请输入员工号或姓名");
        } else {
            searchInput.setHint("请输入手机号码或姓名");
        }

        if ("3".equals(curType)) {
            findViewById(R.id.searchbar_parent).setVisibility(View.GONE);
        } else {
            searchInput.addTextChangedListener(new ClearButtonWatcher(clearButton));
            clearButton.setOnClickListener(this);
            addEditListItem(searchInput);
        }

        formBuilder = new FormBuilder(this, listLayout);

        itemMap = new HashMap<>();

        // Holds the values already chosen; each added row is prefilled from the entry under its
        // own key, or from an empty string if there is none.
        DataNode item = bundle.getOrCreate("SearchItem");

        if ("1".equals(curType)) {
            addDateItem(item, "登记日期", "StartDate", false);
        }

        // The date section's child supplies row labels by key, while its value is an ordering list
        // such as "StartDate,EndDate" that fixes the order the rows appear in.
        DataNode dateKV = bundle.getBackup().getChild("_SearchItemDateSection");
        String keys = bundle.getBackup().getValueOrEmpty("_SearchItemDateSection");
        DataNode dtKV = bundle.getBackup().getChild("_SearchItemDateTimeSection");

        if (dateKV != null) {

            if (dtKV == null) {
                dtKV = new DataNode();
            }

            // An empty ordering list yields no keys, so the map-order branch below is used
            // instead.
            String[] idx = keys.isEmpty() ? new String[0] : keys.split(",");

            if (idx.length > 0) {
                for (String key : idx) {
                    // Keys that are also in the datetime section get a date-and-time row; all
                    // others get a date-only row.
                    if (dtKV.containsKey(key)) {
                        addDateTimeItem(item, dateKV.getRawValue(key), key, false);
                    } else {
                        addDateItem(item, dateKV.getRawValue(key), key, false);
                    }
                }
            } else {
                // With no ordering list, the rows follow the iteration order of the section's
                // value map.
                for (Map.Entry<String, String> pair : dateKV.getValues().entrySet()) {
                    if (dtKV.containsKey(pair.getKey())) {
                        addDateTimeItem(item, pair.getValue(), pair.getKey(), false);
                    } else {
                        addDateItem(item, pair.getValue(), pair.getKey(), false);
                    }
                }
            }
        }

        DataNode editKV = bundle.getBackup().getChild("_SearchItemEdit");

        if (editKV != null) {
            for (Map.Entry<String, String> pair : editKV.getValues().entrySet()) {
                formBuilder.addTextInputRow(pair.getValue(), "", "请输入", pair.getKey(), false);
            }
        }

        // Rows whose COL_NAME is "1" become free text inputs prefilled with the Value of their
        // first SelectItem, and all other rows become select rows that open a picker.
        for (int i = 0, size = itemList.size(); i < size; i++) {
            DataNode row = itemList.get(i);
            String key = row.getRawValue("ItemCode");
            itemMap.put(key, row);
            if ("1".equals(row.getRawValue("COL_NAME"))) {
                List<DataNode> items = row.getChildren("SelectItem");
                String defaultVal = "";
                if (items != null && items.size() > 0) {
                    defaultVal = items.get(0).getRawValue("Value");
                }
                formBuilder.addTextInputRow(row.getRawValue("ItemName"), defaultVal, "请输入", key, false);
            } else {
                if (item.containsKey(key)) {
                    formBuilder.addSelectRow(row.getRawValue("ItemName"), item.getRawValue(key), "请选择", key, false);
                } else {
                    formBuilder.addSelectRow(row.getRawValue("ItemName"), "", "请选择", key, false);
                }
            }
        }
        // Relies on each clickable row view's tag holding its item code, which is used as the key
        // into itemMap.
        formBuilder.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = v.getTag().toString();
                onFieldClick((TextView) v, key);
            }
        });
    }

    /**
     * Uses the value saved under key as the initial text, so a row with no saved value starts
     * empty.
     */
    private void addDateTimeItem(DataNode item, String text, String key, boolean required) {
        String res = item.getRawValue(key);
        if (res == null) res = "";
        formBuilder.addDateTimeRow(text, res, key, required);
    }

    private void addDateItem(DataNode item, String text, String key, boolean required) {
        String res = item.getRawValue(key);
        if (res == null) res = "";
        formBuilder.addDateRow(text, res, key, required);
    }

    /**
     * Keys known to SearchFilters get the searchable picker, and every other key gets a plain
     * list.
     */
    public void onFieldClick(final TextView v, final String key) {
        if (SearchFilters.isKnownKey(key)) {
            showSelectDialog(v, key, true);
        } else {
            showSelectDialog(v, key, false);
        }
    }

    /**
     * Both pickers store the chosen option on the definition node as "_selectItem" and show its
     * normalized Name in the clicked view.
     */
    public void showSelectDialog(final TextView v, final String key, boolean searchable) {
        final DataNode node = itemMap.get(key);
        final List<DataNode> items = node.getChildren("SelectItem");

        if (searchable) {
            // Finds the option whose Name matches the current text so that the picker opens on it;
            // a negative result means no match, so no row is preselected.
            int s = App.indexOfByField(v.getText().toString(), items, "Name");

            final int index = s;
            final DataNode curRow = s >= 0 ? items.get(s) : null;

            DialogUtils.showPickerWithSelection(context, "请选择", curRow, items, "Name", new String[]{"Spell", "Name"}, new DialogUtils.ClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    node.putChild("_selectItem", items.get(which));
                    // Only rewrites the text when a different option was picked; choosing the
                    // already-matched option leaves the view unchanged.
                    if (index != which) {
                        String text = LookupTables.normalizeFilter(items.get(which).getRawValue("Name"));
                        v.setText(text);
                    }
                }
            });
        } else {
            DialogUtils.showListSelection(context, "请选择", v.getText().toString(), items, "Name", new DialogUtils.ClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    node.putChild("_selectItem", items.get(which));
                    String text = LookupTables.normalizeFilter(items.get(which).getRawValue("Name"));
                    v.setText(text);
                }
            });
        }
    }

    @Override
    public void back() {
        // Clearing the flag before leaving stops onDestroy from caching the form, so values
        // entered and then abandoned are not restored next time.
        canCache = false;
        super.back();
    }

    @Override
    public void onActivityCreated(int containerId, Bundle extras) {
        super.onActivityCreated(containerId, extras);

        // Must run before initViews, which reads both itemList and curType.
        itemList = bundle.getList("SearchItem");
        curType = bundle.getBackup().getRawValue("_CurType");

        if (ifCreateView()) {
            initViews();
        }

        canCache = true;

        // A cached record takes priority over the last submitted search, and it is cleared right
        // after use so that it restores only once.
        DataNode cached = bundle.getItem("_Cache");

        // 先判断数据是否缓存过
        if (cached != null) {

            formBuilder.validateAndCollect2(cached);
            bundle.putData("_Cache", null);

            // 重置搜索框
            if (cached.getRawValue("ContactNumber") != null && cached.getRawValue("ContactNumber").length() > 0) {
                searchInput.setText(cached.getRawValue("ContactNumber"));
            } else if (cached.getRawValue("CustName") != null && cached.getRawValue("CustName").length() > 0) {
                searchInput.setText(cached.getRawValue("CustName"));
            }

        } else {

            DataNode cur = bundle.getItem("SearchItem");

            if (cur != null) {

                formBuilder.validateAndCollect2(cur);

                // 重置搜索框
                if (cur.getRawValue("ContactNumber") != null && cur.getRawValue("ContactNumber").length() > 0) {
                    searchInput.setText(cur.getRawValue("ContactNumber"));
                } else if (cur.getRawValue("CustName") != null && cur.getRawValue("CustName").length() > 0) {
                    searchInput.setText(cur.getRawValue("CustName"));
                }

            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                canCache = false;
                back();
                break;
            case R.id.searchbar_btn_del:
                searchInput.setText("");
                break;
            case R.id.titlebar_btn_other:

                DataNode resultNode = formBuilder.buildRecord();

                // The search bar counts only when it is visible; with it hidden, the record keeps
                // whatever buildRecord produced for those two keys.
                if (searchInput.isShown()) {
                    String q = searchInput.getText().toString().trim();

                    if (q.length() > 0) {
                        // A query made only of digits is treated as a phone number, so "13800"
                        // sets ContactNumber, while "Li 3" sets CustName; the other key is always
                        // set to null.
                        if (q.matches("^[0-9]*$")) {
                            resultNode.putValue("ContactNumber", q);
                            resultNode.putValue("CustName", null);
                        } else {
                            resultNode.putValue("ContactNumber", null);
                            resultNode.putValue("CustName", q);
                        }
                    } else {
                        resultNode.putValue("ContactNumber", null);
                        resultNode.putValue("CustName", null);
                    }
                }

                // Tells the previous screen that it is being returned to from a search; because
                // back() clears canCache, no cache is written after a search.
                bundle.putString("_OnSearchingBack", "1");
                bundle.putData("SearchItem", resultNode);
                back();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Uses the same digits-or-name split as the search button so that the restore step in
        // onActivityCreated can put the query back into the search box.
        if (canCache) {
            // 缓存当前搜索框
            String q = searchInput.getText().toString().trim();
            DataNode resultNode = formBuilder.buildRecord();
            if (q.length() > 0) {
                if (q.matches("^[0-9]*$")) {
                    resultNode.putValue("ContactNumber", q);
                    resultNode.putValue("CustName", null);
                } else {
                    resultNode.putValue("ContactNumber", null);
                    resultNode.putValue("CustName", q);
                }
            } else {
                resultNode.putValue("ContactNumber", null);
                resultNode.putValue("CustName", null);
            }
            bundle.putData("_Cache", resultNode);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_search, null);
    }
}
