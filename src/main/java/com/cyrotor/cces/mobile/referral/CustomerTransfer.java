/*
 * Implements a screen that transfers the customers handed in through the bundle under "LItem" to a
 * receiving consultant of the current estate. initViews builds a three-row form whose first row
 * holds the customer names joined by commas. Tapping that row opens a multi-pick dialog. Tapping
 * the consultant row fetches the consultants once, then shows a single-choice list whose position
 * is kept in selectedEmpIndex. save() turns the picked names back into customer child nodes, adds
 * the session fields and posts the request on a SafeTask. Unless back() cleared needsSave,
 * onDestroy caches the form, the consultant list and the chosen index in the bundle backup, and
 * onActivityCreated restores them.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.DialogUtils.ClickListener;
import com.cyrotor.cces.util.DialogUtils.ItemClickListener;
import com.cyrotor.cces.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomerTransfer extends MobileBaseFragment {

    /**
     * Latest background request, either the consultant query or the save; each new request
     * overwrites it, and onDestroy hands it to removeTask.
     */
    private SafeTask            task;

    private LinearLayout        container;
    private FormBuilder         formHelper;

    private List<DataNode>      customers;       //已选择的的客户列表
    private List<DataNode>      acceptEmps;      //接收顾问
    /**
     * Position in acceptEmps of the chosen consultant, -1 until the user picks one; save() reads
     * acceptEmps at this index for AcceptEmpID.
     */
    private int                 selectedEmpIndex = -1;

    /**
     * While true, onDestroy writes the form and the consultant choice into the bundle backup;
     * back() clears it so that leaving on purpose leaves no cache.
     */
    private boolean             needsSave;

    /**
     * 获取该楼盘接收顾问
     */
    private void loadEmployees(final TextView field) {
        // Queries the consultants for App.estateID in the background. On success it keeps the rows
        // in acceptEmps so later taps reuse them, then opens the list with the field's hint as
        // title and its current text passed along.
        task = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... strings) {
                DataNode req = new DataNode();
                req.putValue("EstateID", App.estateID);
                req.putValue("CompanyPath", App.companyPath);
                req.putValue("EmpID", App.empID);
                return App.sessionManager.queryAcceptEmpInfo(req.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    List<DataNode> items = result.getRows();
                    // A successful but empty result only shows a toast and leaves acceptEmps null,
                    // so the next tap queries again.
                    if (items != null && items.size() != 0) {
                        CustomerTransfer.this.acceptEmps = items;
                        DialogUtils.showListSelection(context, field.getHint()
                                .toString(), field.getText().toString(),
                                acceptEmps, "EmpName", new ClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // Picking the row that is already chosen changes neither
                                        // the index nor the text.
                                        if (selectedEmpIndex != which) {
                                            selectedEmpIndex = which;
                                            field.setText(acceptEmps.get(which)
                                                    .getRawValue("EmpName"));
                                        }
                                    }
                                });
                    } else {
                        DialogUtils.showToast(context, "对不起，没有接收顾问！");
                    }
                } else {
                    result.show(context);
                }
            }
        };
        task.setProgressDialog("正在获取接收顾问...");
        task.execute(new XmlBuilder());
    }

    private void pickCustomers(String array[], final TextView field) {
        // Multi-choice dialog over customers, labelled by CustName, given the field's current
        // comma-joined text.
        DialogUtils.showItemPicker(context, field.getHint()
                .toString(), customers, field.getText().toString(), "CustName",
                new ItemClickListener() {
                    @Override
                    public void onCheckedChanged(boolean[] checkedItems, int which,
                            boolean isChecked) {
                        // Rebuilds the whole text on each change from every checked box in list
                        // order, so the names keep the order of customers, which save() relies on.
                        // For example, checked [true, false, true] over A, B, C gives ",A,C", and
                        // substring(1) turns it into "A,C"; with nothing checked the field is
                        // emptied.
                        StringBuilder sb = new StringBuilder();
                        int len = checkedItems.length;
                        for (int i = 0; i < len; i++) {
                            if (checkedItems[i]) {
                                sb.append(",").append(customers.get(i)
                                        .getRawValue("CustName"));
                            }
                        }
                        if (sb.length() == 0) {
                            field.setText("");
                        } else {
                            field.setText(sb.substring(1));
                        }
                    }
                });
    }

    private void initViews() {
        container = (LinearLayout)findViewById(R.id.layout_parent);
        this.setTitle("客户转移");
        setTitleLeftBtn("返回");
        setTitleRightBtn("保存");
        container.addView(getLayoutInflater().inflate(R.layout.__hidden_keyboard, null)); // 隐藏键盘
        // The last string of each row is its key: the click listeners below compare view tags
        // against these keys, and save() reads TaskInfoItem from the collected record by it.
        formHelper = new FormBuilder(this, container);
        // The first text comes from all customers; if that list is null or empty,
        // getCustomerNamesJoined shows an error toast and calls back().
        formHelper.addActionRow("已选择列表", getCustomerNamesJoined(), "请选择客户",
                "TaskInfoItem", true);
        formHelper.addSelectRow("接收顾问", "", "请选择顾问", "AcceptEmpID", true);
        formHelper.addTextInputRow("备注", "", "请写备注", "Description", false);
        formHelper.setFieldLines("Description", 3);

        // Tapping the value of the customer row opens the picker; views without a tag are ignored.
        formHelper.setValueClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() == null) { return; }
                TextView field = (TextView)v;
                if ("TaskInfoItem".equals(v.getTag().toString())) {
                    pickCustomers(getCustomerNames(), field);
                }
            }
        });
        // The first tap on the consultant row fetches the list; once acceptEmps is set, the dialog
        // opens at once with no request.
        formHelper.setItemClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() == null) { return; }
                final TextView field = (TextView)v;
                if ("AcceptEmpID".equals(v.getTag().toString())) {
                    if (CustomerTransfer.this.acceptEmps == null) {
                        loadEmployees(field);
                    } else {
                        DialogUtils.showListSelection(context, field.getHint()
                                .toString(), field.getText().toString(),
                                acceptEmps, "EmpName", new ClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        if (selectedEmpIndex != which) {
                                            selectedEmpIndex = which;
                                            field.setText(acceptEmps.get(which)
                                                    .getRawValue("EmpName"));
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }

    private void save() {
        // Nothing is sent unless the form passes validation.
        if (formHelper.validateAndCollect()) {
            task = new SafeTask(context) {

                @Override
                public Result doInBackground(XmlBuilder... strings) {
                    DataNode _data = formHelper.getCollected();
                    List<DataNode> list = new ArrayList<DataNode>();
                    String[] localArr = _data.getRawValue("TaskInfoItem").split(
                            ",");// 逗号拆分客户
                    // Matches the picked names against customers in one forward pass, and k only
                    // advances on a match, so the names must follow list order, as both the picker
                    // and getCustomerNamesJoined produce them. Example: customers A, B, C with
                    // "A,C" picked: at i=0 A matches (k=1), B does not match C, at i=2 C matches
                    // (k=2), and the loop breaks because k equals the name count.
                    int k = 0;
                    int len = customers.size();
                    for (int i = 0; i < len; i++) {
                        DataNode cust = customers.get(i);
                        if (localArr[k].trim().equals(
                                cust.getRawValue("CustName").trim())) {
                            k++;
                            // Each matched customer becomes a child carrying its ID, code, name
                            // and class, with its current owner and estate sent as the transfer
                            // source.
                            DataNode node = new DataNode();
                            node.putValue("CustomerID",
                                    cust.getRawValue("CustomerID"));
                            node.putValue("CustomerCode",
                                    cust.getRawValue("CustomerCode"));
                            node.putValue("EmpIDSource",
                                    cust.getRawValue("OwnedEmpID"));
                            node.putValue("EstateIDSource",
                                    cust.getRawValue("OwnedEstateID"));
                            node.putValue("CustName",
                                    cust.getRawValue("CustName"));
                            node.putValue("CustomerClass",
                                    cust.getRawValue("CustomerClass"));
                            list.add(node);
                            if (k == localArr.length) {
                                break;
                            }
                        }
                    }
                    _data.putValue("CompanyPath", App.companyPath);
                    _data.putValue("EstateID", App.estateID);
                    _data.putValue("CreateEmpID", App.empID);
                    _data.putValue("CreateEmpName", App.loginInfo.getRawValue("empName"));
                    // Reads the consultant at selectedEmpIndex, so a consultant must have been
                    // chosen from acceptEmps before saving.
                    _data.putValue("AcceptEmpID", acceptEmps
                            .get(selectedEmpIndex).getRawValue("EmpID"));
                    _data.putValue("Remark", "客户转移(项目客户)");
                    _data.putValue("CustomerPlatform", "2");
                    _data.putValue("OperateCon", "客户转移(项目客户)");
                    _data.putValue("CustomerSource", "3");
                    // The comma-joined names are replaced by the list of customer nodes under the
                    // same key.
                    _data.removeValue("TaskInfoItem");
                    _data.addChildren("TaskInfoItem", list);
                    String json =  _data.toJsonString();
                    return App.sessionManager.customerTransfer(json, App.buildUserParams());
                }

                @Override
                public void onPostExecute(Result result) {
                    if (result.isSuccess()) {
                        // Every successful call flags _CanSearch in the bundle; isOk() then picks
                        // a toast or an alert, and either path ends in back().
                        bundle.putString("_CanSearch", "1");
                        if (result.isOk()) {
                            showToast(result.getMessage());
                            back();
                        } else {
                            DialogUtils.showAlertWithTitleAndCancel(context, "提示",
                                    result.getMessage(), new ClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            back();
                                        }
                                    });
                        }
                    } else {
                        // A failed call only shows the message and keeps the screen open with the
                        // form as it was.
                        DialogUtils.showAlertWithTitle(context, "提示",
                                result.getMessage(), null);
                    }
                }
            };
            task.setProgressDialog("正在保存中...");
            task.execute(new XmlBuilder());
        }
    }

    /**
     * Returns CustName for each customer in list order; customers must not be null.
     */
    public String[] getCustomerNames() {
        String[] localArr = new String[customers.size()];
        int len = customers.size();
        for (int i = 0; i < len; i++) {
            DataNode cust = customers.get(i);
            localArr[i] = cust.getRawValue("CustName");
        }
        return localArr;
    }

    /**
     * Joins all customer names with commas, e.g. A and B give "A,B"; substring(1) cuts the leading
     * comma the loop adds.
     */
    public String getCustomerNamesJoined() {
        String str = "";
        if (customers != null && customers.size() != 0) {
            StringBuilder sb = new StringBuilder();
            int len = customers.size();
            for (int i = 0; i < len; i++) {
                DataNode cust = customers.get(i);
                sb.append(",").append(cust.getRawValue("CustName"));
            }
            str = sb.substring(1);
        } else {
            // Without customers the screen has nothing to transfer, so it reports an error, leaves
            // and returns an empty string.
            DialogUtils.showToast(context, "数据错误，请及时与开发者联系！");
            back();
        }
        return str;
    }
    
    @Override
    public void back() {
        // Clearing the flag before leaving stops onDestroy from caching this screen's form.
        needsSave = false;
        super.back();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(int mode, Bundle savedInstanceState) {
        super.onActivityCreated(mode, savedInstanceState);
        
        // 获取数据源
        customers = (List<DataNode>)bundle.getList("LItem");
        if (ifCreateView()) {
            initViews();
        }

        // 恢复缓存
        needsSave = true;
        // Restores only when a cached record exists, then removes that record so it is applied
        // once.
        if (this.bundle.getBackup() != null
                && this.bundle.getBackup().getChild("_Cache") != null){
            DataNode node = this.bundle.getBackup().getChild("_Cache");
            formHelper.validateAndCollect2(node);
            this.bundle.putBackup("_Cache", (DataNode)null);
            // The chosen index and the consultant list share the posEmpInfo key, the index stored
            // as a value and the list as children.
            selectedEmpIndex = NumberUtils.parseIntOrZero(this.bundle.getBackup().getRawValue("posEmpInfo"));
            acceptEmps = this.bundle.getBackup().getChildren("posEmpInfo");
            // Drops the cached list after taking it, so a later restore cannot pick it up again.
            this.bundle.getBackup().putChildren("posEmpInfo", (List<DataNode>)null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                back();
                return;
            // titlebar_btn_other triggers save; any other id is ignored.
            case R.id.titlebar_btn_other:
                save();
                return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle bundle) {
        return inflater.inflate(R.layout.public_customer, null);
    }
    
    @Override
    public void onDestroy() {
        removeTask(task);

        // Caches only when back() was not used: the form record plus the consultant index and
        // list, which onActivityCreated reads back.
        if (this.needsSave) {
            bundle.putBackup("_Cache", formHelper.buildRecord());
            bundle.getBackup().putValue("posEmpInfo", selectedEmpIndex + "");
            bundle.getBackup().putChildren("posEmpInfo", acceptEmps);
        }
        
        super.onDestroy();
    }
}
