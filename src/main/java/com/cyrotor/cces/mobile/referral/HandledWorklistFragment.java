/*
 * Shows a paged, pull-to-refresh list of workflow items returned by the session manager's
 * getWfWorkListAlreadyMobile call, with the query assembled by the base search list.
 * onActivityCreated registers an "ApplyDate" date filter ahead of the super call, tags the backup
 * with "_CurType" "3", builds the list and sets the search tab unless an earlier search state is
 * restored. The first load runs when the enter animation ends, and only if there is no search item
 * yet. Tapping a row opens one of two detail pages chosen by "ApplyType"; the row's icon opens the
 * approval record.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.SearchListFragment;

import java.util.ArrayList;
import java.util.List;

public class HandledWorklistFragment extends SearchListFragment {

    private HandledWorklistAdapter adapter;

    private void resetList() {
        setTitle("经办事项");
        setTitleLeftBtn("返回");

        adapter = new HandledWorklistAdapter(this, context, null);
        listView.setAdapter(adapter);

        setPullEnabled(true);
    }

    @Override
    protected Result fetchPage(int page, boolean refresh) {
        QueryBuilder q = buildQueryParams();
        q.setPageIndex(page);
        // Set on every page request, so each page goes out with the Folio condition in "Alllike"
        // mode.
        q.updateCondition("Folio", "Folio", "Alllike");

        String ct = q.toJson();
        return App.sessionManager.getWfWorkListAlreadyMobile(ct, App.buildUserParams());

    }

    @Override
    public void onActivityCreated(int containerId, Bundle extras) {

        initDateSection(new String[][]{
                new String[]{"ApplyDate", "流程发起日期"}
        });

        super.onActivityCreated(containerId, extras);

        // SearchFragment reads a "_CurType" of "3" from its backup and hides its free-text bar, so
        // filtering here goes through form rows only.
        bundle.getBackup().putValue("_CurType", "3");

        if (ifCreateView()) {
            resetList();
        }

        // The search tab is only set when no earlier search state was restored.
        if (!restoreSearchState()) {
            setSearchTab("WFWorklist", "Mobile_WFWorklistAlreadySearch");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;
            // Consumed here so it never reaches the base handler.
            case R.id.titlebar_btn_other:
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_customer_public, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // With a search item present, no automatic load is made here.
        if (!this.hasSearchItem()) {
            this.searchFromServer();
        }
    }

    // 适配器
    private static class HandledWorklistAdapter extends SearchListAdapter {

        private HandledWorklistFragment owner;

        public HandledWorklistAdapter(HandledWorklistFragment parent, Context context, List<DataNode> items) {
            super(context, items);
            this.owner = parent;
        }

        @Override
        public void setItems(List<DataNode> items) {
            // Null becomes an empty list, so the base never receives null from this method.
            super.setItems(items == null ? new ArrayList<DataNode>() : items);
        }

        private class HandledItemHolder {

            /**
             * Rewritten on every getView, because the holder travels with a recycled row and the
             * click listeners read it to find the item.
             */
            int position;

            TextView titleView;
            TextView text2View;
            TextView text3View;
            TextView text4View;
            TextView timeView;
            ImageView imageView;

        }

        private View.OnClickListener approvalRecordListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HandledItemHolder holder = (HandledItemHolder) v.getTag();

                // The holder comes from the icon's own tag, set when the row view was created.
                DataNode item = items.get(holder.position);

                HandledWorklistAdapter.this.setSelected(item);
                owner.toFragment(ApprovalRecordPage.class, item);
            }
        };

        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandledItemHolder holder = (HandledItemHolder) v.getTag();
                DataNode item = items.get(holder.position);

                HandledWorklistAdapter.this.setSelected(item);
                // Stored on the item handed to the next page; the to-do list writes "0" instead.
                item.putValue("IsAlready", "1");

                // Any ApplyType containing that text goes to CommissionFormFragment; every other
                // value, including a missing one read as "", goes to DestroyBillPage.
                if (item.getValueOrEmpty("ApplyType").indexOf("追佣流程") >= 0) {
                    owner.toFragment(CommissionFormFragment.class, item);
                } else {
                    owner.toFragment(DestroyBillPage.class, item);
                }
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            HandledItemHolder holder;

            // Views, tags and listeners are set up only for a new row; a recycled row keeps them
            // and only gets new data below.
            if (convertView == null) {

                holder = new HandledItemHolder();

                convertView = inflater.inflate(R.layout.user_worklist__item_2, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.inner_title);
                holder.text2View = (TextView) convertView.findViewById(R.id.inner_text2);
                holder.text3View = (TextView) convertView.findViewById(R.id.inner_text3);
                holder.text4View = (TextView) convertView.findViewById(R.id.inner_text4);
                holder.timeView = (TextView) convertView.findViewById(R.id.inner_time);
                holder.imageView = (ImageView) convertView.findViewById(R.id.inner_img_2);

                convertView.setTag(holder);
                // The row and its icon carry the same holder, so either listener can resolve the
                // position.
                holder.imageView.setTag(holder);
                holder.imageView.setImageResource(R.drawable.ic_option_shenpijilu);
                holder.imageView.setOnClickListener(this.approvalRecordListener);
                holder.imageView.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(itemClickListener);

            } else {
                holder = (HandledItemHolder) convertView.getTag();
            }

            DataNode item = items.get(position);
            holder.position = position;

            holder.titleView.setText(item.getRawValue("Folio"));
            holder.text2View.setText(item.getRawValue("ProcDisplayName")); // 流程名
            holder.text3View.setText(item.getRawValue("CurState"));

            String step = item.getValueOrEmpty("CurWorkFlowStep");

            // 显示当前流程节点及审批人

            if (!item.isEmpty("CurAuditor")) {

                // e.g. step "Step A" with auditor "B" shows "Step A(B)"; with no auditor it stays
                // "Step A".
                step += "(" + item.getValueOrEmpty("CurAuditor") + ")";

            }

            holder.text4View.setText(step);
            holder.timeView.setText(item.getRawValue("ApplyDate"));

            // Highlights the row when isSelected reports its item; both click listeners call
            // setSelected before navigating.
            setRowBackground(convertView, position, isSelected(item));

            return convertView;
        }
    }

}
