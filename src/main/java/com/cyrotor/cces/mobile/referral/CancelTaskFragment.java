/*
 * Shows a cancel-task form for the customer record passed in the fragment's backup data and sends
 * the cancellation to the server. onActivityCreated reads that record, builds the form and
 * restores any draft left in the backup under _Cache. onDestroy writes the current form back there
 * unless back() has cleared saveCacheOnExit first. Confirming calls submit, which validates the
 * form and posts the typed reason with the record's customer, task and last-follow values through
 * a SafeTask, leaving the screen only on success.
 */
package com.cyrotor.cces.mobile.referral;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.NumberUtils;

/**
 * @description 取消任务
 */
public class CancelTaskFragment extends MobileBaseFragment {
    /**
     * Record read from the backup's _Data child; it fills the two read-only rows and supplies the
     * IDs sent with the cancellation.
     */
    private DataNode customerData;

    private LinearLayout titleLayout;
    private FormBuilder form;
    private int mode;
    private SafeTask saveTask;
    /**
     * True while a draft should be kept: set on creation and cleared by back(), so a deliberate
     * exit drops the typed reason instead of caching it.
     */
    private boolean saveCacheOnExit;


    private void initViews() {
        titleLayout = (LinearLayout) findViewById(R.id.layout_parent);

        setTitle("取消任务");
        setTitleLeftBtn("返回");
        setTitleRightBtn("确认");

        View v2 = getLayoutInflater().inflate(R.layout.__hidden_keyboard, null);
        titleLayout.addView(v2);

        form = new FormBuilder(this, titleLayout);
        form.addTextRow("客户姓名", customerData.getRawValue("CustName"), "CustName");
        form.addTextRow("联系电话", customerData.getRawValue("ContactNumber"), "ContactNumber");
        form.addTextInputRow("取消原因", "", "请输入", "CompleteDescription", true);
        form.setFieldLines("CompleteDescription", 3);
    }

    private void submit() {
        // Stops here when validation fails, so no task is created or started.
        if (form.validateAndCollect()) {
            final DataNode record = form.getCollected();
            saveTask = new SafeTask(context) {
                public Result request(XmlBuilder... params) {
                    DataNode data = new DataNode();
                    // Only the reason comes from the form; the customer, task and last-follow
                    // values are copied from the incoming record, so the user cannot change which
                    // task is cancelled.
                    data.putValue("CompleteDescription", record.getRawValue("CompleteDescription"));
                    data.putValue("CustomerID", customerData.getRawValue("CustomerID"));
                    data.putValue("TaskID", customerData.getRawValue("TaskID"));
                    data.putValue("LastFollowTime", customerData.getRawValue("LastFollowTime"));
                    return App.sessionManager.cancelTask(data.toJsonString(), App.buildUserParams());
                }

                public void onResult(Result result) {
                    if (result.isSuccess()) {
                        // On success the cache status is set to "1" before leaving; back() also
                        // clears saveCacheOnExit, so the reason that was just sent is not saved as
                        // a draft.
                        CancelTaskFragment.this.setCanCacheStatus("1");
                        showToast(result.getMessage());
                        CancelTaskFragment.this.back();
                    } else {
                        showToast(result.getMessage());
                    }
                }

                // doInBackground and onPostExecute only forward to request and onResult.
                @Override
                public Result doInBackground(XmlBuilder... o) {
                    return request(o);
                }

                @Override
                public void onPostExecute(Result result) {
                    onResult(result);
                }
            };
            // The progress text is set before execute so it is in place when the task starts.
            saveTask.setProgressDialog("正在操作中...");
            saveTask.execute(new XmlBuilder());
        }
    }


    @Override
    public void back() {
        saveCacheOnExit = false;
        // _CanCloseParent is removed from the shared data before the base back handling runs.
        bundle.getData().removeValue("_CanCloseParent");
        super.back();
    }

    @Override
    public void onActivityCreated(int what, Bundle args) {
        super.onActivityCreated(what, args);
        customerData = bundle.getBackup().getChild("_Data");
        mode = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));

        if (ifCreateView()) {
            initViews();
        }

        saveCacheOnExit = true;
        // A draft saved by an earlier onDestroy is loaded into the form once and then cleared, so
        // it is not applied again on the next creation.
        DataNode cache = bundle.getBackup().getChild("_Cache");
        if (cache != null) {
            form.validateAndCollect2(cache);
            bundle.getBackup().putChild("_Cache", (DataNode) null);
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
                submit();
            }
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflate, Bundle bundle) {
        return inflate.inflate(R.layout.public_customer, null);
    }

    @Override
    public void onDestroy() {
        // The pending save task is removed before the draft is stored and the base teardown runs.
        removeTask(saveTask);
        if (saveCacheOnExit) {
            bundle.getBackup().putChild("_Cache", form.buildRecord());
        }
        super.onDestroy();
    }
}
