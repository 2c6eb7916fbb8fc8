/*
 * Shows a paged, pull-to-refresh search list of customer records filtered to EstateID App.estateID
 * and OwnedEmpID App.empID, and sends taps on a row to other screens. The inherited search list
 * calls fetchPage with a page index, and the nested adapter binds each returned DataNode to a
 * recycled row. Each row and its clickable children carry a shared ViewHolder as their tag. The
 * three listeners read the row's current position from it to find the record, mark it selected and
 * pass it to a navigation method of the fragment.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.util.DialogUtils;

import java.util.List;

import app.draneren.ActionItem;

/**
 * descr:客户完善
 */
public class CustomerPerfectFragment extends SearchListFragment {
    /**
     * Replaced by a fresh, empty adapter each time resetList runs, so rows from an earlier view
     * are not kept.
     */
    private CustomerPerfectAdapter adapter;

    /**
     * Sets up the title bar and list for a newly created view; the adapter starts with a null list
     * and gets its rows later from search results.
     */
    private void resetList() {

        setTitle("请选择客户完善");
        setTitleLeftBtn("返回");
        adapter = new CustomerPerfectAdapter(this, context, null);
        listView.setAdapter(adapter);
        setPullEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_customer_referral, null);
    }

    @Override
    public void onActivityCreated(int requestCode, Bundle savedInstance) {

        super.onActivityCreated(requestCode, savedInstance);

        // The list is rebuilt only when ifCreateView() reports a new view, so a reused view keeps
        // its adapter and rows.
        if(ifCreateView()){
            resetList();
        }
        // When no earlier search state can be restored, the search flag is set to
        // "CustomerInforPerfect" so this screen's searches start from that key.
        if (!restoreSearchState()) {
            setSearchFlag("CustomerInforPerfect");
        }

    }

    // 界面动画完成
    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // The first search waits until the enter animation is over, and it is skipped when a
        // search item is already present, for example one restored above.
        if (!hasSearchItem()) {
            searchFromServer();
        }
    }

    @Override
    protected Result fetchPage(int pageIndex, boolean reload) {
        // The inherited query parameters come first, then the page index and the two equality
        // filters, so every page is limited to this estate and this owner whatever the user
        // searched.
        QueryBuilder builder = buildQueryParams();
        // 设置PageIndex
        builder.setPageIndex(pageIndex);
        builder.addEquals("EstateID", App.estateID);
        builder.addEquals("OwnedEmpID", App.empID);
        String query_json = builder.toJson();
        return App.sessionManager.getMyCustomerInfo(query_json, App.buildUserParams());
    }

    @Override
    public void onClick(View view) {

        // Only the left title button and the extra title button are handled here; every other id
        // goes to the parent's handler.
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
     * Static nested class, so it reaches its fragment only through the explicit field and not
     * through a hidden outer reference.
     */
    private static class CustomerPerfectAdapter extends SearchListAdapter {
        private CustomerPerfectFragment fragment;

        public CustomerPerfectAdapter(CustomerPerfectFragment fragment, Context context,
                List<DataNode> list) {
            super(context, list);
            this.fragment = fragment;
        }

        @Override
        public void setItems(List<DataNode> items) {
            super.setItems(items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated only when there is no view to recycle; the holder, tags and
            // listeners are wired once here and are reused afterwards.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.main_customer_private__item_2_new, null);
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.inner_check);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.inner_title);
                viewHolder.textView = (TextView) convertView.findViewById(R.id.inner_text);
                viewHolder.levelView = (TextView) convertView.findViewById(R.id.inner_text_2);
                viewHolder.infoView = (TextView) convertView.findViewById(R.id.inner_text_3);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.inner_text_4);
                viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.inner_img_2);
                viewHolder.detailView = (TextView) convertView.findViewById(R.id.inner_text_7);
                viewHolder.tagView = (TextView) convertView.findViewById(R.id.inner_text_8);
                viewHolder.sealView = (ImageView) convertView.findViewById(R.id.inner_img_seal);
                convertView.setTag(viewHolder);
                // The same holder is set as the tag of the checkbox, avatar and title, so
                // whichever view is clicked, v.getTag() gives the row's holder.
                viewHolder.checkBox.setTag(viewHolder);
                viewHolder.avatarView.setTag(viewHolder);
                viewHolder.avatarView.setOnClickListener(sealClickListener);
                // The checkbox stays hidden, but it still shares the row's click listener and
                // receives the checked state set in checkClickListener.
                viewHolder.checkBox.setVisibility(View.GONE);
                convertView.setOnClickListener(itemClickListener);
                viewHolder.checkBox.setOnClickListener(itemClickListener);
                viewHolder.titleView.setTag(viewHolder);
                viewHolder.titleView.setOnClickListener(checkClickListener);
            } else {
                // A recycled row already has its holder, so only its contents and position need to
                // change below.
                viewHolder = (ViewHolder) convertView.getTag();
            }
            DataNode record = items.get(position);
            // The position must be refreshed on every bind because a recycled row may have shown a
            // different record; the listeners rely on it.
            viewHolder.position = position;
            viewHolder.titleView.setText(record.getRawValue("CustName"));
            viewHolder.textView.setText(getPhone(record));
            viewHolder.levelView.setText(record.getRawValue("CustomerLevelName"));
            bindBuyInfo(viewHolder.infoView, viewHolder.detailView, viewHolder.tagView, record);
            viewHolder.timeView.setText(record.getRawValue("LastFollowTime"));

            // The seal appears only when both the VIP menu option is on and the record's FlagVIP
            // is checked; in every other case it is hidden, so a recycled row never keeps a stale
            // seal.
            if (MenuOptions.isVipPowerEnabled()) {
                if (record.isChecked("FlagVIP")) {
                    viewHolder.sealView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.sealView.setVisibility(View.GONE);
                }
            } else {
                viewHolder.sealView.setVisibility(View.GONE);
            }

            // The background reflects whether this record is the selected one, which the click
            // listeners change through setSelected.
            setRowBackground(convertView, position, isSelected(record));

            return convertView;
        }

        /**
         * Attached to the title text: it toggles the row's checked flag, then opens the detail
         * screen with a permissions child node attached to the record.
         */
        private OnClickListener checkClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder viewHolder = (ViewHolder) v.getTag();
                // 修改选择状态
                checkedFlags[viewHolder.position] = !checkedFlags[viewHolder.position];
                viewHolder.checkBox.setChecked(checkedFlags[viewHolder.position]);

                DataNode user = items.get(viewHolder.position);
                setSelected(user);

                // Every flag in this node is set to "1"; the detail screen receives it as the
                // "_Permissions" child of the record.
                DataNode _permissions = new DataNode();
                _permissions.putValue("p_dianhua", "1");
                _permissions.putValue("p_duanxin", "1");
                _permissions.putValue("p_genjin", "1");
                _permissions.putValue("p_yuyue", "1");
                _permissions.putValue("p_zhaunjie", "1");
                // Only low-class customers, as judged by isLowClass, get the extra p_zhuanlaifang
                // flag.
                if (isLowClass(user)) {
                    _permissions.putValue("p_zhuanlaifang", "1");
                }
                _permissions.putValue("p_wanshan", "1");

                // The node is added to the list's own record, so that record keeps the permissions
                // after the detail screen opens.
                user.putChild("_Permissions", _permissions);

                fragment.toDetailFragment(user);
            }
        };

        /**
         * Attached to the avatar image: it shows a menu with a single action and reacts only when
         * that action, index 0, is chosen.
         */
        private OnClickListener sealClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                final DataNode user = items.get(viewHolder.position);
                setSelected(user);

                ActionItem[] actionItems = new ActionItem[] { ActionItem.createItem(context, 9, 0) };
                fragment.showCallMenu(view, user, actionItems, new ActionItem.IndexListener() {
                    @Override
                    public void onSelected(int i) {
                        if (i == 0) {
                            fragment.toInforPerfectFragment(user, "2");
                        }
                    }
                });
            }
        };

        /**
         * Shared by the whole row and the hidden checkbox: it selects the record and opens the
         * information screen with the same "2" argument that the avatar menu uses.
         */
        private OnClickListener itemClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                DataNode user = items.get(viewHolder.position);
                setSelected(user);
                fragment.toInforPerfectFragment(user, "2");
            }
        };

        /**
         * Holds a row's child views and the position of the record it currently shows.
         */
        private class ViewHolder {
            int position;
            CheckBox checkBox;
            TextView titleView;
            TextView textView;
            TextView levelView;
            TextView infoView;
            TextView timeView;
            ImageView avatarView;
            TextView detailView;
            TextView tagView;
            ImageView sealView;
        }
    }

}
