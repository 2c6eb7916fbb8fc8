/*
 * Shows a form that either adds a customer or edits one, chosen by whether a customer ID was
 * passed in. After the enter animation, loadData fetches the field definitions and the option
 * lists and caches them in the fragment bundle. It then calls renderFields, which builds one row
 * per field through the shared report-edit adapter. Because of the cache, a recreated fragment can
 * redraw the form in onActivityCreated without a new request. The right title button runs submit,
 * which validates and saves the values, sets a result code that depends on add or edit, and goes
 * back.
 */
package com.cyrotor.bagency.fragment.customer;

import android.widget.LinearLayout;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.form.FormAdapter;
import com.cyrotor.bagency.form.FormRow;
import com.cyrotor.bagency.fragment.estate.ReportEditFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.UiUtils;
import com.alvafen.views.MyScrollView;

import java.util.HashMap;
import java.util.List;

public class CustomerEditFragment extends BaseFragment {
    private LinearLayout container;
    private ApiAsyncTask task;
    private ReportEditFragment.ReportEditAdapter adapter;
    private List<DataNode> fields;
    private List<DataNode> list;
    private MyScrollView scrollView;
    private String customerId;

    /**
     * A null ID is stored as an empty string, so the argument map never holds null. The empty
     * check then picks request code 1003 when no ID is given and 1002 otherwise; for example,
     * buildArgs(f, null) yields 1003 with vCustomerID set to "".
     */
    public static ReferralDetailFragment.FragmentArgs buildArgs(BaseFragment fragment, String customerId) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("vCustomerID", customerId == null ? "" : customerId);
        return newInstanceData(fragment, CommonUtils.isEmptyString(customerId) ? 1003 : 1002, data);
    }

    private void initContainer() {
        container = addLinearLayoutParent(true);
        // The cast relies on addLinearLayoutParent placing the container directly inside a
        // MyScrollView. The title click and the value-change listener use scrollView later.
        scrollView = (MyScrollView) container.getParent();
    }

    private void submit() {
        // Nothing is sent when the form was never built or when any field fails validation.
        if (adapter != null && adapter.validateAll()) {
            final DataNode record = new DataNode();
            adapter.collectValues(record);
            task = new ApiAsyncTask(context) {
                @Override
                public Result runInBackground(Void... params) {
                    return App.bagencyManager.saveCustomerInfo(this, record);
                }

                @Override
                public void onResult(Result result) {
                    if (result.isOk()) {
                        UiUtils.showToast(context, result.getMessage());
                        // Result 501 goes back when no customer ID was passed in and 502
                        // otherwise, so the opening screen can tell the two cases apart. On
                        // failure the form stays open for correction.
                        if (CommonUtils.isEmptyString(customerId)) {
                            setResult(501, new HashMap<String, Object>());
                        } else {
                            setResult(502, new HashMap<String, Object>());
                        }
                        back();
                    } else
                        result.handleError(context);
                }
            };
            task.showDialog("正在执行中...");
            task.execute();
        }
    }

    private void loadData() {
        task = new ApiAsyncTask(context) {
            @Override
            public Result runInBackground(Void... params) {
                DataNode record = new DataNode();
                // When adding a customer this is the empty string that buildArgs stored.
                record.putValue("CustomerID", customerId);
                return App.bagencyManager.getCustomerForm(this, record);
            }

            @Override
            public void onResult(Result result) {
                if (result.isOk()) {
                    fields = result.getContentData().getChildren("Fields");
                    list = result.getContentData().getChildren("List");
                    // Caching the lists in the bundle lets onActivityCreated rebuild the form
                    // after recreation without asking the server again.
                    bundle.put("Fields", fields);
                    bundle.put("List", list);
                    renderFields();
                } else {
                    result.handleError(context);
                    // Without a form there is nothing to show, so a failed load closes the screen.
                    back();
                }
            }
        };
        task.showDialog("正在加载数据！");
        task.execute();
    }

    private void renderFields() {
        if (!CommonUtils.isEmptyList(fields)) {
            // The rows are created only once. Later calls only re-run the adapter's visibility
            // rules, so rows are never added twice.
            if (adapter == null) {
                container.removeAllViews();
                adapter = new ReportEditFragment.ReportEditAdapter(getFragment(), fields, list);
                adapter.setValueChangeListener(new FormAdapter.ValueChangeListener() {
                    @Override
                    public void onChanged(DataNode field, String value) {
                        // When a field's value changes, the form scrolls that field's row to the
                        // top and shows the value as a toast next to the row's first child.
                        FormRow row = adapter.findView(field);
                        scrollView.abortAndScrollTo(0, row.getTop());
                        row.canEdit();
                        UiUtils.showToastNearView(context, row.getChildAt(0), value);
                    }
                });
                // One view per field, added to the container in field order.
                int N = fields.size();
                for (int i = 0; i < N; i++) {
                    container.addView(adapter.getView(i, null, null));
                }
            } else {
                adapter.applyVisibilityRules();
            }
        }
    }


    @Override
    public void onActivityCreated(int actionLayoutId, HashMap<String, Object> data) {
        super.onActivityCreated(actionLayoutId, data);
        // On first entry the bundle holds no cached lists. In that case renderFields draws
        // nothing, and loading is left to onEnterAnimationEnd.
        customerId = (String) data.get("vCustomerID");
        fields = (List<DataNode>) bundle.get("Fields");
        list = (List<DataNode>) bundle.get("List");
        if (ifCreateView()) {
            setTitle(CommonUtils.isEmptyString(customerId) ? "新增客户" : "修改客户");
            setTitleLeftBtn(R.drawable.mo_btn_back);
            setTitleRightBtn("保存");
            initContainer();
            renderFields();
        }
    }

    @Override
    public void onDestroy() {
        // Only the most recent load or save task is held in task, and it is handed to removeTask
        // before the base teardown.
        removeTask(task);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Loading waits for the enter animation. It is skipped when the fields were restored from
        // the bundle.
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
        // A double tap on the title retries the load when no form exists yet. Otherwise it resets
        // the form's records through the adapter.
        if (adapter == null) {
            loadData();
        } else {
            adapter.resetAllRecords();
        }
    }

    @Override
    protected void titleRightOnClick() {
        submit();
    }
}
