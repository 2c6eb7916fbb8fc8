/*
 * Lets the user fill in and save a report for one estate. loadData fetches field definitions and
 * values with submitEstateReport, caches them in bundle, and showList builds one form row per
 * field, later only reapplying visibility rules. Saving validates every row, collects the values,
 * the "ReportFile" files and an image spec from "ImgCompRatio", and sends them with
 * saveEstateReport, returning result code 1 on success. loadTask holds whichever request ran last,
 * and onDestroy removes it.
 */
package com.cyrotor.bagency.fragment.estate;

import android.widget.LinearLayout;

import com.cyrotor.bagency.api.ApiClient;
import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.form.FormAdapter;
import com.cyrotor.bagency.form.FormRow;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.UiUtils;
import com.alvafen.views.MyScrollView;

import java.util.HashMap;
import java.util.List;

public class ReportEditFragment extends BaseFragment {

    private ApiAsyncTask loadTask;

    private MyScrollView scrollView;
    private LinearLayout container;
    private ReportEditAdapter adapter;

    private String estateId;
    /**
     * fields are the row definitions and list the values; both are cached in bundle so a recreated
     * fragment rebuilds the form without reloading.
     */
    private List<DataNode> fields, list;

    public static FragmentArgs newInstance(BaseFragment fromFragment, String estateId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("vEstateID", estateId);
        return newInstanceData(fromFragment, 0, map);
    }

    private void initViews() {
        container = addLinearLayoutParent(true);
        scrollView = (MyScrollView) container.getParent();
    }

    private void showList() {
        if (CommonUtils.isEmptyList(fields)) {
            return;
        }

        if (adapter == null) {
            container.removeAllViews();

            adapter = new ReportEditAdapter(getFragment(), fields, list);
            // When the adapter reports a change with a message, the form scrolls to that record's
            // row, calls canEdit on it and shows the message as a toast next to the row's first
            // child.
            adapter.setValueChangeListener(new FormAdapter.ValueChangeListener() {
                @Override
                public void onChanged(DataNode record, String errorMessage) {
                    FormRow row = adapter.findView(record);
                    scrollView.abortAndScrollTo(0, row.getTop());
                    row.canEdit();
                    UiUtils.showToastNearView(context, row.getChildAt(0), errorMessage);
                }
            });

            int ct = fields.size();
            for (int i = 0; i < ct; i++) {
                container.addView(adapter.getView(i, null, null));
            }
        } else {
            adapter.applyVisibilityRules();
        }
    }

    private void loadData() {
        loadTask = new ApiAsyncTask(context) {
            @Override
            public Result runInBackground(Void... param) {
                DataNode params = new DataNode();
                params.putValue("EstateID", estateId);
                params.putValue("EmpID", App.empID);
                // Sends the estate id and the employee id; the response carries "Fields" and
                // "List".
                return App.bagencyManager.submitEstateReport(this, params);
            }

            @Override
            public void onResult(Result result) {
                if (result.isOk()) {
                    fields = result.getContentData().getChildren("Fields");
                    list = result.getContentData().getChildren("List");

                    bundle.put("Fields", fields);
                    bundle.put("List", list);

                    showList();
                } else {
                    // Unlike the detail screen, a failed load stays here; adapter remains null, so
                    // a title double-tap retries loadData.
                    result.handleError(context);
                }
            }

            @Override
            public void onCancelled() {
                super.onCancelled();
                // Cancelling leaves the screen only when no definitions have arrived yet; with
                // fields loaded, the form stays.
                if (fields == null) {
                    UiUtils.showToast(context, "已终止本次操作！");
                    back();
                }
            }
        };

        loadTask.showDialog("正在加载数据！");
        loadTask.execute(new Void[0]);
    }

    private void saveReport() {
        // No save happens before the form exists or while any row fails validateAll.
        if (adapter == null || !adapter.validateAll()) {
            return;
        }

        final List<DataNode> files;
        // Files come from the "List" children of the "ReportFile" row, or null when the form has
        // no such row.
        DataNode record = adapter.findRecordByField("ReportFile");
        if (record != null) {
            files = record.getChildren("List");
        } else {
            files = null;
        }

        final DataNode record2 = new DataNode();
        // collectValues fills a fresh node, which is sent as the report record.
        adapter.collectValues(record2);

        DataNode spec1 = adapter.findRecordByField("ImgCompRatio");
        // Without an "ImgCompRatio" row, an empty node supplies v1 and v2 for the ImageSpec.
        if (spec1 == null) {
            spec1 = new DataNode();
        }
        final ApiClient.ImageSpec spec = new ApiClient.ImageSpec(spec1.getRawValue("v1"), spec1.getRawValue("v2"));

        loadTask = new ApiAsyncTask(context) {
            @Override
            public Result runInBackground(Void... param) {
                return App.bagencyManager.saveEstateReport(this, record2, files, spec);
            }

            @Override
            public void onResult(Result result) {
                if (result.isOk()) {
                    UiUtils.showToast(context, result.getMessage());
                    // Result code 1 with an empty map is returned to the caller before the screen
                    // closes.
                    setResult(1, new HashMap<String, Object>());
                    back();
                } else {
                    result.handleError(context);
                }
            }
        };

        // From here loadTask refers to the save task, so onDestroy removes that one.
        loadTask.showDialog("正在执行中...");
        loadTask.execute(new Void[0]);
    }

    //-----FragmentBase
    @Override
    public void onActivityCreated(int requestCode, HashMap<String, Object> params) {
        super.onActivityCreated(requestCode, params);

        estateId = (String) params.get("vEstateID");

        // Restored from bundle; both are null on a first creation.
        fields = (List<DataNode>) bundle.get("Fields");
        list = (List<DataNode>) bundle.get("List");

        if (ifCreateView()) {
            setTitle("举报");
            setTitleLeftBtn(R.drawable.mo_btn_back);
            setTitleRightBtn("保存");

            initViews();
            showList();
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
        // Loads only when no definitions are cached.
        if (CommonUtils.isEmptyList(fields)) {
            loadData();
        }
    }

    @Override
    protected void titleOnClick() {
        scrollView.scrollTo(0, 0);
    }

    @Override
    protected void titleOnDoubleClick() {
        // Double-tapping the title loads the form when none exists yet, otherwise resets every row
        // with resetAllRecords.
        if (adapter == null) {
            loadData();
        } else {
            adapter.resetAllRecords();
        }
    }

    @Override
    protected void titleRightOnClick() {
        // Runs for the "保存" button set in onActivityCreated.
        saveReport();
    }

    public static class ReportEditAdapter extends FormAdapter {

        public ReportEditAdapter(BaseFragment fragment, List<DataNode> fieldDefine, List<DataNode> dataList) {
            super(fragment, fieldDefine, dataList);
        }
    }
}
