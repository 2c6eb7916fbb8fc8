/*
 * Loads one report by id and shows its fields as a form. Field definitions and values arrive
 * together from getMyReportInfo and are cached in bundle as "Fields" and "List", so a recreated
 * fragment restores them in onActivityCreated and builds the form at once, while a fresh one loads
 * after the enter animation. showList builds one row per field on its first run and afterwards
 * only reapplies visibility rules. ReportDetailAdapter makes photo rows browse-only and fills
 * image values from file values.
 */
package com.cyrotor.bagency.fragment.estate;

import android.widget.LinearLayout;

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
import com.alvafen.views.MyScrollView;

import java.util.HashMap;
import java.util.List;

public class ReportDetailFragment2 extends BaseFragment {

    private ApiAsyncTask loadTask;

    private MyScrollView scrollView;
    private LinearLayout container;
    private ReportDetailAdapter adapter;

    /**
     * fields are the row definitions and list the values, both from the response content and
     * mirrored in bundle.
     */
    private List<DataNode> fields, list;

    private String reportId;

    /**
     * The id is stored under "vReportID" with request code 0 and read back in onActivityCreated.
     */
    public static FragmentArgs newInstance(BaseFragment fromFragment, String reportId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("vReportID", reportId);
        return newInstanceData(fromFragment, 0, map);
    }

    private void initViews() {
        container = addLinearLayoutParent(true);
        // The container's parent is cast to MyScrollView, which titleOnClick scrolls to the top.
        scrollView = (MyScrollView) container.getParent();
    }

    private void showList() {
        // Nothing is built until field definitions exist.
        if (CommonUtils.isEmptyList(fields)) {
            return;
        }

        if (adapter == null) {
            // The container is cleared, then one view is added per field index in order, e.g. 5
            // fields add positions 0 to 4.
            container.removeAllViews();

            adapter = new ReportDetailAdapter(getFragment(), fields, list);

            int ct = fields.size();
            for (int i = 0; i < ct; i++) {
                container.addView(adapter.getView(i, null, null));
            }
        } else {
            // Later calls keep the existing rows and only re-evaluate which are visible.
            adapter.applyVisibilityRules();
        }
    }

    private void loadData() {
        loadTask = new ApiAsyncTask(context) {
            @Override
            public Result runInBackground(Void... param) {
                DataNode params = new DataNode();
                // The request carries the report id and the current employee id.
                params.putValue("ReportID", reportId);
                params.putValue("EmpID", App.empID);
                return App.bagencyManager.getMyReportInfo(this, params);
            }

            @Override
            public void onResult(Result result) {
                if (result.isOk()) {
                    fields = result.getContentData().getChildren("Fields");
                    list = result.getContentData().getChildren("List");

                    // Cached so that a recreated fragment can rebuild the form without another
                    // request.
                    bundle.put("Fields", fields);
                    bundle.put("List", list);

                    showList();
                } else {
                    // On failure the error is shown and the screen is left.
                    result.handleError(context);
                    back();
                }
            }
        };

        loadTask.showDialog("正在加载数据！");
        loadTask.execute(new Void[0]);
    }

    public static class ReportDetailAdapter extends FormAdapter {

        public ReportDetailAdapter(BaseFragment fragment, List<DataNode> fieldDefine, List<DataNode> dataList) {
            super(fragment, fieldDefine, dataList);
        }

        /**
         * The browse flag is written into the record itself, so it stays set for any later build
         * of that position.
         */
        @Override
        public FormRow createView(int position) {
            // photo rows are shown read-only
            if ("photo".equals(records.get(position).getRawValue("dt")))
                records.get(position).putValue("_StatusBrowse", "1");
            return super.createView(position);
        }

        /**
         * Null records are ignored; a record whose "ImageID" is already set is left unchanged,
         * otherwise all three image values are overwritten from the file values.
         */
        @Override
        public void onRecordDetached(DataNode record) {
            if (record == null)
                return;

            // fill the image fields from the file fields
            if (record.isEmpty("ImageID")) {
                record.putValue("ImageID", record.getRawValue("FileID"));
                record.putValue("ImageName", record.getRawValue("FileName"));
                record.putValue("ImagePath", record.getRawValue("FileUrl"));
            }
        }
    }


    //-----FragmentBase
    @Override
    public void onActivityCreated(int requestCode, HashMap<String, Object> params) {
        super.onActivityCreated(requestCode, params);

        reportId = (String) params.get("vReportID");
        // Both are null on a first creation, which leaves showList a no-op until loadData fills
        // them.
        fields = (List<DataNode>) bundle.get("Fields");
        list = (List<DataNode>) bundle.get("List");

        if (ifCreateView()) {
            setTitle("举报详情");
            setTitleLeftBtn(R.drawable.mo_btn_back);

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
        // Loads only when no field definitions are cached.
        if (CommonUtils.isEmptyList(fields)) {
            loadData();
        }
    }

    @Override
    protected void titleOnClick() {
        scrollView.scrollTo(0, 0);
    }
}
