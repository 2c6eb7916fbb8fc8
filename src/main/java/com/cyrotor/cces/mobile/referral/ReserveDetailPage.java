/*
 * Shows one reservation: the customer header, a line describing the reservation and, except in
 * mode 3, completion details. In mode 3 the record passed in under "_Data" is shown directly. In
 * other modes the page loads the reservation by ReserveID after its enter animation, stores the
 * returned rows under "_Cache" and shows the first row. The "操作" button starts hidden. showDetail
 * makes it visible in mode 3, or when the current employee created the reservation and the estate
 * matches. Its menu then leads to the completion page or to the shared quick actions.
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
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.LookupTables;
import com.cyrotor.cces.util.NumberUtils;

import app.draneren.ActionItem;

import java.util.List;

public class ReserveDetailPage extends MobileBaseFragment {
    /**
     * Mode 3 means the passed "_Data" is the reservation itself; any other value, including the 0
     * given for a missing or unparsable "_CurType", means it must be loaded.
     */
    private int curType;
    private DataNode custData;
    /**
     * Set false by back() so onDestroy does not write the form record into "_Cache".
     */
    private boolean canCache;

    private LinearLayout parentLayout;
    private CustomerInfoPanel detailHelper;
    private FormBuilder formHelper;
    private SafeTask loadTask;

    private void initView() {
        parentLayout = (LinearLayout) findViewById(R.id.layout_parent);
        setTitle("预约详情");
        setTitleLeftBtn("返回");
        setTitleRightBtn("操作", false);

        detailHelper = new CustomerInfoPanel(getLayoutInflater(), parentLayout);
        formHelper = new FormBuilder(this, parentLayout);
    }

    private void showDetail(final DataNode reserve) {
        // Old rows are cleared first so that showing the detail again does not duplicate them.
        formHelper.clearRows();

        detailHelper.setArrowAction(true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toDetailFragmentByInfo(reserve);
            }
        });
        detailHelper.setNameAndPhone(reserve.getRawValue("CustName"), reserve.getRawValue("ContactNumber"));
        // The purchase info and seal icon come from custData, not from the reservation row.
        detailHelper.bindBuyInfo(custData);
        detailHelper.setSealImage(true, LookupTables.getFollowUpSealIcon(custData.getRawValue("Status")));
        formHelper.addTextRow("预约信息", buildReserveInfo(reserve), "ReserveDate");
        if (curType != 3) {
            formHelper.addTextRow("完成时间", reserve.getRawValue("ComplateDate"), "ComplateDate");
            formHelper.addTextRow("完成情况", buildCompleteNote(reserve), "ComplateNote");
            formHelper.addTextRow("备注", reserve.getRawValue("Remark"), "Remark");
        }
        detailHelper.refresh();
        // Outside mode 3 the action button appears only when both CreateEmpid equals App.empID and
        // EstateID equals App.estateID.
        if (curType==3){
            showTitleRightBtn(true);
        }else if (App.empID.equals(reserve.getRawValue("CreateEmpid"))&&App.estateID.equals(reserve.getRawValue("EstateID"))){
            showTitleRightBtn(true);
        }
    }

    /**
     * A reservation with CustName "X", ReserveDate "D" and ReserveFlagName "F" gives "客户(X)在D预约F".
     */
    private String buildReserveInfo(DataNode reserve) {
        StringBuilder sb = new StringBuilder();
        sb.append("客户(").append(reserve.getRawValue("CustName")).append(")");
        sb.append("在").append(reserve.getRawValue("ReserveDate"));
        sb.append("预约").append(reserve.getRawValue("ReserveFlagName"));
        return sb.toString();
    }

    private void loadDetail() {
        // curType 为 3 时直接显示传入的数据，否则显示缓存中的第一条
        if (curType == 3)
            showDetail(custData);
        else {
            List<DataNode> nodes = bundle.getBackup().getChildren("_Cache");
            // A successful query with no rows is reported as a load failure and the page closes.
            if (nodes == null || nodes.size() == 0) {
                DialogUtils.showToast(context, "获取数据失败！");
                back();
            } else
                showDetail(nodes.get(0));
        }
    }

    private String buildCompleteNote(DataNode reserve) {
        String tmp = "";

        tmp += reserve.getRawValue("ComplateNote");

        return tmp;
    }

    private void fetchDetail() {
        loadTask = new SafeTask(context) {

            public Result queryReserve(XmlBuilder... options1) {
                QueryBuilder builder = new QueryBuilder();
                // The query matches on the ReserveID taken from the passed "_Data" node.
                builder.addEquals("ReserveID", custData.getRawValue("ReserveID"));
                return App.sessionManager.getReserveDetails(builder.toJson(), App.buildUserParams());
            }

            public void handleResult(Result result) {
                if (result.isSuccess()) {
                    // The rows are stored before loadDetail runs, because loadDetail reads them
                    // back from "_Cache".
                    ReserveDetailPage.this.bundle.getBackup().putChildren("_Cache", result.getData().getChildren("rows"));
                    ReserveDetailPage.this.loadDetail();
                } else {
                    result.show(context);
                    ReserveDetailPage.this.back();
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... objects) {
                return queryReserve(objects);
            }

            @Override
            public void onPostExecute(Result o) {
                handleResult(o);
            }

            // Dismissing the progress dialog also closes the page.
            @Override
            public void onProgressDialogDismiss() {
                ReserveDetailPage.this.back();
            }
        };
        loadTask.setProgressDialog("正在努力加载...");
        loadTask.execute(new XmlBuilder[]{new XmlBuilder()});
    }

    @Override
    public void back() {
        canCache = false;
        super.back();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.public_customer, null);
    }

    @Override
    public void onActivityCreated(int what, Bundle bundle) {
        super.onActivityCreated(what, bundle);

        custData = this.bundle.getBackup().getChild("_Data");
        curType = NumberUtils.parseIntOrZero(this.bundle.getBackup().getRawValue("_CurType"));

        if (ifCreateView()) {
            initView();
        }

        canCache = true;
        // If rows are already cached or the mode is 3, the detail is shown at once; otherwise
        // loading waits for onEnterAnimationEnd.
        if (this.bundle.getBackup().getChildren("_Cache") != null)
            loadDetail();
        else if (curType==3)
            loadDetail();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();

        // "_CanSearch" set to "1", as a bundle string or as a value on the "_CanSearch" item, sets
        // the cache status and closes the page, after any fetch has already been started.
        if (bundle.getBackup().getChildren("_Cache") == null&&curType!=3)
            fetchDetail();
        if ("1".equals(bundle.getString("_CanSearch"))) {
            setCanCacheStatus("1");
            back();
        } else {
            DataNode node = bundle.getItem("_CanSearch");
            if (node != null && "1".equals(node.getRawValue("_CanSearch"))) {
                setCanCacheStatus("1");
                back();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left: {
                back();
                break;
            }
            case R.id.titlebar_btn_other: {
                if (curType == 3) {
                    final DataNode data = custData;
                    // Mode 3 offers two actions; both open ReserveCompleteFragment with the passed
                    // data, choice 0 with "1" and choice 1 with "2".
                    showQuickActionVWithoutBase(v, new ActionItem[]{
                                    ActionItem.createItem(context, 16, 0),
                                    ActionItem.createItem(context, 17, 1)}
                            , new ActionItem.IndexListener() {
                                @Override
                                public void onSelected(int i) {
                                    if (i == 0) {
                                        toFragment(ReserveCompleteFragment.class, data, "1");
                                    } else if (i == 1) {
                                        toFragment(ReserveCompleteFragment.class, data, "2");
                                    }
                                }
                            });
                } else {
                    // Other modes use the first cached row and pass no extra action items.
                    DataNode cache = (DataNode) bundle.getBackup().getChildren("_Cache").get(0);
                    showQuickActionV(v, cache, new ActionItem[0], null);
                }
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        removeTask(loadTask);
        // When the page is not left through back(), the form record is stored under "_Cache" in
        // the bundle backup.
        if (canCache)
            bundle.getBackup().putChild("_Cache", formHelper.buildRecord());
        super.onDestroy();
    }
}
