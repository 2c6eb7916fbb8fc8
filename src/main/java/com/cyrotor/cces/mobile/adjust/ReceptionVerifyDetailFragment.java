/*
 * Shows the detail rows of one commission application, whose node comes from the "_Data" backup
 * entry, with a status header above a paged list. PagedListFragment drives paging through
 * fetchPage, and each page passes through applyPageResult. That method first stores the response's
 * head record under "HeadObj" in the bundle, then refreshes the header from it, and then hands the
 * rows to the base class. The header decides whether the title-right button is shown, and that
 * button sends a department audit for the head record from a background SafeTask.
 * onActivityCreated must fill commData before the first fetchPage, because fetchPage reads CommID
 * from it.
 */
package com.cyrotor.cces.mobile.adjust;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.mobile.PagedListFragment;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.UiUtils;

import java.util.List;

public class ReceptionVerifyDetailFragment extends PagedListFragment {
    private DetailAdapter adapter;

    private LinearLayout parentLayout;
    private View headerView;
    /**
     * Backup "_Data" node of the application being viewed; fetchPage takes its CommID for every
     * page request.
     */
    private DataNode commData;
    private int curType;

    /**
     * Renders each detail row and keeps the owning fragment so a click can write the chosen row
     * into that fragment's bundle.
     */
    private static class DetailAdapter extends RecordAdapter {
        private ReceptionVerifyDetailFragment fragment;
        /**
         * One listener is shared by all rows; it finds the row through the holder's position and
         * only records it under "_SelectItem", without navigating.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder vh = (ViewHolder) v.getTag();
                DataNode dataNode = rows.get(vh.position);
                fragment.bundle.putData("_SelectItem", dataNode);
            }
        };

        private DetailAdapter(ReceptionVerifyDetailFragment fragment, Context context, List<DataNode> data) {
            super(context, data);
            this.fragment = fragment;
        }

        @Override
        public void replaceRows(List<DataNode> data) {
            super.replaceRows(data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A holder, tag and listener are attached only when a row view is first inflated;
            // recycled views reuse them.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contract_reception_verify_detail__item, null);
                vh = new ViewHolder();

                vh.scaleText = (TextView) convertView.findViewById(R.id.inner_reception_scale);
                vh.commissionTitleText = (TextView) convertView.findViewById(R.id.inner_get_commission_title);
                vh.commissionText = (TextView) convertView.findViewById(R.id.inner_get_commission);
                vh.bonusTitleText = (TextView) convertView.findViewById(R.id.inner_get_bonus_title);
                vh.bonusText = (TextView) convertView.findViewById(R.id.inner_get_bonus);
                vh.propertyNameText = (TextView) convertView.findViewById(R.id.inner_property_name);
                vh.timeText = (TextView) convertView.findViewById(R.id.inner_time);

                convertView.setTag(vh);
                convertView.setOnClickListener(clickListener);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // The position is rewritten on every bind because a recycled view may now show another
            // row, and the click listener reads it to pick the row.
            vh.position = position;
            DataNode dataNode = rows.get(position);
            vh.scaleText.setText(dataNode.getRawValue("EditorSettlePercent"));
            vh.commissionTitleText.setText(dataNode.getRawValue("MMoneyTitle"));
            vh.commissionText.setText(dataNode.getRawValue("MMoneyValue"));
            vh.bonusTitleText.setText(dataNode.getRawValue("MJTitle"));
            vh.bonusText.setText(dataNode.getRawValue("MJValue"));
            vh.propertyNameText.setText(dataNode.getRawValue("ContractNo"));
            vh.timeText.setText(dataNode.getRawValue("ContractDate"));

            return convertView;
        }

        class ViewHolder {
            TextView scaleText;
            TextView commissionTitleText, commissionText;
            TextView bonusTitleText, bonusText;
            TextView propertyNameText, timeText;
            private int position;
        }
    }

    /**
     * Sends the department audit for the given node: a page-1 query with the current estate and
     * the node's CommID under the key "Commid". On success it shows the server message, sets cache
     * status "1" and leaves the screen; on failure the result shows its own error.
     */
    private void submitReview(final DataNode dataNode) {
        currentTask = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... params) {
                QueryBuilder builder = new QueryBuilder();
                builder.setPageIndex(1);
                builder.addEquals("EstateID", App.estateID);
                builder.addEquals("Commid", dataNode.getRawValue("CommID"));
                String json = builder.toJson();
                return App.sessionManager.commissionApplyDepartmentAudit(json, App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    UiUtils.showToast(context, result.getMessage());
                    ReceptionVerifyDetailFragment.this.setCanCacheStatus("1");
                    ReceptionVerifyDetailFragment.this.back();
                } else {
                    result.show(context);
                }
            }

            // Task callbacks hand over to the typed methods above.

        };
        // The progress dialog covers the whole background call.
        currentTask.setProgressDialog("正在操作中...");
        currentTask.execute(new XmlBuilder[0]);
    }

    @Override
    public void onActivityCreated(int state, Bundle saved) {
        super.onActivityCreated(state, saved);
        commData = bundle.getBackup().getChild("_Data");
        // A missing or non-numeric "_CurType" becomes 0 rather than throwing.
        curType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
        // Views are built only when the layout was newly created, so a reused view keeps its
        // adapter and header.
        if (ifCreateView()) {
            initViews();
        }
        if (!restoreFromCache()) {
        }
    }

    @Override
    protected Result fetchPage(int pageIndex, boolean initial) {
        QueryBuilder builder = new QueryBuilder();
        builder.setPageIndex(pageIndex);
        builder.addEquals("Commid", commData.getRawValue("CommID"));
        String json = builder.toJson();
        return App.sessionManager.getCommissionApplyListDetailInfo(json, App.buildUserParams());
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Fetches only when nothing was restored from cache, so returning to a cached screen does
        // not refetch.
        if (!hasCachedData()) {
            reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_reception_verify, null);
    }

    /**
     * Builds the title bar, header and list. The review button starts hidden and only
     * refreshHeader can show it, after seeing an unreviewed, unconfirmed head record.
     */
    private void initViews() {
        setTitle("收佣申请记录");
        setTitleLeftBtn("返回");
        setTitleRightBtn("审核");
        showTitleRightBtn(false);

        parentLayout = (LinearLayout) findViewById(R.id.layout_parent);
        // Clears the host layout so that refreshHeader's header is the only child added.
        parentLayout.removeAllViews();

        refreshHeader();
        // The adapter starts empty; rows arrive later through applyPageResult and the base class.
        adapter = new DetailAdapter(this, context, null);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(ColorPalette.GREY_SURFACE_2);
        listView.setDividerHeight(0);
        refreshHeader();
    }

    /**
     * Index 0 is the not-done icon and index 1 the done icon; the list fragment reuses the same
     * pair.
     */
    public static final int[] statusIcons = new int[]{
            R.drawable.ic_status_finance_undo, R.drawable.ic_status_finance_completed,
    };

    /**
     * Builds the header once and refreshes it from "HeadObj" on every call.
     * With no header node it hides the header and the review button.
     */
    private void refreshHeader() {
        if (headerView == null) {
            headerView = getLayoutInflater().inflate(R.layout.contract_reception_verify_detail__header, null);
            headerView.setBackgroundColor(ColorPalette.GREY_SURFACE_2);
            parentLayout.addView(headerView);
        }
        final DataNode headNode = bundle.getItem("HeadObj");
        if (headNode == null) {
            headerView.setVisibility(View.GONE);
            showTitleRightBtn(false);
        } else {
            ((TextView) headerView.findViewById(R.id.get_commission)).setText(headNode.getRawValue("MoneyValue"));
            ((TextView) headerView.findViewById(R.id.get_commission_title)).setText(headNode
                    .getRawValue("MoneyTitle"));

            // Review status is matched as the exact string "1", while finance status below is
            // parsed as a number. So FlagFinConfirm "2" counts as confirmed, and a missing value
            // parses to 0 and counts as not confirmed.
            if ("1".equals(headNode.getRawValue("FlagReview"))) {
                ((ImageView) headerView.findViewById(R.id.status_department_img)).
                        setImageResource(statusIcons[1]);
                ((TextView) headerView.findViewById(R.id.status_department)).
                    setText("部门已审核");
            } else {
                ((ImageView) headerView.findViewById(R.id.status_department_img))
                        .setImageResource(statusIcons[0]);
                ((TextView) headerView.findViewById(R.id.status_department)).setText("部门未审核");
            }
            ((TextView) headerView.findViewById(R.id.apply_count)).setText(headNode
                    .getRawValue("DetailNum"));

            if (NumberUtils.parseIntOrZero(headNode.getRawValue("FlagFinConfirm")) > 0) {
                ((ImageView) headerView.findViewById(R.id.status_confirm_img)).setImageResource(statusIcons[1]);
                ((TextView) headerView.findViewById(R.id.status_confirm)).setText("财务已确认");
            } else {
                ((ImageView) headerView.findViewById(R.id.status_confirm_img)).setImageResource(statusIcons[0]);
                ((TextView) headerView.findViewById(R.id.status_confirm)).setText("财务未确认");
            }
            headerView.setVisibility(View.VISIBLE);
            // Finance confirmation is checked first, then review, so the button shows only when
            // both are still open. For example, FlagReview "1" with FlagFinConfirm "0" hides it.
            if (NumberUtils.parseIntOrZero(headNode.getRawValue("FlagFinConfirm")) > 0) {
                showTitleRightBtn(false);
            } else if ("1".equals(headNode.getRawValue("FlagReview"))) {
                showTitleRightBtn(false);
            } else {
                showTitleRightBtn(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The left title button goes back; the other title button audits the head record currently
        // stored in the bundle.
        switch (v.getId()) {
        case R.id.titlebar_btn_left:
            back();
            break;
        case R.id.titlebar_btn_other:
            submitReview(bundle.getItem("HeadObj"));
            break;
        }
    }

    @Override
    public void applyPageResult(int pageIndex, boolean initial, RecordAdapter adapter, Result result) {
        try {
            // If the response has no HeadObj or its "rows" list is empty, the exception is caught
            // and the earlier "HeadObj" in the bundle stays in place.
            bundle.putData("HeadObj", result.getData().getChild("HeadObj").getChildren("rows").get(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The header is refreshed before the base class applies the page, so the header and the
        // review button follow the newest head record.
        refreshHeader();
        super.applyPageResult(pageIndex, initial, adapter, result);
    }
}
