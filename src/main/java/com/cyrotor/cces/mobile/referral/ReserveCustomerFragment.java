/*
 * Lists the logged-in employee's own customers for the current estate and lets the user pick one
 * to book a reservation for. onActivityCreated builds the title bar and adapter once per inflated
 * view and then either restores a saved search or sets the "CustomerReserve" search flag. The
 * first server search waits until the enter animation ends. fetchPage adds estate and owner
 * filters to the base query for each page. Tapping a row, or choosing the only menu entry, copies
 * the fragment's bundle data into a DataHolder and opens the reservation screen; tapping a name
 * opens customer details with a fixed permission set.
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
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.mobile.SearchListFragment;

import java.util.List;

/**
 * 选择客户预约
 *
 */
public class ReserveCustomerFragment extends SearchListFragment {
    /**
     * Created only in resetList, so it exists only once the view has been inflated at least once.
     */
    private CustomerReserveAdapter adapter;

    @Override
    public void onActivityCreated(int bundleId, Bundle b) {
        super.onActivityCreated(bundleId, b);
        // The title bar and adapter are set up only when the view was newly created, so a fragment
        // that comes back keeps its existing list.
        if (ifCreateView()) {
            resetList();
        }

        // A search restored from saved state is left as it is; only a fresh search gets the
        // CustomerReserve flag.
        if (!restoreSearchState()) {
            setSearchFlag("CustomerReserve");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_customer_referral, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // The first page is requested only when hasSearchItem reports nothing, so restored search
        // results are not fetched again.
        if (!hasSearchItem()) {
            searchFromServer();
        }
    }

    private void resetList() {
        setTitle("请选择客户预约");
        setTitleLeftBtn("返回");
        setTitleRightBtn("预约记录");
        // The adapter starts with null items; rows are supplied through fetchPage.
        adapter = new CustomerReserveAdapter(this, context, null);

        listView.setAdapter(adapter);
        setPullEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:// 返回
                back();
                break;
            // The right title button, labelled 预约记录 in resetList, opens the reservation record
            // list.
            case R.id.titlebar_btn_other:// 预约记录
                to(ReserveRecordFragment.class, null);
                break;
            // Any other id goes to the base class, which handles views this fragment does not know
            // about.
            default:
                super.onClick(v);
                break;
        }
    }

    // 客户列表的Adapter
    private static class CustomerReserveAdapter extends SearchListAdapter {
        /**
         * The adapter class is static, so it keeps its fragment here to reach its bundle and
         * navigation methods.
         */
        private ReserveCustomerFragment owner;

        public CustomerReserveAdapter(ReserveCustomerFragment owner, Context context, List<DataNode> items) {
            super(context, items);
            this.owner = owner;
        }

        /**
         * One holder per inflated row; position is rewritten on every bind, so listeners always
         * resolve the item the recycled row currently shows.
         */
        private class CustomerItemHolder {
            int position;
            CheckBox checkBox;
            TextView nameView;
            TextView infoView;
            TextView levelView;
            TextView tagView;
            TextView followTimeView;
            ImageView detailButton;
            ImageView vipSeal;
            ImageView avatar;
            TextView tagView2;
            TextView tagView3;
        }

        private View.OnClickListener reserveListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the row's holder, set in getView on both the row and the checkbox.
                CustomerItemHolder holder = (CustomerItemHolder) view.getTag();
                final DataNode customer = items.get(holder.position);
                setSelected(customer);

                ObjectCache.DataHolder dataholder = new ObjectCache.DataHolder();
                // An empty "_CanSearch" node is put into the owner's bundle data before that data
                // is copied into the holder; the menu path below repeats the same two steps in the
                // same order.
                owner.bundle.putData("_CanSearch", new DataNode());
                dataholder.setData(owner.bundle.getData());
                owner.toReserveFragment(dataholder, customer);
            }
        };

        private View.OnClickListener detailListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomerItemHolder holder = (CustomerItemHolder) view.getTag();
                DataNode customer = items.get(holder.position);
                setSelected(customer);
                // All flags are "1"; p_zhuanlaifang is added only when isLowClass accepts the
                // customer, so that single permission depends on the customer.
                DataNode _Permissions = new DataNode();
                _Permissions.putValue("p_dianhua", "1");
                _Permissions.putValue("p_duanxin", "1");
                _Permissions.putValue("p_genjin", "1");
                _Permissions.putValue("p_yuyue", "1");
                _Permissions.putValue("p_zhaunjie", "1");
                if (isLowClass(customer)) {
                    _Permissions.putValue("p_zhuanlaifang", "1");
                }
                _Permissions.putValue("p_wanshan", "1");
                // putChild changes the list's own DataNode, so the permissions stay attached to
                // that row's item after returning.
                customer.putChild("_Permissions", _Permissions);
                owner.toDetailFragment(customer);
            }
        };

        private View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomerItemHolder holder = (CustomerItemHolder) view.getTag();
                final DataNode customer = items.get(holder.position);
                setSelected(customer);

                // A single-entry menu, so index 0 in the callback is the only entry.
                final ActionItem[] actions = new ActionItem[1];
                actions[0] = actions[0].createItem(context, 7, 0);

                owner.showCallMenu(view, customer, actions, new ActionItem.IndexListener() {
                    @Override
                    public void onSelected(int position) {
                        // Position 0 does the same thing as a row tap: it marks "_CanSearch",
                        // copies the bundle data and opens the reservation screen.
                        if (position == 0) {
                            ObjectCache.DataHolder dataholder = new ObjectCache.DataHolder();
                            owner.bundle.putData("_CanSearch", new DataNode());
                            dataholder.setData(owner.bundle.getData());
                            owner.toReserveFragment(dataholder, customer);
                        }
                    }
                });
            }
        };

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            CustomerItemHolder holder;
            // A new row is inflated and its listeners are attached once; a recycled row reuses the
            // holder stored in its tag.
            if (rowView == null) {
                holder = new CustomerItemHolder();
                rowView = inflater.inflate(R.layout.main_customer_private__item_2_new, null);

                holder.checkBox = (CheckBox) rowView.findViewById(R.id.inner_check);
                holder.nameView = (TextView) rowView.findViewById(R.id.inner_title);
                holder.infoView = (TextView) rowView.findViewById(R.id.inner_text);
                holder.levelView = (TextView) rowView.findViewById(R.id.inner_text_2);
                holder.tagView = (TextView) rowView.findViewById(R.id.inner_text_3);
                holder.followTimeView = (TextView) rowView.findViewById(R.id.inner_text_4);
                holder.detailButton = (ImageView) rowView.findViewById(R.id.inner_img_2);
                holder.tagView2 = (TextView) rowView.findViewById(R.id.inner_text_7);
                holder.tagView3 = (TextView) rowView.findViewById(R.id.inner_text_8);
                holder.avatar = (ImageView) rowView.findViewById(R.id.inner_img);
                holder.vipSeal = (ImageView) rowView.findViewById(R.id.inner_img_seal);

                rowView.setTag(holder);
                holder.checkBox.setTag(holder);
                holder.detailButton.setTag(holder);
                // The image button opens the action menu, not the details; details open from the
                // name view.
                holder.detailButton.setOnClickListener(menuListener);
                // The checkbox is hidden but still wired to the reservation listener.
                holder.checkBox.setVisibility(View.GONE);
                rowView.setOnClickListener(reserveListener);
                holder.checkBox.setOnClickListener(reserveListener);

                holder.nameView.setTag(holder);
                holder.nameView.setOnClickListener(detailListener);
            } else {
                holder = (CustomerItemHolder) rowView.getTag();
            }
            DataNode item = items.get(position);
            // Reset on every bind so the shared listeners map this recycled row to its new item.
            holder.position = position;

            holder.nameView.setText(item.getRawValue("CustName"));
            holder.infoView.setText(getPhone(item));
            holder.levelView.setText(item.getRawValue("CustomerLevelName"));

            bindBuyInfo(holder.tagView, holder.tagView2, holder.tagView3, item);
            holder.followTimeView.setText(item.getRawValue("LastFollowTime"));

            // The seal shows only when VIP power is enabled and FlagVIP is checked. Every other
            // case sets GONE explicitly, so a recycled row never keeps a seal from its earlier
            // item.
            if (MenuOptions.isVipPowerEnabled()) {
                if (item.isChecked("FlagVIP")) {
                    holder.vipSeal.setVisibility(View.VISIBLE);
                } else {
                    holder.vipSeal.setVisibility(View.GONE);
                }
            } else {
                holder.vipSeal.setVisibility(View.GONE);
            }

            // The background reflects the selection that the listeners set through setSelected.
            setRowBackground(rowView, position, isSelected(item));

            return rowView;
        }

    }

    @Override
    protected Result fetchPage(int pageIndex, boolean reload) {
        // The query starts from the current search state, then adds the page index and two
        // equality filters before it is serialized to JSON.
        QueryBuilder qb = buildQueryParams();
        qb.setPageIndex(pageIndex);
        qb.addEquals("EstateID", App.estateID);// 楼盘项目
        qb.addEquals("OwnedEmpID", App.empID);// 员工编号
        String params = qb.toJson();
        return App.sessionManager.getMyCustomerInfo(params, App.buildUserParams());
    }

}
