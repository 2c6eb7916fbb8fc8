/*
 * Shows the task claim form loaded from the server and submits the filled values to claim call
 * tasks. onEnterAnimationEnd calls loadData when no fields are held, and the result goes to
 * populateList. The claim button runs submitClaim, which validates, posts the values, sets result
 * 200 and goes back. Fields and records are kept in bundle so a recreated page rebuilds without a
 * request.
 */
package com.cyrotor.bagencyold.old.task;

import android.widget.LinearLayout;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.dial.BaseFragment;
import com.cyrotor.bagencyold.old.field.DynamicFormAdapter;
import com.cyrotor.bagencyold.old.field.FormRow;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DataUtils;
import com.alvafen.task2.HttpTask;
import com.alvafen.util.UiUtils;
import com.alvafen.views.MyScrollView;

import java.util.List;

/**
 * 任务领取
 *
 */
public class TaskClaimFragment extends BaseFragment {

    private LinearLayout listContainer;
    private MyScrollView scrollView;

    private TaskClaimAdapter adapter;

    private HttpTask loadTask;
    private List<DataNode> fieldList;
    private List<DataNode> dataList;


    public static ObjectCache.DataHolder newInstance(BaseFragment from) {
        // Opens with request code 1003, the code the caller receives back with the result.
        return newInstanceData(from, 1003, null, null);
    }

    private void initViews() {
        listContainer = addLinearLayoutParent(true);
        scrollView = (MyScrollView) listContainer.getParent();
    }

    /**
     * Does nothing on an empty field list. Rows are built once, and later calls only refresh the
     * existing adapter.
     */
    private void populateList() {
        if (!DataUtils.isEmptyList(fieldList)) {
            if (adapter == null) {
                adapter = new TaskClaimAdapter(getFragment(), fieldList, dataList);
                adapter.setMessageCallback(new DynamicFormAdapter.MessageCallback() {
                    @Override
                    public void onMessage(DataNode field, String message) {
                        FormRow view = adapter.getItemView(field);
                        scrollView.abortAndScrollTo(0, view.getTop());
                        view.requestInputFocus();
                        UiUtils.showToastNearView(context, view.getChildAt(0), message);
                    }
                });

                for (int i = 0, size = fieldList.size(); i < size; i++) {
                    listContainer.addView(adapter.getView(i, null, null));
                }
            } else {
                adapter.refreshAll();
            }

        }
    }

    private void loadData() {
        // Any running request is removed before a new one starts, and onDestroy removes the last
        // one.
        removeTask(loadTask);

        loadTask = new HttpTask(context) {

            @Override
            public ApiResult doInBackground2(Void... arg0) {
                return App.oldBagencyClient.getPickupLayout(this);
            }

            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    fieldList = result.getContentData().getChildren("Fields");
                    dataList = result.getContentData().getChildren("List");
                    // Storing the lists in bundle lets onActivityCreated restore them, and
                    // fieldList being non-null skips loadData.
                    bundle.putList("Fields", fieldList);
                    bundle.putList("List", dataList);
                    populateList();
                } else {
                    result.showError(context);
                }
            }
        };
        loadTask.showMessage("正在加载数据！");
        loadTask.execute();
    }

    private void submitClaim() {
        // Returns without a request unless the form exists and every field validates. Failures
        // report through the message callback.
        if (adapter != null && adapter.validateAll()) {

        } else {
            return;
        }

        final DataNode request = new DataNode();
        // Values are collected on the main thread, and the background request only sends this
        // node.
        adapter.collectValues(request);

        removeTask(loadTask);

        loadTask = new HttpTask(context) {

            @Override
            public ApiResult doInBackground2(Void... arg0) {
                return App.oldBagencyClient.pickupCallTask(this, request);
            }

            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    UiUtils.showToast(context, result.getMessageText());
                    // Result 200 is set before going back, so the caller receives it when the page
                    // closes.
                    TaskClaimFragment.this.setResult(200, null, null);
                    TaskClaimFragment.this.back();
                } else {
                    result.showError(context);
                }
            }
        };
        loadTask.showMessage("正在保存中...");
        loadTask.execute();
    }

    @Override
    public void onActivityCreated(int requestCode, DataNode receivedData) {
        super.onActivityCreated(requestCode, receivedData);

        // Both lists are null on first entry, so populateList does nothing until loadData fills
        // them.
        fieldList = bundle.getList("Fields");
        dataList = bundle.getList("List");

        if (ifCreateView()) {
            setTitle("任务领取");
            setTitleLeftBtn(R.drawable.b_btn_back);
            setTitleRightBtn("领取");
            initViews();
            populateList();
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
        // Loading waits for the enter animation and runs only when no fields were restored.
        if (fieldList == null) {
            loadData();
        }
    }

    @Override
    protected void titleOnClick() {
        scrollView.scrollTo(0, 0);
    }

    @Override
    protected void titleOnDoubleClick() {
        // A double tap on the title reloads when no form exists, for example after a failed load.
        // Otherwise it clears the entered values.
        if (adapter == null) {
            loadData();
        } else {
            adapter.clearAndRefresh();
        }
    }

    @Override
    protected void titleRightOnClick() {
        submitClaim();
    }

    public static class TaskClaimAdapter extends DynamicFormAdapter {

        public TaskClaimAdapter(BaseFragment fragment, List<DataNode> fields, List<DataNode> records) {
            super(fragment, fields, records);
        }
    }
}
