/*
 * Shows a paged, pull-to-refresh list of follow-up records for EstateID App.estateID, with a date
 * section and a set of search filters. The search options come from a DataProvider installed in
 * onCreateView, and the date section is configured before the parent's onActivityCreated runs. The
 * inherited search list calls fetchPage for each page, and the nested adapter binds each record to
 * a row. Tapping a row opens FollowDetailFragment for that record.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.SearchFilters;

import java.util.ArrayList;
import java.util.List;

/**
 * 跟进明细列表
 */
public class FollowDetailFragment2 extends SearchListFragment {
    /**
     * Created anew each time resetList runs, starting with no rows until a search fills it.
     */
    private FollowDetailAdapter adapter;

    private void resetList() {
        setTitle("跟进明细");
        setTitleLeftBtn("返回");
        adapter = new FollowDetailAdapter(this, context, null);
        listView.setAdapter(adapter);
        setPullEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Set before the layout is returned so that the parent can load the follow-up search
        // options when it needs them.
        dataProvider = new DataProvider() {
            @Override
            public List<DataNode> load(Context context) {
                // 取跟进明细的搜索选项
                return SearchFilters.getFollowPropertyFilters(context);
            }
        };
        return inflater.inflate(R.layout.home_customer_referral, null);
    }

    @Override
    public void onActivityCreated(int requestCode, Bundle savedInstance) {
        // Each pair is a field key and its label; initDateSection is called before
        // super.onActivityCreated so the section exists when the parent sets up the screen.
        initDateSection(new String[][] {
                { "StartDate", "登记日期" }, { "FollowTime", "跟进日期" } });
        super.onActivityCreated(requestCode, savedInstance);
        if(ifCreateView()) {
            resetList();
        }
        // restoreSearchState is called for its effect; when nothing is restored, no default search
        // flag is set here.
        if (!restoreSearchState()) {

        }

    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // The first server search runs only after the enter animation, and only when no search
        // item is already present.
        if (!hasSearchItem()) {
            searchFromServer();
        }
    }

    @Override
    protected Result fetchPage(int pageIndex, boolean reload) {
        // Unlike the other lists here, only the estate filter is added, so records are not limited
        // to the current employee.
        QueryBuilder builder = buildQueryParams();
        builder.setPageIndex(pageIndex);
        builder.addEquals("EstateID", App.estateID);
        String query_json = builder.toJson();
        return App.sessionManager.getCustomerFollowInfo(query_json, App.buildUserParams());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.titlebar_btn_left: {
            back();
            break;
        }
        case R.id.titlebar_btn_other: {
            DialogUtils.showToast(context, "未完，待续~~");
            break;
        }
        default: {
            super.onClick(view);
            break;
        }
        }
    }

    /**
     * Static nested class that reaches its fragment only through the explicit field.
     */
    private static class FollowDetailAdapter extends SearchListAdapter {
        private FollowDetailFragment2 fragment;
        /**
         * Completed date of the first record's FollowTime, updated whenever a non-empty list is
         * set.
         */
        private String groupDate;

        public FollowDetailAdapter(FollowDetailFragment2 fragment, Context context, List<DataNode> list) {
            super(context, list);
            this.fragment = fragment;
            // Reads the inherited items list, which the super constructor has already set up.
            if (items.size() > 0) {
                DataNode node = items.get(0);
                groupDate = DateUtils.completeDate(node.getRawValue("FollowTime"));
            }
        }

        @Override
        public void setItems(List<DataNode> items) {
            // A null list is turned into an empty one, so the size check and the parent always get
            // a real list.
            if (items == null) {
                items = new ArrayList<DataNode>();
            }
            if (items.size() > 0) {
                DataNode node = items.get(0);
                groupDate = DateUtils.completeDate(node.getRawValue("FollowTime"));
            }
            super.setItems(items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // The holder and row click listener are wired only when a new row is inflated; a
            // recycled row reuses them.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.main_customer_particular__item, null);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.inner_title);
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.inner_text);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.inner_text_2);
                convertView.setTag(viewHolder);
                convertView.setOnClickListener(itemClickListener);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            DataNode record = items.get(position);

            // Refreshed on every bind so the click listener acts on the record this recycled row
            // now shows.
            viewHolder.position = position;
            viewHolder.titleView.setText(record.getRawValue("FollowGoal"));
            viewHolder.contentView.setText(buildContent(record));
            viewHolder.dateView.setText(record.getRawValue("FollowTime"));

            setRowBackground(convertView, position, isSelected(record));

            return convertView;
        }

        /**
         * Joins the employee name, a fixed label and the customer name; with OwnedEmpName "A" and
         * CustName "B" the result is "A跟进客户：B".
         */
        private String buildContent(DataNode record) {
            StringBuilder sb = new StringBuilder();
            sb.append(record.getRawValue("OwnedEmpName")).append("跟进客户：").append(record.getRawValue("CustName"));
            return sb.toString();
        }

        private OnClickListener itemClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                DataNode user = items.get(viewHolder.position);
                setSelected(user);
                // The "2" argument is passed on with the record; this list itself gives it no
                // meaning.
                fragment.toDetailFragment(FollowDetailFragment.class, user, "2");
            }
        };

        private class ViewHolder {
            int position;
            TextView titleView;
            TextView contentView;
            TextView dateView;
        }
    }

}
