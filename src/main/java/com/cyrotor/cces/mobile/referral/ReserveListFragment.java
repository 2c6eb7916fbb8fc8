/*
 * Paged, searchable list of reservations for the current estate, App.estateID, with date sections
 * on creation and reservation dates and filter choices from SearchFilters.getCreateFilters. On
 * entry with no search items the list loads them from the server. Each row opens ReserveDetailPage
 * for its record and shows a title built from creator, customer and reservation flag, plus the
 * reservation date and a status seal.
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
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.LookupTables;
import com.cyrotor.cces.util.SearchFilters;

import java.util.List;

public class ReserveListFragment extends SearchListFragment {
    private ReserveAdapter reserveAdapter;

    private void resetList() {
        setTitle("预约明细");
        setTitleLeftBtn("返回");

        // The adapter is created only when the view is new, and it starts with no item list.
        reserveAdapter = new ReserveAdapter(this, context, null);
        listView.setAdapter(reserveAdapter);

        setPullEnabled(true);
    }

    @Override
    protected Result fetchPage(int pageIndex, boolean reload) {
        // The search conditions from buildQueryParams are paged and restricted to App.estateID.
        Helpers.QueryBuilder builder = buildQueryParams();
        builder.setPageIndex(pageIndex);
        builder.addEquals("EstateID", App.estateID);

        String query_str = builder.toJson();
        return App.sessionManager.getCustomerReserveInfo(query_str, App.buildUserParams());
    }

    @Override
    public void onActivityCreated(int reqID, Bundle savedState) {
        // Each pair is a date field name and its label, and both are given before
        // super.onActivityCreated runs.
        initDateSection(new String[][] {{"CreateDate", "创建日期"}, {"ReserveDate", "预约日期"}});

        super.onActivityCreated(reqID, savedState);
        if (ifCreateView()) {
            resetList();
        }

        if (!restoreSearchState());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;
            case R.id.titlebar_btn_other:
                DialogUtils.showToast(context, "未完，待续~~");
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedState) {
        // The data provider hands SearchListFragment its filter definitions through
        // SearchFilters.getCreateFilters with the given context.
        dataProvider = new DataProvider() {
            @Override
            public List<DataNode> load(Context context) {
                return SearchFilters.getCreateFilters(context);
            }
        };

        return inflater.inflate(R.layout.home_customer_referral, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();

        // When no search items exist yet, they are fetched from the server on entry.
        if (!hasSearchItem()) {
            searchFromServer();
        }
    }

    private static class ReserveAdapter extends SearchListAdapter {
        private ReserveListFragment parent;

        public ReserveAdapter(ReserveListFragment parent, Context context, List<DataNode> items) {
            super(context, items);
            this.parent = parent;
        }

        private String buildItemTitle(DataNode record) {
            // The title is creator name, fixed text, customer name, a colon and the flag name; a
            // missing value is appended by StringBuilder as the text "null".
            StringBuilder item_title = new StringBuilder();
            item_title.append(record.getRawValue("CreateEmpidName"));
            item_title.append("预约客户").append(record.getRawValue("CustName"));
            item_title.append("：").append(record.getRawValue("ReserveFlagName"));
            return item_title.toString();
        }

        @Override
        public void setItems(List<DataNode> records) {
            super.setItems(records);
        }

        @Override
        public View getView(int position, View itemView, ViewGroup group) {
            ReserveViewHolder holder;
            if (itemView == null) {
                holder = new ReserveViewHolder();

                // Row views are reused: a new view gets a holder, and a recycled one returns it
                // from its tag.
                itemView = inflater.inflate(R.layout.main_customer_particular__item_2, null);
                holder.titleView = itemView.findViewById(R.id.inner_title);
                holder.dateView = itemView.findViewById(R.id.inner_text);
                holder.extraView = itemView.findViewById(R.id.inner_text_2);
                holder.sealView = itemView.findViewById(R.id.inner_img_seal);

                itemView.setTag(holder);
                // Only the row itself listens for taps; its tag holder leads back to the data
                // node.
                itemView.setOnClickListener(itemClickListener);
            } else {
                holder = (ReserveViewHolder)itemView.getTag();
            }

            DataNode data_node = items.get(position);
            // The position is refreshed on every bind, because a recycled view can show another
            // row.
            holder.position = position;

            holder.titleView.setText(buildItemTitle(data_node));
            holder.dateView.setText(data_node.getRawValue("ReserveDate"));
            // The seal image is looked up from the record's Status text.
            holder.sealView.setImageResource(LookupTables.getFollowUpSealIcon(
                    data_node.getRawValue("Status")));

            setRowBackground(itemView, position, isSelected(data_node));
            return itemView;
        }

        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReserveViewHolder holder = (ReserveViewHolder)v.getTag();
                // The node is found through the holder's current position, then marked selected
                // and opened in ReserveDetailPage with "2" passed as the last argument.
                DataNode data_node = items.get(holder.position);

                setSelected(data_node);
                parent.toDetailFragment(ReserveDetailPage.class, data_node, "2");
            }
        };

        private class ReserveViewHolder {
            int position;
            TextView titleView;     // 标题
            TextView dateView;      // 日期
            TextView extraView;
            ImageView sealView;     // 印章
        }
    }
}
