/*
 * Shows a paged, pull-to-refresh list of follow-up records filtered to EstateID App.estateID and
 * FollowEmpID App.empID, with date and follow-up search filters. The inherited search list calls
 * fetchPage with each page index, and the nested adapter binds the results to rows. Each row has a
 * menu icon whose action menu leads to call, SMS, follow, reserve, referral and information
 * screens. A tap on the row itself opens FollowDetailFragment. Both listeners find the record
 * through the ViewHolder stored in the tag of the clicked view.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.SearchFilters;

import java.util.ArrayList;
import java.util.List;

import app.draneren.ActionItem;

public class FollowRecordFragment extends SearchListFragment {
    /**
     * Replaced with an empty adapter each time resetList runs.
     */
    private FollowRecordAdapter adapter;

    private void resetList() {
        setTitle("跟进记录");
        setTitleLeftBtn("返回");
        adapter = new FollowRecordAdapter(this, context, null);
        listView.setAdapter(adapter);
        setPullEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Supplies the follow-up search options that the parent loads for the filter panel.
        dataProvider = new DataProvider() {
            @Override
            public List<DataNode> load(Context context) {
                return SearchFilters.getFollowFilters(context);
            }
        };
        return inflater.inflate(R.layout.home_customer_referral, null);
    }

    @Override
    public void onActivityCreated(int requestCode, Bundle savedInstance) {
        // The date section is set up before the parent's onActivityCreated, with registration date
        // and follow-up date as the two keys.
        initDateSection(new String[][] {
                { "StartDate", "登记日期" }, { "FollowTime", "跟进日期" } });
        super.onActivityCreated(requestCode, savedInstance);

        if(ifCreateView()) {
            resetList();
        }
        // Restoring state is attempted for its effect only; no default search flag is set when it
        // fails.
        if (!restoreSearchState()) {

        }

    }

    // 界面动画完成
    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Searches once the enter animation is over, unless a search item is already present.
        if (!hasSearchItem()) {
            searchFromServer();
        }
    }

    @Override
    protected Result fetchPage(int pageIndex, boolean reload) {
        // The page index and both equality filters are applied after the user's query parameters,
        // so each page holds only this employee's follow-ups in this estate.
        QueryBuilder builder = buildQueryParams();
        // 设置PageIndex
        builder.setPageIndex(pageIndex);
        builder.addEquals("EstateID", App.estateID);
        builder.addEquals("FollowEmpID", App.empID);
        String query_json = builder.toJson();
        return App.sessionManager.getCustomerFollowInfo(query_json, App.buildUserParams());
    }

    @Override
    public void onClick(View view) {
        // The left title button goes back, the extra title button only shows a toast, and every
        // other id is passed to the parent.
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

    private static class FollowRecordAdapter extends SearchListAdapter {
        private FollowRecordFragment fragment;

        public FollowRecordAdapter(FollowRecordFragment fragment, Context context, List<DataNode> list) {
            super(context, list);
            this.fragment = fragment;
        }

        @Override
        public void setItems(List<DataNode> items) {
            // A null list becomes an empty one before it reaches the parent.
            if (items == null) {
                items = new ArrayList<DataNode>();
            }
            super.setItems(items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // The menu icon is made visible and wired once, when a new row is inflated; recycled
            // rows keep it.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.home_customer_follow_list, null);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.inner_title);
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.inner_content);
                viewHolder.menuView = (ImageView) convertView.findViewById(R.id.inner_img_menu);
                convertView.setTag(viewHolder);
                viewHolder.menuView.setTag(viewHolder);
                viewHolder.menuView.setOnClickListener(menuClickListener);
                viewHolder.menuView.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(itemClickListener);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            DataNode record = items.get(position);
            // Refreshed on every bind so the menu and row listeners find the record this recycled
            // row now shows.
            viewHolder.position = position;
            viewHolder.titleView.setText(record.getRawValue("FollowGoal"));
            // Shows the customer name followed by the follow-up time in parentheses, so CustName
            // "B" and FollowTime "T" give "B(T)".
            viewHolder.contentView.setText(record.getRawValue("CustName") + "(" + record.getRawValue("FollowTime")
                    + ")");
            setRowBackground(convertView, position, isSelected(record));

            return convertView;
        }

        /**
         * Builds the action menu for the clicked row's record; the listener below turns the chosen
         * index into a call, an SMS or a navigation to another screen.
         */
        private OnClickListener menuClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                DataNode user = items.get(viewHolder.position);
                setSelected(user);
                ActionItem[] itemsMenu;
                // Low-class customers, as judged by isLowClass, get one more entry. The third
                // arguments run 0 to 6 in the same order the listener's branches test them, and
                // the shorter menu skips 5.
                if (isLowClass(user)) {
                    itemsMenu = new ActionItem[] {
                            ActionItem.createItem(context, 1, 0),
                            ActionItem.createItem(context, 2, 1),
                            ActionItem.createItem(context, 4, 2),
                            ActionItem.createItem(context, 7, 3),
                            ActionItem.createItem(context, 8, 4),
                            ActionItem.createItem(context, 10, 5),
                            ActionItem.createItem(context, 9, 6) };

                } else {
                    itemsMenu = new ActionItem[] {
                            ActionItem.createItem(context, 1, 0),
                            ActionItem.createItem(context, 2, 1),
                            ActionItem.createItem(context, 4, 2),
                            ActionItem.createItem(context, 7, 3),
                            ActionItem.createItem(context, 8, 4),
                            ActionItem.createItem(context, 9, 6) };

                }

                // The current estate is written into the record before any action runs, so every
                // target screen receives it with the record.
                user.putValue("EstateID", App.estateID);
                fragment.showMenuWithAction(view, user, itemsMenu, new ActionItem.IndexListener() {
                    @Override
                    public void onSelected(int i) {
                        if (i == 0) {
                            fragment.realizeCall(user);
                        } else if (i == 1) {
                            fragment.realizeSMS(user);
                        } else if (i == 2) {
                            // The follow, reserve and referral branches each wrap the fragment's
                            // bundle data in a new DataHolder to pass on with the record.
                            DataHolder holder = new DataHolder();
                            holder.setData(fragment.bundle.getData());
                            fragment.toFollowFragment(holder, user);
                        } else if (i == 3) {
                            DataHolder holder = new DataHolder();
                            // The "_CanSearch" entry is written into the fragment's own bundle,
                            // not only into the holder, so it stays there for any later menu
                            // action.
                            fragment.bundle.putData("_CanSearch", new DataNode());
                            holder.setData(fragment.bundle.getData());
                            fragment.toReserveFragment(holder, user);
                        } else if (i == 4) {
                            DataHolder holder = new DataHolder();
                            holder.setData(fragment.bundle.getData());
                            fragment.toReferralFragment(holder, user);
                        } else if (i == 5) {
                            // Index 5 opens the information screen with a null second argument,
                            // while index 6 passes "2".
                            fragment.toInforPerfectFragment(user, null);
                        } else if (i == 6) {
                            fragment.toInforPerfectFragment(user, "2");
                        }
                    }
                });

            }
        };

        private OnClickListener itemClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                DataNode user = items.get(viewHolder.position);
                setSelected(user);
                // Opens the detail screen with the record at this row's current position, the same
                // one that was just selected.
                fragment.toDetailFragment(FollowDetailFragment.class, items.get(viewHolder.position));
            }
        };

        /**
         * Holds a row's child views and the position of the record it currently shows.
         */
        private class ViewHolder {
            int position;
            TextView titleView;
            TextView contentView;
            ImageView menuView;
        }
    }

}
