/*
 * Shows a paged list of pending workflow items, each with approve and reject buttons. requestPage
 * fetches one page at a time from the server, and bindViewHolder fills each row from its DataNode.
 * The row's FlagAudit value ("1" approved, "-1" rejected, anything else pending) decides the
 * button text, colour and visibility. A button tap asks for confirmation and then calls
 * submitAudit. On success, submitAudit stores the new flag on the same node and notifies the
 * adapter, so the row re-renders in its audited state without a reload.
 */
package com.cyrotor.bagencyold.old.task;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.api.QueryParams;
import com.cyrotor.bagencyold.old.dial.ColorPalette;
import com.cyrotor.bagencyold.old.dial.DraneRenFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.jcodecraeer.xrecyclerview.c;
import com.alvafen.task2.HttpTask;
import com.alvafen.util.UiUtils;

import java.util.List;

/**
 * 待办事项列表
 */
public class WorkflowListFragment extends DraneRenFragment {

    /**
     * 列表项标题背景颜色
     */
    private static final int[] TITLE_BACKGROUNDS = {
        R.drawable.bbg_border_title_78c06e, R.drawable.bbg_border_title_ff943e};

    /**
     * 按钮文字状态颜色（0：同意；1：拒绝）
     */
    private static final int[] STATUS_COLORS = {ColorPalette.CYAN_LIGHT, ColorPalette.CORAL};

    /**
     * Holds the latest audit request so onDestroy can remove it; a new submission replaces the
     * reference.
     */
    private HttpTask currentTask;

    /**
     * 点击事件
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons carry their view holder as the tag, which gives this shared listener
            // the row's item.
            final WorkflowViewHolder holder = (WorkflowViewHolder) v.getTag();
            if (v == holder.btnAgree) {
                String agreeFlag = holder.item.getRawValue("FlagAudit");
                // Approve prompts only while the item is still pending; an approved or rejected
                // row ignores the tap.
                if (!"1".equals(agreeFlag) && !"-1".equals(agreeFlag)) {
                    UiUtils.showConfirmDialog(context, "是否同意？", new UiUtils.ClickCallback() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitAudit(holder.item, "1", "");
                        }
                    }, null);
                }
            } else if (v == holder.btnReject) {
                // Reject has no pending check here, because bindViewHolder hides the reject button
                // once the item is audited.
                UiUtils.showConfirmDialog(context, "是否拒绝？", new UiUtils.ClickCallback() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitAudit(holder.item, "-1", "");
                    }
                }, null);
            }
        }
    };

    /**
     * The workflow id, action type and referenced table and id are read from the row, and the flag
     * is "1" or "-1"; both callers pass an empty remark.
     */
    private void submitAudit(final DataNode node, final String flag, final String remark) {
        currentTask = new HttpTask(context) {
            @Override
            public ApiResult doInBackground2(Void... param) {
                return App.oldBagencyClient.auditWorkflow(this, node.getRawValue("WorkflowID"),
                    node.getRawValue("ActionType"), flag, remark,
                    node.getRawValue("RefTable"), node.getRawValue("RefID"));
            }

            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    UiUtils.showToast(context, result.getMessageText());
                    // Updating FlagAudit on the node itself lets the refresh show "已同意" or "已拒绝"
                    // and hide the reject button.
                    node.putValue("FlagAudit", flag);
                    WorkflowListFragment.this.adapter.notifyDataChanged();
                } else {
                    result.showError(context);
                }
            }
        };
        currentTask.showMessage("正在执行中...");
        currentTask.execute();
    }

    @Override
    protected ApiResult requestPage(HttpTask task, int pageIndex, boolean isFirst) {
        DataNode pageParams = QueryParams.buildPageIndex(pageIndex);
        List<DataNode> list = getPendingItems();
        return App.oldBagencyClient.readWorkflowList(task, getMenuFlag(), pageParams, QueryParams.buildFields(list));
    }

    @Override
    public c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
        // Each view holder gets the shared clickListener, which the holder attaches to both
        // buttons.
        return new WorkflowViewHolder(inflater.inflate(R.layout.bitem_workflow_list, null),
            clickListener);
    }

    @Override
    public void setupRecyclerView() {
        super.setupRecyclerView();
        recyclerView.setBackgroundColor(ColorPalette.BG_GRAY_LIGHT);
    }

    @Override
    public void bindViewHolder(c holder, int position, DataNode rowRecord) {
        WorkflowViewHolder workflowHolder = (WorkflowViewHolder) holder;
        workflowHolder.item = rowRecord;

        // The two listed ActionType values use the second title background; every other type uses
        // the first.
        if ("房源状态调整".equals(rowRecord.getRawValue("ActionType"))
            || "房源状态调整申请".equals(rowRecord.getRawValue("ActionType"))) {
            workflowHolder.tvTitle.setBackgroundResource(TITLE_BACKGROUNDS[1]);
        } else {
            workflowHolder.tvTitle.setBackgroundResource(TITLE_BACKGROUNDS[0]);
        }
        workflowHolder.tvTitle.setText(rowRecord.getRawValue("ActionType"));
        workflowHolder.tvContent.setText(rowRecord.getRawValue("ApplyDesc"));
        workflowHolder.tvTime.setText(rowRecord.getRawValue("ApplyTimeDesc"));
        workflowHolder.tvEmp.setText(rowRecord.getRawValue("ApplyEmpName"));

        String auditResult = rowRecord.getRawValue("FlagAudit");
        if ("1".equals(auditResult)) { // 同意
            workflowHolder.btnAgree.setText("已同意");
            workflowHolder.btnAgree.setTextColor(STATUS_COLORS[0]);
            workflowHolder.btnReject.setVisibility(View.INVISIBLE);
        } else if ("-1".equals(auditResult)) { // 拒绝
            workflowHolder.btnAgree.setText("已拒绝");
            workflowHolder.btnAgree.setTextColor(STATUS_COLORS[1]);
            workflowHolder.btnReject.setVisibility(View.INVISIBLE);
        } else {
            // Pending rows must restore both buttons' text, colour and visibility, because a
            // recycled holder may still show a previous row's audited state.
            workflowHolder.btnAgree.setText("同意");
            workflowHolder.btnAgree.setTextColor(STATUS_COLORS[0]);
            workflowHolder.btnReject.setText("拒绝");
            workflowHolder.btnReject.setTextColor(STATUS_COLORS[1]);
            workflowHolder.btnReject.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getMenuCategory() {
        return "Workflow/GetLayoutOfSearch";
    }

    @Override
    public String getMenuSubtype() {
        return "待办项搜索";
    }

    @Override
    public void onActivityCreated(int requestCode, DataNode args) {
        super.onActivityCreated(requestCode, args);
        if (ifCreateView()) {
            setTitle("待办事项");
            setTitleLeftBtn(R.drawable.b_btn_back);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, DataNode result) {
        // A result code of 1 for request 200 only refreshes the empty-state display; every other
        // result goes to the base class.
        if (resultCode == 1 && requestCode == 200) {
            refreshEmptyState();
        } else {
            super.onActivityResult(requestCode, resultCode, result);
        }
    }

    @Override
    public void onDestroy() {
        removeTask(currentTask);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Loading waits for the enter animation to end and is skipped when a cached response
        // already exists.
        if (!hasCachedResponse()) {
            reload();
        }
    }

    private static class WorkflowViewHolder extends c {
        private ImageView imgHeader; // 头像
        private TextView tvEmp; // 员工姓名
        private TextView tvTime; // 记录时间
        private TextView tvTitle; // 标题
        private TextView tvContent; // 内容

        private TextView btnAgree; // 同意/已同意
        private TextView btnReject; // 拒绝/已拒绝

        private DataNode item;

        public WorkflowViewHolder(View view, View.OnClickListener clickListener) {
            super(view);
            tvEmp = (TextView) view.findViewById(R.id.inner_emp);
            tvTime = (TextView) view.findViewById(R.id.inner_time);
            tvTitle = (TextView) view.findViewById(R.id.inner_title);
            tvContent = (TextView) view.findViewById(R.id.inner_content);
            btnAgree = (TextView) view.findViewById(R.id.inner_btn);
            btnReject = (TextView) view.findViewById(R.id.inner_btn2);
            imgHeader = (ImageView) view.findViewById(R.id.inner_header);
            // Tagging each button with its holder lets the shared listener find both the row's
            // item and which button was pressed.
            btnAgree.setTag(this);
            btnAgree.setOnClickListener(clickListener);
            btnReject.setTag(this);
            btnReject.setOnClickListener(clickListener);
        }
    }

}
