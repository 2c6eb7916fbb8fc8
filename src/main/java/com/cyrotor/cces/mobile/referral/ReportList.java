/*
 * Shows the report menu as an expandable list where each group lists reports taken from its
 * "submenu" children. The menu JSON is fetched in the background after the enter animation, only
 * when the bundle has no extra, then kept as the bundle extra so a recreated fragment binds it
 * without fetching again. Only one group stays open at a time; the open group is written to the
 * backup on stop and re-expanded when the adapter is bound. Tapping a report copies the menu's Url
 * into it and opens ReportAct.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.common.ReportAct;
import com.cyrotor.cces.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 报表列表
 */

public class ReportList extends MobileBaseFragment {

    private ExpandableListView listView;
    private ReportAdapter      adapter;
    private SafeTask           task;
    /**
     * Position of the last expanded group; starts at 0 and is saved as text in onStop under
     * selectGroupPosition.
     */
    private int                selectedGroup;

    private void setupViews() {
        setTitle("报表");
        // The back button is only added when MenuOptions.isNewMenu() is false.
        if (!MenuOptions.isNewMenu()) {
            setTitleLeftBtn("返回");
        }
        listView = (ExpandableListView)findViewById(R.id.list);
        listView.setOnGroupExpandListener(new OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Records the opened group and collapses every other one, so one group stays open.
                selectedGroup = groupPosition;
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    if (groupPosition != i) {
                        listView.collapseGroup(i);
                    }
                }
            }
        });
        listView.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                DataNode rp = adapter.getReport(groupPosition, childPosition);
                // The Url stored at the top of the menu extra is copied into the clicked report
                // node before ReportAct.start receives it; returning true marks the click as
                // handled.
                rp.putValue("Url", bundle.getExtra().getRawValue("Url"));
                ReportAct.start(context, rp);
                return true;
            }
        });
    }

    private void bindAdapter() {
        // Binds the "Obj" children of the extra and re-expands the saved group, parsed with
        // NumberUtils.parseIntOrZero; nothing is expanded when there are no groups.
        List<DataNode> reports = bundle.getExtra().getChildren("Obj");
        adapter = new ReportAdapter(context, reports);
        listView.setAdapter(adapter);
        if (adapter.getGroupCount() > 0) {
            int groupPos = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue(
                    "selectGroupPosition"));
            listView.expandGroup(groupPos);
        }
    }

    private void loadReports() {
        // Any earlier task goes to removeTask before the field is replaced.
        removeTask(task);
        task = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... strings) {
                return App.sessionManager.getReportMenuJson();
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    // On success the whole response data becomes the extra that bindAdapter reads;
                    // on failure the result shows itself.
                    bundle.setExtra(result.getData());
                    bindAdapter();
                } else {
                    result.show(context);
                }
            }
        };
        task.setProgressDialog("正在努力加载...");
        task.execute();
    }

    @Override
    public void onActivityCreated(int mode, Bundle savedInstanceState) {
        super.onActivityCreated(mode, savedInstanceState);
        if (ifCreateView()) {
            setupViews();
        }
        // A stored extra is bound right away; otherwise loading waits for onEnterAnimationEnd.
        if (bundle.getExtra() != null) {
            bindAdapter();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                back();
                return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle bundle) {
        return inflater.inflate(R.layout.main_report, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        if (bundle.getExtra() == null) {
            loadReports();
        }
    }

    @Override
    public void onStop() {
        // Stored as text and parsed back by bindAdapter when the list is bound again.
        bundle.putBackupString("selectGroupPosition", selectedGroup + "");
        super.onStop();
    }

    /**
     * Adapts the menu nodes: each node is a group titled by its "name", and its "submenu" children
     * are the child rows.
     */
    public static class ReportAdapter extends BaseExpandableListAdapter {

        private Context            context;
        private List<DataNode>     items;
        private LayoutInflater     inflater;

        public ReportAdapter(Context context, List<DataNode> items) {
            this.context = context;
            this.items = items;
            this.inflater = LayoutInflater.from(this.context);
            // A null list becomes empty, so the group count is zero.
            if (this.items == null) {
                this.items = new ArrayList<DataNode>();
            }
        }

        /**
         * Returns the same node as getChild, typed as DataNode for the click handler.
         */
        public DataNode getReport(int groupPosition, int childPosition) {
            return (DataNode) (items.get(groupPosition).getChildren("submenu")
                    .get(childPosition));
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return items.get(groupPosition).getChildren("submenu").get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // IDs are plain positions, and hasStableIds returns false, so they carry no identity
            // across data changes.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            // Inflates the child row only when no recycled view is given, then sets its title from
            // the report's "name".
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.main_report__child,
                        null);
            }
            DataNode report = (DataNode) items.get(groupPosition).getChildren("submenu").get(
                    childPosition);
            ((TextView)convertView.findViewById(R.id.inner_title))
                    .setText(report.getRawValue("name"));
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each group's child count is the size of its submenu list.
            return items.get(groupPosition).getChildren("submenu").size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            // Uses the same recycling as getChildView, with the group layout.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.main_report__group,
                        null);
            }
            DataNode parentReport = items.get(groupPosition);
            ((TextView)convertView.findViewById(R.id.inner_title))
                    .setText(parentReport.getRawValue("name"));
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }
}
