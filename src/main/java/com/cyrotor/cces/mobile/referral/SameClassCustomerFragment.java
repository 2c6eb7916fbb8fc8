/*
 * Lists district customers for the current estate behind a three-segment filter (all, visited, not
 * visited), with a multi-select mode that hands checked customers to CustomerAssignFragment.
 * radioPosition is the shared state. fetchPage turns it into a CustomerClass range, and
 * loadFirstPage copies its label into the default SearchItem. onFilterChanged and applyConditions
 * map a chosen CustomerClass back onto a position. onStop saves the position, the mode and the
 * checked flags, and onActivityCreated restores them before resetList checks the matching button.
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
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.SegmentedRadioButton;
import com.cyrotor.cces.view.SegmentedRadioGroup;

import java.util.Arrays;
import java.util.List;

/**
 * <b>项目名：</b>CCES<br/>
 * <b>包名：</b>com.cyrotor.cces.mobile.referral<br/>
 */
public class SameClassCustomerFragment extends SearchListFragment {

    /** label of radioButtons */
    private static final String[] CLASS_LABELS = {
            "所有",
            "已到访",
            "未到访"
    };

    /**
     * Button index, the tag set on the button and the CLASS_LABELS index are the same number, so
     * the group can have at most three children before CLASS_LABELS[i] throws.
     */
    private SegmentedRadioGroup radioGroup;
    private SegmentedRadioButton[] radioButtons;

    private SameClassCustomerAdapter adapter;

    /**
     * -1 means not yet restored; onActivityCreated then reads "_RadioPosition" from the backup and
     * falls back to 1 (visited) when it is missing or not a number.
     */
    private int radioPosition = -1;

    private boolean massMode;

    private String tag = this.getClass().getSimpleName();

    /**
     * Set to false only when the title-bar left button leaves the fragment.
     */
    private boolean backPressed = true;

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_customer_private, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        if (!hasSearchItem()) {
            searchFromServer();
        }
    }

    //region layout initialization
    @Override
    public void onActivityCreated(int bindId, Bundle savedInstanceState) {
        initDateSection(new String[][]{
                {"ReceptionDate", "来访日期"}
        });
        super.onActivityCreated(bindId, savedInstanceState);

        // A value already set on this instance is kept when the view is rebuilt, and only a fresh
        // instance reads the backup.
        if (radioPosition == -1) {
            radioPosition = NumberUtils.parseIntOrDefault(
                    bundle.getBackup().getRawValue("_RadioPosition"), 1);
        }

        if (ifCreateView()) {
            resetList();
        }

        // Same restore as the mode flag in the public-customer list, except that here the
        // multi-select label is always the assign label.
        massMode = "1".equals(bundle.getBackup().getRawValue("_ifMass"));
        if (restoreSearchState()) {
            if (massMode) {
                if (App.signCache.get(tag) != null) {
                    adapter.setSelectMode(true, App.signCache.get(tag));
                    App.signCache.put(tag, null);
                } else {
                    adapter.setSelectMode(true);
                }
                setTitleLeftBtn("取消", false);
                setTitleRightBtn("分配");
            }
        } else {
            // 如果不是搜索，则需要初始化默认搜索条件
            setSearchFlag("AreaCustomer");
        }
    }

    private void resetList() {
        setTitle("同类盘客");
        setTitleLeftBtn("返回");

        setTitleRightBtn("客户分配");
        radioGroup = (SegmentedRadioGroup) findViewById(R.id.radio_layout);
        radioButtons = new SegmentedRadioButton[radioGroup.getChildCount()];
        for (int i = 0, len = radioButtons.length; i < len; ++i) {
            radioButtons[i] = (SegmentedRadioButton) radioGroup.getChildAt(i);
            radioButtons[i].setTag(i);
            radioButtons[i].setText(CLASS_LABELS[i]);
            radioButtons[i].setOnClickListener(this);
        }
        // Checks the button for the restored or default position, so a first open shows the
        // visited segment.
        radioButtons[radioPosition].setChecked(true);

        adapter = new SameClassCustomerAdapter(this, context, null);
        listView.setAdapter(adapter);

        setPullEnabled(true);
    }
    //endregion

    //region api
    @Override
    protected Result loadFirstPage(DataNode... params) {
        // The JSON is built before the SearchItem default is written, so that default changes only
        // the SearchItem node and not this request. For example, with radioPosition 2 and no
        // CustomerClass yet, SearchItem gets "未到访".
        QueryBuilder query = createQueryParams();
        // 设置CustomerID
        query.addEquals("CustomerID", params[0].getRawValue("CustomerID"));
        String json = query.toJson();

        // 设置默认搜索条件
        if (bundle.getOrCreate("SearchItem").getRawValue("CustomerClass") == null &&
                radioPosition > 0) {
            bundle.getOrCreate("SearchItem").putValue("CustomerClass", CLASS_LABELS[radioPosition]);
        }

        // 请求数据
        return App.sessionManager.queryDistrictCustomer(json, App.buildUserParams());
    }

    @Override
    protected Result fetchPage(int pageIndex, boolean reload) {
        // radioPosition 1 adds CustomerClass >= "2", 2 adds CustomerClass <= "1", and 0 adds no
        // class condition; company path and district of App.currentEstate are always added.
        QueryBuilder query = buildQueryParams();
        query.setPageIndex(pageIndex);
        switch (radioPosition) {
            case 1:
                // 已到访
                query.addGreaterOrEqual("CustomerClass", "2");
                break;
            case 2:
                // 未到访
                query.addLessOrEqual("CustomerClass", "1");
                break;
            default:
                // 所有
        }
        query.addEquals("CompanyPath", App.companyPath);
        query.addEquals("District", App.currentEstate.getRawValue("districtID"));
        String json = query.toJson();
        return App.sessionManager.queryDistrictCustomer(json, App.buildUserParams());
    }
    //endregion

    //region actions
    private void filterByClass(int position) {
        // Position 0 removes the CustomerClass condition; 1 or 2 sets it with the segment label as
        // both value and shown text, then the list reloads with a dialog.
        radioPosition = position;

        // 根据状态过滤器
        if (radioPosition > 0) {
            setCondition("CustomerClass", CLASS_LABELS[radioPosition],
                    CLASS_LABELS[radioPosition]);
        } else {
            clearConditions("CustomerClass");
        }

        reloadWithDialog();
    }
    //endregion

    //region event response
    @Override
    protected void onFilterChanged(DataNode d) {
        // Looks up the SearchItem entry whose ItemCode is CustomerClass and swaps the chosen Name
        // for its Value before mapping it. For example, Value "3" gives position 1, "0" gives
        // position 2, and a non-number parses to -1, which gives position 0.
        super.onFilterChanged(d);
        if (d.getRawValue("CustomerClass") != null) {
            // 将选中的搜索条件通知给segment
            String value = d.getRawValue("CustomerClass");
            List<DataNode> list = bundle.getList("SearchItem");
            for (int i = 0, len = list.size(); i < len; ++i) {
                DataNode node = list.get(i);
                if ("CustomerClass".equals(node.getRawValue("ItemCode"))) {
                    List<DataNode> subList = node.getChildren("SelectItem");
                    for (int j = 0, size = subList.size(); j < size; ++j) {
                        DataNode n = subList.get(j);
                        if (n.getRawValue("Name").equals(value)) {
                            value = n.getRawValue("Value");
                            break;
                        }
                    }
                }
            }
            int iv = NumberUtils.parseIntOrDefault(value, -1);
            if (iv >= 2) {
                // 已到访
                radioPosition = 1;
            } else if (iv >= 0) {
                // 未到访
                radioPosition = 2;
            } else {
                // 所有
                radioPosition = 0;
            }
            // Only moves the segment check; no reload is started here.
            radioButtons[radioPosition].setChecked(true);
        }
    }

    @Override
    public void applyConditions(String searchKey, DataNode filters) {
        // mark radio selected
        if (filters != null && filters.containsKey("CustomerClass")) {
            // Applies the same mapping to the raw filter value before the base class applies the
            // filters, so radioPosition already matches; for example, "1" gives position 2.
            int iv = NumberUtils.parseIntOrDefault(
                    filters.getRawValue("CustomerClass"), -1);
            if (iv >= 2) {
                radioPosition = 1;
            } else if (iv >= 0) {
                radioPosition = 2;
            } else {
                radioPosition = 0;
            }
        }
        super.applyConditions(searchKey, filters);
    }

    @Override
    public void onClick(View view) {
        // The tag set in resetList is the segment index.
        if (view instanceof SegmentedRadioButton) {
            int tag = (int) view.getTag();
            // Without loaded search items the filter is kept and the fragment fetches them from the
            // server, whose first page reads radioPosition.
            if (hasSearchItem()) {
                // 根据状态过滤
                filterByClass(tag);
            } else {
                radioPosition = tag;
                // 重新请求
                searchFromServer();
            }
        } else {
            switch (view.getId()) {
                case R.id.titlebar_btn_left:
                    if (massMode) {
                        massMode = false;
                        setTitleLeftBtn("返回");
                        setTitleRightBtn("客户分配");
                        adapter.setSelectMode(false);
                    } else {
                        backPressed = false;
                        back();
                    }
                    break;
                // In multi-select, "_From" is always "1" here, whatever permissions the user has.
                case R.id.titlebar_btn_other:
                    if (adapter != null) {
                        if (massMode) {
                            List<DataNode> list = adapter.getCheckedItems();
                            if (list.size() == 0) {
                                DialogUtils.showToast(context, "请先选择！");
                            } else {
                                DataHolder holder = new DataHolder();
                                holder.setData(bundle.getData());
                                holder.putList("LItem", list);
                                holder.putString("_From", "1");
                                to(CustomerAssignFragment.class, holder);
                            }
                        } else {
                            massMode = true;

                            adapter.setSelectMode(true);

                            setTitleLeftBtn("取消", false);
                            setTitleRightBtn("分配");
                        }
                    }
                    break;
                default:
                    super.onClick(view);
            }
        }
    }
    //endregion

    @Override
    public void onStop() {
        // Saved as a decimal string, which onActivityCreated parses back with a default of 1.
        App.signCache.put(tag, adapter.checkedFlags);
        bundle.putBackupString("_ifMass", massMode ? "1" : null);
        bundle.putBackupString("_RadioPosition", radioPosition + "");
        super.onStop();
    }

    /** custom implementation of Adapter<br/>
     * will overwrite default implement */
    private static class SameClassCustomerAdapter extends SearchListAdapter {
        /**
         * While true, rows show checkboxes, the highlight is suppressed and row taps toggle
         * checks.
         */
        private boolean selectMode;

        private SameClassCustomerFragment owner;

        public SameClassCustomerAdapter(
                SameClassCustomerFragment owner, Context context, List<DataNode> list) {
            super(context, list);
            this.owner = owner;
        }

        @Override
        public void setRowBackground(View v, int i, boolean f) {
            // Highlight is forced off in select mode, so only checkboxes show the picks.
            super.setRowBackground(v, i, selectMode ? false : f);
        }

        @Override
        public void setSelected(DataNode n) {
            // Null in select mode keeps taps from moving the single selected row.
            super.setSelected(selectMode ? null : n);
        }

        public void setSelectMode(boolean flag) {
            selectMode = flag;
            // New flags are sized to the current items; getView extends them if the list grows
            // later.
            checkedFlags = new boolean[items.size()];
            notifyDataSetChanged();
        }

        public void setSelectMode(boolean flag, boolean[] markers) {
            selectMode = flag;
            // Adopts the array restored from App.signCache; getView grows it if it is shorter than
            // the item list.
            checkedFlags = markers;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            SameClassViewHolder holder;
            // One holder per new row view, shared by the row, the checkbox and the icon, so the
            // listeners can read the position.
            if (view == null) {
                holder = new SameClassViewHolder();

                view = inflater.inflate(R.layout.main_customer_public__item_2, null);
                holder.checkBox = (CheckBox) view.findViewById(R.id.inner_check);
                holder.title = (TextView) view.findViewById(R.id.inner_title);
                holder.text = (TextView) view.findViewById(R.id.inner_text);
                holder.text2 = (TextView) view.findViewById(R.id.inner_text_2);
                holder.text3 = (TextView) view.findViewById(R.id.inner_text_3);
                holder.text4 = (TextView) view.findViewById(R.id.inner_text_4);
                holder.img2 = (ImageView) view.findViewById(R.id.inner_img_2);
                holder.text7 = (TextView) view.findViewById(R.id.inner_text_7);
                holder.text8 = (TextView) view.findViewById(R.id.inner_text_8);

                view.setTag(holder);
                holder.checkBox.setTag(holder);
                holder.img2.setTag(holder);

                holder.img2.setOnClickListener(detailClickListener);
                view.setOnClickListener(checkClickListener);
                holder.checkBox.setOnClickListener(checkClickListener);
            } else {
                holder = (SameClassViewHolder) view.getTag();
            }

            DataNode node = items.get(index);

            // Refreshed on each bind, since recycled views change rows.
            holder.position = index;
            holder.title.setText(node.getRawValue("CustName"));
            holder.text.setText("");
            holder.text2.setText(node.getRawValue("CustomerLevelText"));
            bindBuyTextInfo(holder.text3, holder.text7, holder.text8, node);
            // This list shows StartDates in the fourth text field.
            holder.text4.setText(node.getRawValue("StartDates"));

            // Missing or short flags are grown to the item count and existing checks are kept; for
            // example, 20 flags with 40 items become 40 flags, with the first 20 unchanged and the
            // rest false.
            if (checkedFlags == null || checkedFlags.length < items.size()) {
                checkedFlags = checkedFlags == null ? new boolean[items.size()]
                        : Arrays.copyOf(checkedFlags, items.size());
            }
            holder.checkBox.setChecked(checkedFlags[index]);
            if (selectMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(checkedFlags[index]);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

            setRowBackground(view, index, isSelected(node));
            return view;
        }

        private class SameClassViewHolder {
            int position;
            CheckBox checkBox;
            TextView title;
            TextView text;
            TextView text2;
            TextView text3;
            TextView text4;
            TextView text7;
            TextView text8;
            ImageView img2;
        }

        //region click listener
        private View.OnClickListener detailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An icon tap selects the row and shows the owner's menu with no extra actions and
                // no listener.
                SameClassViewHolder holder = (SameClassViewHolder) view.getTag();
                DataNode node = items.get(holder.position);
                setSelected(node);
                owner.showMenuWithAction(view, node, null, null);
            }
        };

        private View.OnClickListener checkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In select mode a tap toggles that row's flag and checkbox; otherwise the node
                // gets "_Permissions" with g_fenpei_quyuke=1 and _CurType=5 before the detail page
                // opens.
                SameClassViewHolder holder = (SameClassViewHolder) view.getTag();
                DataNode node = items.get(holder.position);
                setSelected(node);
                if (selectMode) {
                    checkedFlags[holder.position] = !checkedFlags[holder.position];
                    holder.checkBox.setChecked(checkedFlags[holder.position]);
                } else {
                    DataNode permissions = new DataNode();
                    permissions.putValue("g_fenpei_quyuke", "1");
                    permissions.putValue("_CurType", "5");
                    node.putChild("_Permissions", permissions);
                    owner.toDetailFragment(node);
                }
            }
        };
        //endregion
    }
}
