/*
 * Form screen for adding or editing one contact entry within a list of contact records.
 * newContactInstance packs the records, and onActivityCreated reads them back, builds form rows
 * from the copy's Row children and renders them. The right title button validates the form locally
 * and sends the collected values to the server for checking. Only when the server accepts does it
 * write the copy into the list (new) or into the original record (edit), and then it returns the
 * list to the caller with result code 300.
 */
package com.cyrotor.bagency.condition;

import android.widget.LinearLayout;

import com.cyrotor.bagency.api.Result;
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

public class ContactEditFragment extends BaseFragment {

    /**
     * rowRecord is a deep copy of oldRecord, so form edits leave the original untouched until a
     * save succeeds. Request code 1003 marks a new contact and 1002 an edit, and onActivityCreated
     * derives isNew from it.
     */
    public static FragmentArgs newContactInstance(BaseFragment fragment, boolean isNew, DataNode rowsRecord, DataNode oldRecord, DataNode otherRecord) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("rowRecord", DataNode.deepCopy(oldRecord));
        args.put("oldRecord", oldRecord);
        args.put("rowsRecord", rowsRecord);
        args.put("otherRecord", otherRecord);
        return newInstanceData(fragment, isNew ? 1003 : 1002, args);
    }

    public static class ContactRowAdapter extends FormAdapter {

        public ContactRowAdapter(BaseFragment fragment, List<DataNode> itemDatas, List<DataNode> itemDefines) {
            super(fragment, itemDatas, itemDefines);
        }

    }

    private boolean isNew;

    private DataNode oldRecord;
    private DataNode rowRecord;
    private DataNode rowsRecord;
    private DataNode otherRecord;

    private MyScrollView scrollView;
    private LinearLayout container;

    private ApiAsyncTask saveTask;

    private List<DataNode> rows;
    private List<DataNode> fieldDefs;

    private ContactRowAdapter adapter;

    private void initScrollView() {
        container = addLinearLayoutParent(true);
        scrollView = (MyScrollView) container.getParent();
    }

    private void renderRows() {
        // Nothing is drawn for an empty row list. The adapter and its row views are built once;
        // later calls only re-run the visibility rules on the rows already shown.
        if (!CommonUtils.isEmptyList(rows)) {
            if (adapter == null) {
                adapter = new ContactRowAdapter(this.getFragment(), rows, fieldDefs);
                adapter.setValueChangeListener(new FormAdapter.ValueChangeListener() {
                    @Override
                    public void onChanged(DataNode data, String message) {
                        FormRow row = adapter.findView(data);
                        scrollView.abortAndScrollTo(0, row.getTop());
                        row.canEdit();
                        UiUtils.showToastNearView(context, row.getChildAt(0), message);
                    }
                });
                int len = rows.size();
                for (int i = 0; i < len; i++) {
                    container.addView(adapter.getView(i, null, null));
                }
            } else {
                adapter.applyVisibilityRules();
            }
        }
    }

    private void reloadRows() {
        renderRows();
    }

    private void saveRow() {
        // Nothing is sent unless every row passes validation; the values are collected into a
        // fresh node for the server check.
        if (adapter != null && adapter.validateAll()) {
            final DataNode record = new DataNode();
            adapter.collectValues(record);
            saveTask = new ApiAsyncTask(context) {
                @Override
                public Result runInBackground(Void... params) {
                    return App.bagencyManager.validateContact(this, record);
                }

                @Override
                public void onResult(Result result) {
                    if (result.isOk()) {
                        // A new contact is flagged with _IsNew = 1 and appended to the list's
                        // Rows. An edit instead replaces the original's Row children with the
                        // copy's.
                        if (isNew) {
                            rowRecord.putValue("_IsNew", "1");
                            rowsRecord.getChildren("Rows").add(rowRecord);
                        } else {
                            oldRecord.putChildren("Row", rowRecord.getChildren("Row"));
                        }
                        UiUtils.showToast(context, result.getMessage());
                        // Hands the whole list back under _ItemRows with result code 300, then
                        // leaves the screen.
                        setResult(300, new String[]{"_ItemRows"}, new Object[]{rowsRecord});
                        back();
                    } else {
                        result.handleError(context);
                    }
                }
            };
            saveTask.showDialog("正在执行中...");
            saveTask.execute();
        }
    }

    @Override
    public void onActivityCreated(int requestCode, HashMap<String, Object> args) {
        super.onActivityCreated(requestCode, args);
        // The edit mode comes only from the request code set in newContactInstance.
        isNew = 1003 == requestCode;
        oldRecord = (DataNode) args.get("oldRecord");
        rowRecord = (DataNode) args.get("rowRecord");
        rowsRecord = (DataNode) args.get("rowsRecord");
        otherRecord = (DataNode) args.get("otherRecord");
        rows = rowRecord.getChildren("Row");
        // No field definitions are used, so the adapter receives null for them.
        fieldDefs = null;

        if (ifCreateView()) {
            if (isNew) {
                setTitle("新增联系方式");
            } else {
                setTitle("修改联系方式");
            }
            setTitleLeftBtn(R.drawable.btn_back);
            setTitleRightBtn("确定");
            initScrollView();
            renderRows();
        }
        // Skipped when no adapter was built, as when no view was created or the row list is empty.
        if (isNew && otherRecord != null && adapter != null) {
            adapter.setRecordValues("ContactName", otherRecord.getRawValue("CustName"), "");
        }
    }

    @Override
    public void onDestroy() {
        // Drops a pending save so its result is not handled after the fragment is gone.
        removeTask(saveTask);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        if (rows == null) {
            reloadRows();
        }
    }

    @Override
    protected void titleOnClick() {
        scrollView.scrollTo(0, 0);
    }

    @Override
    protected void titleOnDoubleClick() {
        // Without an adapter the form is built again; otherwise the adapter's records are reset.
        if (adapter == null) {
            reloadRows();
        } else {
            adapter.resetAllRecords();
        }
    }

    @Override
    protected void titleRightOnClick() {
        saveRow();
    }

}
