/*
 * Confirms one referral. The form is built from the first record in the backup "LItem" list. The
 * receiving-adviser list is fetched from the server the first time its row is tapped and then
 * kept. The first submit sends IsConfirmation "0", and the result code decides what happens next:
 * the screen closes, or the user is offered to accept (which resubmits with "1") or to refuse
 * (which opens ReferralRefuseFragment). The form record, the chosen adviser index and the adviser
 * list are stored in the bundle data on destroy and restored on re-creation, unless saveCache was
 * cleared by leaving or by a successful submit.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ReferralConfirmFragment2 extends MobileBaseFragment{
    private LinearLayout layoutParent;
    /**
     * Referral records from the backup "LItem" list; the form and the submission read only the
     * element at index 0.
     */
    private List<DataNode> items;
    private FormBuilder formBuilder;
    /**
     * Stays null until advisers are loaded or restored from the cache, and that null is what makes
     * a tap on the adviser row start a query.
     */
    private List<DataNode> empList;
    /**
     * Index into empList of the picked adviser; -1 means none was picked and the record's own
     * AcceptEmpID is sent.
     */
    private int selectedPos = -1;
    /**
     * Set true once the screen is created and cleared by back() and by successful submits, so
     * onDestroy caches the form only while the screen may be shown again.
     */
    private boolean saveCache;

    /**
     * Holds whichever task ran last (adviser load or submit), so onDestroy removes only that one.
     */
    private SafeTask loadTask;

    private void initViews(){
        layoutParent = (LinearLayout)findViewById(R.id.layout_parent);

        setTitle("转介确认");
        setTitleLeftBtn("返回");
        setTitleRightBtn("确认");

        layoutParent.addView(getLayoutInflater().inflate(R.layout.__hidden_keyboard, null));

        // Requires "LItem" to hold at least one record; every field of the form is seeded from
        // this one.
        DataNode node0 = items.get(0);

        formBuilder = new FormBuilder(this, layoutParent);
        // The phone number is editable only when the record allows it; without this row, the
        // submission falls back to the record's own ContactNumber.
        if(node0.isChecked("IsAllowModifyNo")) {
            formBuilder.addTextRow("客户姓名", node0.getRawValue("CustName"), "CustName");
            formBuilder.addTextInputRow("联系电话", node0.getRawValue("ContactNumber"),"请输入正确的联系电话", "ContactNumber", true);
            ((EditText) formBuilder.getView("ContactNumber")).setInputType(InputType.TYPE_CLASS_PHONE);

        }

        formBuilder.addTextRow("操作人", App.loginInfo.getRawValue("empName"), "CheckName");

        // The project and adviser names are looked up under an upper-case key first and then under
        // the mixed-case key. The row is tagged "EstateID", but that collected value is removed
        // and replaced by App.estateID before sending.
        if(node0.containsKey("APPLYESTATENAME")) {
            formBuilder.addTextRow("申请项目", node0.getRawValue("APPLYESTATENAME"), "EstateID");
        }else{
            formBuilder.addTextRow("申请项目", node0.getRawValue("ApplyEstateName"), "EstateID");
        }

        if(node0.containsKey("ACCEPTEMPNAME")) {
            formBuilder.addSelectRow("接收顾问", node0.getRawValue("ACCEPTEMPNAME"), "请选择接收顾问", "AcceptEmpID", true);
        }else{
            formBuilder.addSelectRow("接收顾问", node0.getRawValue("AcceptEmpName"), "请选择接收顾问", "AcceptEmpID", true);
        }

        formBuilder.addCheckRow("是否到访", false, "ReceptionStatus", false);
        // Only the "ReceptionStatus" check box matters here: checking it shows the visit-date row
        // and unchecking hides it again.
        formBuilder.setCheckChangeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox)v;
                String tag = v.getTag().toString();
                if("ReceptionStatus".equals(tag)){
                    if(cb.isChecked()){
                        formBuilder.setRowVisible("ReferralReceptionDate", true, true);
                    }else{
                        formBuilder.setRowVisible("ReferralReceptionDate", false, false);
                    }
                }
            }
        });
        // The date row is created and then hidden straight away, so it only appears once the visit
        // box is checked.
        formBuilder.addDateRow("到访日期", "", "ReferralReceptionDate", false);
        formBuilder.setRowVisible("ReferralReceptionDate", false, false);

        formBuilder.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getTag() != null) {
                    final TextView tv = (TextView) v;
                    String tag = v.getTag().toString();
                    if ("AcceptEmpID".equals(tag)) {
                        // The first tap queries the server and opens the dialog when the rows
                        // arrive; later taps reuse the cached list without a request.
                        if (empList == null) {
                            loadReceptionists(tv);
                        } else {
                            DialogUtils.showListSelection(context, tv.getHint().toString(), tv.getText().toString(), empList, "EmpName", new DialogUtils.ClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Picking the entry that is already selected leaves the text
                                    // as it is.
                                    if(selectedPos != which) {
                                        selectedPos = which;
                                        tv.setText(empList.get(which).getRawValue("EmpName"));
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Queries advisers for the current App.estateID and company path off the main thread. With
     * rows, it caches them in empList and opens the picker for tvTarget. With no rows, it shows a
     * toast and leaves empList null, so the next tap queries again. On failure, it lets the Result
     * show its own message.
     */
    private void loadReceptionists(final TextView tvTarget){
        loadTask = new SafeTask(context){
            public Result runInBackground(XmlBuilder... xmls) {
                DataNode queryNode = new DataNode();

                queryNode.putValue("EstateID", App.estateID);
                queryNode.putValue("CompanyPath", App.companyPath);
                return App.sessionManager.queryProjectCustAcceptEmp(queryNode.toJsonString(), App.buildUserParams());
            }

            public void handleResult(Result result) {
                if (result.isSuccess()){
                    List<DataNode> rows = result.getRows();
                    if(rows == null || rows.size() == 0){
                        DialogUtils.showToast(context, "对不起，没有接收顾问！");
                    }else{
                        empList = rows;
                        DialogUtils.showListSelection(context, tvTarget.getHint().toString(), tvTarget.getText().toString(), empList, "EmpName", new DialogUtils.ClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(selectedPos != which) {
                                    selectedPos = which;
                                    tvTarget.setText(empList.get(which).getRawValue("EmpName"));
                                }
                            }
                        });
                    }
                }else{
                    result.show(context);
                }
            }

            // The framework hooks only forward to runInBackground and handleResult.
            @Override
            public Result doInBackground(XmlBuilder... params) {
                return runInBackground(params);
            }

            @Override
            public void onPostExecute(Result result) {
                handleResult(result);
            }
        };
        loadTask.setProgressDialog("正在获取接收顾问...");
        // The single empty XmlBuilder is only there to satisfy execute; runInBackground ignores
        // it.
        loadTask.execute(new XmlBuilder[]{new XmlBuilder()});
    }

    /**
     * Hands the given records, the current bundle data and "_CurType" = "1" to the refusal screen,
     * which reads that type as actionType 1 and titles itself as a visit refusal.
     */
    private void openRefuseScreen(List<DataNode> refusalItems){
        ObjectCache.DataHolder dataHolder = new ObjectCache.DataHolder();
        dataHolder.putBackupList("LItem", refusalItems);
        dataHolder.setData(bundle.getData());
        dataHolder.putBackupString("_CurType", "1");
        toNotPush(ReferralRefuseFragment.class, dataHolder);
    }

    private void submitReception(boolean isAccept){

        // Stops when the form fails validation; otherwise the collected values are read back
        // through getCollected below and again inside the task.
        if(!formBuilder.validateAndCollect()) return;

        DataNode myNode = formBuilder.getCollected();

        if("是".equals(myNode.getRawValue("ReceptionStatus"))){
            // When a visit is marked, a positive comparison of its date against the current date
            // blocks the submit and scrolls to the date field with a hint.
            if(DateUtils.compareDateTimes(myNode.getRawValue("ReferralReceptionDate"), DateUtils.currentDate()) > 0){
                View target = formBuilder.getView("ReferralReceptionDate");
                formBuilder.scrollToView(target);
                DialogUtils.showToastAtView(context, target, "请选择正确的到访日期！");
                return;
            }
        }

        // Copied into a final local so the anonymous task can read it and the result handler can
        // branch on it.
        final boolean confirm = isAccept;
        loadTask = new SafeTask(context) {
            public Result runInBackground(XmlBuilder... xmls) {
                DataNode infoNode = formBuilder.getCollected();

                // Defaults to the adviser already on the record, and is overridden only when an
                // index was picked and the list is loaded, e.g. selectedPos 2 sends
                // empList.get(2)'s EmpID.
                String defaultAcceptEmpID = items.get(0).getRawValue("AcceptEmpID");
                String receptionStatus = "";
                String referralReceptionDate = "";
                // A checked visit box (collected as "是") becomes "1" plus the chosen date;
                // otherwise "0" and an empty date.
                if("是".equals(infoNode.getRawValue("ReceptionStatus"))){
                    receptionStatus = "1";
                    referralReceptionDate = infoNode.getRawValue("ReferralReceptionDate");
                }else {
                    receptionStatus = "0";
                }

                if(selectedPos >= 0 && empList != null){
                    defaultAcceptEmpID = empList.get(selectedPos).getRawValue("EmpID");
                }

                List<DataNode> receptionNodeList = new ArrayList<>();
                // Fixed at 1, so only the first record produces an AcceptInfoItem even when more
                // were passed in.
                int count = 1;

                for(int i = 0; i < count; ++i){
                    DataNode currentNode = items.get(i);

                    DataNode receptionNode = new DataNode();
                    receptionNode.putValue("IsConfirmation", confirm? "1" : "0");
                    receptionNode.putValue("AcceptEmpID", defaultAcceptEmpID);
                    receptionNode.putValue("AcceptEstateID", currentNode.getRawValue("AcceptEstateID"));
                    receptionNode.putValue("ApplyEmpID", currentNode.getRawValue("ApplyEmpID"));
                    receptionNode.putValue("ReceptionStatus", receptionStatus);

                    // ApplyEstateID is taken from the record when present and falls back to its
                    // EstateID key.
                    if(currentNode.containsKey("ApplyEstateID")) {
                        receptionNode.putValue("ApplyEstateID", currentNode.getRawValue("ApplyEstateID"));
                    }else{
                        receptionNode.putValue("ApplyEstateID", currentNode.getRawValue("EstateID"));
                    }

                    receptionNode.putValue("ECBID_Apply", currentNode.getRawValue("ECBID_Apply"));
                    receptionNode.putValue("CustomerCode", currentNode.getRawValue("CustomerCode"));
                    receptionNode.putValue("CustName", currentNode.getRawValue("CustName"));
                    receptionNode.putValue("ReferralID", currentNode.getRawValue("ReferralID"));
                    receptionNode.putValue("ReferralReceptionDate", referralReceptionDate);
                    receptionNode.putValue("IsAllowModifyNo", currentNode.getRawValue("IsAllowModifyNo"));

                    // The form's number wins only when the editable phone row exists.
                    if(infoNode.containsKey("ContactNumber")){
                        receptionNode.putValue("ContactNumber", infoNode.getRawValue("ContactNumber"));
                    }else{
                        receptionNode.putValue("ContactNumber", currentNode.getRawValue("ContactNumber"));
                    }

                    receptionNodeList.add(receptionNode);
                }

                // These form fields are dropped from the top level; receptionNode already carries
                // their values per item, and EstateID is re-added below from App.estateID.
                infoNode.removeValue("ReceptionStatus");
                infoNode.removeValue("AcceptEmpID");
                infoNode.removeValue("EstateID");
                infoNode.removeValue("ContactNumber");
                infoNode.removeValue("CustName");
                infoNode.removeValue("ReferralReceptionDate");

                infoNode.putValue("CheckEmpID", App.empID);
                infoNode.putValue("EstateID", App.estateID);
                // Status "1" marks a confirmation; the refusal screen sends "2" to the same kind
                // of payload.
                infoNode.putValue("Status", "1");
                infoNode.putValue("CustomerSource", "4");
                infoNode.putValue("CustomerPlatform", "2");

                infoNode.putValue("CompanyPath", App.companyPath);
                infoNode.addChildren("AcceptInfoItem", receptionNodeList);

                String params = infoNode.toJsonString();
                return App.sessionManager.setReferralRecordInfo(params, App.buildUserParams());
            }

            public void handleResult(Result result) {
                // The first, unconfirmed submit. Code "1" finishes, code "2" lets the user accept
                // or refuse, and code "3" only allows refusing. A success with any other code
                // shows nothing.
                if(!confirm){
                    if(result.isSuccess()){
                        if("1".equals(result.getCode())){
                            bundle.putString("_CanSearch", "1");
                            // Cleared before back() so onDestroy does not cache a form that was
                            // already submitted.
                            saveCache = false;
                            showToast(result.getMessage());
                            back();
                        }else if("2".equals(result.getCode())){
                            // "接收" resubmits with confirm true, "拒绝" opens the refusal screen with
                            // all records, and the third button only closes the dialog.
                            DialogUtils.showThreeButtonAlert(context, "提示", result.getMessage(), "接收", new DialogUtils.ClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    submitReception(true);
                                }
                            }, "拒绝", new DialogUtils.ClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openRefuseScreen(items);
                                }
                            }, "取消", null);
                        }else if("3".equals(result.getCode())){
                            DialogUtils.showTwoButtonAlert(context, "提示", result.getMessage(), "拒绝", new DialogUtils.ClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openRefuseScreen(items);
                                }
                            }, "取消", null);
                        }
                    }else{
                        DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), (DialogUtils.ClickListener)null);
                    }
                }else{
                    // The confirmed submit: any success flags "_CanSearch" and drops the cache. An
                    // OK result toasts and leaves, and any other success shows an alert whose
                    // button also leaves.
                    if(result.isSuccess()){
                        bundle.putString("_CanSearch", "1");
                        saveCache = false;

                        if(result.isOk()){
                            showToast(result.getMessage());
                            back();
                        }else {
                            DialogUtils.showAlertWithTitleAndCancel(context, "提示", result.getMessage(), new DialogUtils.ClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    back();
                                }
                            });
                        }
                    }else{
                        DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), (DialogUtils.ClickListener)null);
                    }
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
        loadTask.setProgressDialog("正在操作中...");
        loadTask.execute(new XmlBuilder[]{new XmlBuilder()});
    }

    @Override
    public void back() {
        // Leaving on purpose means the form should not be cached for a later re-creation.
        saveCache = false;
        super.back();
    }

    @Override
    public void onActivityCreated(int createViewResult, Bundle initialData) {
        super.onActivityCreated(createViewResult, initialData);

        // Read before initViews, which needs the first record to build the rows.
        items = bundle.getBackup().getChildren("LItem");
        if (ifCreateView()) {
            initViews();
        }

        // Turned on before the restore so an unfinished form is cached again if the screen is
        // destroyed.
        saveCache = true;
        DataNode cache = bundle.getData().getChild("_Cache");
        if (cache != null) {
            // The stashed record is handed back to the form builder and then removed, so it is
            // applied only once.
            formBuilder.validateAndCollect2(cache);
            bundle.getData().putChild("_Cache", (DataNode) null);
            // "posEmpInfo" is used twice: its text value holds the picked index and its children
            // hold the adviser list, both written in onDestroy.
            selectedPos = NumberUtils.parseIntOrZero(bundle.getData().getRawValue("posEmpInfo"));
            empList = bundle.getData().getChildren("posEmpInfo");
            bundle.getData().putChildren("posEmpInfo", (List<DataNode>)null);
        }
    }

    @Override
    public void onClick(View v) {
        // The left title button leaves, and the right one starts the unconfirmed submit.
        switch (v.getId()){
            case R.id.titlebar_btn_left:
                back();
                break;
            case R.id.titlebar_btn_other:
                submitReception(false);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle saved) {
        return inflater.inflate(R.layout.public_customer, null);
    }

    @Override
    public void onDestroy() {
        removeTask(loadTask);

        // keep the form state and the chosen adviser for when the screen is recreated
        if(saveCache){
            bundle.getData().putChild("_Cache", formBuilder.buildRecord());
            // Stored as text, e.g. "-1" or "2", and parsed back in onActivityCreated.
            bundle.getData().putValue("posEmpInfo", "" + selectedPos);
            bundle.getData().putChildren("posEmpInfo", empList);
        }

        super.onDestroy();
    }
}
