/*
 * Shows the project's customers as a paged, searchable list with three radio filters and a
 * mass-select mode for transferring customers. The radio index in selectedFilter drives the server
 * query in fetchPage, where 1 means CustomerClass at least 2 and 2 means at most 1. It also sets
 * the CustomerClass value written into the search item, and applyConditions and onFilterChanged
 * map incoming class values back onto it. onActivityCreated restores the filter, mass mode and
 * checked rows that onStop saved in the bundle backup and in App.signCache under the class name.
 * Checked rows go to CustomerTransfer, and onEnterAnimationEnd removes them from the list on
 * return when _CanSearch is "1".
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.SegmentedRadioButton;
import com.cyrotor.cces.view.SegmentedRadioGroup;

import java.util.List;

import app.draneren.ActionItem;

public class CustomerListFragment extends SearchListFragment {
    private CustomerAdapter adapter;
    private SegmentedRadioGroup radioGroup;
    private SegmentedRadioButton[] radioButtons;
    /**
     * Key for this page's checked-row flags in App.signCache; because it is the simple class name,
     * every instance of this fragment uses the same entry.
     */
    private String pageKey = this.getClass().getSimpleName();

    private TextView otherBtn;

    /**
     * Index of the checked radio button: 0 shows all, while 1 and 2 narrow CustomerClass. The
     * value -1 means none has been chosen yet, and onActivityCreated then reads the saved
     * position, or 1 when none is saved.
     */
    private int selectedFilter = -1;
    /**
     * Parsed from the search key in applyConditions. Above 0, the left title button is a plain
     * back button both at setup and after leaving mass mode; otherwise the three-argument form is
     * used at setup and the button is hidden when mass mode ends.
     */
    private int sourceLevel;
    /**
     * True while rows show check boxes for transfer; onStop saves it as _ifMass.
     */
    private boolean massMode;

    /**
     * Radio labels by filter index, for example index 2 is the third label; selectFilter and
     * fetchPage also use these texts as the CustomerClass value for the search.
     */
    private static final String[] CUSTOMER_CLASS_NAMES = {"所有", "已到访", "未到访"};

    /**
     * Index 0 removes the CustomerClass condition instead of setting one, and every call reloads
     * the list. For index 2, the third label is set as both the condition value and its shown
     * text.
     */
    private void selectFilter(int index) {
        selectedFilter = index;

        if (selectedFilter > 0) {
            setCondition("CustomerClass", CUSTOMER_CLASS_NAMES[selectedFilter],
                    CUSTOMER_CLASS_NAMES[selectedFilter]);
        } else {
            clearConditions("CustomerClass");
        }

        reloadWithDialog();
    }

    private void resetList() {
        // otherBtn is the select-all toggle handled in onClick; it is shown only in mass mode.
        otherBtn = (TextView) findViewById(R.id.titlebar_btn_other2);
        otherBtn.setText("全选");
        otherBtn.setOnClickListener(this);

        radioGroup = (SegmentedRadioGroup) findViewById(R.id.radio_layout);
        radioButtons = new SegmentedRadioButton[radioGroup.getChildCount()];
        // Each button's tag is its index, which onClick reads back to pick the filter, so the
        // group may not have more children than there are labels.
        for (int i = 0, j = radioButtons.length; i < j; ++i) {
            radioButtons[i] = (SegmentedRadioButton)radioGroup.getChildAt(i);

            radioButtons[i].setTag(i);
            radioButtons[i].setText(CUSTOMER_CLASS_NAMES[i]);
            radioButtons[i].setOnClickListener(this);
        }
        // selectedFilter must already be 0 to 2 at this point, or indexing radioButtons fails.
        radioButtons[selectedFilter].setChecked(true);

        setTitle("项目客户");
        if (sourceLevel > 0) {
            setTitleLeftBtn("返回");
        } else {
            setTitleLeftBtn("返回", true, false);
        }

        setTitleRightBtn("客户转移");
        adapter = new CustomerAdapter(this, context, null);
        listView.setAdapter(adapter);
        setPullEnabled(true);
    }

    @Override
    protected Result fetchPage(int pageIndex, boolean reload) {
        // The radio filter becomes a range on CustomerClass: filter 1 keeps class 2 and above,
        // filter 2 keeps 1 and below, and filter 0 adds nothing. The estate and company conditions
        // are added on every page.
        Helpers.QueryBuilder builder = buildQueryParams();
        builder.setPageIndex(pageIndex);

        switch (selectedFilter) {
            case 1:
                builder.addGreaterOrEqual("CustomerClass", "2");
                break;
            case 2:
                builder.addLessOrEqual("CustomerClass", "1");
                break;
            default:
                break;
        }

        builder.addEquals("OwnedEstateID", App.estateID);
        builder.addEquals("CompanyPath", App.companyPath);

        String queryString = builder.toJson();

        // The filter label is written into the search item only when the item holds no
        // CustomerClass yet and the filter is not 0, so a value already there is kept.
        if (bundle.getItem("SearchItem").getRawValue("CustomerClass") == null && selectedFilter > 0) {
            bundle.getItem("SearchItem").putValue("CustomerClass", CUSTOMER_CLASS_NAMES[selectedFilter]);
        }

        return App.sessionManager.queryProjectCustomer(queryString, App.buildUserParams());
    }

    @Override
    protected Result loadFirstPage(DataNode... nodes) {
        // Looks up one customer by the CustomerID of the first node, so nodes must hold at least
        // one element; the radio range and estate conditions that fetchPage adds are not added
        // here.
        Helpers.QueryBuilder builder = createQueryParams();
        builder.addEquals("CustomerID", nodes[0].getRawValue("CustomerID"));

        String query_str = builder.toJson();

        if (bundle.getItem("SearchItem").getRawValue("CustomerClass") == null && selectedFilter > 0) {
            bundle.getItem("SearchItem").putValue("CustomerClass", CUSTOMER_CLASS_NAMES[selectedFilter]);
        }

        return App.sessionManager.queryProjectCustomer(query_str, App.buildUserParams());
    }

    @Override
    protected void onFilterChanged(DataNode record) {
        super.onFilterChanged(record);

        if (record.getRawValue("CustomerClass") != null) {
            String class_str = record.getRawValue("CustomerClass");
            // The record may carry the class as a display name. The SelectItem children of the
            // CustomerClass search item turn a matching Name into its Value before it is parsed.
            List<DataNode> items = bundle.getList("SearchItem");

            for (int i = 0, j = items.size(); i < j; ++i) {
                DataNode item = items.get(i);

                if ("CustomerClass".equals(item.getRawValue("ItemCode"))) {
                    List<DataNode> selectItems = item.getChildren("SelectItem");
                    for (int k = 0, l = selectItems.size(); k < l; ++k) {
                        DataNode node = selectItems.get(k);
                        if (node.getRawValue("Name").equals(class_str)) {
                            class_str = node.getRawValue("Value");
                            // This break leaves only the inner loop; the outer loop still goes
                            // through the remaining search items.
                            break;
                        }
                    }
                }
            }

            // A Value of "3" gives index 3 and filter 1, "0" gives filter 2, and a text that is
            // not a number gives -1 and filter 0.
            int index = NumberUtils.parseIntOrDefault(class_str, -1);
            if (index >= 2) {
                selectedFilter = 1;
            } else if(index >= 0) {
                selectedFilter = 2;
            } else {
                selectedFilter = 0;
            }

            // Only the button is checked; selectFilter is not called from here.
            radioButtons[selectedFilter].setChecked(true);
        }
    }

    @Override
    public void applyConditions(String searchKey, DataNode filters) {
        // A non-numeric searchKey gives sourceLevel 0, which decides how the left title button is
        // shown.
        sourceLevel = NumberUtils.parseIntOrZero(searchKey);
        if (filters != null && filters.containsKey("CustomerClass")) {
            // Same class-to-filter mapping as onFilterChanged, but without the name lookup: for
            // example "1" gives filter 2. It is set before super.applyConditions runs.
            int index = NumberUtils.parseIntOrDefault(filters.getRawValue("CustomerClass"), -1);

            if (index >= 2) {
                selectedFilter = 1;
            } else if(index >= 0) {
                selectedFilter = 2;
            } else {
                selectedFilter = 0;
            }
        }

        super.applyConditions(searchKey, filters);
    }

    @Override
    public void onActivityCreated(int reqID, Bundle savedState) {
        initDateSection(new String[] {"CallDate", "来电日期"},
                        new String[] {"ReceptionDate", "来访日期"},
                        new String[] {"FollowTime", "跟进日期"},
                        new String[] {"LastFollowTime", "最后跟进日期"});

        super.onActivityCreated(reqID, savedState);

        bundle.putBackupString("_CurType", "1");

        // A value already set, for example by applyConditions, is kept. Otherwise the position
        // saved in onStop is used, falling back to 1.
        if (selectedFilter == -1) {
            selectedFilter = NumberUtils.parseIntOrDefault(bundle.getBackup().getRawValue("_RadioPosition"), 1);
        }

        if (ifCreateView()) {
            resetList();
        }

        // _ifMass is "1" only when onStop ran while mass mode was on.
        massMode = "1".equals(bundle.getBackup().getRawValue("_ifMass"));

        // Mass mode and its checks are rebuilt only when a saved search state was restored; with
        // none, the search flag is set instead.
        if (!restoreSearchState()) {
            setSearchFlag("EstateCustomer");
        } else if (massMode) {
            // restore the checked rows saved in onStop
            if (App.signCache.get(pageKey) != null) {
                // The saved flags are used once and then cleared from the cache. Without them,
                // setSelectMode starts with every row unchecked.
                adapter.setSelectModeChecked(true, App.signCache.get(pageKey));
                App.signCache.put(pageKey, null);
            } else {
                adapter.setSelectMode(true);
            }

            setTitleLeftBtn("取消", false);
            setTitleRightBtn("转移");
            otherBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof SegmentedRadioButton) {
            // The tag is the index set in resetList.
            int index = (Integer)v.getTag();
            // Until search conditions exist, tapping a filter keeps it and loads them from the
            // server, whose first page reads selectedFilter.
            if (hasSearchItem()) {
                selectFilter(index);
            } else {
                selectedFilter = index;
                searchFromServer();
            }
        } else {
            switch (v.getId()) {
                case R.id.titlebar_btn_left:
                    // Leaving mass mode restores the normal title buttons. setSelectMode(false)
                    // also clears every check, because it allocates fresh flags.
                    if (massMode) {
                        massMode = false;

                        if (sourceLevel > 0) {
                            setTitleLeftBtn("返回");
                        } else {
                            showTitleLeftBtn(false);
                        }

                        setTitleRightBtn("客户转移");
                        adapter.setSelectMode(false);
                        otherBtn.setVisibility(View.GONE);
                    } else {
                        back();
                    }
                    break;
                case R.id.titlebar_btn_other:
                    // The right title button first turns on mass mode. Pressed again, it sends the
                    // checked rows to CustomerTransfer, or shows a toast when none is checked.
                    if (adapter != null) {
                        if (massMode) {
                            List<DataNode> selItems = adapter.getCheckedItems();
                            if (selItems.size() == 0) {
                                DialogUtils.showToast(context, "请先选择！");
                            } else {
                                // The holder carries the bundle data plus the selected rows as
                                // LItem. _RequestType "Transfer" marks the backup so that
                                // onEnterAnimationEnd prunes these rows on return.
                                ObjectCache.DataHolder holder = new ObjectCache.DataHolder();

                                holder.setData(bundle.getData());
                                holder.putList("LItem", selItems);
                                bundle.putBackupString("_RequestType", "Transfer");
                                to(CustomerTransfer.class, holder);
                            }
                        } else {
                            massMode = true;
                            adapter.setSelectMode(true);

                            setTitleLeftBtn("取消");
                            setTitleRightBtn("转移");
                            otherBtn.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case R.id.titlebar_btn_other2:
                    // Select-all is a toggle judged by the first row: flags [true, false, false]
                    // uncheck all rows, while [false, true, true] check all.
                    if (adapter.getCount() > 0) {
                        if (adapter.checkedFlags[0]) {
                            adapter.checkAll(false);
                        } else {
                            adapter.checkAll(true);
                        }
                    }
                    break;
                default:
                    super.onClick(v);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedState) {
        // Records delivered to this result listener are applied through applyMySearch.
        setResultListener(new ResultListener() {
            @Override
            public void onResult(List<DataNode> records) {
                applyMySearch(records);
            }
        });

        return inflater.inflate(R.layout.main_customer_private, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        // The marker is cleared first, so this block runs once per return. The transferred rows
        // are removed locally before the list reloads.
        if ("Transfer".equals(bundle.getBackup().getRawValue("_RequestType"))) {
            bundle.putBackupString("_RequestType", (String)null);

            if ("1".equals(bundle.getString("_CanSearch"))) {
                bundle.putString("_CanSearch", "0");

                adapter.removeItems(bundle.getList("LItem"));
                reloadWithDialog();
            }
        }

        super.onEnterAnimationEnd();

        // On entry with no search items, they are fetched from the server.
        if (!hasSearchItem()) {
            searchFromServer();
        }
    }

    @Override
    public void onStop() {
        // The flags are stored even outside mass mode; onActivityCreated reads them only when
        // _ifMass is "1" and the search state was restored.
        App.signCache.put(pageKey, adapter.checkedFlags);

        // Writing null instead of "0" still reads as off, because only "1" turns mass mode on.
        bundle.putBackupString("_ifMass", massMode ? "1" : null);
        // Saved as text and parsed back in onActivityCreated when selectedFilter is still -1.
        bundle.putBackupString("_RadioPosition", ""+selectedFilter);

        super.onStop();
    }

    /**
     * Rows show name, agent, level, purchase text, date and a source icon. In select mode they
     * also show a check box bound to checkedFlags, and row highlighting and selection are turned
     * off.
     */
    private static class CustomerAdapter extends SearchListAdapter {
        private CustomerListFragment parent;
        private boolean selectMode;

        public CustomerAdapter(CustomerListFragment parent, Context context, List<DataNode> items) {
            super(context, items);
            this.parent = parent;
        }

        private void setSourceIcon(DataNode record, CustomerViewHolder holder) {
            // -1 means no icon, and source codes other than 1, 4, 5, 6 and 7 leave it that way. A
            // scanned QR code overrides the source: for example, source 4 with IsScanQRCode
            // checked shows the scan icon.
            int icon_id = -1;
            int source_id = NumberUtils.parseIntOrDefault(record.getRawValue("CustomerSource"), -1);
            switch (source_id) {
                case 1: // 来电
                    icon_id = R.drawable.ic_warn_dian;
                    break;
                case 4: // 转介
                    icon_id = R.drawable.ic_warn_zhuan;
                    break;
                case 5: // 同行
                    icon_id = R.drawable.ic_warn_tong;
                    break;
                case 6: // 公盘
                case 7: // 共享
                    icon_id = R.drawable.ic_warn_gong;
                    break;
            }

            if (record.isChecked("IsScanQRCode")) {
                icon_id = R.drawable.ic_warn_sao;
            }

            if (icon_id != -1) {
                holder.sourceIcon.setImageResource(icon_id);
                holder.sourceIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space in the row layout.
                holder.sourceIcon.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void setRowBackground(View view, int index, boolean selected) {
            // In select mode a tap only toggles a check, so no row is drawn as selected.
            super.setRowBackground(view, index, (selectMode ? false : selected));
        }

        @Override
        public void setSelected(DataNode node) {
            // Selection is set to null in select mode.
            super.setSelected(selectMode ? null : node);
        }

        public void setSelectMode(boolean enabled) {
            selectMode = enabled;
            // The new flags are all false and sized to the rows present at this call.
            checkedFlags = new boolean[items.size()];
            notifyDataSetChanged();
        }

        public void setSelectModeChecked(boolean enabled, boolean[] flags) {
            selectMode = enabled;
            // The given array itself is adopted, not copied; onActivityCreated passes the flags
            // that onStop stored.
            checkedFlags = flags;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View itemView, ViewGroup group) {
            CustomerViewHolder holder;
            // Row views are reused: a new view gets its holder once, and a recycled one returns it
            // from its tag.
            if (itemView == null) {
                holder = new CustomerViewHolder();

                itemView = inflater.inflate(R.layout.main_customer_public__item_2, null);
                holder.checkBox = itemView.findViewById(R.id.inner_check);
                holder.titleView = itemView.findViewById(R.id.inner_title);
                holder.agentView = itemView.findViewById(R.id.inner_text);
                holder.levelView = itemView.findViewById(R.id.inner_text_2);
                holder.extraView1 = itemView.findViewById(R.id.inner_text_3);
                holder.dateView = itemView.findViewById(R.id.inner_text_4);
                holder.qrIcon = itemView.findViewById(R.id.inner_img_2);
                holder.extraView2 = itemView.findViewById(R.id.inner_text_7);
                holder.extraView3 = itemView.findViewById(R.id.inner_text_8);
                holder.sourceIcon = itemView.findViewById(R.id.inner_img);

                // The row, check box and phone icon all carry the same holder as tag, so each
                // listener finds the row from whichever view was tapped.
                itemView.setTag(holder);
                holder.checkBox.setTag(holder);
                holder.qrIcon.setTag(holder);

                holder.qrIcon.setOnClickListener(thumbClickListener);
                itemView.setOnClickListener(itemClickListener);
                holder.checkBox.setOnClickListener(itemClickListener);
            } else {
                holder = (CustomerViewHolder)itemView.getTag();
            }

            DataNode data_node = items.get(position);
            // The position is refreshed on every bind, because a recycled view can now show
            // another row.
            holder.position = position;

            holder.titleView.setText(data_node.getRawValue("CustName"));

            String emp_name = data_node.getRawValue("EmpName");
            // A null or empty EmpName leaves the agent text empty.
            if (emp_name != null && emp_name.length() > 0) {
                holder.agentView.setText("(业务员:" + emp_name + ")");
            } else {
                holder.agentView.setText("");
            }

            holder.levelView.setText(data_node.getRawValue("CustomerLevelText"));
            bindBuyTextInfo(holder.extraView1, holder.extraView2, holder.extraView3, data_node);
            holder.dateView.setText(data_node.getRawValue("CustomerDate"));

            // checkedFlags is read only in select mode, where setSelectMode or
            // setSelectModeChecked has set it.
            if (selectMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(checkedFlags[position]);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

            setSourceIcon(data_node, holder);
            setRowBackground(itemView, position, isSelected(data_node));
            return itemView;
        }

        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerViewHolder holder = (CustomerViewHolder)v.getTag();
                final DataNode record = items.get(holder.position);

                // In select mode setSelected passes null, so a tap there only flips the check.
                setSelected(record);

                if (selectMode) {
                    checkedFlags[holder.position] = !checkedFlags[holder.position];
                    holder.checkBox.setChecked(checkedFlags[holder.position]);
                } else {
                    // The record is changed in place, so the list's node keeps the estate ID and
                    // _Permissions child after the detail page is opened.
                    record.putValue("EstateID", App.estateID);

                    DataNode _permission_ = new DataNode();
                    _permission_.putValue("_CurType", "1");
                    _permission_.putValue("g_zhuanyi", "1");
                    record.putChild("_Permissions", _permission_);

                    parent.toDetailFragment(record);
                }
            }
        };

        private View.OnClickListener thumbClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomerViewHolder holder = (CustomerViewHolder)v.getTag();
                final DataNode record = items.get(holder.position);

                setSelected(record);

                // One extra menu item is offered only when customer phones may be modified, and
                // choosing index 1 opens CustomerContactEdit for the record; otherwise the call
                // menu gets null for extra items.
                ActionItem[] actionItems = MenuOptions.isCustomerPhoneModifiable()
                        ? new ActionItem[] { ActionItem.createItem(context, 38, 1) }
                                : null;

                parent.showCallMenu(v, record, actionItems, new ActionItem.IndexListener() {
                    @Override
                    public void onSelected(int index) {
                        switch (index) {
                            case 1:
                                parent.toFragment(CustomerContactEdit.class, record);
                            break;
                        }
                    }
                });
            }
        };

        private class CustomerViewHolder {
            int position;
            CheckBox checkBox;
            TextView titleView;     // 标题
            TextView agentView;     // 业务员
            TextView levelView;     // 级别
            TextView extraView1;
            TextView dateView;      // 日期

            ImageView qrIcon;
            TextView extraView2;
            TextView extraView3;

            ImageView sourceIcon;   // 客户来源
        }
    }
}
