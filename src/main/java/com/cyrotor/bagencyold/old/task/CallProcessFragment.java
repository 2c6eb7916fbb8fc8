/*
 * Runs call tasks one at a time. It loads the current task's form layout from the server and shows
 * it as rows under a dial bar. On the next button it saves the answers and moves on to the task
 * the server names next. The starting task and its list arrive through newInstance. Fields,
 * records, the current task and a value node are kept in bundle, so a recreated page can rebuild
 * without a new request. onEnterAnimationEnd starts fetchTaskInfo when no fields are held, and the
 * result reaches refreshList. saveAndNext posts the form and then either fetches the next task or
 * goes back when none is named.
 */
package com.cyrotor.bagencyold.old.task;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.dial.BaseFragment;
import com.cyrotor.bagencyold.old.dial.DialPanel;
import com.cyrotor.bagencyold.old.field.DynamicFormAdapter;
import com.cyrotor.bagencyold.old.field.FormRow;
import com.cyrotor.bagencyold.old.field.TableItem;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DataUtils;
import com.alvafen.task2.HttpTask;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;
import com.alvafen.views.MyScrollView;

import java.util.HashMap;
import java.util.List;

/**
 * 洗客任务处理
 */
public class CallProcessFragment extends BaseFragment {

    /**
     * Form rows are added to this layout, and its parent is taken as the scroll view that the
     * title tap and message callback scroll.
     */
    private LinearLayout container;
    private MyScrollView scrollView;

    private CallProcessAdapter adapter;

    /**
     * Only one request is held at a time: every new request first passes the old one to
     * removeTask, and onDestroy removes the last one.
     */
    private HttpTask loadTask;
    private DialPanel dialBar;
    /**
     * The list object passed from the list page. Each task saved here is removed from it by RefID.
     */
    private List<DataNode> taskList;
    private List<DataNode> dataList;
    private List<DataNode> recordList;
    /**
     * After a save this node holds only TaskID, RefTable and RefID, the three keys fetchTaskInfo
     * reads.
     */
    private DataNode currentTask;
    /**
     * Filled from each field's fd1/v1 pair when the rows are built. Its CustTel value becomes the
     * dial bar target.
     */
    private DataNode dataObject;
    private String layoutName = "GetLayout";


    /**
     * The selected task goes under "_Data_2" and the whole list under "_Data", with request code
     * 0. For example, position 2 in a list of five starts at the third task and keeps all five for
     * later removal.
     */
    public static ObjectCache.DataHolder newInstance(BaseFragment from,
                                                     List<DataNode> dataList, int position) {
        HashMap<String, DataNode> extraData = new HashMap<>();
        extraData.put("_Data_2", dataList.get(position));
        HashMap<String, List<DataNode>> subListMap = new HashMap<>();
        subListMap.put("_Data", dataList);
        return newInstanceData(from, 0, null, extraData, subListMap);
    }

    private void initViews() {
        // The dial bar is created once and added invisible. refreshList later makes it visible or
        // gone once fields exist.
        if (dialBar == null) {
            dialBar = new DialPanel(context);
            dialBar.getView().setVisibility(View.INVISIBLE);
            addViewToRoot(dialBar.getView());
        }

        container = addLinearLayoutParent(true);
        scrollView = (MyScrollView) container.getParent();
    }

    /**
     * Does nothing while dataList is null or empty. fetch is true when new fields just arrived and
     * forces a full rebuild.
     */
    private void refreshList(boolean fetch) {
        if (!DataUtils.isEmptyList(dataList)) {
            // The bar shows only when login info has a SeatTelDefault. Without one, the adapter is
            // in manual mode and gives contact rows their own phone button instead.
            if (App.loginInfo.isEmpty("SeatTelDefault")) {
                dialBar.getView().setVisibility(View.GONE);
            } else {
                dialBar.getView().setVisibility(View.VISIBLE);
            }
            showTitleRightBtn(true);

            // Without new fields and with an adapter already built, only the existing rows are
            // refreshed. Otherwise all rows and the adapter are recreated.
            if (!fetch && adapter != null) {
                adapter.refreshAll();
            } else {
                container.removeAllViews();
                adapter = new CallProcessAdapter(CallProcessFragment.this, dataList, recordList);
                adapter.setMessageCallback(new DynamicFormAdapter.MessageCallback() {

                    @Override
                    public void onMessage(DataNode field, String message) {
                        FormRow view = adapter.getItemView(field);
                        // A validation message scrolls to the failing row, focuses its input and
                        // shows the text next to the row's first child.
                        scrollView.abortAndScrollTo(0, view.getTop());
                        view.requestInputFocus();
                        UiUtils.showToastNearView(context, view.getChildAt(0), message);
                    }
                });

                DataNode data = dataObject;
                DataNode field;
                for (int i = 0, size = dataList.size(); i < size; i++) {
                    field = dataList.get(i);
                    container.addView(adapter.getView(i, null, null));
                    // Copies each field's value under its fd1 key. For example, a field with fd1
                    // "CustTel" and a number in v1 puts that number into dataObject's CustTel for
                    // the dial bar below.
                    data.putValue(field.getRawValue("fd1"), field.getRawValue("v1"));
                }

            }

            // This runs on both paths, so a refresh without a rebuild reuses whatever dataObject
            // already holds.
            dialBar.setTargetJson(dataObject.getRawValue("CustTel"));
        }
    }

    private void fetchTaskInfo() {
        // The dial bar and the next button stay hidden while loading, so a save cannot start
        // before the new form is shown.
        removeTask(loadTask);
        dialBar.getView().setVisibility(View.GONE);
        showTitleRightBtn(false);

        loadTask = new HttpTask(context) {

            @Override
            public ApiResult doInBackground2(Void... arg0) {
                String taskId = currentTask.getRawValue("TaskID");
                String refTable = currentTask.getRawValue("RefTable");
                String refId = currentTask.getRawValue("RefID");
                return App.oldBagencyClient.getProcessLayout(this, taskId, refTable, refId);
            }

            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    // The fields and records are stored in bundle, so onActivityCreated restores
                    // them and onEnterAnimationEnd skips the request on recreation.
                    dataList = result.getContentData().getChildren("Fields");
                    recordList = result.getContentData().getChildren("List");
                    bundle.putList("Fields", dataList);
                    bundle.putList("List", recordList);
                    refreshList(true);
                } else {
                    result.showError(context);
                }
            }

            @Override
            public void onCancelled() {
                // Cancelling the load leaves the page, and back() also hangs up any call.
                super.onCancelled();
                UiUtils.showToast(context, "已终止本次操作！");
                CallProcessFragment.this.back();
            }
        };
        loadTask.showMessage("正在加载数据！");
        loadTask.execute();
    }

    private void saveAndNext() {
        // Nothing happens unless a form exists and every field validates. Failing fields report
        // through the message callback set in refreshList.
        if (adapter != null && adapter.validateAll()) {

        } else {
            return;
        }

        // The call is hung up before the save is posted, so it ends whether or not the save
        // succeeds.
        dialBar.hangUp(false, dialBar.getCallId());

        final DataNode request = new DataNode();
        // The form values are gathered now on the main thread, and the background request only
        // sends this node.
        adapter.collectValues(request);

        removeTask(loadTask);
        loadTask = new HttpTask(context) {

            @Override
            public ApiResult doInBackground2(Void... arg0) {
                return App.oldBagencyClient.saveCallTaskProcess(this, layoutName, request);
            }

            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    UiUtils.showToast(context, result.getMessageText());
                    // taskList is the task list passed from the list page. The saved task is
                    // removed from it by RefID, so opening again from the same list skips it.
                    DataNode prevTask = DataUtils.findItemByField(taskList, "RefID",
                            currentTask.getRawValue("RefID"));
                    if (prevTask != null) {
                        taskList.remove(prevTask);
                    }

                    // The save response names the next task through NextTaskID, NextRefTable and
                    // NextRefID. These are copied under the keys fetchTaskInfo reads and stored in
                    // bundle, so a recreated page resumes at the new task.
                    DataNode nextTask = result.getContentData();
                    currentTask = new DataNode();
                    currentTask.putValue("TaskID", nextTask.getRawValue("NextTaskID"));
                    currentTask.putValue("RefTable", nextTask.getRawValue("NextRefTable"));
                    currentTask.putValue("RefID", nextTask.getRawValue("NextRefID"));
                    bundle.putData("_Data_2", currentTask);

                    // Result 100 is set on every successful save, even when the page continues.
                    // CallTaskListFragment reloads its list on 100.
                    CallProcessFragment.this.setResult(100, null, null);
                    // An empty next TaskID ends the run and leaves the page. Otherwise the next
                    // form loads on this same page.
                    if (currentTask.isEmpty("TaskID")) {
                        CallProcessFragment.this.back();
                    } else {
                        fetchTaskInfo();
                    }
                } else {
                    result.showError(context);
                }
            }
        };
        loadTask.showMessage("正在保存中...");
        loadTask.execute();
    }

    @Override
    public void back() {
        // Hangs up before leaving, so no call outlives the page.
        dialBar.hangUp(false, dialBar.getCallId());
        super.back();
    }


    @Override
    public void onActivityCreated(int requestCode, DataNode receivedData) {
        super.onActivityCreated(requestCode, receivedData);

        // taskList always comes from the received data. currentTask prefers the bundle copy, so a
        // task advanced by saveAndNext survives recreation.
        taskList = receivedData.getChildren("_Data");
        currentTask = bundle.getItem("_Data_2");
        if (currentTask == null) {
            currentTask = receivedData.getChild("_Data_2");
            bundle.putData("_Data_2", currentTask);
        }

        // The value node is created once per bundle and reused on later rebuilds.
        dataObject = bundle.getItem("_dataObject");
        if (dataObject == null) {
            dataObject = new DataNode();
            bundle.putData("_dataObject", dataObject);
        }
        dataList = bundle.getList("Fields");
        recordList = bundle.getList("List");

        // Views are set up only when ifCreateView is true. refreshList(false) then builds from
        // restored fields, or does nothing when none are held yet.
        if (ifCreateView()) {
            setTitle("洗客处理");
            setTitleLeftBtn(R.drawable.b_btn_back);
            setTitleRightBtn("下一个");
            showTitleRightBtn(false);
            initViews();
            refreshList(false);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final DataNode resultData) {
        // Only successful results from request codes 1003 or 1002 are handled here. The matching
        // table is then rebuilt to show the added or edited item.
        if (resultCode == 1 && (requestCode == 1003 || requestCode == 1002)) {
            if (adapter != null) {
                // The table named in "_ItemRows" is found through its Name and findListRecord. A
                // missing table or a row that is not a TableItem is left alone.
                DataNode table = resultData.getChild("_ItemRows");
                if (table != null) {
                    String key = table.getRawValue("Name");
                    DataNode metaData = adapter.findListRecord(key);
                    FormRow view = adapter.getItemView(metaData);
                    if (view instanceof TableItem) {
                        ((TableItem) view).buildContent();
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    @Override
    public void onDestroy() {
        removeTask(loadTask);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Loading waits for the enter animation to finish and runs only when no fields were
        // restored.
        if (dataList == null) {
            fetchTaskInfo();
        }
    }

    @Override
    protected void titleOnClick() {
        scrollView.scrollTo(0, 0);
    }

    @Override
    protected void titleOnDoubleClick() {
        // A double tap on the title retries loading only while no form exists, for example after a
        // failed load.
        if (adapter == null) {
            fetchTaskInfo();
        }
    }

    @Override
    protected void titleRightOnClick() {
        saveAndNext();
    }

    public static class CallProcessAdapter extends DynamicFormAdapter {

        private CallProcessFragment owner;
        private boolean manual;

        public CallProcessAdapter(CallProcessFragment owner, List<DataNode> fields, List<DataNode> records) {
            super(owner, fields, records);
            this.owner = owner;
            // Computed once per adapter from the same login value that hides or shows the dial
            // bar.
            manual = App.loginInfo.isEmpty("SeatTelDefault");
        }

        @Override
        public FormRow createItem(int position) {
            FormRow view;
            if (manual) {
                // The record at this position comes from the superclass records list, and its fd1
                // decides whether the row gets a phone button.
                DataNode record = records.get(position);
                view = super.createItem(position);
                // Contact number rows get a telephone button that dials the entered number
                if ("ContactNo".equals(record.getRawValue("fd1")) && view.getContentLayout() != null) {
                    int padding = ScreenUtil.Dimens.dimenSmall;
                    ImageView iconView = new ImageView(context);
                    iconView.setImageResource(R.drawable.action3d_btn_telephone);
                    iconView.setPadding(padding, padding, padding, padding);
                    view.getContentLayout().setPadding(padding, 0, 0, 0);
                    // The row is kept in the icon's tag, so a tap reads the row's v1 at click time
                    // and passes it to realizeCall.
                    iconView.setTag(view);
                    iconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FormRow row = (FormRow) v.getTag();
                            owner.realizeCall(row.getDataRecord().getRawValue("v1"));
                        }
                    });

                    LinearLayout.LayoutParams params = ScreenUtil.LayoutParamsHelper
                            .linearParams(FormRow.minRowHeight, FormRow.minRowHeight);
                    view.getContentLayout().addView(iconView, params);
                }
            } else {
                view = super.createItem(position);
            }
            return view;
        }

        @Override
        public void onItemChanged(DataNode record) {
            // Choosing an OptAction value other than Req or ReCall runs saveAndNext at once, which
            // still validates first, before super.onItemChanged. Req and ReCall only pass through.
            if ("OptAction".equals(record.getRawValue("fd1"))) {
                if ("Req".equals(record.getRawValue("v1"))
                        || "ReCall".equals(record.getRawValue("v1"))) {
                } else {
                    owner.saveAndNext();
                }
            }

            super.onItemChanged(record);
        }
    }
}
