/*
 * Shows a paged, searchable list of contract adjustments whose achievement can be confirmed or
 * reversed, either one row at a time or in batch. Rows come from the superclass's paging through
 * fetchPage and loadFirstPage. The inner adapter draws the rows and keeps checkedFlags, a boolean
 * array indexed by row position. The FlagAchieveConfirm search condition decides what the
 * title-bar button offers and which rows select-all ticks. Single taps and batch submissions both
 * end in submitConfirm, and onStop saves massMode and the ticks so that onActivityCreated can
 * restore them.
 */
package com.cyrotor.cces.mobile.adjust;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class ContractAdjustFragment extends SearchListFragment {
    private SafeTask task;
    private ContractAdjustAdapter adapter;
    /**
     * Key under which onStop stores the adapter's checkedFlags in App.signCache and from which
     * onActivityCreated reads them back.
     */
    private String tag = getClass().getSimpleName();
    /**
     * True while rows show checkboxes for a batch action. It is persisted in the bundle as
     * "_ifMass" ("1" or null).
     */
    private boolean massMode;
    private TextView selectAllView;

    /**
     * Wraps one row in a list so a single action uses the same request as a batch. Passing
     * massMode false means that on success the row is either removed or reloaded, depending on the
     * filter.
     */
    private void confirmSingle(final boolean value, final DataNode item) {
        List<DataNode> items = new ArrayList<DataNode>();
        items.add(item);
        submitConfirm(false, value, items);
    }

    /**
     * The massMode parameter shadows the field, so the callbacks act on the mode as it was when
     * the request was submitted, not as it is when the result arrives.
     */
    private void submitConfirm(final boolean massMode, final boolean value, final List<DataNode> items) {
        task = new SafeTask(context) {
            @Override
            public void onPostExecute(Result result) {
                if (result.isOk()) {
                    // A successful result with code "2" shows an alert instead of a toast and
                    // removes no rows. Only a batch submission reloads the list, and only once the
                    // alert is clicked.
                    if ("2".equals(result.getCode())) {
                        DialogUtils.showAlert(context, result.getMessage(), new DialogUtils.ClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (massMode) {
                                    reloadWithDialog();
                                }

                            }
                        });
                    } else {
                        showToast(result.getMessage());
                        // Batch success removes every submitted row, whatever the filter.
                        if (massMode) {
                            adapter.removeItems(items);
                        } else {
                            String FlagAchieveConfirm = getCondition("FlagAchieveConfirm");
                            // For a single row, the row is dropped from the list when the filter
                            // is one of the two confirmation states. Otherwise it stays and is
                            // refreshed through loadSelectedItem.
                            if (("业绩待确认".equals(FlagAchieveConfirm)) || ("业绩已确认".equals(FlagAchieveConfirm))) {
                                adapter.removeItems(items);
                            } else {
                                loadSelectedItem();
                            }
                        }
                    }
                } else {
                    // Failed results display themselves through Result.show.
                    result.show(context);
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... args) {
                // Only each row's AdjustID is copied into the request. For example, rows with
                // AdjustIDs A and B, confirmed, give ContractAdjustList
                // [{AdjustID:A},{AdjustID:B}] with OperType "1"; a reversal sends OperType "0".
                DataNode dataNode = new DataNode();
                List<DataNode> list = new ArrayList<DataNode>();
                DataNode node = new DataNode();
                for (int i = 0, len = items.size(); i < len; i++) {
                    DataNode childNode = new DataNode();
                    childNode.putValue("AdjustID", items.get(i).getRawValue("AdjustID"));
                    list.add(childNode);
                }
                dataNode.putChildren("ContractAdjustList", list);
                if (value) {
                    dataNode.putValue("OperType", "1");
                } else {
                    dataNode.putValue("OperType", "0");
                }
                String json = dataNode.toJsonString();
                // This call uses App.buildUserParams, whereas the list queries below use
                // App.buildSignedParams.
                return App.sessionManager.modifyContractAdjustConfirm(json, App.buildUserParams());
            }
        };
        // The XmlBuilder passed to execute is not read by doInBackground; the request is built
        // entirely from the captured items and value.
        task.setProgressDialog("正在操作中...");
        task.execute(new XmlBuilder());
    }

    private void initViews() {
        setTitle("变更业绩确认");
        setTitleLeftBtn("返回");
        // The second title button is repurposed as select-all. It is shown only in batch mode by
        // the title-button methods.
        selectAllView = (TextView) findViewById(R.id.titlebar_btn_other2);
        selectAllView.setText("全选");
        selectAllView.setOnClickListener(this);

        // The adapter starts with a null item list; rows arrive later through the superclass's
        // search.
        adapter = new ContractAdjustAdapter(this, context, null);
        listView.setAdapter(adapter);
        setPullEnabled(true);
    }

    private void updateTitleButtons() {
        // Chooses the right-button label from the filter and massMode. For example, filter 业绩已确认
        // with massMode false gives 批量反确认 and hides select-all. Any other filter value gets an
        // empty label and no select-all.
        String FlagAchieveConfirm = getCondition("FlagAchieveConfirm");
        if ("业绩待确认".equals(FlagAchieveConfirm)) {
            if (massMode) {    //多选模式
                setTitleRightBtn("确认");
                selectAllView.setVisibility(View.VISIBLE);
            } else {
                setTitleRightBtn("批量确认");
                selectAllView.setVisibility(View.GONE);
            }
        } else if ("业绩已确认".equals(FlagAchieveConfirm)) {
            if (massMode) {
                setTitleRightBtn("反确认");
                selectAllView.setVisibility(View.VISIBLE);
            } else {
                setTitleRightBtn("批量反确认");
                selectAllView.setVisibility(View.GONE);
            }
        } else {
            setTitleRightBtn("", false);
            selectAllView.setVisibility(View.GONE);
        }
    }

    /**
     * Same choice as updateTitleButtons but for multi-select mode: the button submits and select-all
     * is shown.
     */
    private void showBatchTitleButtons() {
        String FlagAchieveConfirm = getCondition("FlagAchieveConfirm");
        if ("业绩待确认".equals(FlagAchieveConfirm)) {
            setTitleRightBtn("确认");
            selectAllView.setVisibility(View.VISIBLE);
        } else if ("业绩已确认".equals(FlagAchieveConfirm)) {
            setTitleRightBtn("反确认");
            selectAllView.setVisibility(View.VISIBLE);
        } else {
            setTitleRightBtn("", false);
            selectAllView.setVisibility(View.GONE);
        }
    }

    @Override
    protected Result fetchPage(int page, boolean refresh) {
        // Builds the query from the current search conditions, adds the page index and restricts
        // it to App.companyPath.
        Helpers.QueryBuilder query = buildQueryParams();
        query.setPageIndex(page);
        query.addEquals("CompanyPath", App.companyPath);
        String json = query.toJson();
        return App.sessionManager.getContractAdjustConfirmList(json, App.buildSignedParams(MenuOptions.getContractListSearch()));
    }

    @Override
    protected Result loadFirstPage(DataNode... args) {
        Helpers.QueryBuilder query = buildQueryParams();
        query.addEquals("CompanyPath", App.companyPath);
        query.addEquals("AdjustID", args[0].getRawValue("AdjustID"));
        String json = query.toJson();
        return App.sessionManager.getContractAdjustConfirmList(json, App.buildSignedParams(MenuOptions.getContractListSearch()));
    }

    @Override
    protected void refreshConditionViews() {
        // After the condition views refresh, onSearchChanged runs, so a new filter leaves batch
        // mode and relabels the buttons.
        super.refreshConditionViews();
        onSearchChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_customer_referral, null);
    }

    @Override
    public void onActivityCreated(int id, Bundle state) {

        // Registers the date fields offered in the search section as key/label pairs. This happens
        // before the superclass's onActivityCreated runs.
        initDateSection(
                new String[]{"AdjustDate", "变更日期"},
                new String[]{"ContractDate", "成交日期"},
                new String[]{"AuditDate", "审核日期"},
                new String[]{"AchieveConfirmDate", "业绩确认日期"},
                new String[]{"AchieveReportDate", "上数日期"});


        super.onActivityCreated(id, state);
        // initViews runs only when the view is freshly created, so the adapter and title buttons
        // are set up once per view.
        if (ifCreateView()) {
            initViews();
        }
        // Reads the flag that onStop wrote to the bundle.
        massMode = "1".equals(bundle.getData().getRawValue("_ifMass"));
        // Without saved search state, the search tab is set up from scratch. With it, the previous
        // batch mode and title buttons are restored.
        if (!restoreSearchState()) {
            setSearchTab("ContractAdjustConfirm", "Mobile_ContractAdjustConfirmSearch");
        } else {
            if (massMode) {
                // Saved ticks are applied once and then cleared from the cache. If none are
                // cached, batch mode starts with every row unticked.
                if (App.signCache.get(tag) != null) {
                    adapter.setSelection(true, App.signCache.get(tag));
                    App.signCache.put(tag, null);
                } else {
                    adapter.setSelectMode(true);
                }
                setTitleLeftBtn("取消", false);
                showBatchTitleButtons();
            } else {
                updateTitleButtons();
            }
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Queries the server only when the list holds no items yet, so a restored list is not
        // loaded again.
        if (!hasSearchItem()) {
            searchFromServer();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                // In batch mode the left button cancels batch mode instead of going back. It
                // clears the cached ticks and gives the adapter a fresh all-false flag array
                // through setSelectMode.
                if (massMode) {
                    App.signCache.put(tag, null);
                    massMode = false;
                    setTitleLeftBtn("返回");
                    updateTitleButtons();
                    adapter.setSelectMode(massMode);
                    break;
                }
                back();
                break;
            case R.id.titlebar_btn_other:
                // In batch mode every path ends in a break, so the lines that enter batch mode run
                // only when massMode was false.
                if (adapter != null) {
                    if (massMode) {
                        // The checked rows are captured as a final list for use by the dialog
                        // callbacks.
                        final List<DataNode> selected = adapter.getCheckedItems();
                        int size = selected.size();
                        if (size == 0) {
                            // With no rows ticked, only a toast is shown and nothing is submitted.
                            DialogUtils.showToast(context, "请先选择！");
                            break;
                        }else{
                            String FlagAchieveConfirm = getCondition("FlagAchieveConfirm");
                            if("业绩待确认".equals(FlagAchieveConfirm)){
                                DialogUtils.showConfirm(context, "是否批量确认？", new DialogUtils.ClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        submitConfirm(true, true, selected);
                                    }
                                }, null);
                                break;
                            }else if("业绩已确认".equals(FlagAchieveConfirm)){
                                DialogUtils.showConfirm(context, "是否批量反确认？", new DialogUtils.ClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        submitConfirm(true, false, selected);
                                    }
                                }, null);
                                break;
                            }else{
                                // For a filter other than the two states, the press in batch mode
                                // does nothing.
                                break;
                            }
                        }
                    }
                    massMode = true;
                    adapter.setSelectMode(massMode);
                    setTitleLeftBtn("取消", false);
                    showBatchTitleButtons();
                }
                break;
            case R.id.titlebar_btn_other2:
                // Select-all acts only when the list has rows.
                if (adapter.getCount() > 0) {
                    String FlagAchieveConfirm = getCondition("FlagAchieveConfirm");
                    // For a filter value other than the two known states, isConfirm stays false, so
                    // select-all picks rows flagged IsAntiConfirm.
                    boolean isConfirm = false;
                    if ("业绩待确认".equals(FlagAchieveConfirm)) {
                        isConfirm = true;
                    } else if ("业绩已确认".equals(FlagAchieveConfirm)) {
                        isConfirm = false;
                    }
                    // If any row is ticked, the press clears every row, otherwise it selects
                    // every eligible row.
                    if (adapter.getCheckedItems().size() > 0) {
                        adapter.checkAll(false, isConfirm);
                        break;
                    }
                    adapter.checkAll(true, isConfirm);
                }
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onSearchChanged() {
        // Every branch leaves batch mode and restores the back label. setSelectMode, which
        // reallocates checkedFlags and redraws the list, is called only when the adapter was in
        // select mode.
        String FlagAchieveConfirm = getCondition("FlagAchieveConfirm");
        if ("业绩待确认".equals(FlagAchieveConfirm)) {
            massMode = false;
            setTitleLeftBtn("返回", false);
            if (adapter.selectMode)
                adapter.setSelectMode(massMode);
        } else if ("业绩已确认".equals(FlagAchieveConfirm)) {
            massMode = false;
            setTitleLeftBtn("返回", false);
            if (adapter.selectMode)
                adapter.setSelectMode(massMode);
        } else {
            massMode = false;
            setTitleLeftBtn("返回", false);
            if (adapter.selectMode)
                adapter.setSelectMode(massMode);
        }
        // The buttons are relabelled last, after massMode has been reset.
        updateTitleButtons();
    }

    @Override
    public void onStop() {
        // Stores the adapter's current flag array under tag and writes "_ifMass" so that
        // onActivityCreated can resume batch mode with the same ticks.
        App.signCache.put(tag, adapter.checkedFlags);
        bundle.putString("_ifMass", massMode ? "1" : null);
        super.onStop();
    }

    /*************************************
     * 列表数据适配器
     *************************************/
    private static class ContractAdjustAdapter extends SearchListFragment.SearchListAdapter {
        /**
         * When true, the rows show checkboxes, and a tap toggles a row's flag instead of opening a
         * dialog or a detail screen.
         */
        private boolean selectMode; //多选
        /**
         * bindStatus uses index 2 for statuses containing 退回已修改, index 1 for those containing 已退回,
         * and index 0 for all others.
         */
        public static final int[] statusColors = {
                Color.parseColor("#9b9b9b"),
                Color.parseColor("#ff4100"),
                Color.GREEN};
        /**
         * bindSeal uses index 1 for rows flagged IsConfirm and index 2 for rows flagged
         * IsAntiConfirm.
         */
        private int[] iconIds = new int[]{
                R.drawable.ic_inner_btn_more_2,
                R.drawable.bg_imgbtn_confirm,
                R.drawable.bg_imgbtn_anti_confirm};
        /**
         * Back-reference used by the row listeners to call confirmSingle and toDetailFragment.
         */
        private ContractAdjustFragment fragment;

        public ContractAdjustAdapter(ContractAdjustFragment fragment, Context context, List<DataNode> items) {
            super(context, items);
            this.fragment = fragment;
        }

        @Override
        public void setRowBackground(View view, int position, boolean isSelected) {
            // In select mode no row is highlighted, so the checkboxes are the only selection
            // marker.
            isSelected = selectMode ? false : isSelected;
            super.setRowBackground(view, position, isSelected);
        }

        @Override
        public void setSelected(DataNode item) {
            // In select mode the superclass selection is cleared by passing null.
            item = selectMode ? null : item;
            super.setSelected(item);
        }

        public void setSelectMode(boolean selectMode) {
            this.selectMode = selectMode;
            // checkedFlags is indexed by row position, so it is sized to the items present at the
            // moment of the call, with every flag false.
            checkedFlags = new boolean[items.size()];
            notifyDataSetChanged();
        }

        /**
         * With selected true, only rows allowed for the current action are ticked: IsConfirm when
         * isConfirm is true, IsAntiConfirm otherwise. Every other row is explicitly unticked.
         */
        public void checkAll(boolean selected, boolean isConfirm) {
            // Ticking loops over the items while clearing loops over the flag array. Both rely on
            // the array being as long as the item list.
            if (selected) { //全选
                for (int i = 0, len = items.size(); i < len; i++) {
                    if (isConfirm) {
                        if (items.get(i).isChecked("IsConfirm")) {
                            checkedFlags[i] = true;
                        } else {
                            checkedFlags[i] = false;
                        }
                    } else {
                        if (items.get(i).isChecked("IsAntiConfirm")) {
                            checkedFlags[i] = true;
                        } else {
                            checkedFlags[i] = false;
                        }
                    }
                }
            } else {
                for (int i = 0, len = checkedFlags.length; i < len; i++) {
                    checkedFlags[i] = false;
                }
            }
            notifyDataSetChanged();
        }

        public void setSelection(boolean selectMode, boolean[] checkedFlags) {
            this.selectMode = selectMode;
            // Adopts the given array directly, as saved by onStop, instead of allocating a new
            // one.
            this.checkedFlags = checkedFlags;
            notifyDataSetChanged();
        }

        /**
         * Attached to each row's confirm image. In select mode it toggles the row's flag, but only
         * when that row's checkbox is visible, that is, when the row is eligible.
         */
        private View.OnClickListener checkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ViewHolder holder = (ViewHolder) v.getTag();
                if (selectMode) {
                    if (holder.checkBox.isShown()) {
                        checkedFlags[holder.position] = !checkedFlags[holder.position];
                        holder.checkBox.setChecked(checkedFlags[holder.position]);
                    }
                } else {
                    final DataNode item = items.get(holder.position);
                    setSelected(item);
                    // Outside select mode, IsConfirm is tested first, so a row flagged both ways
                    // is offered confirmation. A row with neither flag is only selected.
                    if (item.isChecked("IsConfirm")) {
                        DialogUtils.showConfirm(context, "是否确认？", new DialogUtils.ClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                item.putValue("QuerySource", "1");
                                fragment.confirmSingle(true, item);
                            }
                        }, null);
                    } else if (item.isChecked("IsAntiConfirm")) {
                        DialogUtils.showConfirm(context, "是否反确认？", new DialogUtils.ClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                item.putValue("QuerySource", "1");
                                fragment.confirmSingle(false, item);
                            }
                        }, null);
                    }
                }
            }
        };

        /**
         * Shared by the checkbox, the title and the whole row. In select mode any of them toggles
         * the flag, as checkClickListener does.
         */
        private View.OnClickListener detailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                if (selectMode) {
                    if (holder.checkBox.isShown()) {
                        checkedFlags[holder.position] = !checkedFlags[holder.position];
                        holder.checkBox.setChecked(checkedFlags[holder.position]);
                    }
                } else {
                    DataNode item = items.get(holder.position);
                    setSelected(item);
                    // A tap on the title opens the generic detail screen with a fixed permission
                    // set. p_zhuanlaifang is added only when isLowClass returns true for the row.
                    if (holder.titleText == v) {
                        DataNode permissions = new DataNode();
                        permissions.putValue("p_dianhua", "1");
                        permissions.putValue("p_duanxin", "1");
                        permissions.putValue("p_genjin", "1");
                        permissions.putValue("p_yuyue", "1");
                        permissions.putValue("p_zhaunjie", "1");
                        if (isLowClass(item)) {
                            permissions.putValue("p_zhuanlaifang", "1");
                        }
                        permissions.putValue("p_wanshan", "1");
                        item.putChild("_Permissions", permissions);
                        fragment.toDetailFragment(item);
                    } else {
                        // A tap anywhere else on the row opens AdjustDetailFragment for the row,
                        // with "6" passed as the third argument.
                        item.putValue("QuerySource", "1");
                        fragment.toDetailFragment(AdjustDetailFragment.class, item, "6");
                    }
                }
            }
        };

        private class ViewHolder {
            /**
             * Rewritten on every bind, so listeners on a recycled row act on the row currently
             * shown.
             */
            int position;
            ImageView badgeImg;
            TextView titleText;
            TextView phoneText;
            TextView innerText2;
            TextView priceText;
            TextView squareText;
            TextView propertyText;
            TextView contractNoText;
            TextView amountText;
            TextView commissionText;
            TextView statusText;
            TextView innerText9;
            CheckBox checkBox;
            ImageView confirmImg;
            ImageView sealImg;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Views are looked up and listeners attached only when a row view is first inflated.
            // The same holder is tagged on the row, checkbox, confirm image and title so that each
            // listener can recover it through getTag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.main_contract_audit_particular__item, null);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.inner_check);
                holder.titleText = (TextView) convertView.findViewById(R.id.inner_title);
                holder.phoneText = (TextView) convertView.findViewById(R.id.inner_text);
                holder.innerText2 = (TextView) convertView.findViewById(R.id.inner_text_2);
                holder.priceText = (TextView) convertView.findViewById(R.id.inner_text_3);
                holder.squareText = (TextView) convertView.findViewById(R.id.inner_text_4);
                holder.propertyText = (TextView) convertView.findViewById(R.id.inner_text_5);
                holder.amountText = (TextView) convertView.findViewById(R.id.inner_text_6);
                holder.commissionText = (TextView) convertView.findViewById(R.id.inner_text_7);
                holder.statusText = (TextView) convertView.findViewById(R.id.inner_text_8);
                holder.innerText9 = (TextView) convertView.findViewById(R.id.inner_text_9);
                holder.contractNoText = (TextView) convertView.findViewById(R.id.inner_text_num);
                holder.confirmImg = (ImageView) convertView.findViewById(R.id.inner_img_2);
                holder.badgeImg = (ImageView) convertView.findViewById(R.id.inner_img_seal);
                holder.sealImg = (ImageView) convertView.findViewById(R.id.inner_img_seal_2);
                // A default seal image is set here, but each bind below replaces it by
                // AdjustTypeName or clears it.
                holder.sealImg.setImageResource(R.drawable.ic_seal_zhuanjiedan);
                convertView.findViewById(R.id.inner_img_6).setVisibility(View.VISIBLE);
                holder.contractNoText.setVisibility(View.VISIBLE);
                holder.sealImg.setVisibility(View.VISIBLE);
                holder.checkBox.setTag(holder);
                holder.checkBox.setOnClickListener(detailClickListener);
                convertView.setTag(holder);
                holder.confirmImg.setTag(holder);
                holder.confirmImg.setOnClickListener(checkClickListener);
                convertView.setOnClickListener(detailClickListener);
                holder.titleText.setTag(holder);
                holder.titleText.setOnClickListener(detailClickListener);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DataNode adjust = items.get(position);
            holder.position = position;
            holder.titleText.setText(adjust.getRawValue("CustName"));
            holder.phoneText.setText(App.maskPhone(adjust.getRawValue("ContactNumber")));
            if ("1".equals(adjust.getRawValue("IsBadRecord"))) {
                holder.badgeImg.setImageResource(R.drawable.ic_seal_huaizhang);
                holder.badgeImg.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the badge's space in the layout.
                holder.badgeImg.setVisibility(View.INVISIBLE);
            }

            String adjustTypeName = adjust.getRawValue("AdjustTypeName");
            if ("退挞定".equals(adjustTypeName)) {
                holder.sealImg.setImageResource(R.drawable.ic_seal_tuitading);
            } else if ("跳点".equals(adjustTypeName)) {
                holder.sealImg.setImageResource(R.drawable.ic_seal_tiaodian);
            } else if ("变更".equals(adjustTypeName)) {
                holder.sealImg.setImageResource(R.drawable.ic_seal_biangeng);
            } else {
                holder.sealImg.setImageBitmap(null);
            }
            holder.priceText.setText(adjust.getRawValue("Price"));
            holder.squareText.setText(adjust.getRawValue("Square"));
            holder.propertyText.setText(adjust.getRawValue("PropertyName"));

            String contractNo = adjust.getValueOrEmpty("ContractNo");
            String companyIncome = adjust.getValueOrEmpty("CompanyIncome");
            holder.contractNoText.setText(contractNo);
            // An empty CompanyIncome is shown as "0".
            companyIncome = companyIncome.length() == 0 ? "0" : companyIncome;
            holder.amountText.setText(companyIncome);
            // Shown as name followed by dates in brackets; for example, X and Y give "X(Y)".
            holder.commissionText.setText(adjust.getRawValue("EmpNameCommission") + "(" + adjust.getRawValue("AdjustDates") + ")");
            bindStatus(holder, adjust);

            if (selectMode) {
                holder.checkBox.setChecked(checkedFlags[position]);
                // Only rows flagged IsConfirm or IsAntiConfirm get a visible, enabled checkbox.
                // The others stay invisible, which keeps their column aligned, and this visibility
                // is what the listeners check before toggling.
                if (adjust.isChecked("IsConfirm") || adjust.isChecked("IsAntiConfirm")) {
                    holder.checkBox.setEnabled(true);
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setEnabled(false);
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }
                holder.confirmImg.setVisibility(View.GONE);
            } else {
                // Outside select mode the checkbox takes no space, and the confirm image is set by
                // bindSeal.
                holder.checkBox.setVisibility(View.GONE);
                bindSeal(holder, adjust);
            }
            // Goes through the overridden setRowBackground, which drops the highlight while in
            // select mode.
            setRowBackground(convertView, position, isSelected(adjust));
            return convertView;
        }

        private void bindStatus(ViewHolder holder, DataNode item) {
            String status = item.getValueOrEmpty("ContractStatusString");
            // Statuses are matched by substring in this order. For example, "已退回" gets colour
            // index 1, and a status containing both texts gets index 2.
            if (status.indexOf("退回已修改") >= 0) {
                holder.statusText.setTextColor(statusColors[2]);
            } else if (status.indexOf("已退回") >= 0) {
                holder.statusText.setTextColor(statusColors[1]);
            } else {
                holder.statusText.setTextColor(statusColors[0]);
            }
            holder.statusText.setText(status);
        }

        private void bindSeal(ViewHolder holder, DataNode item) {
            // IsConfirm takes precedence over IsAntiConfirm. The image's parent must be a
            // LinearLayout for the gravity change, and a row with neither flag keeps the image's
            // space while hiding it.
            if (item.isChecked("IsConfirm")) {
                holder.confirmImg.setImageResource(iconIds[1]);
                ((LinearLayout) holder.confirmImg.getParent()).setGravity(Gravity.BOTTOM);
                holder.confirmImg.setVisibility(View.VISIBLE);
            } else if (item.isChecked("IsAntiConfirm")) {
                holder.confirmImg.setImageResource(iconIds[2]);
                ((LinearLayout) holder.confirmImg.getParent()).setGravity(Gravity.BOTTOM);
                holder.confirmImg.setVisibility(View.VISIBLE);
            } else {
                holder.confirmImg.setVisibility(View.INVISIBLE);
            }
        }
    }
}
