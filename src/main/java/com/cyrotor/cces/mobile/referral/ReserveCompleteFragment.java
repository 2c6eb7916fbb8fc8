/*
 * Form that completes or cancels one reservation, chosen by _CurType in the bundle backup (1
 * completes, anything else cancels), and saves the entered note with the reservation and customer
 * IDs on a background task. The reservation record is the backup's _Data child. Input that was not
 * sent survives destruction: onDestroy stores the form record as _Cache while cacheEnabled is
 * true, back clears that flag, and onActivityCreated loads the cache into the form and removes it.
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

public class ReserveCompleteFragment extends MobileBaseFragment {
    private LinearLayout container;
    private FormBuilder form;
    private DataNode reserve;
    private int reserveType;
    private SafeTask saveTask;
    /**
     * False once back has run, so a form left through back is not written to _Cache.
     */
    private boolean cacheEnabled;

    private void initViews() {
        container = (LinearLayout) findViewById(R.id.layout_parent);

        if (reserveType == 1) {
            setTitle("预约完成");
        } else {
            setTitle("预约取消");
        }

        setTitleLeftBtn("返回");
        setTitleRightBtn("确认");

        container.addView(getLayoutInflater().inflate(R.layout.__hidden_keyboard, null));
        form = new FormBuilder(this, container);

        form.addTextRow("客户姓名", reserve.getRawValue("CustName"), "CustName");
        form.addTextRow("联系电话", reserve.getRawValue("ContactNumber"), "ContactNumber");

        if (reserveType == 1) {
            // Both modes write the same ComplateNote field; only the row label differs.
            form.addTextInputRow("预约情况", "", "请输入", "ComplateNote", true);
        } else {
            form.addTextInputRow("取消原因", "", "请输入", "ComplateNote", true);
        }

        form.setFieldLines("ComplateNote", 3);
    }	@Override
    public void onActivityCreated(int reqID, Bundle savedState) {
        super.onActivityCreated(reqID, savedState);

        reserve = bundle.getBackup().getChild("_Data");
        // A missing or non-numeric _CurType gives 0, which selects the cancel mode.
        reserveType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));

        if (ifCreateView()) {
            initViews();
        }

        cacheEnabled = true;
        DataNode cacheRecord = bundle.getBackup().getChild("_Cache");

        // The cached record fills the form once and is then removed, so a later creation finds a
        // cache only if onDestroy wrote a new one.
        if (cacheRecord != null) {
            form.validateAndCollect2(cacheRecord);
            bundle.getBackup().putChild("_Cache", (DataNode)null);
        }
    }

    private void submit() {
        if (form.validateAndCollect()) {
            // The collected node is read before the task starts; the background call reads this
            // node, not the form.
            final DataNode collected = form.getCollected();

            saveTask = new SafeTask(context) {
                public Result submitRequest(XmlBuilder... builders) {
                    DataNode data = new DataNode();

                    data.putValue("ComplateNote", collected.getRawValue("ComplateNote"));
                    data.putValue("ReserveID", reserve.getRawValue("ReserveID"));
                    // OpsType is "2" for completion and "0" for cancellation.
                    data.putValue("OpsType", (reserveType == 1) ? "2" : "0");
                    data.putValue("CustomerID", reserve.getRawValue("CustomerID"));
                    data.putValue("EstateID", App.estateID);
                    data.putValue("OwnedEmpID", App.empID);

                    String data_req = data.toJsonString();
                    return App.sessionManager.saveReservePerformance(data_req, App.buildUserParams());
                }

                public void handleResult(Result result) {
                    if (result.isSuccess()) {
                        // On success back() runs, which also clears cacheEnabled so the sent note
                        // is not cached. On failure the message is shown and the form stays open
                        // with its input.
                        ReserveCompleteFragment.this.setCanCacheStatus("1");

                        showToast(result.getMessage());
                        ReserveCompleteFragment.this.back();
                    } else {
                        showToast(result.getMessage());
                    }
                }

                @Override
                public Result doInBackground(XmlBuilder... params) {
                    return submitRequest(params);
                }

                @Override
                public void onPostExecute(Result result) {
                    handleResult(result);
                }
            };

            saveTask.setProgressDialog("正在操作中...");
            // A single empty XmlBuilder is passed; submitRequest does not use the builders.
            saveTask.execute(new XmlBuilder[] {new XmlBuilder()});
        }
    }

    @Override
    public void back() {
        cacheEnabled = false;

        bundle.getData().removeValue("_CanCloseParent");
        super.back();
    }

    @Override
    public void onDestroy() {
        // The save task is removed first. Then, unless back was used, the form's current record
        // becomes the _Cache child that onActivityCreated reads.
        removeTask(saveTask);

        if (cacheEnabled) {
            bundle.getBackup().putChild("_Cache", form.buildRecord());
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedState) {
        return inflater.inflate(R.layout.public_customer, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;
            case R.id.titlebar_btn_other:
                submit();
                break;
            default:
                break;
        }
    }
}
