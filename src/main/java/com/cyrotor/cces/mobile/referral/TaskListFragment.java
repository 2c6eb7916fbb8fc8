/*
 * Shows a paged, searchable list of tasks whose AcceptEmpID is the current employee in the current
 * estate, narrowed to one customer when _CurType in the backup is 1. TaskAdapter binds rows and
 * offers two kinds of tap: the icon opens an action menu (call, SMS, follow or customer details,
 * cancel) for tasks whose IsFlow is "0", and the row opens a detail screen chosen from IsFlow and
 * TaskType. Search results pass through applyMySearch via the result listener set in onCreateView.
 * A server search runs after the enter animation only when no search state was restored.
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
 * 任务列表界面
 */
public class TaskListFragment extends SearchListFragment {
    /**
     * Record from the backup's _Data child; only its CustomerID is used, and only when source is
     * 1.
     */
    private DataNode customerData;
    /**
     * Parsed from _CurType with parseIntOrZero; the value 1 adds the customer filter, passes "1"
     * on to follow details and keeps the row body from taking clicks.
     */
    private int source;
    private TaskAdapter adapter;

    private void resetList() {
        setTitle("任务");
        setTitleLeftBtn("返回");

        adapter = new TaskAdapter(this, context, null);
        listView.setAdapter(adapter);
        setPullEnabled(true);
    }

    @Override
    protected Result fetchPage(int page, boolean reload) {
        // Builds the same query as the task details list plus AcceptEmpID equal to App.empID, so
        // only tasks accepted by this employee come back.
        Helpers.QueryBuilder query = buildQueryParams();
        query.setPageIndex(page);
        query.addEquals("EstateID", App.estateID);
        query.addEquals("AcceptEmpID", App.empID);
        if (source == 1) {//从客户信息进入的话，也需要查出来
            query.addEquals("CustomerID", customerData.getRawValue("CustomerID"));
        }

        String queryJson = query.toJson();
        return App.sessionManager.getTaskInfo(queryJson, App.buildUserParams());
    }

    @Override
    public void onActivityCreated(int what, Bundle args) {
        initDateSection(new String[][]{{"CreateDates", "创建日期"}});
        super.onActivityCreated(what, args);
        // source is read after super.onActivityCreated but before resetList, so it is already set
        // when the adapter starts building rows that check it.
        this.source = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
        customerData = bundle.getBackup().getChild("_Data");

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
        // Search results delivered by the base class are handed to applyMySearch.
        setResultListener(new ResultListener() {
            @Override
            public void onResult(List<DataNode> result) {
                applyMySearch(result);
            }
        });

        // The filter list for the search panel comes from getTaskFilters, without the accept
        // variant used by the task details list.
        dataProvider = new DataProvider() {
            @Override
            public List<DataNode> load(Context context) {
                return SearchFilters.getTaskFilters(context);
            }
        };

        return inflate.inflate(R.layout.home_customer_referral, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();

        // A restored search is kept; only an empty one triggers a server load after the animation.
        if (!hasSearchItem()) {
            searchFromServer();
        }
    }

    /**
     * Binds task records to recycled rows and turns icon and row taps into menus or navigation
     * through the owning fragment. The shared listeners recover the record through the ViewHolder
     * tag, whose position is refreshed on each bind.
     */
    private static class TaskAdapter extends SearchListFragment.SearchListAdapter {
        private TaskListFragment owner;
        private String currentDate;

        public TaskAdapter(TaskListFragment owner, Context context, List<DataNode> items) {
            super(context, items);
            this.owner = owner;
            currentDate = DateUtils.currentCompactDate();
        }

        private View.OnClickListener onIconClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewHolder vh = (ViewHolder) view.getTag();
                // final so the menu callbacks below can still use the record after this click
                // handler returns.
                final DataNode record = items.get(vh.position);
                setSelected(record);


                // Only IsFlow "0" gets the action menu; any other value, null included, shows the
                // call menu instead.
                if ("0".equals(record.getRawValue("IsFlow"))) {
                    if ("1".equals(record.getRawValue("TaskType"))) {
                        // Both menus hold the same four items; the selected index, not the item
                        // id, picks the action: 0 call, 1 SMS, 2 follow screen, 3
                        // CancelTaskFragment.
                        owner.showMenuWithAction(view, record, new ActionItem[]{
                                ActionItem.createItem(context, 1, 0),
                                ActionItem.createItem(context, 2, 1),
                                ActionItem.createItem(context, 16, 2),
                                ActionItem.createItem(context, 17, 3)
                        }, new ActionItem.IndexListener() {
                            @Override
                            public void onSelected(int index) {
                                if (index == 0) {
                                    owner.realizeCall(record);
                                } else if (index == 1) {
                                    owner.realizeSMS(record);
                                } else if (index == 2) {
                                    // The follow screen gets a holder whose backup carries
                                    // _CurType "2" and whose data carries an empty _CanSearch
                                    // node.
                                    ObjectCache.DataHolder data = new ObjectCache.DataHolder();
                                    data.getBackup().putValue("_CurType", "2");
                                    data.putData("_CanSearch", new DataNode());
                                    owner.toFollowFragment(data, record);
                                } else if (index == 3) {
                                    owner.toFragment(CancelTaskFragment.class, record);
                                }
                            }
                        });
                    } else {
                        owner.showMenuWithAction(view, record, new ActionItem[]{
                                ActionItem.createItem(context, 1, 0),
                                ActionItem.createItem(context, 2, 1),
                                ActionItem.createItem(context, 16, 2),
                                ActionItem.createItem(context, 17, 3)
                        }, new ActionItem.IndexListener() {
                            @Override
                            public void onSelected(int index) {
                                if (index == 0) {
                                    owner.realizeCall(record);
                                } else if (index == 1) {
                                    owner.realizeSMS(record);
                                } else if (index == 2) {
                                    // For other task types, index 2 opens CustomerInfoActivity
                                    // with "1" instead of the follow screen.
                                    owner.toDetailFragment(CustomerInfoActivity.class, record, "1");
                                } else if (index == 3) {
                                    owner.toFragment(CancelTaskFragment.class, record);
                                }
                            }
                        });
                    }
                } else {
                    owner.showCallMenu(view, record, null, null);
                }
            }
        };
        private View.OnClickListener onItemClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewHolder vh = (ViewHolder) view.getTag();
                // Toggles this row's flag and mirrors it onto the check box before navigating.
                checkedFlags[vh.position] = !checkedFlags[vh.position];
                vh.checkBox.setChecked(checkedFlags[vh.position]);
                DataNode record = items.get(vh.position);
                setSelected(record);
                // Extra argument for follow details: "1" when the list was entered with source 1,
                // otherwise null.
                String source = null;
                if (owner.source == 1) {
                    source = "1";
                }
                // For every TaskType, IsFlow "0" opens follow details with "3" and "2" with "4";
                // the branches differ only for other IsFlow values, where TaskType "1" opens
                // follow details with "1" and other types open the task details.
                if ("1".equals(record.getRawValue("TaskType"))) {
                    if ("0".equals(record.getRawValue("IsFlow"))) {
                        owner.toFragment(FollowDetailFragment.class, record, "3", source);
                    } else if ("2".equals(record.getRawValue("IsFlow"))) {
                        owner.toFragment(FollowDetailFragment.class, record, "4", source);
                    } else {
                        owner.toFragment(FollowDetailFragment.class, record, "1", source);
                    }
                } else {
                    if ("0".equals(record.getRawValue("IsFlow"))) {
                        owner.toFragment(FollowDetailFragment.class, record, "3", source);
                    } else if ("2".equals(record.getRawValue("IsFlow"))) {
                        owner.toFragment(FollowDetailFragment.class, record, "4", source);
                    } else {
                        if (owner.source == 1) {
                        } else {
                            // Adds a _Permissions child with _CurType "2" to the list record
                            // itself before opening the details screen.
                            DataNode permisssions = new DataNode();
                            permisssions.putValue("_CurType", "2");
                            record.putChild("_Permissions", permisssions);
                            owner.toDetailFragment(record);
                        }
                    }
                }
            }
        };


        /**
         * Same joining rule as the task details list, but LastFollowTime is used as stored, with
         * no trimming: type name A and time T give "A、T", and a blank type gives just "T".
         */
        private String buildSubtitle(DataNode record) {
            StringBuilder s = new StringBuilder();
            String taskType = (String) record.getRawValue("TaskType");
            if (taskType != null && taskType.length() > 0) {
                s.append(LookupTables.getCheckItemName(taskType));
            }

            String lastFollowTime = (String) record.getRawValue("LastFollowTime");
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
            super.setItems(data);
            // The date is refreshed after the base class takes the new list.
            currentDate = DateUtils.currentCompactDate();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Views are looked up only for a new row; the holder then travels on the row, check
            // box and icon tags.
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

                convertView.setTag(vh);
                vh.checkBox.setTag(vh);
                vh.imageView2.setTag(vh);
                // The icon opens the action menu; unlike the task details list, it keeps the
                // visibility set in its layout.
                vh.imageView2.setOnClickListener(onIconClick);

                vh.checkBox.setVisibility(View.GONE);
                // Checked once when a row is created: with source 1 a tap on the row body does
                // nothing, while the hidden check box still carries onItemClick.
                if (owner.source != 1) {//从客户信息进入的话，不可弹出
                    convertView.setOnClickListener(onItemClick);
                }
                vh.checkBox.setOnClickListener(onItemClick);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            DataNode record = items.get(position);
            // Refreshed on each bind, since recycled rows move between positions.
            vh.position = position;

            vh.titleView.setText((String) record.getRawValue("CustName"));
            vh.textView.setText(getPhone(record));
            vh.textView2.setText((String) record.getRawValue("CustomerLevelText"));
            bindBuyTextInfo(vh.textView3, vh.text7View, vh.text8View, record);
            vh.textView4.setText(buildSubtitle(record));
            // Seal and background are recomputed on each bind, so a recycled row does not keep the
            // previous item's state.
            vh.sealView.setImageResource(LookupTables.getFinishSealIcon(record.getRawValue("IsFlow")));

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
