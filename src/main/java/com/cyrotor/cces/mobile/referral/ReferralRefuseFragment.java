/*
 * Refuses one or more referrals. The form shows the operator and a required reason of three lines.
 * Each record in the backup "LItem" list adds an AcceptInfoItem holding only its ReferralID, sent
 * with Status "2". The title depends on "_CurType" and on the first record's RecordStatus. The
 * form is cached in the bundle data on destroy unless the screen was left through back().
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
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ReferralRefuseFragment extends MobileBaseFragment{
    private LinearLayout layoutParent;
    private List<DataNode> items;
    /**
     * Parsed from the backup "_CurType"; ReferralConfirmFragment2 opens this screen with "1".
     */
    private int actionType;
    private FormBuilder formBuilder;

    private boolean saveCache;
    private SafeTask submitTask;

    private void initViews(){
        layoutParent = (LinearLayout)findViewById(R.id.layout_parent);

        // Type 1 always gets the visit-refusal title; for other types, a first record with
        // RecordStatus "0" gets the report-refusal title, and anything else gets the visit one.
        if(actionType == 1) {
            setTitle("到访拒绝");
        }else {
            if("0".equals(items.get(0).getRawValue("RecordStatus"))) {
                setTitle("报备拒绝");
            }else{
                setTitle("到访拒绝");
            }
        }
        setTitleLeftBtn("返回");
        setTitleRightBtn("确认");

        layoutParent.addView(getLayoutInflater().inflate(R.layout.__hidden_keyboard, null));

        formBuilder = new FormBuilder(this, layoutParent);
        formBuilder.addTextRow("操作人", App.loginInfo.getRawValue("empName"), "CheckName");
        // The only input; validateAndCollect in submitRefusal checks it before anything is sent.
        formBuilder.addTextInputRow("拒绝原因", "", "请输入原因", "RefusalReason", true);
        formBuilder.setFieldLines("RefusalReason", 3);
    }

    private void submitRefusal(){
        if(!formBuilder.validateAndCollect()) return;

        submitTask = new SafeTask(context){
            public Result runInBackground(XmlBuilder... xmls) {
                DataNode node = formBuilder.getCollected();

                List<DataNode> lItemNodeList = new ArrayList<>();
                // Every passed record is included, unlike the confirmation screen, which sends
                // only the first.
                int count = items.size();

                for(int i = 0; i < count; ++i){
                    DataNode currentNode = items.get(i);
                    DataNode newNode = new DataNode();
                    newNode.putValue("ReferralID", currentNode.getRawValue("ReferralID"));
                    lItemNodeList.add(newNode);
                }

                // Status "2" marks a refusal, in contrast to the "1" sent by the confirmation
                // screen.
                node.putValue("CheckEmpID", App.empID);
                node.putValue("EstateID", App.estateID);
                node.putValue("Status", "2");
                node.putValue("CustomerPlatform", "2");
                node.addChildren("AcceptInfoItem", lItemNodeList);

                String params = node.toJsonString();

                if(actionType == 1) {
                    return App.sessionManager.rejectReferralApply(params, App.buildUserParams());
                }else{
                    if("0".equals(items.get(0).getRawValue("RecordStatus"))) {
                        return App.sessionManager.rejectReferralApply(params, App.buildUserParams());
                    }else{
                        return App.sessionManager.rejectReferralApply(params, App.buildUserParams());
                    }
                }
            }

            public void handleResult(Result result) {
                // On success, "_CanSearch" is flagged and back() clears saveCache so the submitted
                // form is not cached; on failure, the screen stays open with an alert.
                if(result.isSuccess()){
                    bundle.putString("_CanSearch", "1");
                    showToast(result.getMessage());
                    back();

                }else{
                    DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), (DialogUtils.ClickListener)null);
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... params) {
                return runInBackground(params);
            }

            @Override
            public void onPostExecute(Result result) {
                handleResult(result);
            }
        };
        submitTask.setProgressDialog("正在操作中...");
        submitTask.execute(new XmlBuilder[]{new XmlBuilder()});
    }

    @Override
    public void back() {
        saveCache = false;
        super.back();
    }

    @Override
    public void onActivityCreated(int createViewResult, Bundle initialData) {
        super.onActivityCreated(createViewResult, initialData);

        // Read before initViews, whose title choice depends on it and on the records.
        actionType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
        items = bundle.getBackup().getChildren("LItem");
        if(ifCreateView()){
            initViews();
        }

        // Set before the restore so the form is cached again if the screen is destroyed without
        // leaving.
        saveCache = true;
        DataNode cache = bundle.getData().getChild("_Cache");
        if (cache != null) {
            // The cached record is handed back to the form builder and then cleared, so it is
            // applied once.
            formBuilder.validateAndCollect2(cache);
            bundle.getData().putChild("_Cache", (DataNode) null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.titlebar_btn_left:
                back();
                break;
            case R.id.titlebar_btn_other:
                submitRefusal();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle saved) {
        return inflater.inflate(R.layout.public_customer, null);
    }

    @Override
    public void onDestroy() {
        removeTask(submitTask);

        // Skipped after back(), which clears the flag on every exit, including a successful
        // submit.
        if(saveCache){
            bundle.getData().putChild("_Cache",formBuilder.buildRecord());
        }
        super.onDestroy();
    }
}
