/*
 * Shows a paged list of call tasks, and each row opens CallProcessFragment for that task.
 * requestPage fetches each page with the search fields and menu flag from the base class. A row
 * tap goes through dialClickListener, which may first ask for the dial method once. Result 100
 * from the processing page reloads the list, and the title button opens TaskClaimFragment.
 */
package com.cyrotor.bagencyold.old.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.api.Prefs;
import com.cyrotor.bagencyold.old.api.QueryParams;
import com.cyrotor.bagencyold.old.dial.ColorPalette;
import com.cyrotor.bagencyold.old.dial.DraneRenFragment;
import com.cyrotor.bagencyold.old.pulldown.MenuOption;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.task2.HttpTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 洗客任务列表
 *
 */
public class CallTaskListFragment extends DraneRenFragment {

    /**
     * 拨号按钮
     */
    private View.OnClickListener dialClickListener = new View.OnClickListener() {

        // The row's holder is read from the view tag that the holder constructor sets.
        @Override
        public void onClick(View v) {
            final CallTaskViewHolder holder = (CallTaskViewHolder) v.getTag();
            // Once the menu below has written FlagChoiceDialMethod as true, taps go straight to
            // the call page. Without a default seat number the page also opens directly.
            if (Prefs.System.getBoolean3(context, "FlagChoiceDialMethod")) {
                openCallPage(holder.position);
            } else if (App.loginInfo.isEmpty("SeatTelDefault")) {
                //无坐席号则自动拨号
                openCallPage(holder.position);
            } else {
                List<MenuOption> menus = new ArrayList<>();
                menus.add(new MenuOption(0, "自动拨号"));
                menus.add(new MenuOption(1, "手动拨号"));

                // Any menu choice stores FlagChoiceDialMethod as true. It also sets FlagAutoDial
                // true for index 0 and false for index 1, then opens the page. For example,
                // choosing the second option stores FlagAutoDial false.
                showDraneRenForButton(false, "请选择拨号方式", menus, new MenuOption.OnItemClickListener() {
                    @Override
                    public void onItemClick(int menuIndex) {
                        Prefs.System.putBoolean3(context, "FlagChoiceDialMethod", true);
                        if (menuIndex == 0) {
                            Prefs.System.putBoolean3(context, "FlagAutoDial", true);
                        } else if (menuIndex == 1) {
                            Prefs.System.putBoolean3(context, "FlagAutoDial", false);
                        }
                        openCallPage(holder.position);
                    }
                });
            }

        }
    };

    private void openCallPage(int position) {
        // Passes the adapter's whole data list and the tapped position. CallProcessFragment
        // removes tasks it saves from that list by RefID.
        ObjectCache.DataHolder dataHolder = CallProcessFragment.newInstance(getFragment(), adapter.getDataList(), position);
        toFragment(CallProcessFragment.class, dataHolder);
    }

    @Override
    protected ApiResult requestPage(HttpTask task, int pageIndex, boolean firstPage) {
        // Only the page index is put into the conditions. The search fields travel separately
        // (getPendingItems), with the menu flag from getMenuFlag().
        DataNode conditions = QueryParams.buildPageIndex(pageIndex);
        List<DataNode> indexFields = getPendingItems();
        return App.oldBagencyClient.readCallTaskList(task, getMenuFlag(), conditions, QueryParams.buildFields(indexFields));
    }

    @Override
    public com.jcodecraeer.xrecyclerview.c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
        // Every holder shares the one dial listener, which the holder constructor attaches to its
        // item view.
        return new CallTaskViewHolder(inflater.inflate(R.layout.bitem_call_task_list, null), dialClickListener);
    }

    @Override
    public void setupRecyclerView() {
        super.setupRecyclerView();
        recyclerView.setBackgroundColor(ColorPalette.BG_GRAY_LIGHT);
    }

    @Override
    public void bindViewHolder(com.jcodecraeer.xrecyclerview.c holder, int position, DataNode record) {
        CallTaskViewHolder h = (CallTaskViewHolder) holder;
        // Position and record are stored on the holder so the shared click listener knows which
        // row was tapped.
        h.position = position;
        h.data = record;

        h.empView.setText(record.getRawValue("EmpName"));
        h.custNameView.setText(record.getRawValue("CustName"));
        h.expiredTimeView.setText(record.getRawValue("ExpiredTime"));
        h.sourceTypeView.setText(record.getRawValue("SourceType"));
        h.sourceFromView.setText(record.getRawValue("SourceFrom"));
        h.taskTypeView.setText(record.getValueOrEmpty("TaskType") + "任务");

        // The next-call text is set or cleared on each bind because holders are reused for other
        // rows.
        if ("回访".equals(record.getRawValue("TaskType"))) {
            h.nextCallView.setText("回访时间：" + record.getValueOrEmpty("NextCallTime"));
        } else {
            h.nextCallView.setText("");
        }
    }

    @Override
    public String getMenuCategory() {
        return "CallTask/GetLayoutOfSearch";
    }

    @Override
    public String getMenuSubtype() {
        return "CALL客任务搜索";
    }

    @Override
    public void onActivityCreated(int requestCode, DataNode args) {
        super.onActivityCreated(requestCode, args);

        if (ifCreateView()) {
            setTitle("洗客任务");
            setTitleLeftBtn(R.drawable.b_btn_back);
            setTitleRightBtn("领取任务");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final DataNode resultData) {
        // Result 100 comes from CallProcessFragment after a successful save and reloads the list.
        // Other results go to the base class.
        if (resultCode == 100) {
            reload();
        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // The first load waits for the enter animation and is skipped when a cached response
        // exists.
        if (!hasCachedResponse()) {
            reload();
        }
    }

    @Override
    protected void titleRightOnClick() {
        // TaskClaimFragment opens with its own request code 1003. Its success code 200 is not 100,
        // so it goes to the base class here.
        toFragment(TaskClaimFragment.class, TaskClaimFragment.newInstance(getFragment()));
    }

    private static class CallTaskViewHolder extends com.jcodecraeer.xrecyclerview.c {

        TextView empView;
        TextView custNameView;
        TextView expiredTimeView;
        TextView sourceTypeView;
        TextView sourceFromView;
        TextView taskTypeView;
        TextView nextCallView;

        int position;
        DataNode data;

        public CallTaskViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            empView = (TextView) itemView.findViewById(R.id.inner_emp);
            custNameView = (TextView) itemView.findViewById(R.id.inner_cust_name);
            expiredTimeView = (TextView) itemView.findViewById(R.id.inner_time);
            sourceTypeView = (TextView) itemView.findViewById(R.id.inner_tab);
            sourceFromView = (TextView) itemView.findViewById(R.id.inner_tab2);
            taskTypeView = (TextView) itemView.findViewById(R.id.inner_tab3);
            nextCallView = (TextView) itemView.findViewById(R.id.inner_content);

            // The holder is stored as the tag so dialClickListener can cast it back from the
            // clicked view.
            itemView.setTag(this);
            itemView.setOnClickListener(clickListener);
        }
    }

}
