/*
 * Builds a referral for one estate and submits it. The caller passes the referral node through
 * createReferralRelation, and onActivityCreated reads it back as the "_Data" child before the
 * views are built and bound. The user can pick a receiving employee in a search drop-down, add or
 * delete customers, and type a remark. These choices live in the fragment's bundle: "EmpID" holds
 * the chosen employee, "_List" holds the customers and "QueryAcceptEmpInfo" caches the employee
 * query. submit reads the bundle and posts a JSON body from a SafeTask, and on success it reports
 * back through relationData.
 */
package com.cyrotor.other.centahouse.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.draneren.ButtonDraneRen;
import com.cyrotor.other.centahouse.draneren.SearchDraneRen;
import com.cyrotor.other.centahouse.draneren.ShareItem;
import com.cyrotor.other.centahouse.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class AddReferralFragment extends BaseFragment {
    /**
     * Read from the bundle backup in onActivityCreated; on a successful save it is handed to
     * setResultSuccess so the caller receives the outcome.
     */
    private DataNode relationData;
    /**
     * The "_Data" child of relationData; its EstateID and EstateName feed the estate row, the
     * employee query and the submitted accept info.
     */
    private DataNode referralData;
    private View titleBar;
    private LinearLayout estateLayout, empLayout, customerListLayout;
    private EditText remarkEdit;
    private View addButton;
    /**
     * Holds the latest save task so that onDestroy can pass it to removeTask.
     */
    private SafeTask saveTask;
    /**
     * One listener is shared by every customer row; each row's tag holds its DataNode, so the
     * delete menu can drop both the node and the row.
     */
    private View.OnClickListener customerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The menu has one entry, with index 0, which is why onSelected only acts on index 0.
            ButtonDraneRen menu = new ButtonDraneRen(context, getMainPullupmenuView(), "请选择操作", new ShareItem[] {
                    new ShareItem(0, "删  除"),
            });
            menu.setOnItemSelectedListener(new ShareItem.OnSelectListener() {

                @Override
                public void onSelected(int index) {
                    if (index == 0) {
                        // view is the clicked row from the outer onClick; addCustomerItem set its
                        // tag to the customer node.
                        DataNode node = (DataNode)view.getTag();
                        removeCustomerItem(view, node);
                    }
                }
            });
            menu.show();
        }
    };

    /**
     * Stores referralData under "_Data" in a new relation node and registers it with the calling
     * fragment's data; onActivityCreated reads the same "_Data" key back, so the two keys must
     * match.
     */
    public static DataHolder createReferralRelation(BaseFragment fragment, DataNode referralData) {
        DataHolder holder = new DataHolder();
        DataNode relationData = new DataNode();
        relationData.putChild("_Data", referralData);
        setRelationData(fragment.getMyData(), holder, relationData);
        return holder;
    }

    /**
     * Wraps the single node in a one-element list so the mapping in toAcceptInfos applies; the
     * result always has exactly one entry.
     */
    public static List<DataNode> toAcceptInfoList(DataNode referralData) {
        List<DataNode> list = new ArrayList<DataNode>();
        list.add(referralData);
        return toAcceptInfos(list);
    }

    /**
     * Maps each customer to an apply entry carrying CustName, CustomerCode and ECBID_Apply; a null
     * or empty input gives an empty list. ECBID_Apply takes RefCustomerID and falls back to
     * CustomerID when that is empty, so RefCustomerID "" with CustomerID "C1" gives "C1".
     */
    public static List<DataNode> toCustomerReferrals(List<DataNode> list) {
        List<DataNode> nodeList = new ArrayList<DataNode>();
        if (list != null && list.size() > 0) {
            int size = list.size();
            DataNode node, refNode;
            for (int i = 0; i < size; i++) {
                node = list.get(i);
                refNode = new DataNode();
                refNode.putValue("CustName", node.getRawValue("CustName"));
                refNode.putValue("CustomerCode", node.getRawValue("CustomerCode"));
                if (isEmpty(node.getRawValue("RefCustomerID"))) {
                    refNode.putValue("ECBID_Apply", node.getRawValue("CustomerID"));
                }
                else {
                    refNode.putValue("ECBID_Apply", node.getRawValue("RefCustomerID"));
                }
                nodeList.add(refNode);
            }
        }
        return nodeList;
    }

    /**
     * The null check creates the title bar only once, while the body layout is inflated and
     * appended to layoutRoot on every call; the bar's right text acts as the save button.
     */
    private void initViews() {
        if (titleBar == null) {
            titleBar = addTitlebar(0, "新增转介", true);
            View rightView = titleBar.findViewById(R.id.titlebar_righttext);
            ((TextView)rightView).setText("保存");
            rightView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    submit();
                }
            });
            rightView.setVisibility(View.VISIBLE);
        }

        View view = getLayoutInflater().inflate(R.layout.ch__add_referral, null);
        estateLayout = (LinearLayout)view.findViewById(R.id.layout_estate);
        empLayout = (LinearLayout)view.findViewById(R.id.layout_emp);
        remarkEdit = (EditText)view.findViewById(R.id.edt_remark);
        customerListLayout = (LinearLayout)view.findViewById(R.id.layout_list);
        addButton = view.findViewById(R.id.btn_add);
        // These clicks go to this fragment's onClick, which switches on the view id.
        addButton.setOnClickListener(this);
        estateLayout.setOnClickListener(this);
        empLayout.setOnClickListener(this);

        // Hides the estate row's third child. Each row keeps its value text at child index 1,
        // which setItemText writes.
        estateLayout.getChildAt(2).setVisibility(View.GONE);

        layoutRoot.addView(view);
    }

    /**
     * Copies EmpID, EmpName, EstateID and EstateName into AcceptEmpID, AcceptEmpName,
     * AcceptEstateID and AcceptEstateName, copies Remark as it is, and keeps the input order; a
     * null or empty input gives an empty list.
     */
    public static List<DataNode> toAcceptInfos(List<DataNode> referralData) {
        List<DataNode> nodeList = new ArrayList<DataNode>();
        if (referralData != null && referralData.size() > 0) {
            int size = referralData.size();
            DataNode node, acceptNode;
            for (int i = 0; i < size; i++) {
                node = referralData.get(i);
                acceptNode = new DataNode();
                acceptNode.putValue("AcceptEmpID", node.getRawValue("EmpID"));
                acceptNode.putValue("AcceptEmpName", node.getRawValue("EmpName"));
                acceptNode.putValue("AcceptEstateID", node.getRawValue("EstateID"));
                acceptNode.putValue("AcceptEstateName", node.getRawValue("EstateName"));
                acceptNode.putValue("Remark", node.getRawValue("Remark"));
                nodeList.add(acceptNode);
            }
        }
        return nodeList;
    }

    /**
     * 点击客户上的删除按钮时调用。
     */
    private void removeCustomerItem(View customerView, DataNode customer) {
        // This is the same "_List" object that addCustomerItem appends to and that the row tag
        // points into, so removing the node here also drops it from the submission and from the
        // customer search condition.
        List<DataNode> list = bundle.getList("_List");
        if (!CommonUtils.isEmptyList(list)) {
            list.remove(customer);
        }
        // The row is removed even when the list is already empty.
        customerListLayout.removeView(customerView);
    }

    /**
     * 初始化楼盘与接收者。
     */
    private void bindEstateAndEmp() {
        setItemText(estateLayout, referralData.getRawValue("EstateName"));
        // 可能将要恢复的数据。
        setItemFieldText(empLayout, bundle.getItem("EmpID"), "EmpName");
        // Rows are rebuilt only when the layout is empty, so rebinding existing views does not
        // duplicate them, while freshly created views get their rows back from "_List".
        if (customerListLayout.getChildCount() == 0) {
            restoreCustomerItems();
        }
    }

    /**
     * 恢复客户列表。
     */
    private void restoreCustomerItems() {
        List<DataNode> list = bundle.getList("_List");
        if (!CommonUtils.isEmptyList(list)) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                // addToList is false because these nodes are already in "_List"; passing true
                // would add each one a second time.
                addCustomerItem(list.get(i), false);
            }
        }
    }

    /**
     * A null node writes empty text, which clears the row's value.
     */
    private void setItemFieldText(LinearLayout layout, DataNode node, String fieldName) {
        setItemText(layout, CommonUtils.isNull(node) ? "" : node.getValueOrEmpty(fieldName));
    }

    private void setItemText(LinearLayout layout, String text) {
        ((TextView)layout.getChildAt(1)).setText(text);
    }

    /**
     * addToList is true for a newly picked customer. When "_List" is missing or empty, a new list
     * is created and stored in the bundle before the customer is appended.
     */
    private void addCustomerItem(DataNode customer, boolean addToList) {
        if (addToList) {
            List<DataNode> list = bundle.getList("_List");
            if (CommonUtils.isEmptyList(list)) {
                list = new ArrayList<DataNode>();
                bundle.putList("_List", list);
            }
            list.add(customer);
        }

        // Each row is tagged with its customer so the shared delete listener can find the node.
        View view = getLayoutInflater().inflate(R.layout.ch__item__add_referral, null);
        TextView textView = (TextView)view.findViewById(R.id.inner_title);
        textView.setText("客户");
        textView = (TextView)view.findViewById(R.id.inner_content);
        textView.setText(customer.getRawValue("CustName"));
        view.setTag(customer);
        view.setOnClickListener(customerClickListener);
        customerListLayout.addView(view);
    }

    /**
     * Reads the employee, remark and customer list at the moment of the call. With no customers it
     * shows a toast at the add button and sends nothing; the employee is optional.
     */
    private void submit() {
        final DataNode employee = bundle.getItem("EmpID");
        final String remark = remarkEdit.getText().toString().trim();
        final List<DataNode> customers = bundle.getList("_List");
        if (CommonUtils.isEmptyList(customers)) {
            DialogUtils.showToastAtView(context, addButton, "请选择客户");
            return;
        }

        // doInBackground delegates to requestSubmit, which builds the request body, and
        // onPostExecute delegates to onResult. The body carries applicant fields from App, one
        // accept-info entry and one apply entry per customer.
        saveTask = new SafeTask(context) {

            public Result requestSubmit(XmlBuilder... params) {
                DataNode data = new DataNode();
                data.putValue("CustomerPlatform", "2");
                data.putValue("CompanyPath", App.companyPath);

                data.putValue("ApplyEmpID", App.empID);
                data.putValue("ApplyEstateID", App.estateID);
                data.putValue("ApplyEmpName", App.loginInfo.getRawValue("empName"));
                data.putValue("ApplyEstateName", App.currentEstate.getRawValue("estateName"));

                DataNode localAcceptInfo = new DataNode(); // 接盘方信息。
                localAcceptInfo.putValue("EstateID", referralData.getRawValue("EstateID"));
                localAcceptInfo.putValue("EstateName", referralData.getRawValue("EstateName"));
                // With no employee chosen, EmpID and EmpName are never put, so the accept entry
                // has no receiving employee values.
                if (!CommonUtils.isNull(employee)) {
                    localAcceptInfo.putValue("EmpID", employee.getRawValue("EmpID"));
                    localAcceptInfo.putValue("EmpName", employee.getRawValue("EmpName"));
                }
                localAcceptInfo.putValue("Remark", remark);
                data.putChildren("AcceptInfoItem", toAcceptInfoList(localAcceptInfo));
                data.putChildren("ApplyInfoItem", toCustomerReferrals(customers));

                data.putValue("CustomerPlatform", "2");
                data.putValue("DataSource", "ReferralBible");

                // This runs inside doInBackground, so the network call stays off the UI thread.
                return App.sessionManager.getMobileApi().addReferralMobile(data.toJsonString());
            }

            public void onResult(Result result) {
                // On isSuccess the outcome is reported to the caller whether or not isOk holds.
                // isOk shows a toast and goes back, and the other case shows an alert and goes
                // back on confirm. A failure only shows an alert, so the user stays on the form.
                if (result.isSuccess()) {
                    AddReferralFragment.this.setResultSuccess(AddReferralFragment.this.relationData, 1, "21");
                    if (result.isOk()) {
                        showToast(result.getMessage());
                        AddReferralFragment.this.back();
                    }
                    else {
                        DialogUtils.showAlertWithTitleAndCancel(context, "提示", result.getMessage(), new DialogUtils.ClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AddReferralFragment.this.back();
                            }
                        });
                    }
                }
                else {
                    DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), (DialogUtils.ClickListener) null);
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... params) {
                return requestSubmit(params);
            }

            @Override
            public void onPostExecute(Result result) {
                onResult(result);
            }
        };
        // execute gets an empty array because requestSubmit ignores its params.
        saveTask.setProgressDialog("正在提交");
        saveTask.execute(new XmlBuilder[0]);
    }

    @Override
    public void onActivityCreated(int requestCode, Bundle extras) {
        super.onActivityCreated(requestCode, extras);
        // Reverses the setRelationData call made in createReferralRelation. It must run before
        // initViews and bindEstateAndEmp because both read referralData.
        relationData = getRelationData(bundle.getBackup());
        referralData = relationData.getChild("_Data");

        // Views are created only when ifCreateView allows it, but binding runs every time, so the
        // row texts are refreshed from the bundle.
        if (ifCreateView()) {
            initViews();
        }
        bindEstateAndEmp();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_back:
                exit();
                break;

            case R.id.layout_emp: { // 选择物业顾问。
                // The employee chosen when the picker opens is captured here and returned by
                // getSelectedItem.
                DataNode selectedItem = bundle.getItem("EmpID");
                new SearchDraneRen(context, getMainPullupmenuView(), new SearchDraneRen.SearchCallback() {

                    @Override
                    public List<DataNode> parseResult(Context context, Result result) {
                        List<DataNode> rows = null;
                        if (result.isSuccess()) {
                            AddReferralFragment.this.bundle.putData("QueryAcceptEmpInfo", result.getData());
                            rows = result.getRows();
                        }
                        else {
                            rows = super.parseResult(context, result);
                        }
                        return rows;
                    }

                    @Override
                    public Result search(SafeTask task, String query) {
                        DataNode responseData = AddReferralFragment.this.bundle.getItem("QueryAcceptEmpInfo");
                        Result result = null;
                        if (!CommonUtils.isNull(responseData)) {
                            result = new Result(responseData);
                        }
                        else {
                            DataNode selectedEmployee = AddReferralFragment.this.bundle.getItem("EmpID");
                            DataNode data = new DataNode();
                            data.putValue("EstateID", referralData.getRawValue("EstateID"));
                            data.putValue("CompanyPath", App.companyPath);
                            if (!CommonUtils.isNull(selectedEmployee)) {
                                data.putValue("ECBID_Apply", selectedEmployee.getRawValue("EmpName"));
                            }
                            if (!CommonUtils.isEmptyString(query)) {
                            }
                            result = App.sessionManager.getMobileApi().queryAcceptEmpInfoMobile(data.toJsonString());
                        }
                        return result;
                    }

                    @Override
                    public String getItemText(DataNode itemData) {
                        return itemData.getRawValue("EmpName") + "(" + itemData.getRawValue("RoleName") + ")";
                    }

                    @Override
                    public void onItemSelected(int position, DataNode itemData) {
                        // The chosen employee is stored under "EmpID", which both submit and
                        // bindEstateAndEmp read.
                        AddReferralFragment.this.bundle.putData("EmpID", itemData);
                        setItemFieldText(empLayout, itemData, "EmpName");
                    }

                    @Override
                    public DataNode getSelectedItem() {
                        return selectedItem;
                    }

                    @Override
                    public String getTitleText() {
                        return "请选择物业顾问";
                    }

                    @Override
                    public String getHintText() {
                        return "请输入物业顾问的姓名";
                    }

                    @Override
                    public boolean isEmptyQueryAllowed() {
                        return true;
                    }

                    @Override
                    public boolean isSearchEnabled() {
                        return false;
                    }

                }).show();
            }
                break;

            case R.id.btn_add:
                new SearchDraneRen(context, getMainPullupmenuView(), new SearchDraneRen.SearchCallback() {

                    @Override
                    public Result search(SafeTask task, String query) {
                        // Queries page 1 of the current employee's customers in the current
                        // estate. An all-digit query matches on ContactNumber, and anything else
                        // matches on CustName, so "138" searches phone numbers and "Wang" searches
                        // names.
                        QueryBuilder builder = new QueryBuilder();
                        builder.setPageIndex(1);
                        builder.addEquals("OwnedEmpID", App.empID);
                        builder.addEquals("EstateID", App.estateID);
                        if (!CommonUtils.isEmptyString(query)) {
                            if (query.matches("^[0-9]*$")) {
                                builder.addLike("ContactNumber", query);
                            }
                            else {
                                builder.addLike("CustName", query);
                            }
                        }
                        // Adds a CustomerID condition built from the customers already held in
                        // "_List".
                        builder.addInCondition("CustomerID", AddReferralFragment.this.bundle.getList("_List"), "CustomerID");
                        return App.sessionManager.getMobileApi().getMyCustomerInfoMobile(builder.toJson());
                    }

                    @Override
                    public String getTitleText() {
                        return "请选择客户";
                    }

                    @Override
                    public String getHintText() {
                        return "请输入客户的姓名";
                    }

                    @Override
                    public boolean isEmptyQueryAllowed() {
                        // Returning false means the user must type something before a search runs.
                        return false;
                    }

                    @Override
                    public void onItemSelected(int position, DataNode itemData) {
                        // Appends the pick to "_List" and adds its row; this path does not check
                        // for duplicates.
                        addCustomerItem(itemData, true);
                    }

                    @Override
                    public String getItemText(DataNode customer) {
                        return customer.getRawValue("CustName") + " - " + customer.getRawValue("ContactNumber");
                    }

                }).show();
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Passes the latest save task to removeTask before the base teardown; the field is null if
        // submit never ran.
        removeTask(saveTask);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
