/*
 * Shows a paged, searchable list of referral audit records for the current estate, with two date
 * filters and a saved search state. Each row can show a status icon that opens an action menu. The
 * menu routes the row to the accept, confirm or refuse page, each given the record list under
 * "LItem" together with this page's bundle data. Tapping a row toggles its checked flag, marks it
 * selected and opens a detail page in a mode chosen by the row's Status.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.draneren.ActionItem;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.SearchFilters;

import java.util.ArrayList;
import java.util.List;

public class ReferralConfirmFragment extends SearchListFragment {

    private ReferralListAdapter adapter;
    private SafeTask pendingTask;

    /**
     * Puts the records under the "LItem" backup key, which ReferralAcceptFragment reads in
     * onActivityCreated, and carries this page's bundle data along.
     */
    private void openConfirmPage(List<DataNode> items) {
        ObjectCache.DataHolder h = new ObjectCache.DataHolder();
        h.putBackupList("LItem", items);
        h.setData(bundle.getData());
        to(ReferralConfirmFragment2.class, h);
    }

    /**
     * The single-record overloads wrap the record in a one-element list, so the target pages
     * always receive a list.
     */
    private void openConfirmPage(DataNode entity) {
        List<DataNode> items = new ArrayList<DataNode>();
        items.add(entity);
        openConfirmPage(items);
    }

    private void openRefusePage(List<DataNode> items) {
        ObjectCache.DataHolder h = new ObjectCache.DataHolder();
        h.putBackupList("LItem", items);
        h.setData(bundle.getData());
        to(ReferralRefuseFragment.class, h);
    }

    private void openRefusePage(DataNode entity) {
        List<DataNode> items = new ArrayList<DataNode>();
        items.add(entity);
        openRefusePage(items);
    }
    /**
     * 接受转介到访
     */
    private void openAcceptPage(List<DataNode> items) {
        ObjectCache.DataHolder h = new ObjectCache.DataHolder();
        h.putBackupList("LItem", items);
        h.setData(bundle.getData());
        to(ReferralAcceptFragment.class, h);
    }

    private void openAcceptPage(DataNode entity) {
        List<DataNode> items = new ArrayList<DataNode>();
        items.add(entity);
        openAcceptPage(items);
    }

    private void initViews() {
        setTitle("转介到访确认");
        setTitleLeftBtn("返回");
        // The adapter starts with no items.
        adapter = new ReferralListAdapter(this, context, null);
        listView.setAdapter(adapter);
        setPullEnabled(true);
    }

    @Override
    protected Result fetchPage(int page, boolean reload) {
        Helpers.QueryBuilder builder = buildQueryParams();
        builder.setPageIndex(page);
        builder.addEquals("AcceptEstateID", App.estateID);
        String query = builder.toJson();
        return App.sessionManager.queryReferralAuditingInfo(query, App.buildUserParams());
    }

    @Override
    public void onActivityCreated(int uniqueId, Bundle savedInstanceState) {
        // Registers two date filters as field key and label pairs before the base setup runs.
        initDateSection(new String[][]{
                { "RecordDate", "确认日期" },
                { "CheckDate", "来访确认日期" },
        });
        super.onActivityCreated(uniqueId, savedInstanceState);
        if (ifCreateView()) {
            initViews();
        }
        // When no earlier search state is restored, the search flag is reset to empty.
        if (!restoreSearchState()) {
            setSearchFlag("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;
            case R.id.titlebar_btn_other:
                // Only an empty check selection is handled here, by showing a toast.
                List<DataNode> items = adapter.getCheckedItems();
                if (items == null || items.size() == 0) {
                    DialogUtils.showToast(context, "请先选择操作项！");
                }
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Supplies the search filter options; the listener below applies whatever the filter
        // screen returns.
        dataProvider = new DataProvider() {
            @Override
            public List<DataNode> load(Context context) {
                return SearchFilters.getAcceptFilters(context);
            }
        };
        setResultListener(new ResultListener() {
            @Override
            public void onResult(List<DataNode> items) {
                applyMySearch(items);
            }
        });
        return inflater.inflate(R.layout.home_customer_referral, null);
    }

    @Override
    public void onDestroy() {
        removeTask(pendingTask);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // The server is queried on entry only when no search item is already present.
        if(!hasSearchItem()) {
            searchFromServer();
        }
    }

    private static class ReferralListAdapter extends SearchListAdapter {

        private ReferralConfirmFragment owner;

        public ReferralListAdapter(ReferralConfirmFragment owner, Context context, List<DataNode> items) {
            super(context, items);
            this.owner = owner;
        }

        /**
         * Rows whose RecordStatus is "0" get three menu entries, and all other rows get two. The
         * accept entry, index 0, appears only in the three-entry case.
         */
        private void showActionMenu(View anchor, final ViewHolder holder) {
            ActionItem[] actions;
            if("0".equals(items.get(holder.position).getRawValue("RecordStatus"))) {
                actions = new ActionItem[] {
                        ActionItem.createItem(context, 23, 0),
                        ActionItem.createItem(context, 11, 1),
                        ActionItem.createItem(context, 12, 2),
                };
            } else { // 其他状态
                actions = new ActionItem[] {
                        ActionItem.createItem(context, 11, 1),
                        ActionItem.createItem(context, 12, 2),
                };
            }
            // The item's index in the menu array decides the page: 0 opens accept, 1 opens confirm
            // and 2 opens refuse.
            owner.showPullUpMenu(items.get(holder.position), actions,
                    new ActionItem.IndexListener() {
                        @Override
                        public void onSelected(int index) {
                            DataNode item = items.get(holder.position);
                            if (index == 1) {
                                owner.openConfirmPage(item);
                            } else if(index == 2) {
                                owner.openRefusePage(item);
                            } else if(index == 0) {
                                owner.openAcceptPage(item);
                            }
                        }
                    });
        }

        @Override
        public String getTransferInText(DataNode entity) {
            String sEmp = entity.getRawValue("ACCEPTEMPNAME");
            sEmp = TextUtils.isEmpty(sEmp) ? "转入" : "转给【"+sEmp+"】";
            return App.trimAfterSpace(entity.getRawValue("ApplyDates"))
                    + "【" + entity.getRawValue("APPLYESTATENAME") + "】"
                    + "【" + entity.getRawValue("APPLYEMPNAME") + "】"
                    + sEmp;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder h;
            // Listeners and the holder tags are set up only when a row view is created. Each bind
            // updates holder.position, so the shared listeners act on the row currently shown in
            // that view.
            if (convertView == null) {
                h = new ViewHolder();
                convertView = inflater
                        .inflate(R.layout.main_referral_auditing__item_4, null);
                h.checkBox = (CheckBox) convertView.findViewById(R.id.inner_check);
                h.titleView = (TextView) convertView.findViewById(R.id.inner_title);
                h.phoneView = (TextView) convertView.findViewById(R.id.inner_text);
                h.levelView = (TextView) convertView.findViewById(R.id.inner_text_2);
                h.sourceView = (TextView) convertView.findViewById(R.id.inner_text_3);
                h.applyInfoView = (TextView) convertView.findViewById(R.id.inner_text_4);
                h.statusIcon = (ImageView) convertView.findViewById(R.id.inner_img_2);
                h.sealLayout = convertView.findViewById(R.id.inner_layout_seal);
                h.dateView = (TextView) convertView.findViewById(R.id.inner_text_7);
                h.statusView = (TextView) convertView.findViewById(R.id.inner_text_8);
                h.infoView = (TextView) convertView.findViewById(R.id.inner_text_6);
                convertView.setTag(h);
                h.checkBox.setTag(h);
                h.statusIcon.setTag(h);
                h.statusIcon.setOnClickListener(menuClickListener);
                // The checkbox stays hidden even though the row click toggles its state.
                h.checkBox.setVisibility(View.GONE);

                convertView.setOnClickListener(rowClickListener);
                h.checkBox.setOnClickListener(rowClickListener);
                h.applyInfoView.setTextColor(App.primaryColor);
            } else {
                h = (ViewHolder) convertView.getTag();
            }
            DataNode entity = items.get(position);
            h.position = position;
            h.titleView.setText(entity.getRawValue("CustName"));
            h.phoneView.setText(entity.getRawValue("ContactNumberText")); // 电话号码
            h.levelView.setText(entity.getRawValue("CustomerLevelText")); // 客户级别
            bindBuyTextInfo(h.sourceView, h.dateView, h.statusView, entity);
            h.applyInfoView.setText(getTransferInText(entity)); // 来源信息
            // The menu icon shows only for Status "0", so the action menu can be opened only from
            // those rows; the others keep their layout space as INVISIBLE.
            if ("0".equals(entity.getRawValue("Status"))) {
                h.statusIcon.setVisibility(View.VISIBLE);
            } else {
                h.statusIcon.setVisibility(View.INVISIBLE);
            }
            // 密封条
            TransferDetailFragment.bindSealStatus(h.sealLayout, entity);
            // The row background follows whether this entity is the adapter's selected one.
            setRowBackground(convertView, position, isSelected(entity));
            return convertView;
        }

        private View.OnClickListener rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder h = (ViewHolder) v.getTag();
                // Each tap flips the position's checked flag and mirrors it onto the checkbox.
                checkedFlags[h.position] = !checkedFlags[h.position];
                h.checkBox.setChecked(checkedFlags[h.position]);
                DataNode item = items.get(h.position);
                // 选中之
                setSelected(item);
                // A Status "0" row opens the detail page with mode "1", and any other status uses
                // "4".
                if("0".equals(item.getRawValue("Status")))
                    owner.toDetailFragment(TransferDetailFragment.class, item, "1");
                else
                    owner.toDetailFragment(TransferDetailFragment.class, item, "4");
            }
        };

        private View.OnClickListener menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is marked selected before the menu opens, so the highlight matches the
                // menu's target.
                ViewHolder h = (ViewHolder) v.getTag();
                DataNode src = items.get(h.position);
                setSelected(src);
                showActionMenu(v, h);
            }
        };

        /**
         * Cached row views plus the adapter position they currently show, which the click
         * listeners read through the view tag.
         */
        private class ViewHolder {
            int position;
            CheckBox checkBox;
            TextView titleView;
            TextView phoneView;
            TextView levelView;
            TextView sourceView;
            TextView applyInfoView;

            ImageView statusIcon;
            View sealLayout;

            TextView dateView;
            TextView statusView;

            TextView infoView;
        }
    }
}
