/*
 * Shows contract adjustment records for the current estate in a paged, searchable list and lets
 * the user audit or anti-audit them, either one row at a time or in a batch. The fragment builds
 * the list queries and sends audit requests through App.sessionManager, running each request as a
 * SafeTask behind a progress dialog. The nested adapter draws each row, keeps the batch checkboxes
 * in checkedFlags, and calls back into the fragment for single-row submits and for opening the
 * detail screen. Batch state is split across three fields that must stay in step: the fragment's
 * batchMode drives the title buttons, the adapter's selectMode drives row rendering, and
 * rightButtonText tells the adapter which operation a row must allow. The FlagAudit search
 * condition picks the operation: "待审核" means audit and "已审核" means anti-audit.
 */
package com.cyrotor.cces.mobile.adjust;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.DialogUtils;

import java.util.List;

/**
 * 变更审批列表
 */
public class AdjustAuditFragment extends SearchListFragment {

    /**
     * The simple class name is the key into App.signCache. It holds this screen's checked
     * flags across restores, so two instances of this fragment share one slot.
     */
    private String cacheKey = getClass().getSimpleName();
    /**
     * Holds the most recently started request task; each submit replaces it with a new one.
     */
    private SafeTask task;
    /**
     * True while the user is picking rows for a batch submit; it decides whether the left button
     * cancels batch mode or leaves the screen.
     */
    private boolean batchMode;
    /**
     * The "全选" title button; initViews must run before any method that changes its visibility.
     */
    private TextView selectAllView;
    private AdjustAuditAdapter adapter;
    /**
     * Last text given to either setTitleRightBtn override, so it always matches the visible right
     * button; the adapter compares it with "审核" to choose which rows get a checkbox.
     */
    private String rightButtonText;


    /**
     * 审核
     *
     * @param isAudit     是否审核
     * @param currentItem 当前列
     */
    private void submitAudit(final boolean isAudit, final DataNode currentItem) {
        // Sends one AdjustID with the employee name; OperType is "1" when isAudit is true and "2"
        // when it is false.
        task = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... params) {
                DataNode queryNode = new DataNode();
                queryNode.putValue("AdjustID", currentItem.getRawValue("AdjustID"));
                queryNode.putValue("EmpName", App.empName);
                if (isAudit) {
                    queryNode.putValue("OperType", "1");
                } else {
                    queryNode.putValue("OperType", "2");
                }
                return App.sessionManager.operEstateContractAdjust(queryNode.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                // On success only the selected row is refreshed through loadSelectedItem, not the
                // whole list; on failure the Result displays its own error.
                if (result.isOk()) {
                    showToast(result.getMessage());
                    loadSelectedItem();
                } else {
                    result.show(context);
                }
            }
        };
        task.setProgressDialog("正在操作中...");
        task.execute(new XmlBuilder());
    }

    /**
     * 批量变更审核
     *
     * @param removeRows 是否从列表删除
     * @param isAudit    是否审核
     * @param items      选中的记录
     */
    private void submitBatchAudit(final boolean removeRows, final boolean isAudit, final List<DataNode> items) {
        task = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... params) {
                DataNode queryNode = new DataNode();
                StringBuilder builder = new StringBuilder();
                // Builds a comma-joined id list by putting a comma before every id and then
                // dropping the first character; for ids 7 and 9 this gives ",7,9" and then "7,9".
                // items must not be empty, because substring(1) on an empty builder throws.
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    builder.append(",").append(items.get(i).getRawValue("AdjustID"));
                }
                queryNode.putValue("AdjustID", builder.substring(1));
                queryNode.putValue("EmpName", App.empName);
                if (isAudit) {
                    queryNode.putValue("OperType", "1");
                } else {
                    queryNode.putValue("OperType", "2");
                }
                return App.sessionManager.operEstateContractAdjust(queryNode.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isOk()) {
                    // A result code of "2" is still ok but shows its message in an alert instead
                    // of a toast; the list reloads only after that alert is dismissed, and only
                    // when removeRows is set. The early return skips the row removal below.
                    if ("2".equals(result.getCode())) {
                        DialogUtils.showAlert(context, result.getMessage(), new DialogUtils.ClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (removeRows) reloadWithDialog();
                            }
                        });
                        return;
                    }
                    showToast(result.getMessage());
                    // With removeRows the submitted rows are taken out of the adapter locally,
                    // with no new request.
                    if (removeRows) {
                        adapter.removeItems(items);
                    } else {
                        // Without removeRows, rows are still dropped under either audit filter,
                        // since their status no longer matches it; under any other filter the
                        // selected row is reloaded instead.
                        String auditFlag = getCondition("FlagAudit");
                        if ("待审核".equals(auditFlag) || "已审核".equals(auditFlag)) {
                            adapter.removeItems(items);
                        } else {
                            loadSelectedItem();
                        }
                    }
                } else {
                    result.show(context);
                }
            }
        };
        task.setProgressDialog("正在操作中...");
        task.execute(new XmlBuilder());
    }

    /**
     * 初始化标题栏与列表
     */
    private void initViews() {
        setTitle("变更审批");
        setTitleLeftBtn("返回");
        selectAllView = (TextView) findViewById(R.id.titlebar_btn_other2);
        selectAllView.setText("全选");
        selectAllView.setOnClickListener(this);
        // The adapter starts with no rows and keeps a reference back to this fragment for submits
        // and navigation.
        adapter = new AdjustAuditAdapter(this, context, null);
        listView.setAdapter(adapter);
        setPullEnabled(true);
    }

    /**
     * 根据审核状态与批量模式刷新标题栏按钮
     */
    private void updateTitleButtons() {
        // Maps filter and mode to the right button: under the pending filter it reads "批量审核"
        // outside batch mode and "审核" inside it, and the audited filter works the same way with
        // the anti-audit texts. Select-all is only visible in batch mode.
        String auditFlag = getCondition("FlagAudit");
        if ("待审核".equals(auditFlag)) {
            if (batchMode) {
                setTitleRightBtn("审核");
                selectAllView.setVisibility(View.VISIBLE);
            } else {
                setTitleRightBtn("批量审核");
                selectAllView.setVisibility(View.GONE);
            }
        } else if ("已审核".equals(auditFlag)) {
            if (batchMode) {
                setTitleRightBtn("反审核");
                selectAllView.setVisibility(View.VISIBLE);
            } else {
                setTitleRightBtn("批量反审核");
                selectAllView.setVisibility(View.GONE);
            }
        } else {
            // Under any other filter value, including none, there is no batch operation, so the
            // right button is hidden.
            setTitleRightBtn("", false);
            selectAllView.setVisibility(View.GONE);
        }
    }

    /**
     *  批量模式下的标题栏按钮
     */
    private void showBatchTitleButtons(){
        // Same as the batchMode branch of updateTitleButtons but does not read batchMode, so
        // callers can use it right after switching into batch mode.
        String auditFlag = getCondition("FlagAudit");
        if ("待审核".equals(auditFlag)) {
            setTitleRightBtn("审核");
            selectAllView.setVisibility(View.VISIBLE);
        } else if ("已审核".equals(auditFlag)) {
            setTitleRightBtn("反审核");
            selectAllView.setVisibility(View.VISIBLE);
        } else {
            setTitleRightBtn("", false);
            selectAllView.setVisibility(View.GONE);
        }
    }

    @Override
    protected Result fetchPage(int nextPage, boolean reload) {
        // The next page is requested with the current search conditions, limited to the estate in
        // App.estateID.
        Helpers.QueryBuilder qb = buildQueryParams();
        qb.setPageIndex(nextPage);
        qb.addEquals("EstateID", App.estateID);
        String query = qb.toJson();
        return App.sessionManager.getContractAdjustList(query, App.buildSignedParams("2"));
    }

    @Override
    protected Result loadFirstPage(DataNode... nodes) {
        Helpers.QueryBuilder qb = buildQueryParams();
        // Reloads a single record by the AdjustID of nodes[0]; callers must pass at least one
        // node.
        qb.addEquals("AdjustID", nodes[0].getRawValue("AdjustID"));
        String query = qb.toJson();
        return App.sessionManager.getContractAdjustList(query, App.buildSignedParams("2"));
    }


    @Override
    public void onActivityCreated(int arg0, Bundle arg1) {
        // Each pair is a field key followed by its label. The date filters are registered before
        // the superclass call runs.
        initDateSection(new String[]{"AdjustDate", "变更日期"}, new String[]{"ContractDate", "成交日期"}, new String[]{"AuditDate", "审核日期"},
                new String[]{"AchieveConfirmDate", "业绩确认日期"}, new String[]{"AchieveReportDate", "上数日期"});
        super.onActivityCreated(arg0, arg1);

        // View setup runs only when ifCreateView reports a new view, so a restored view keeps its
        // listeners and adapter.
        if (ifCreateView()){
            initViews();
        }

        // On a fresh start the search flag is set. On a restore, the title bar and rows are
        // rebuilt to match the batchMode value this instance still holds.
        if (!restoreSearchState()) {
            setSearchFlag("ContractAdjustInfo2");
        } else {
            if (batchMode) {
                // Checked flags cached in App.signCache are applied once and the slot is then
                // cleared, so a later restore starts with nothing checked. With no cached flags,
                // batch mode restarts with every flag false.
                if (App.signCache.get(cacheKey) != null) {
                    adapter.setSelection(true, App.signCache.get(cacheKey));
                    App.signCache.put(cacheKey, null);
                } else {
                    adapter.setBatchMode(true);
                }
                setTitleLeftBtn("取消", false);
                showBatchTitleButtons();
            } else {
                updateTitleButtons();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // In batch mode the left button reads "取消": it clears the cached flags, leaves batch
            // mode and restores the normal buttons. Otherwise it closes the screen.
            case R.id.titlebar_btn_left:
                if (batchMode) {
                    App.signCache.put(cacheKey, null);
                    batchMode = false;
                    setTitleLeftBtn("返回");
                    updateTitleButtons();
                    adapter.setBatchMode(false);
                } else {
                    back();
                }
                break;

            // "审核" "反审核"
            case R.id.titlebar_btn_other:
                // The first tap on the right button only enters batch mode. A tap while already in
                // batch mode asks for confirmation and then submits the checked rows.
                if (null != adapter) {
                    if (batchMode) {
                        final List<DataNode> checked = adapter.getCheckedItems();
                        // Stopping on an empty selection keeps submitBatchAudit's non-empty
                        // precondition.
                        if (checked.size() == 0) {
                            DialogUtils.showToast(context, "请先选择！");
                            return;
                        }
                        String auditFlag = getCondition("FlagAudit");
                        if ("待审核".equals(auditFlag)) {
                            DialogUtils.showConfirm(context, "是否批量审核？", new DialogUtils.ClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // removeRows is true here, so on success the checked rows are
                                    // removed locally; the second argument picks audit (true) or
                                    // anti-audit (false).
                                    submitBatchAudit(true, true, checked);
                                }
                            }, null);
                        } else if ("已审核".equals(auditFlag)) {
                            DialogUtils.showConfirm(context, "是否批量审核？", new DialogUtils.ClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    submitBatchAudit(true, false, checked);
                                }
                            }, null);
                        }
                    } else {
                        batchMode = true;
                        adapter.setBatchMode(true);
                        setTitleLeftBtn("取消", false);
                        showBatchTitleButtons();
                    }
                }
                break;
            case R.id.titlebar_btn_other2:
                // Select-all works as a toggle. operType is "1" under the pending filter, "2"
                // under the audited filter and "" otherwise. If allowsSubmit reports that the
                // first eligible row is already checked, every flag is cleared; otherwise every
                // eligible row is checked.
                if (adapter.getCount() > 0) {
                    String auditFlag = getCondition("FlagAudit");
                    String operType = "";
                    if ("待审核".equals(auditFlag)) {
                        operType = "1";
                    } else if ("已审核".equals(auditFlag)) {
                        operType = "2";
                    }
                    if (adapter.allowsSubmit()) {
                        adapter.selectByOperType(false, operType);
                    } else {
                        adapter.selectByOperType(true, operType);
                    }
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater arg0, Bundle arg1) {
        // Inflated with no parent; the base class places the returned view itself.
        return arg0.inflate(R.layout.home_customer_referral, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // The first search starts only after the enter animation ends, and only when there is no
        // search item yet, so a restored list is not fetched again.
        if (!hasSearchItem()) {
            searchFromServer();
        }
    }

    @Override
    public void onSearchChanged() {
        // All three branches do the same thing: any filter change leaves batch mode and drops the
        // adapter's selection, because the checked rows belonged to the old result set.
        String auditFlag = getCondition("FlagAudit");
        if ("待审核".equals(auditFlag)) {
            batchMode = false;
            setTitleLeftBtn("返回", false);
            if (adapter.selectMode) adapter.setBatchMode(false);
        } else if ("已审核".equals(auditFlag)) {
            batchMode = false;
            setTitleLeftBtn("返回", false);
            if (adapter.selectMode) adapter.setBatchMode(false);
        } else {
            batchMode = false;
            setTitleLeftBtn("返回", false);
            if (adapter.selectMode) adapter.setBatchMode(false);
        }
        // Rebuilds the title buttons for the new filter, now that batchMode is false.
        updateTitleButtons();
    }

    @Override
    protected void setTitleRightBtn(String aRightBtn) {
        // Both overrides store the text before forwarding it, so rightButtonText always matches
        // the last value set, hidden button included.
        this.rightButtonText = aRightBtn;
        super.setTitleRightBtn(aRightBtn);
    }

    @Override
    protected void setTitleRightBtn(String aRightBtn, boolean isRevealed) {
        this.rightButtonText = aRightBtn;
        super.setTitleRightBtn(aRightBtn, isRevealed);
    }

    private static class AdjustAuditAdapter extends SearchListFragment.SearchListAdapter {

        //"#9b9b9b","#ff4100","#00ff00"
        public static final int[] statusColors = new int[]{Color.parseColor("#9b9b9b"), Color.parseColor("#ff4100"),
                Color.parseColor("#00ff00")};
        /**
         * True while rows show checkboxes instead of action icons; the fragment reads it directly
         * in onSearchChanged.
         */
        private boolean selectMode;
        private int[] actionIcons = {R.drawable.ic_inner_btn_more_2,
                R.drawable.btn_imgbtn_audit,R.drawable.bg_imgbtn_anti_audit};
        /**
         * Back-reference used for single submits, for opening the detail screen and for reading
         * rightButtonText.
         */
        private AdjustAuditFragment owner;

//        ",Audit,"  审核
//        ",AntiAudit,"  反审核

        public AdjustAuditAdapter(AdjustAuditFragment _owner, Context context, List<DataNode> items) {
            // items may be null here; rows are supplied later through the base adapter.
            super(context, items);
            owner = _owner;
        }

        /**
         * Handles the per-row action icon. The row comes from the position stored in the tag's
         * holder, so this one listener serves every row.
         */
        private View.OnClickListener actionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                final DataNode item = items.get(holder.position);
                setSelected(item);

                final String operType = item.getValueOrEmpty("CanOperType");

                // The tokens are matched with their surrounding commas, so ",Audit," does not
                // match inside ",AntiAudit,". For ",AntiAudit," the first test fails and the
                // second succeeds. When both tokens are present, audit wins.
                if (operType.indexOf(",Audit,") >= 0) {
                    DialogUtils.showConfirm(context, "是否审核？", new DialogUtils.ClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // QuerySource "1" is written onto the row's DataNode when the user
                            // confirms, just before submitAudit reads it.
                            item.putValue("QuerySource","1");
                            owner.submitAudit(true, item);
                        }
                    }, null);
                } else if (operType.indexOf(",AntiAudit,") >= 0) {
                    DialogUtils.showConfirm(context, "是否反审核？", new DialogUtils.ClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            item.putValue("QuerySource","1");
                            owner.submitAudit(false, item);
                        }
                    }, null);
                }
            }
        };

        /**
         * Shared by the row, its title and its checkbox: in batch mode it toggles the row's flag,
         * otherwise it marks the row selected and opens AdjustDetailFragment for it.
         */
        private View.OnClickListener rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                if (selectMode) {
                    // Ineligible rows have an INVISIBLE checkbox, so isShown is false and tapping
                    // them leaves their flag unchanged.
                    if (holder.checkBox.isShown()) {
                        checkedFlags[holder.position] = !checkedFlags[holder.position];
                        holder.checkBox.setChecked(checkedFlags[holder.position]);
                    }
                } else {
                    DataNode item = items.get(holder.position);
                    setSelected(item);
                    owner.toDetailFragment(AdjustDetailFragment.class, item);
                }
            }
        };

        /**
         * Colours the status text by matching substrings in NewContractStatusString.
         */
        private void bindStatus(ViewHolder holder, DataNode item) {
            String text = item.getValueOrEmpty("NewContractStatusString");
            // "退回已修改" is tested first, so a status that contains it is green even if it also
            // matches a later test. "已退回" turns it orange-red; every other status is grey.
            if (text.indexOf("退回已修改") >= 0) {
                holder.statusView.setTextColor(statusColors[2]);
            } else if (text.indexOf("已退回") >= 0) {
                holder.statusView.setTextColor(statusColors[1]);
            } else {
                holder.statusView.setTextColor(statusColors[0]);
            }
            holder.statusView.setText(text);
        }


        private class ViewHolder {
            /**
             * Rewritten on every bind, because recycled views move between positions and the
             * shared listeners rely on it.
             */
            int position;
            CheckBox checkBox;
            TextView titleView;    // 客户姓名
            TextView phoneView;    // 联系方式
            TextView agentText;
            TextView priceView;    // 成交价格
            TextView squareView;   // 面积
            TextView propertyView; // 物业名称
            TextView incomeView;  //  公司收益
            TextView commissionView; // 佣金持有人
            TextView statusView;   // 合同状态
            TextView extraView;
            TextView contractNoView;
            ImageView actionImage;
            ImageView badRecordSeal;
            ImageView typeSeal;

        }

        /**
         * Always allocates a new checkedFlags array sized to the current items, so entering or
         * leaving batch mode clears every check.
         */
        public void setBatchMode(boolean yes) {
            this.selectMode = yes;
            checkedFlags = new boolean[items.size()];
            notifyDataSetChanged();
        }

        public void selectByOperType(boolean selectAll, String operType) {
            if (selectAll) {
                // operType "1" checks exactly the rows that allow audit. Any other value, ""
                // included, checks the rows that allow anti-audit. Rows that don't match are set
                // to false, not left as they were.
                if ("1".equals(operType)) {
                    int size = items.size();
                    for (int i = 0; i < size; i++) {
                        if (items.get(i).getValueOrEmpty("CanOperType").indexOf(",Audit,") >= 0) {
                            checkedFlags[i] = true;
                        } else {
                            checkedFlags[i] = false;
                        }
                    }

                } else {
                    int size = items.size();
                    for (int i = 0; i < size; i++) {
                        if (items.get(i).getValueOrEmpty("CanOperType").indexOf(",AntiAudit,") >= 0) {
                            checkedFlags[i] = true;
                        } else {
                            checkedFlags[i] = false;
                        }
                    }
                }
            } else {
                // 全部取消选中
                int size = checkedFlags.length;
                // Clearing runs over checkedFlags.length, not the item count, so it covers the
                // whole array even if the two sizes differ.
                for (int i = 0; i < size; i++) {
                    checkedFlags[i] = false;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Stores the given array itself rather than a copy, so later toggles change the array that
         * was passed in.
         */
        public void setSelection(boolean selectMode, boolean[] flags) {
            this.selectMode = selectMode;
            this.checkedFlags = flags;
            notifyDataSetChanged();
        }

        /**
         * Returns the checked state of the first row that allows the current operation, taken from
         * rightButtonText. It returns true when not in batch mode or when no row qualifies. For
         * example, if row 0 cannot be audited and row 1 can but is unchecked, it returns false and
         * select-all will check every eligible row.
         */
        public boolean allowsSubmit() {
            if (selectMode) {
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    DataNode node = items.get(i);
                    // Any text other than "审核" counts as anti-audit here.
                    if ("审核".equals(owner.rightButtonText)) {
                        if (node.getValueOrEmpty("CanOperType").indexOf(",Audit,") >= 0) {
                            return checkedFlags[i];
                        }
                    } else {
                        if (node.getValueOrEmpty("CanOperType").indexOf(",AntiAudit,") >= 0) {
                            return checkedFlags[i];
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // New rows are inflated once and given their fixed views and listeners; recycled rows
            // reuse the holder stored in the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.main_contract_audit_particular__item, null);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.inner_check);
                holder.titleView = (TextView) convertView.findViewById(R.id.inner_title);
                holder.phoneView = (TextView) convertView.findViewById(R.id.inner_text);
                holder.agentText = (TextView) convertView.findViewById(R.id.inner_text_2);
                holder.priceView = (TextView) convertView.findViewById(R.id.inner_text_3);
                holder.squareView = (TextView) convertView.findViewById(R.id.inner_text_4);
                holder.propertyView = (TextView) convertView.findViewById(R.id.inner_text_5);
                holder.incomeView = (TextView) convertView.findViewById(R.id.inner_text_6);
                holder.commissionView = (TextView) convertView.findViewById(R.id.inner_text_7);
                holder.statusView = (TextView) convertView.findViewById(R.id.inner_text_8);
                holder.extraView = (TextView) convertView.findViewById(R.id.inner_text_9);
                holder.contractNoView = (TextView) convertView.findViewById(R.id.inner_text_num);
                holder.actionImage = (ImageView) convertView.findViewById(R.id.inner_img_2);
                holder.badRecordSeal = (ImageView) convertView.findViewById(R.id.inner_img_seal);
                holder.typeSeal = (ImageView) convertView.findViewById(R.id.inner_img_seal_2);

                // These images and views are set visible only when the row is first created; the
                // binding below changes only the type seal's image, never its visibility.
                holder.typeSeal.setImageResource(R.drawable.ic_seal_zhuanjiedan);
                convertView.findViewById(R.id.inner_img_6).setVisibility(View.VISIBLE);
                holder.contractNoView.setVisibility(View.VISIBLE);
                holder.typeSeal.setVisibility(View.VISIBLE);


                // The holder is set as the tag on every clickable view, so each listener can find
                // its position from whichever view was tapped.
                holder.checkBox.setTag(holder);
                holder.checkBox.setOnClickListener(rowClickListener);
                convertView.setTag(holder);
                holder.actionImage.setTag(holder);
                holder.actionImage.setOnClickListener(actionClickListener);
                convertView.setOnClickListener(rowClickListener);
                holder.titleView.setTag(holder);
                holder.titleView.setOnClickListener(rowClickListener);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            DataNode item = items.get(position);

            holder.position = position;

            holder.titleView.setText(item.getRawValue("CustName"));
            // The contact number is masked through App.maskPhone before it is shown.
            holder.phoneView.setText(App.maskPhone(item.getRawValue("ContactNumber")));

            // The bad-record seal is INVISIBLE, not GONE, when absent, so rows with and without it
            // keep the same layout.
            if ("1".equals(item.getRawValue("IsBadRecord"))) {
                holder.badRecordSeal.setImageResource(R.drawable.ic_seal_huaizhang);
                holder.badRecordSeal.setVisibility(View.VISIBLE);
            } else {
                holder.badRecordSeal.setVisibility(View.INVISIBLE);
            }

            // The type seal image comes from AdjustTypeName; unknown types clear the bitmap but
            // keep the view's space.
            String typeName = item.getRawValue("AdjustTypeName");
            if ("退挞定".equals(typeName)) {
                holder.typeSeal.setImageResource(R.drawable.ic_seal_tuitading);
            } else if ("跳点".equals(typeName)) {
                holder.typeSeal.setImageResource(R.drawable.ic_seal_tiaodian);
            } else if ("变更".equals(typeName)) {
                holder.typeSeal.setImageResource(R.drawable.ic_seal_biangeng);
            } else {
                holder.typeSeal.setImageBitmap(null);
            }
            holder.priceView.setText(item.getRawValue("Price"));
            holder.squareView.setText(item.getRawValue("Square"));
            holder.propertyView.setText(item.getRawValue("PropertyName"));

            String contractNo = item.getValueOrEmpty("ContractNo");
            String propertyAddr = item.getValueOrEmpty("CompanyIncome");
            holder.contractNoView.setText(contractNo);
            // The income view shows CompanyIncome, with an empty value shown as "0".
            if (propertyAddr.length() == 0) {
                propertyAddr = "0";
            }
            holder.incomeView.setText(propertyAddr);
            // Shows the commission holder's name with the adjustment date in brackets, for example
            // "name(date)".
            holder.commissionView.setText(item.getRawValue("EmpNameCommission") + "(" + item.getRawValue("AdjustDate") + ")");

            bindStatus(holder, item);

            if (selectMode) {
                // checkedFlags must have an entry for every position while selectMode is on;
                // setBatchMode and setSelection are the places that set it.
                holder.checkBox.setChecked(checkedFlags[position]);
                if ("审核".equals(owner.rightButtonText)) {
                    if (item.getValueOrEmpty("CanOperType").indexOf(",Audit,") >= 0) {
                        holder.checkBox.setEnabled(true);
                        holder.checkBox.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkBox.setEnabled(false);
                        holder.checkBox.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (item.getValueOrEmpty("CanOperType").indexOf(",AntiAudit,") >= 0) {
                        holder.checkBox.setEnabled(true);
                        holder.checkBox.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkBox.setEnabled(false);
                        holder.checkBox.setVisibility(View.INVISIBLE);
                    }
                }
                // The action icon is hidden in batch mode so a tap cannot start a single submit
                // while rows are being picked.
                holder.actionImage.setVisibility(View.GONE);

            } else {
                // Outside batch mode the checkbox is GONE. The icon follows the same
                // audit-before-anti-audit order as actionClickListener.
                holder.checkBox.setVisibility(View.GONE);
                if (item.getValueOrEmpty("CanOperType").indexOf(",Audit,") >= 0) {
                    holder.actionImage.setImageResource(R.drawable.btn_imgbtn_audit);
                    holder.actionImage.setVisibility(View.VISIBLE);
                } else if (item.getValueOrEmpty("CanOperType").indexOf(",AntiAudit,") >= 0) {
                    holder.actionImage.setImageResource(R.drawable.bg_imgbtn_anti_audit);
                    holder.actionImage.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the icon's space so the row layout does not shift.
                    holder.actionImage.setVisibility(View.INVISIBLE);
                }
            }

            if ("1".equals(item.getRawValue("IsReferralContract"))) {
            }

            // The row background is drawn selected when this item is the adapter's selected item,
            // which both click listeners set.
            setRowBackground(convertView, position, isSelected(item));
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }


}
