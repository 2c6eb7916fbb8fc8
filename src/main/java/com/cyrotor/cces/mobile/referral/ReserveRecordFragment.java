/*
 * Lists reservations created by the logged-in employee for the current estate. Date sections let
 * the user filter by creation date or reservation date, and extra filters come from SearchFilters.
 * Startup works like the customer list: the title and adapter are set once per inflated view, and
 * the first search runs after the enter animation if none exists. Tapping a row opens
 * ReserveDetailPage. The image button shows a four-action menu when Status is missing, unparsable
 * or 1, and a plain call menu otherwise. Each row combines the reservation type and time and shows
 * a seal icon chosen by Status.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.draneren.ActionItem;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.LookupTables;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.util.SearchFilters;

import java.util.List;

/**
 * 预约记录
 *
 */
public class ReserveRecordFragment extends SearchListFragment {
    private ReserveRecordAdapter adapter;

    @Override
    public void onActivityCreated(int bundleId, Bundle b) {//客户预约 记录

        // Each pair is a field key and its label; they are registered before
        // super.onActivityCreated runs.
        initDateSection(new String[][]{{"CreateDate", "创建日期"}, {"ReserveDate", "预约日期"}});
        super.onActivityCreated(bundleId, b);
        if (ifCreateView()) {
            resetList();
        }
        if (!restoreSearchState()) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        // The provider is set here in onCreateView, and its load returns the reservation filter
        // list from SearchFilters.
        this.dataProvider = new DataProvider() {
            @Override
            public List<DataNode> load(Context context) {
                return SearchFilters.getReserveFilters(context);
            }
        };
        return inflater.inflate(R.layout.home_customer_referral, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        if (!hasSearchItem()) {
            searchFromServer();
        }
    }

    /**
     * No right title button is set here, unlike the customer list.
     */
    private void resetList() {
        setTitle("预约记录");
        setTitleLeftBtn("返回");
        adapter = new ReserveRecordAdapter(this, context, null);
        listView.setAdapter(adapter);
        setPullEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:// 返回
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
    protected Result fetchPage(int pageIndex, boolean reload) {
        // Pages are filtered by the creating employee (CreateEmpid), while the customer list
        // filters by owner.
        QueryBuilder qb = buildQueryParams();
        qb.setPageIndex(pageIndex);
        qb.addEquals("EstateID", App.estateID);// 楼盘项目
        qb.addEquals("CreateEmpid", App.empID);// 员工编号
        String params = qb.toJson();
        return App.sessionManager.getCustomerReserveInfo(params, App.buildUserParams());

    }

    // 预约记录的Adapter
    private static class ReserveRecordAdapter extends SearchListAdapter {
        private ReserveRecordFragment owner;

        public ReserveRecordAdapter(ReserveRecordFragment owner, Context context, List<DataNode> items) {
            super(context, items);
            this.owner = owner;
        }

        private class ReserveRecordHolder {
            int position;
            CheckBox checkBox;
            TextView nameView;
            TextView infoView;
            TextView levelView;
            TextView tagView;
            TextView reserveInfoView;
            ImageView detailButton;
            ImageView avatar;
            TextView tagView2;
            TextView tagView3;
            ImageView sealImage;
        }

        /**
         * Type and time are joined with "、" and either part is left out when null or empty.
         * Example: type A with time T gives "A、T", type A alone gives "A", and neither gives "".
         */
        private String buildReserveText(DataNode node) {//组装预约类型和时间
            StringBuilder sb = new StringBuilder();

            String reserveType = node.getRawValue("ReserveFlagName");
            if (reserveType != null && reserveType.length() > 0) sb.append(reserveType);

            String reserveTime = node.getRawValue("ReserveDate");
            if (reserveTime != null && reserveTime.length() > 0) {
                if (sb.length() > 0) sb.append("、");
                sb.append(reserveTime);
            }

            return sb.toString();
        }

        private View.OnClickListener selectListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReserveRecordHolder holder = (ReserveRecordHolder) view.getTag();

                // The hidden checkbox's flag for this position is toggled and shown before the
                // details open.
                checkedFlags[holder.position] = !checkedFlags[holder.position];
                holder.checkBox.setChecked(checkedFlags[holder.position]);

                DataNode customer = items.get(holder.position);
                setSelected(customer);

                // A missing or unparsable Status becomes -1. Example: "1" or "" opens details with
                // the extra "3", while "2" opens them without it.
                int status = NumberUtils.parseIntOrDefault(customer.getRawValue("Status"), -1);
                if (status < 0 || status == 1) {
                    owner.toDetailFragment(ReserveDetailPage.class, customer, "3");
                } else {
                    owner.toDetailFragment(ReserveDetailPage.class, customer);
                }
            }
        };

        private View.OnClickListener actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReserveRecordHolder holder = (ReserveRecordHolder) view.getTag();
                final DataNode customer = items.get(holder.position);
                setSelected(customer);

                int status = NumberUtils.parseIntOrDefault(customer.getRawValue("Status"), -1);
                if (status < 0 || status == 1) {
                    // Four entries whose menu positions 0 to 3 map to call, SMS, and
                    // ReserveCompleteFragment with "1" or with "2".
                    ActionItem[] actions = new ActionItem[4];

                    actions[0] = actions[0].createItem(context, 1, 0);//电话
                    actions[1] = actions[1].createItem(context, 2, 1);//短信
                    actions[2] = actions[2].createItem(context, 16, 2);
                    actions[3] = actions[3].createItem(context, 17, 3);

                    owner.showMenuWithAction(view, customer, actions, new ActionItem.IndexListener() {
                        @Override
                        public void onSelected(int position) {
                            if (position == 0) {//打电话
                                owner.realizeCall(customer);
                            } else if (position == 1) {//发短信
                                owner.realizeSMS(customer);
                            } else if (position == 2) {
                                owner.toFragment(ReserveCompleteFragment.class,customer,"1");
                            } else if (position == 3) {
                                owner.toFragment(ReserveCompleteFragment.class,customer,"2");
                            }
                        }
                    });
                } else {
                    // For any other status the call menu gets no extra actions and no listener.
                    owner.showCallMenu(view, customer, null, null);
                }
            }
        };


        @Override
        public void setItems(List<DataNode> items) {
            super.setItems(items);
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            ReserveRecordHolder holder;
            // Listeners are attached only when a row is first inflated; recycled rows reuse the
            // holder from their tag.
            if (rowView == null) {
                holder = new ReserveRecordHolder();
                rowView = inflater.inflate(R.layout.main_customer_private__item_4, null);

                holder.checkBox = (CheckBox) rowView.findViewById(R.id.inner_check);
                holder.nameView = (TextView) rowView.findViewById(R.id.inner_title);
                holder.infoView = (TextView) rowView.findViewById(R.id.inner_text);
                holder.levelView = (TextView) rowView.findViewById(R.id.inner_text_2);
                holder.tagView = (TextView) rowView.findViewById(R.id.inner_text_3);
                holder.reserveInfoView = (TextView) rowView.findViewById(R.id.inner_text_4);
                holder.detailButton = (ImageView) rowView.findViewById(R.id.inner_img_2);
                holder.tagView2 = (TextView) rowView.findViewById(R.id.inner_text_7);
                holder.tagView3 = (TextView) rowView.findViewById(R.id.inner_text_8);
                holder.avatar = (ImageView) rowView.findViewById(R.id.inner_img);
                holder.sealImage = (ImageView) rowView.findViewById(R.id.inner_img_seal);

                rowView.setTag(holder);
                holder.checkBox.setTag(holder);
                holder.detailButton.setTag(holder);

                holder.detailButton.setOnClickListener(actionListener);

                holder.checkBox.setVisibility(View.GONE);
                rowView.setOnClickListener(selectListener);
                holder.checkBox.setOnClickListener(selectListener);
            } else {
                holder = (ReserveRecordHolder) rowView.getTag();
            }
            DataNode item = items.get(position);
            // Reset on every bind so the shared listeners read the item this recycled row now
            // shows.
            holder.position = position;

            holder.nameView.setText(item.getRawValue("CustName"));
            holder.infoView.setText(getPhone(item));
            holder.levelView.setText(item.getRawValue("CustomerLevelName"));

            bindBuyInfo(holder.tagView, holder.tagView2, holder.tagView3, item);

            holder.reserveInfoView.setText(buildReserveText(item));
            // The seal icon is looked up from Status on every bind, so recycled rows never keep an
            // old icon.
            holder.sealImage.setImageResource(LookupTables.getFollowUpSealIcon(item.getRawValue("Status")));

            setRowBackground(rowView, position, isSelected(item));
            return rowView;
        }
    }
}
