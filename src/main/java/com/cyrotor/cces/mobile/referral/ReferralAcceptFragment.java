/*
 * Builds a form for accepting one or more referrals passed in under the "LItem" backup key. The
 * form shows the operator, the requested project, an acceptor row and a remark. The acceptor list
 * is loaded from the server on the first tap of the acceptor row and reused after that. On
 * confirm, one AcceptInfoItem is posted per referral, and each carries the same chosen acceptor
 * and remark. While canSaveCache is true, onDestroy stashes the form record, the selected index
 * and the loaded acceptor list in the bundle backup, and onActivityCreated restores them once;
 * back() and a successful submit clear the flag so nothing is stashed.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ReferralAcceptFragment extends MobileBaseFragment {

    /**
     * Referral nodes read from the "LItem" backup children. The first one supplies the displayed
     * project, the displayed acceptor and the default AcceptEmpID; every one of them is submitted.
     */
    private List<DataNode> items;
    private LinearLayout container;

    private FormBuilder formBuilder;

    private SafeTask task;
    /**
     * Stays null until a server query returns at least one row, so an empty result makes the next
     * tap query again.
     */
    private List<DataNode> acceptorList;
    /**
     * Index into acceptorList; -1 means the user has not picked anyone, and submit then falls back
     * to the first referral's AcceptEmpID.
     */
    private int selectedPos = -1;

    private void initForm() {
        container = (LinearLayout)findViewById(R.id.layout_parent);
        setTitle("报备接收");
        setTitleLeftBtn("返回");
        setTitleRightBtn("确认");


        LayoutInflater inflater = getLayoutInflater();
        container.addView(inflater.inflate(R.layout.__hidden_keyboard, null));
        // Requires at least one referral; an empty "LItem" list makes get(0) throw before the form
        // is built.
        DataNode item = items.get(0);
        formBuilder = new FormBuilder(this, container);
        formBuilder.addTextRow("操作人", App.loginInfo.getRawValue("empName"), "CheckName");
        // The referral node may carry either the upper-case or the mixed-case key, so the
        // upper-case one is used when present and the other otherwise.
        if(item.containsKey("APPLYESTATENAME"))
            formBuilder.addTextRow("申请项目", item.getRawValue("APPLYESTATENAME"), "EstateID");
        else
            formBuilder.addTextRow("申请项目", item.getRawValue("ApplyEstateName"), "EstateID");

        if(item.containsKey("ACCEPTEMPNAME"))
            formBuilder.addSelectRow("接收顾问", item.getRawValue("ACCEPTEMPNAME"), "请选择接收顾问", "AcceptEmpID", false);
        else
            formBuilder.addSelectRow("接收顾问", item.getRawValue("AcceptEmpName"), "请选择接收顾问", "AcceptEmpID", false);

        formBuilder.addTextInputRow("备注", "", "请输入", "RecordRemark", false);
        formBuilder.setFieldLines("RecordRemark", 3);

        formBuilder.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Untagged views are ignored, and only the "AcceptEmpID" tag triggers anything.
                if(v.getTag() == null)
                    return;
                final TextView target = (TextView) v;
                switch (v.getTag().toString()) {
                    case "AcceptEmpID":
                        // The first tap starts a server query that opens the picker when it
                        // finishes; later taps open the picker straight from the cached list.
                        if (acceptorList == null) {
                            loadAcceptors(target);
                        } else {
                            DialogUtils.showListSelection(context, target.getHint()
                                            .toString(), target.getText().toString(),
                                    acceptorList, "EmpName",

                                    new DialogUtils.ClickListener() {
                                        @Override
                                        public void onClick(DialogInterface d, int index) {
                                            // Picking the already selected index leaves the row
                                            // text as it is.
                                            if (selectedPos != index) {
                                                selectedPos = index;
                                                target.setText(acceptorList
                                                        .get(index).getRawValue(
                                                                "EmpName"));
                                            }
                                        }
                                    });
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Queries acceptors for App.estateID and App.companyPath, then opens the same picker used in
     * initForm. Nothing is assigned on failure or on an empty result: failure calls result.show,
     * and an empty or null row list shows a toast.
     */
    private void loadAcceptors(final TextView target) {
        task = new SafeTask(context) {
            public Result fetchAcceptors(XmlBuilder... params) {
                DataNode src = new DataNode();
                src.putValue("EstateID", App.estateID);
                src.putValue("CompanyPath", App.companyPath);
                return App.sessionManager.queryProjectCustAcceptEmp(src.toJsonString(), App.buildUserParams());
            }

            public void onAcceptorsLoaded(Result result) {
                if (result.isSuccess()) {
                    List<DataNode> items = result.getRows();
                    if (items == null || items.size() == 0) {
                        DialogUtils.showToast(context, "对不起，没有接收顾问！");
                    } else {
                        acceptorList = items;
                        DialogUtils.showListSelection(context, target.getHint()
                                        .toString(), target.getText().toString(),
                                acceptorList, "EmpName", new DialogUtils.ClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d,
                                                        int which) {
                                        if (selectedPos != which) {
                                            selectedPos = which;
                                            target.setText(acceptorList
                                                    .get(which).getRawValue(
                                                            "EmpName"));
                                        }
                                    }
                                });
                    }
                } else
                    result.show(context);
            }

            // The two task hooks only forward to fetchAcceptors and onAcceptorsLoaded.
            @Override
            public Result doInBackground(XmlBuilder... params) {
                return fetchAcceptors(params);
            }

            @Override
            public void onPostExecute(Result result) {
                onAcceptorsLoaded(result);
            }
        };
        task.setProgressDialog("正在获取接收顾问...");
        task.execute(new XmlBuilder());
    }

    private void submit() {
        // Nothing is sent unless the form validates and collects.
        if(formBuilder.validateAndCollect()) {
            String referralDate = formBuilder.getCollected().getRawValue("ReferralReceptionDate");
            // A positive compare means the collected date is later than the current date, so the
            // field is scrolled into view and flagged instead of submitting.
            if (DateUtils.compareDateTimes(referralDate, DateUtils.currentDate()) > 0) {
                View view = formBuilder.getView("ReferralReceptionDate");
                formBuilder.scrollToView(view);
                DialogUtils.showToastAtView(context, view, "请选择正确的来访日期！");
            } else {
                task = new SafeTask(context) {

                    public Result submitAccept(XmlBuilder... params) {
                        DataNode src = formBuilder.getCollected();
                        String acceptEmpID = items.get(0).getRawValue(
                                "AcceptEmpID");
                        // With selectedPos -1 or no loaded list, eid is the first referral's
                        // AcceptEmpID; with selectedPos 2 and a loaded list, it is the EmpID of
                        // acceptorList entry 2.
                        String eid = selectedPos < 0 || acceptorList == null ? acceptEmpID
                                : acceptorList.get(selectedPos).getRawValue(
                                "EmpID");
                        // Only RecordRemark is read from the collected node after this, and the
                        // acceptor and estate go into each item and the top-level node instead.
                        src.removeValue("AcceptEmpID");
                        src.removeValue("EstateID");
                        List<DataNode> list = new ArrayList<DataNode>();
                        // Three referrals yield three AcceptInfoItem children that differ only in
                        // ReferralID.
                        for (int i = 0, cnt = items.size(); i < cnt; i++) {
                            DataNode item = items.get(i);
                            DataNode d = new DataNode();
                            d.putValue("AcceptEmpID", eid);
                            d.putValue("RecordRemark",
                                    src.getRawValue("RecordRemark"));
                            d.putValue("ReferralID",
                                    item.getRawValue("ReferralID"));
                            list.add(d);
                        }
                        DataNode submitNode = new DataNode();
                        submitNode.putValue("CheckEmpID", App.empID);
                        submitNode.putValue("EstateID", App.estateID);
                        // Status and CustomerPlatform are sent as fixed string values.
                        submitNode.putValue("Status", "1");
                        submitNode.putValue("CustomerPlatform", "2");
                        submitNode.addChildren("AcceptInfoItem", list);
                        String json = submitNode.toJsonString();
                        return App.sessionManager.receiveReferralApply(json, App.buildUserParams());
                    }

                    public void onSubmitted(Result result) {
                        if (result.isSuccess()) {
                            // On any successful result, the "_CanSearch" flag is set for the
                            // returning page and caching is turned off before leaving. An ok
                            // result shows a toast and goes back at once; otherwise the message is
                            // shown in an alert and back() runs when the alert is confirmed.
                            bundle.putString("_CanSearch", "1");
                            canSaveCache = false;
                            if(result.isOk()) {
                                showToast(result.getMessage());
                                back();
                            } else {
                                DialogUtils.showAlertWithTitleAndCancel(context, "提示", result.getMessage(), new DialogUtils.ClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        back();
                                    }
                                });
                            }
                        } else {
                            // On failure the page stays open and canSaveCache keeps its value.
                            DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), null);
                        }
                    }

                    @Override
                    public Result doInBackground(XmlBuilder... params) {
                        return submitAccept(params);
                    }

                    @Override
                    public void onPostExecute(Result result) {
                        onSubmitted(result);
                    }
                };
                task.setProgressDialog("正在操作中...");
                task.execute(new XmlBuilder());
            }
        }
    }

    /**
     * Decides whether onDestroy stashes the form into the bundle backup.
     */
    private boolean canSaveCache;

    @Override
    public void back() {
        // Cleared first so that leaving on purpose does not leave a stale cache behind.
        canSaveCache = false;
        super.back();
    }

    @Override
    public void onActivityCreated(int uniqueId, Bundle savedInstanceState) {
        super.onActivityCreated(uniqueId, savedInstanceState);

        // Must run before initForm, which reads items.get(0).
        items = bundle.getBackup().getChildren("LItem");
        if(ifCreateView()) {
            initForm();
        }

        // Set after the form exists so a later destroy can save it.
        canSaveCache = true;

        DataNode cache = bundle.getBackup().getChild("_Cache");
        if(cache != null) {
            // Restoring relies on formBuilder, which initForm creates.
            formBuilder.validateAndCollect2(cache);
            // Clearing the entry means a cache is restored only once.
            bundle.getBackup().putChild("_Cache", null);
            // The same "posEmpInfo" key holds the selected index as a string value and the
            // acceptor list as children, matching how onDestroy writes them.
            selectedPos = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("posEmpInfo"));
            acceptorList = bundle.getBackup().getChildren("posEmpInfo");
            bundle.getBackup().putChildren("posEmpInfo", null);
        }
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

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.public_customer, null);
    }

    @Override
    public void onDestroy() {
        // The pending task is removed before the form state is stashed.
        removeTask(task);
        if(canSaveCache) {
            bundle.getBackup().putChild("_Cache", formBuilder.buildRecord());
            // The index is stored as text so it can share the key with the stored list.
            bundle.getBackup().putValue("posEmpInfo", selectedPos+"");
            bundle.getBackup().putChildren("posEmpInfo", acceptorList);
        }
        super.onDestroy();
    }
}
