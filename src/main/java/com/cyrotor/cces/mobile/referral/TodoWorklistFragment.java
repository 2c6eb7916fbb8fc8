/*
 * Shows a paged, pull-to-refresh list from the session manager's getUserWorklistItemsMobile call,
 * with "StartDate" as its one date filter and "Mobile_WFWorklistItemSearch" as the search setup
 * when no earlier search state is restored. Setup follows the handled list: the date filter is
 * registered before the super call, the backup's "_CurType" is set to "3", and the first load
 * waits for the enter animation and is skipped when a search item exists. Each row shows folio,
 * process name, current activity and start date, and a tap sends the item to one of two detail
 * pages chosen by "ProcName".
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.SearchListFragment;

import java.util.ArrayList;
import java.util.List;

public class TodoWorklistFragment extends SearchListFragment {

    private TodoWorklistAdapter adapter;

    private void resetList() {
        setTitle("待办事项");
        setTitleLeftBtn("返回");

        adapter = new TodoWorklistAdapter(this, context, null);
        listView.setAdapter(adapter);

        setPullEnabled(true);
    }

    @Override
    protected Result fetchPage(int page, boolean refresh) {
        QueryBuilder q = buildQueryParams();
        q.setPageIndex(page);
        // Every page request, first or later, carries the Folio condition in "Alllike" mode.
        q.updateCondition("Folio", "Folio", "Alllike");

        String ct = q.toJson();
        return App.sessionManager.getUserWorklistItemsMobile(ct, App.buildUserParams());

    }

    @Override
    public void onActivityCreated(int containerId, Bundle extras) {

        initDateSection(new String[][]{
                new String[]{"StartDate", "待办开始日期"}
        });

        super.onActivityCreated(containerId, extras);

        // A "_CurType" of "3" makes SearchFragment hide its free-text bar.
        bundle.getBackup().putValue("_CurType", "3");

        if (ifCreateView()) {
            resetList();
        }

        if (!restoreSearchState()) {
            setSearchTab("WFWorklist", "Mobile_WFWorklistItemSearch");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;
            // Swallowed so the base handler never sees it.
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
        // Skipped when a search item already exists.
        if (!this.hasSearchItem()) {
            this.searchFromServer();
        }
    }

    // 适配器
    private static class TodoWorklistAdapter extends SearchListAdapter {

        private TodoWorklistFragment owner;

        public TodoWorklistAdapter(TodoWorklistFragment parent, Context context, List<DataNode> items) {
            super(context, items);
            this.owner = parent;
        }

        @Override
        public void setItems(List<DataNode> items) {
            // Null is swapped for an empty list before reaching the base.
            super.setItems(items == null ? new ArrayList<DataNode>() : items);
        }

        private class TodoItemHolder {

            /**
             * Refreshed on every getView, since recycled rows reuse the holder and the click
             * listener maps it back to an item.
             */
            int position;

            TextView titleView;
            TextView text3View;
            TextView text2View;
            TextView timeView;

        }

        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TodoItemHolder holder = (TodoItemHolder) v.getTag();
                DataNode item = items.get(holder.position);

                TodoWorklistAdapter.this.setSelected(item);
                // "0" here, where the handled list writes "1"; the flag travels on the item to the
                // opened page.
                item.putValue("IsAlready", "0");

                // Routes on ProcName, not ApplyType as the handled list does; a missing name reads
                // as "" and goes to DestroyBillPage.
                if (item.getValueOrEmpty("ProcName").indexOf("追佣流程") >= 0) {
                    owner.toFragment(CommissionFormFragment.class, item);
                } else {
                    owner.toFragment(DestroyBillPage.class, item);
                }

            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TodoItemHolder holder;
            if (convertView == null) {
                holder = new TodoItemHolder();
                convertView = inflater.inflate(R.layout.user_worklist__item, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.inner_title);
                holder.text3View = (TextView) convertView.findViewById(R.id.inner_text3);
                holder.text2View = (TextView) convertView.findViewById(R.id.inner_text2);
                holder.timeView = (TextView) convertView.findViewById(R.id.inner_time);

                // Done once per new row; recycled rows keep it visible.
                holder.text3View.setVisibility(View.VISIBLE);

                convertView.setTag(holder);
                convertView.setOnClickListener(itemClickListener);

            } else {
                holder = (TodoItemHolder) convertView.getTag();
            }
            DataNode item = items.get(position);
            holder.position = position;

            holder.titleView.setText(item.getRawValue("Folio"));
            holder.text3View.setText(item.getRawValue("CurrentActivityName"));
            holder.text2View.setText(item.getRawValue("ProcDisplayName"));
            holder.timeView.setText(item.getRawValue("StartDate"));

            setRowBackground(convertView, position, isSelected(item));

            return convertView;
        }
    }

}
