/*
 * Shows a paged, searchable list of tasks for the current estate, narrowed to one customer when
 * the screen is opened with _From equal to 1. onActivityCreated reads the entry source and
 * customer record from the backup, writes _CurType "2" into it and sets up the adapter. The base
 * SearchListFragment then calls fetchPage for each page and hands the records to ReferralAdapter.
 * If no search state is restored, the first server search starts when the enter animation ends.
 * Row and icon taps open a follow, follow-detail or customer-detail screen chosen from each task's
 * IsFlow and TaskType.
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

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.LookupTables;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.util.SearchFilters;
import com.cyrotor.cces.util.DateUtils;

import java.util.List;

/**
 * 任务明细列表界面
 */
public class ReferralListFragment2 extends SearchListFragment {
    /**
     * Record from the backup's _Data child; fetchPage reads its CustomerID only when source is 1.
     */
    private DataNode customerData;
    /**
     * Entry source parsed from _From with NumberUtils.parseIntOrZero; only the value 1 adds the
     * customer filter.
     */
    private int source;
    private ReferralAdapter adapter;

    private void resetList() {
        setTitle("任务明细");
        setTitleLeftBtn("返回");

        // The adapter starts with no items; pages arrive later through setItems from the base
        // list.
        adapter = new ReferralAdapter(this, context, null);
        listView.setAdapter(adapter);
        setPullEnabled(true);
    }

    @Override
    protected Result fetchPage(int page, boolean reload) {
        // Starts from the base class's current search parameters and adds paging and the fixed
        // estate filter, so user filters and paging go out in one query.
        Helpers.QueryBuilder query = buildQueryParams();
        query.setPageIndex(page);
        query.addEquals("EstateID", App.estateID);

        // With source 1 the list holds only this customer's tasks; any other value lists every
        // task of the estate.
        if (source == 1) {//从客户信息进入的话，也需要查出来
            query.addEquals("CustomerID", customerData.getRawValue("CustomerID"));
        }

        // The query travels as JSON together with the user parameters, and the server Result is
        // returned to the base class as is.
        String queryJson = query.toJson();
        return App.sessionManager.getTaskInfo(queryJson, App.buildUserParams());
    }

    @Override
    public void onActivityCreated(int what, Bundle args) {
        initDateSection(new String[][]{{"CreateDates", "创建日期"}});
        super.onActivityCreated(what, args);
        this.source = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_From"));
        customerData = bundle.getBackup().getChild("_Data");
        bundle.putBackupString("_CurType", "2");

        if (ifCreateView()) {
            resetList();
        }

        if (!restoreSearchState()) {

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_btn_left: {
                back();
            }
            break;

            case R.id.titlebar_btn_other: {
                DialogUtils.showToast(context, "未完，待续~~");
            }
            break;

            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflate, Bundle bundle) {
        // The filter list for the search panel comes from getTaskFiltersWithAccept, unlike
        // TaskListFragment, which uses getTaskFilters.
        dataProvider = new DataProvider() {
            @Override
            public List<DataNode> load(Context context) {
                return SearchFilters.getTaskFiltersWithAccept(context);
            }
        };

        return inflate.inflate(R.layout.home_customer_referral, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();

        // Runs after the enter animation; a search restored from saved state is kept, and only an
        // empty search triggers a fresh server load.
        if (!hasSearchItem()) {
            searchFromServer();
        }
    }

    /**
     * Binds task records to recycled row views and turns taps on a row or its icon into navigation
     * through the owning fragment. Each listener is created once per adapter and finds its record
     * through the ViewHolder tag, whose position is refreshed on every bind.
     */
    private static class ReferralAdapter extends SearchListFragment.SearchListAdapter {
        private ReferralListFragment2 owner;
        /**
         * Compact current date, refreshed on construction and on each setItems.
         */
        private String currentDate;

        public ReferralAdapter(ReferralListFragment2 owner, Context context, List<DataNode> items) {
            super(context, items);
            this.owner = owner;
            // Reset to the current compact date whenever the items change.
            currentDate = DateUtils.currentCompactDate();
        }

        /**
         * Icon taps: TaskType "1" opens the follow screen with a new holder carrying _CurType "2"
         * and an empty _CanSearch node; any other type, including a missing one, opens
         * CustomerInfoActivity with "1".
         */
        private View.OnClickListener onIconClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewHolder vh = (ViewHolder) view.getTag();
                DataNode record = items.get(vh.position);
                setSelected(record);
                if ("1".equals(record.getRawValue("TaskType"))) {
                    ObjectCache.DataHolder h = new ObjectCache.DataHolder();
                    h.putBackupString("_CurType", "2");
                    h.putData("_CanSearch", new DataNode());
                    owner.toFollowFragment(h, record);
                } else {
                    owner.toDetailFragment(CustomerInfoActivity.class, record, "1");
                }
            }
        };
        /**
         * Row taps flip this row's checked flag and mirror it onto the check box, then route by
         * IsFlow: "0" opens follow details with "3", "1" opens follow details with "1" for
         * TaskType "1" or the task details otherwise, and any other value, null included, opens
         * follow details with "4".
         */
        private View.OnClickListener onItemClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewHolder vh = (ViewHolder) view.getTag();
                checkedFlags[vh.position] = !checkedFlags[vh.position];
                vh.checkBox.setChecked(checkedFlags[vh.position]);
                DataNode record = items.get(vh.position);
                setSelected(record);
                if ("0".equals(record.getRawValue("IsFlow"))) {
                    owner.toFragment(FollowDetailFragment.class, record, "3");
                } else if ("1".equals(record.getRawValue("IsFlow"))) {
                    if ("1".equals(record.getRawValue("TaskType"))) {
                        owner.toFragment(FollowDetailFragment.class, record, "1");
                    } else {
                        // The _Permissions child holding _CurType "2" is written into the list
                        // record itself, so it stays on that item after navigation.
                        DataNode permissions = new DataNode();
                        permissions.putValue("_CurType", "2");
                        record.putChild("_Permissions", permissions);
                        owner.toDetailFragment(record);
                    }
                } else {
                    owner.toFragment(FollowDetailFragment.class, record, "4");
                }
            }
        };


        /**
         * Joins the check item name for TaskType and LastFollowTime, after App.trimAfterSpace,
         * with "、", skipping empty parts: a type name A and time T give "A、T", a blank type gives
         * just "T", and two blanks give an empty string.
         */
        private String buildSubtitle(DataNode record) {
            StringBuilder s = new StringBuilder();
            String taskType = (String) record.getRawValue("TaskType");
            if (taskType != null && taskType.length() > 0) {
                s.append(LookupTables.getCheckItemName(taskType));
            }

            String lastFollowTime = App.trimAfterSpace((String) record.getRawValue("LastFollowTime"));
            if (lastFollowTime != null && lastFollowTime.length() > 0) {
                if (s.length() > 0) {
                    s.append("、");
                }
                s.append(lastFollowTime);
            }

            return s.toString();
        }

        @Override
        public void setItems(List<DataNode> data) {
            // The date is refreshed after the base class has taken the new items.
            super.setItems(data);
            currentDate = DateUtils.currentCompactDate();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A new row is inflated and its views are looked up once; recycled rows reuse the
            // ViewHolder stored as the view tag.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.main_customer_private__item_5, null);
                vh.checkBox = (CheckBox) convertView.findViewById(R.id.inner_check);//避免下面多次创建这个对象，从而避免下面多次使用findViewById...
                vh.titleView = (TextView) convertView.findViewById(R.id.inner_title);
                vh.textView = (TextView) convertView.findViewById(R.id.inner_text);
                vh.textView2 = (TextView) convertView.findViewById(R.id.inner_text_2);
                vh.textView3 = (TextView) convertView.findViewById(R.id.inner_text_3);
                vh.textView4 = (TextView) convertView.findViewById(R.id.inner_text_4);
                vh.imageView2 = (ImageView) convertView.findViewById(R.id.inner_img_2);
                vh.sealView = (ImageView) convertView.findViewById(R.id.inner_img_seal);
                vh.imageView = (ImageView) convertView.findViewById(R.id.inner_img);
                vh.text6View = (TextView) convertView.findViewById(R.id.inner_text_6);
                vh.text7View = (TextView) convertView.findViewById(R.id.inner_text_7);
                vh.text8View = (TextView) convertView.findViewById(R.id.inner_text_8);

                // The holder is stored on the row, the check box and the icon so each shared
                // listener can recover the row position from whichever view was tapped.
                convertView.setTag(vh);
                vh.checkBox.setTag(vh);
                vh.imageView2.setTag(vh);
                vh.imageView2.setOnClickListener(onIconClick);

                // The check box stays hidden, the row body takes the item click, and the icon
                // starts INVISIBLE.
                vh.checkBox.setVisibility(View.GONE);
                convertView.setOnClickListener(onItemClick);
                vh.checkBox.setOnClickListener(onItemClick);

                vh.imageView2.setVisibility(View.INVISIBLE);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            DataNode record = items.get(position);
            // Position is rewritten on each bind because a recycled row may now show a different
            // item.
            vh.position = position;

            vh.titleView.setText((String) record.getRawValue("CustName"));
            vh.textView.setText(getPhone(record));
            vh.textView2.setText((String) record.getRawValue("CustomerLevelText"));
            bindBuyTextInfo(vh.textView3, vh.text7View, vh.text8View, record);
            vh.textView4.setText(buildSubtitle(record));
            vh.sealView.setImageResource(LookupTables.getFinishSealIcon(record.getRawValue("IsFlow")));

            // The background shows whether this record is the one most recently passed to
            // setSelected by the click handlers.
            setRowBackground(convertView, position, isSelected(record));

            return convertView;
        }

        private class ViewHolder {
            int position;
            TextView textView;
            TextView textView2;
            TextView textView3;
            TextView textView4;
            ImageView imageView;
            ImageView imageView2;
            ImageView sealView;
            CheckBox checkBox;
            TextView titleView;
            TextView text6View;
            TextView text7View;
            TextView text8View;
        }
    }
}
