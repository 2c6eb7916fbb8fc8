/*
 * Shows the contracts whose sales performance can be confirmed or reversed, fetched page by page
 * from the session manager and always limited to App.companyPath. The FlagAchieveConfirm search
 * condition decides which operation the title buttons offer: the pending value allows confirming,
 * the confirmed value allows reversing, and any other value allows neither. Batch ("mass") mode
 * switches the adapter into check mode, where taps toggle per-row flags instead of opening
 * details. onStop saves those flags in App.signCache and the mode in the bundle, and
 * onActivityCreated restores both. Confirm requests run in a SafeTask that sends the selected
 * ContractIDs, then removes the affected rows or reloads.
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
import com.cyrotor.cces.util.DialogUtils.ClickListener;

import java.util.ArrayList;
import java.util.List;

public class AchieveConfirmFragment extends SearchListFragment {
    private ContractAdapter adapter;
    /**
     * True while rows show checkboxes for batch work; onStop writes it to the bundle as "_ifMass"
     * so onActivityCreated can bring the mode back.
     */
    private boolean massMode;
    /**
     * Holds the SafeTask most recently started by confirmRecords; each call replaces it.
     */
    private SafeTask task;
    /**
     * Key under which the adapter's checked flags are kept in App.signCache between onStop and the
     * next onActivityCreated.
     */
    private String className = this.getClass().getSimpleName();
    /**
     * Second title-bar button, used as select all; it is visible only in mass mode under the
     * pending or confirmed filter.
     */
    private TextView selectAllButton;

    @Override
    protected Result fetchPage(int index, boolean reload) {
        Helpers.QueryBuilder builder = buildQueryParams();
        builder.setPageIndex(index);
        builder.addEquals("CompanyPath", App.companyPath);
        String json = builder.toJson();
        return App.sessionManager.getContractConfirmList(json, App.buildSignedParams(MenuOptions.getContractListSearch()));
    }

    @Override
    protected Result loadFirstPage(DataNode... dataNodes) {
        Helpers.QueryBuilder builder = buildQueryParams();
        builder.addEquals("CompanyPath", App.companyPath);
        builder.addEquals("ContractID", dataNodes[0].getRawValue("ContractID"));
        String json = builder.toJson();
        return App.sessionManager.getContractConfirmList(json, App.buildSignedParams(MenuOptions.getContractListSearch()));
    }

    @Override
    protected void refreshConditionViews() {
        // Calling onSearchChanged after the base refresh drops out of mass mode and resets the
        // title buttons whenever the condition views are redrawn.
        super.refreshConditionViews();
        onSearchChanged();
    }

    @Override
    public void onActivityCreated(int requestCode, Bundle data) {
        // Each pair is a field key followed by its on-screen label; all five are registered before
        // the base class's onActivityCreated runs.
        initDateSection(new String[]{"ContractDate", "成交日期"}, new String[]{"AuditDate", "审核日期"},
                new String[]{"AchieveConfirmDate", "业绩确认日期"}, new String[]{"ContractConfirmDate", "合同确认日期"},
                new String[]{"AchieveReportDate", "上数日期"});
        super.onActivityCreated(requestCode, data);

        // Views and the adapter are built only when ifCreateView is true; the code below uses
        // adapter and selectAllButton, so they must already exist from an earlier creation
        // otherwise.
        if (ifCreateView()) {
            initViews();
        }

        // "_ifMass" is "1" only when onStop saved the fragment in mass mode; null or any other
        // value gives false.
        massMode = "1".equals(bundle.getData().getRawValue("_ifMass"));

        // With no saved search state the search tab is set up fresh; otherwise the saved mode and
        // title buttons are put back.
        if (!restoreSearchState()) {
            setSearchTab("ContractConfirm", "Mobile_ContractConfirmSearch");
        }
        else {
            if (massMode) {
                // Flags saved by onStop are reused so checked rows survive, and the cache entry is
                // cleared so a later restore cannot pick them up again; with nothing saved,
                // setCheckMode allocates an all-false array.
                if (App.signCache.get(className) != null) {
                    adapter.restoreCheckState(true, App.signCache.get(className));
                    App.signCache.put(className, null);
                }
                else {
                    adapter.setCheckMode(true);
                }
                // While in mass mode the left button reads as cancel, and onClick treats a tap on
                // it as leaving mass mode.
                setTitleLeftBtn("取消", false);
                showBatchTitleButtons();
            }
            else {
                updateTitleButtons();
            }
        }
    }

    private void initViews() {
        setTitle("成交业绩确认");
        setTitleLeftBtn("返回");
        selectAllButton = (TextView) findViewById(R.id.titlebar_btn_other2);
        selectAllButton.setText("全选");
        selectAllButton.setOnClickListener(this);

        // The adapter gets this fragment as owner so its row listeners can call confirmRecord and
        // toDetailFragment.
        adapter = new ContractAdapter(this, context ,null);
        listView.setAdapter(adapter);
        setPullEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_customer_referral, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // A server search starts only when hasSearchItem is false, so a list that already holds a
        // search item is not fetched again.
        if (!hasSearchItem()) {
            searchFromServer();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // In mass mode this acts as cancel: it drops the cached flags, restores the back
            // button and titles, and setCheckMode(false) discards the checks by allocating a new
            // array.
            case R.id.titlebar_btn_left:
                if (massMode) {
                    App.signCache.put(className, null);
                    massMode = false;
                    setTitleLeftBtn("返回");
                    updateTitleButtons();
                    adapter.setCheckMode(false);
                }
                else {
                    back();
                }
                break;
            // Outside mass mode this enters it. Inside mass mode it submits the checked rows after
            // a dialog, confirming under the pending filter and reversing under the confirmed
            // filter; under any other filter nothing is sent.
            case R.id.titlebar_btn_other:
                if (adapter != null) {
                    if (massMode) {
                        final List<DataNode> checked = adapter.getCheckedItems();
                        // An empty selection shows a toast and leaves the switch without opening a
                        // dialog.
                        if (checked.size() == 0) {
                            DialogUtils.showToast(context, "请先选择！");
                            break;
                        }
                        final String flag = getCondition("FlagAchieveConfirm");
                        if ("业绩待确认".equals(flag)) {
                            DialogUtils.showConfirm(context, "是否批量确认？", new ClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // batch is true, so on success every submitted row is removed
                                    // from the list at once.
                                    confirmRecords(true, true, checked);
                                }
                            }, null);
                        }
                        else if ("业绩已确认".equals(flag)) {
                            DialogUtils.showConfirm(context, "是否批量反确认？", new ClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmRecords(true, false, checked);
                                }
                            }, null);
                        }
                    }
                    else {
                        massMode = true;
                        adapter.setCheckMode(true);
                        setTitleLeftBtn("取消", false);
                        showBatchTitleButtons();
                    }
                }
                break;
            case R.id.titlebar_btn_other2:
                // Does nothing when the list is empty.
                if(adapter.getCount()>0){
                    String flag = getCondition("FlagAchieveConfirm");
                    boolean isConfirm;
                    // 业绩待确认 是确认标志位
                    if ("业绩待确认".equals(flag)) {
                        isConfirm = true;

                    } else if ("业绩已确认".equals(flag)) {
                        isConfirm = false;

                    } else {
                        // Under any other filter isConfirm is false, so select all picks the rows
                        // flagged IsAntiConfirm.
                        isConfirm = false;

                    }

                    // If any row is checked, the tap clears every flag, otherwise it selects
                    // all eligible rows.
                    if(adapter.getCheckedItems().size() > 0){
                        adapter.checkAll(false,isConfirm);
                    }else{
                        adapter.checkAll(true,isConfirm);
                    }
                }
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * Wraps one record in a list. Because batch is false, the success handling looks at the filter
     * instead of always removing the row.
     */
    private void confirmRecord(boolean ifConfirm, DataNode record) {
        List<DataNode> records = new ArrayList<>();
        records.add(record);
        confirmRecords(false, ifConfirm, records);
    }

    /**
     * Sends only the ContractIDs plus OperType. For example, rows with IDs A and B and ifConfirm
     * true send ContractList [{ContractID:A},{ContractID:B}] with OperType "1".
     */
    private void confirmRecords(final boolean batch, final boolean ifConfirm, final List<DataNode> dataNodes) {
        task = new SafeTask(context) {
            @Override
            public void onPostExecute(Result result) {
                if (result.isOk()) {
                    // A result code of "2" is shown in an alert instead of a toast; for a batch,
                    // the list reloads once the alert is dismissed, while a single record is left
                    // as it is.
                    if ("2".equals(result.getCode())) {
                        DialogUtils.showAlert(context, result.getMessage(), new ClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (batch) {
                                    reloadWithDialog();
                                }
                            }
                        });
                    }
                    // 操作成功则更新
                    else {
                        showToast(result.getMessage());
                        if (batch) {
                            // In a batch, all submitted rows are removed from the adapter whatever
                            // the current filter.
                            adapter.removeItems(dataNodes);
                        }
                        else {
                            String flag = getCondition("FlagAchieveConfirm");
                            // Under either confirm filter the single row is removed from the list;
                            // under any other filter loadSelectedItem refreshes the selected row
                            // instead.
                            if ("业绩待确认".equals(flag) || "业绩已确认".equals(flag)) {
                                adapter.removeItems(dataNodes);
                            }
                            else {
                                loadSelectedItem();
                            }
                        }
                    }
                }
                else {
                    // A failed result is shown to the user through Result.show, and the list is
                    // not changed.
                    result.show(context);
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... xmlBuilders) {
                DataNode params = new DataNode();
                List<DataNode> nodeList = new ArrayList<>();
                DataNode node = new DataNode();
                // Only ContractID is copied from each record, so values the row listener puts on
                // the item, such as QuerySource, are not part of the request.
                for (int i=0,size=dataNodes.size();i<size;i++) {
                    DataNode contractNode = new DataNode();
                    contractNode.putValue("ContractID", dataNodes.get(i).getRawValue("ContractID"));
                    nodeList.add(contractNode);
                }
                params.putChildren("ContractList", nodeList);
                // OperType "1" asks for a confirm and "0" for a reversal.
                if (ifConfirm) {
                    params.putValue("OperType","1");
                }
                else {
                    params.putValue("OperType","0");
                }
                // This request is built with buildUserParams instead of the signed search params
                // used for fetching.
                return App.sessionManager.modifyContractConfirm(params.toJsonString(), App.buildUserParams());
            }
        };
        // The progress dialog stays on screen while doInBackground runs; onPostExecute then
        // handles the result.
        task.setProgressDialog("正在操作中...");
        task.execute(new XmlBuilder());
    }

    @Override
    public void onStop() {
        // Saves the current check flags and the mode so onActivityCreated can restore them; this
        // needs adapter to be non-null.
        App.signCache.put(className, adapter.checkedFlags);
        bundle.putString("_ifMass", massMode ? "1" : null);
        super.onStop();
    }

    @Override
    public void onSearchChanged() {
        // All three filter branches do the same thing: leave mass mode, show the back button, and
        // turn check mode off only if it is on, which avoids an extra flag reset and redraw.
        String flag = getCondition("FlagAchieveConfirm");
        if ("业绩待确认".equals(flag)) {
            massMode = false;
            setTitleLeftBtn("返回", false);
            if (adapter.checkMode) {
                adapter.setCheckMode(false);
            }
        }
        else if ("业绩已确认".equals(flag)) {
            massMode = false;
            setTitleLeftBtn("返回", false);
            if (adapter.checkMode) {
                adapter.setCheckMode(false);
            }
        }
        else {
            massMode = false;
            setTitleLeftBtn("返回", false);
            if (adapter.checkMode) {
                adapter.setCheckMode(false);
            }
        }
        updateTitleButtons();
    }

    /**
     * The right button's label depends on both the filter and massMode, and select all is shown
     * only in mass mode; any other filter blanks the right button.
     */
    private void updateTitleButtons() {
        String flag = getCondition("FlagAchieveConfirm");
        if ("业绩待确认".equals(flag)) {
            if (massMode) {
                setTitleRightBtn("确认");
                selectAllButton.setVisibility(View.VISIBLE);
            }
            else {
                setTitleRightBtn("批量确认");
                selectAllButton.setVisibility(View.GONE);
            }
        }
        else if ("业绩已确认".equals(flag)) {
            if (massMode) {
                setTitleRightBtn("反确认");
                selectAllButton.setVisibility(View.VISIBLE);
            }
            else {
                setTitleRightBtn("批量反确认");
                selectAllButton.setVisibility(View.GONE);
            }
        }
        else {
            setTitleRightBtn("", false);
            selectAllButton.setVisibility(View.GONE);
        }
    }

    /**
     * This is the mass-mode-only half of updateTitleButtons and is called right after massMode becomes
     * true.
     */
    private void showBatchTitleButtons() {
        String flag = getCondition("FlagAchieveConfirm");
        if ("业绩待确认".equals(flag)) {
            setTitleRightBtn("确认");
            selectAllButton.setVisibility(View.VISIBLE);
        }
        else if ("业绩已确认".equals(flag)) {
            setTitleRightBtn("反确认");
            selectAllButton.setVisibility(View.VISIBLE);
        }
        else {
            // With no confirm-related filter there is no batch action, so the right button is
            // blanked and select all is hidden.
            setTitleRightBtn("", false);
            selectAllButton.setVisibility(View.GONE);
        }
    }

    /**
     * Renders contract rows. checkedFlags, inherited from SearchListAdapter, holds one entry per
     * row position, parallel to items, and is read only in check mode.
     */
    private static class ContractAdapter extends SearchListAdapter {
        private AchieveConfirmFragment owner;
        /**
         * Set by the fragment. When true, rows show checkboxes, taps toggle flags, and the
         * selection highlight is suppressed.
         */
        private boolean checkMode;
        // 灰，红，绿
        public static final int[] statusColors = new int[]{Color.parseColor("#9b9b9b"), Color.parseColor("#ff4100"), Color.GREEN};
        // 更多, 业绩确认, 反确认
        private int[] iconIds = {R.drawable.ic_inner_btn_more_2, R.drawable.bg_imgbtn_confirm, R.drawable.bg_imgbtn_anti_confirm};

        // 确认/反确认按钮的OnClickListener
        private View.OnClickListener confirmClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder comes from the view's tag and gives the row's current position. In
                // check mode a tap toggles the flag only when the checkbox is shown, which means
                // the row is eligible.
                ViewHolder holder = (ViewHolder) v.getTag();
                if (checkMode) {
                    if(holder.checkBox.isShown()){
                        checkedFlags[holder.position]=!checkedFlags[holder.position];
                        holder.checkBox.setChecked(checkedFlags[holder.position]);
                    }
                }
                else {
                    final DataNode item = items.get(holder.position);
                    setSelected(item);
                    // IsConfirm is tested before IsAntiConfirm, so a row with both flags is
                    // offered a confirm; a row with neither does nothing.
                    if (item.isChecked("IsConfirm")) {
                        DialogUtils.showConfirm(context, "是否确认？", new ClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // QuerySource is set on the item before it is handed to
                                // confirmRecord.
                                item.putValue("QuerySource","1");
                                owner.confirmRecord(true, item);
                            }
                        },null);
                    } else if (item.isChecked("IsAntiConfirm")) {
                        DialogUtils.showConfirm(context, "是否反确认？", new ClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                item.putValue("QuerySource","1");
                                owner.confirmRecord(false, item);
                            }
                        },null);
                    }
                }
            }
        };

        // 普通按钮的OnClickListener
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the check-mode toggle with the confirm listener. Outside check mode a tap
                // on the title opens the detail view with a permissions child, and any other tap
                // on the row or checkbox opens ContractOperationFragment with "6".
                ViewHolder holder = (ViewHolder) v.getTag();
                if (checkMode) {
                    if(holder.checkBox.isShown()){
                        checkedFlags[holder.position]=!checkedFlags[holder.position];
                        holder.checkBox.setChecked(checkedFlags[holder.position]);
                    }
                }
                else {
                    final DataNode item = items.get(holder.position);
                    setSelected(item);
                    if (holder.titleView == v) {
                        DataNode node = new DataNode();
                        node.putValue("p_dianhua","1");
                        node.putValue("p_duanxin","1");
                        node.putValue("p_genjin","1");
                        node.putValue("p_yuyue","1");
                        node.putValue("p_zhaunjie","1");
                        // p_zhuanlaifang is added only when isLowClass(item) is true; the other
                        // permission values are always "1".
                        if (isLowClass(item)) {
                            node.putValue("p_zhuanlaifang","1");
                        }
                        node.putValue("p_wanshan","1");
                        item.putChild("_Permissions",node);
                        owner.toDetailFragment(item);
                    }
                    else {
                        item.putValue("QuerySource", "1");
                        owner.toDetailFragment(ContractOperationFragment.class, item, "6");
                    }
                }
            }
        };

        public ContractAdapter(AchieveConfirmFragment owner, Context context, List<DataNode> items) {
            super(context, items);
            this.owner = owner;
        }

        // 状态
        private void bindStatus(ViewHolder holder, DataNode item) {
            // A missing status becomes an empty string, which shows grey with no text. For
            // example, "已退回" shows red, while a status containing "退回已修改" shows green.
            String status = item.getValueOrEmpty("ContractStatusString");
            if (status.indexOf("退回已修改") >= 0) {
                holder.statusView.setTextColor(statusColors[2]);
            }
            else if (status.indexOf("已退回") >= 0){
                holder.statusView.setTextColor(statusColors[1]);
            }
            else {
                holder.statusView.setTextColor(statusColors[0]);
            }
            holder.statusView.setText(status);
        }
        // 流程类型印章
        private void bindSeal(ViewHolder holder, String flowType) {
            // Picks the seal image by flow type; an unknown or null flow type clears the image.
            if ("认购".equals(flowType)) {
                holder.sealIcon.setImageResource(R.drawable.ic_seal_rengou);
            }
            else if ("合同".equals(flowType)) {
                holder.sealIcon.setImageResource(R.drawable.ic_seal_hetong);
            }
            else if ("放款".equals(flowType)) {
                holder.sealIcon.setImageResource(R.drawable.ic_seal_fangkuan);
            }
            else {
                holder.sealIcon.setImageBitmap(null);
            }
        }

        // 确认/反确认/不进行业绩确认/不进行任何业绩操作
        private void bindConfirmIcon(ViewHolder holder, DataNode item) {
            // IsConfirm is checked first. INVISIBLE, rather than GONE, keeps the icon's space in
            // the row layout when neither flag is set.
            if (item.isChecked("IsConfirm")) {
                holder.confirmIcon.setImageResource(iconIds[1]);
                ((LinearLayout)holder.confirmIcon.getParent()).setGravity(Gravity.BOTTOM);
                holder.confirmIcon.setVisibility(View.VISIBLE);
            }
            else if (item.isChecked("IsAntiConfirm")) {
                holder.confirmIcon.setImageResource(iconIds[2]);
                ((LinearLayout)holder.confirmIcon.getParent()).setGravity(Gravity.BOTTOM);
                holder.confirmIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.confirmIcon.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void setRowBackground(View row, int position, boolean isSelected) {
            // In check mode every row is drawn as not selected.
            super.setRowBackground(row, position, checkMode ? false : isSelected);
        }

        @Override
        public void setSelected(DataNode currentSelected) {
            // In check mode null is passed, so no row becomes the selected one.
            super.setSelected(checkMode ? null : currentSelected);
        }

        /**
         * Always allocates a new all-false array sized to the current items, so switching the mode
         * either way discards earlier checks; items must be non-null.
         */
        public void setCheckMode(boolean checkMode) {
            this.checkMode = checkMode;
            checkedFlags = new boolean[items.size()];
            notifyDataSetChanged();
        }

        /**
         * Marks only the rows that can take the chosen operation. For example, with IsConfirm
         * true, false, true and isConfirm true, the flags become [true, false, true]; clearing
         * walks checkedFlags.length instead.
         */
        public void checkAll(boolean checkAll, boolean isConfirm) {
            if (checkAll) {
                int len = items.size();
                for (int i=0; i<len; i++) {
                    if (isConfirm) {
                        if (items.get(i).isChecked("IsConfirm")) {
                            checkedFlags[i] = true;
                        }
                        else {
                            checkedFlags[i] = false;
                        }
                    }
                    else {
                        if (items.get(i).isChecked("IsAntiConfirm")) {
                            checkedFlags[i] = true;
                        }
                        else {
                            checkedFlags[i] = false;
                        }
                    }
                }
            }
            else {
                int len = checkedFlags.length;
                for (int i=0; i<len; i++) {
                    checkedFlags[i] = false;
                }
            }
            this.notifyDataSetChanged();
        }

        /**
         * Adopts the saved array as given, without resizing it to the current item count.
         */
        public void restoreCheckState(boolean checkMode, boolean[] checkedFlags) {
            this.checkMode = checkMode;
            this.checkedFlags = checkedFlags;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Each row view is inflated once. Its listeners find the holder through the view
                // tags, and holder.position is refreshed on every bind so a reused view reports
                // the row it currently shows.
                convertView = inflater.inflate(R.layout.main_contract_audit_particular__item, null);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.inner_check);
                holder.titleView = (TextView) convertView.findViewById(R.id.inner_title);
                holder.contactView = (TextView) convertView.findViewById(R.id.inner_text);
                holder.extraView = (TextView) convertView.findViewById(R.id.inner_text_2);
                holder.priceView = (TextView) convertView.findViewById(R.id.inner_text_3);
                holder.squareView = (TextView) convertView.findViewById(R.id.inner_text_4);
                holder.propertyView = (TextView) convertView.findViewById(R.id.inner_text_5);
                holder.contractNoView = (TextView) convertView.findViewById(R.id.inner_text_6);
                holder.commissionView = (TextView) convertView.findViewById(R.id.inner_text_7);
                holder.statusView = (TextView) convertView.findViewById(R.id.inner_text_8);
                holder.remarkView = (TextView) convertView.findViewById(R.id.inner_text_9);
                holder.confirmIcon = (ImageView) convertView.findViewById(R.id.inner_img_2);
                holder.sealIcon = (ImageView) convertView.findViewById(R.id.inner_img_seal);
                convertView.setTag(holder);
                // 指定具体按钮的OnClickListener
                holder.confirmIcon.setTag(holder);
                holder.confirmIcon.setOnClickListener(confirmClickListener);
                holder.checkBox.setTag(holder);
                holder.checkBox.setOnClickListener(itemClickListener);
                // 一般按钮的OnClickListener
                convertView.setOnClickListener(itemClickListener);
                holder.titleView.setTag(holder);
                holder.titleView.setOnClickListener(itemClickListener);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            DataNode item = items.get(position);
            // A reused row view carries an old position, so this must be updated before any
            // listener reads it.
            holder.position = position;
            holder.titleView.setText(item.getRawValue("CustName"));
            holder.contactView.setText(App.maskPhone(item.getRawValue("ContactNumber")));
            bindSeal(holder, item.getRawValue("FlowType"));
            holder.priceView.setText(item.getRawValue("Price"));
            holder.squareView.setText(item.getRawValue("Square"));
            holder.propertyView.setText(item.getRawValue("PropertyName"));
            holder.contractNoView.setText(item.getRawValue("ContractNo"));
            holder.commissionView.setText(item.getRawValue("EmpNameCommission")
                                        + "(" +item.getRawValue("ContractDate") + ")");
            bindStatus(holder, item);

            if (checkMode) {
                // Rows with neither flag get a disabled, invisible checkbox. isShown is then
                // false, so the listeners ignore taps on those rows.
                holder.checkBox.setChecked(checkedFlags[position]);
                if (item.isChecked("IsConfirm") || item.isChecked("IsAntiConfirm")) {
                    holder.checkBox.setEnabled(true);
                    holder.checkBox.setVisibility(View.VISIBLE);
                }
                else {
                    holder.checkBox.setEnabled(false);
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }
                // The confirm icon is hidden in check mode so the only per-row action is the
                // checkbox.
                holder.confirmIcon.setVisibility(View.GONE);
            }
            else {
                holder.checkBox.setVisibility(View.GONE);
                // 确认/反确认
                bindConfirmIcon(holder, item);
            }

            // Passes through the setRowBackground override, which suppresses the highlight in
            // check mode.
            setRowBackground(convertView, position, isSelected(item));
            return convertView;
        }

        /**
         * Caches each row's views. position is rewritten on every getView call, while the view
         * references are filled only when the row is first inflated.
         */
        private class ViewHolder {
            int position;
            TextView titleView;
            TextView contactView;
            TextView extraView;
            TextView commissionView;
            ImageView confirmIcon;
            ImageView sealIcon;
            TextView priceView;
            TextView squareView;
            TextView propertyView;
            TextView contractNoView;
            TextView statusView;
            TextView remarkView;
            CheckBox checkBox;
        }
    }
}
