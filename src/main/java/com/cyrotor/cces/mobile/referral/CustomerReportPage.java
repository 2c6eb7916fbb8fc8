/*
 * Shows a form for reporting the customer passed in under "_Data" and sends the report to the
 * server after confirmation. initView builds read-only name and phone rows, a required
 * multi-select for the report content and an optional remarks field. The picker saves the chosen
 * items in a "Type" node in the bundle backup, and submitReport later reads that node to build the
 * request. Unsubmitted input is kept under "_Cache" when the fragment is destroyed and restored
 * the next time it is created, unless back() ran first.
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
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;

import app.draneren.RemoteFilterMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户举报界面
 */
public class CustomerReportPage extends MobileBaseFragment {
    /**
     * Parsed from "_CurType" on creation.
     */
    private int curType;
    private DataNode custData;
    /**
     * True from creation until back(); onDestroy saves the form into "_Cache" only while this is
     * true.
     */
    private boolean canCache;

    private LinearLayout parentLayout;
    private FormBuilder formHelper;
    /**
     * Kept so onDestroy can remove a report that is still running.
     */
    private SafeTask reportTask;

    private void initView() {
        parentLayout = (LinearLayout) findViewById(R.id.layout_parent);
        setTitle("客户举报");
        setTitleLeftBtn("返回");
        setTitleRightBtn("确认");

        // The hidden-keyboard view is inflated before any form row, so it sits first in the parent
        // layout.
        parentLayout.addView(getLayoutInflater().inflate(R.layout.__hidden_keyboard, null));

        formHelper = new FormBuilder(this, parentLayout);
        formHelper.addTextRow("客户姓名", custData.getRawValue("CustName"), "CustName");
        formHelper.addTextRow("联系电话", custData.getRawValue("ContactNumber"), "ContactNumber");
        formHelper.addSelectRow("举报内容", "", "请选择", "Type", true);
        formHelper.addTextInputRow("备注", "", "请输入", "Remarks", false);
        formHelper.setFieldLines("Remarks", 3);
        // Only the "Type" row reacts to clicks; views without a tag are ignored.
        formHelper.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() == null)
                    return;

                final TextView textView = (TextView) v;
                if ("Type".equals(v.getTag().toString())) {
                    // The "Type" node lives in the bundle backup, so earlier choices survive while
                    // the page is cached and submitReport can read them.
                    DataNode node = bundle.getBackup().getChild("Type");
                    if (node == null) {
                        node = new DataNode();
                        bundle.getBackup().putChild("Type", node);
                    }

                    // PN names the server list to load, and V1 carries the node's current "Value"
                    // into the menu.
                    node.putValue("PN", "ReportPublicCust");
                    node.putValue("V1", node.getRawValue("Value"));

                    final DataNode selectData = node;
                    RemoteFilterMenu remoteQuickMenuFragment = new RemoteFilterMenu(context,
                            getMainBaseAct().getContentLayout(),
                            "请选择举报内容",
                            node,
                            false);
                    // The menu calls this loader with the PN and a search key to fetch its rows
                    // from the session manager.
                    remoteQuickMenuFragment.setLoader(new RemoteFilterMenu.RemoteLoader() {
                        @Override
                        public Result fetchRows(String pn, String key) {
                            return App.sessionManager.getItemValueNew(pn, key);
                        }
                    });
                    remoteQuickMenuFragment.setObjectMode(true);
                    // The menu opens with the items saved earlier under "SelectItem" already
                    // ticked.
                    remoteQuickMenuFragment.setMultiSelectListenerForItems(node.getChildren("SelectItem"), new RemoteFilterMenu.RemoteMultiSelectListener() {
                        @Override
                        public void onSelectionChanged(boolean[] select, List<DataNode> data, int pos, boolean restore_data) {
                            // Each name gets a leading comma, and substring(1) drops the first
                            // one: picks "A" and "B" give ",A,B", which shows as "A,B".
                            StringBuilder sb = new StringBuilder();
                            List<DataNode> selectItem = new ArrayList<>();
                            for (int i = 0, size = select.length; i < size; i++)
                                if (select[i]) {
                                    selectItem.add(data.get(i));
                                    sb.append(",").append(data.get(i).getRawValue("Name"));
                                }

                            if (sb.length() > 0) {
                              textView.setText(sb.substring(1));
                            } else {
                                textView.setText("");
                            }
                            // 将选中的项保存到节点中
                            selectData.putChildren("SelectItem",selectItem);
                        }
                    });
                    remoteQuickMenuFragment.show();
                }
            }
        });
    }

    /**
     * The confirm dialog opens only if the form passes validation; the cancel button has no
     * listener, so cancelling just closes it.
     */
    private void confirmReport() {
        if (formHelper.validateAndCollect()) {
            DialogUtils.showConfirm(
                    context,
                    "是否举报此客户？",
                    new DialogUtils.ClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitReport();
                        }
                    },
                    null
            );
        }
    }

    private void submitReport() {
        final DataNode formData = formHelper.getCollected();
        // The XmlBuilder argument passed to execute is ignored; the request is built only from
        // custData, the collected form and the saved "Type" node.
        reportTask = new SafeTask(context) {

            public Result reportCustomer(XmlBuilder... options) {
                DataNode request = new DataNode();
                // An empty ReportID is sent with a new report.
                request.putValue("ReportID", "");
                request.putValue("CustomerID", custData.getRawValue("CustomerID"));
                request.putValue("CustName", custData.getRawValue("CustName"));
                request.putValue("ContactNumber", custData.getRawValue("ContactNumber"));
                request.putValue("Remarks", formData.getRawValue("Remarks"));
                request.putValue("ReportEmpID", App.empID);

                DataNode TypeNode = bundle.getBackup().getChild("Type");
                // ReportContent is left out of the request when nothing was picked; otherwise it
                // holds the picked "Value" fields joined by commas, the leading comma dropped as
                // in the picker.
                if (TypeNode!=null){
                    List<DataNode> list = TypeNode.getChildren("SelectItem");
                    if (list!=null&&list.size()>0){
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0,len = list.size();i<len;i++){
                            sb.append(",").append(list.get(i).getRawValue("Value"));
                        }
                        request.putValue("ReportContent",sb.substring(1));
                    }
                }
                return App.sessionManager.reportPublicCust(request.toJsonString(), App.buildUserParams());
            }

            public void handleResult(Result result) {
                if (result.isSuccess()) {
                    // On success the cache status is set to "1" and the page closes; on failure
                    // the server message is shown and the page stays open.
                    setCanCacheStatus("1");
                    showToast(result.getMessage());
                    CustomerReportPage.this.back();
                } else
                    showToast(result.getMessage());
            }

            @Override
            public Result doInBackground(XmlBuilder... objects) {
                return reportCustomer(objects);
            }

            @Override
            public void onPostExecute(Result o) {
                handleResult(o);
            }
        };
        reportTask.setProgressDialog("正在操作中...");
        reportTask.execute(new XmlBuilder[]{new XmlBuilder()});
    }

    @Override
    public void back() {
        // Clearing canCache before leaving stops onDestroy from saving the form. The
        // "_CanCloseParent" flag is removed as well.
        canCache = false;
        bundle.getData().removeValue("_CanCloseParent");
        super.back();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.public_customer, null);
    }

    @Override
    public void onActivityCreated(int what, Bundle savedInstanceState) {
        super.onActivityCreated(what, savedInstanceState);

        // "_Data" must be present: its name, phone and CustomerID fill the form and the request.
        custData = bundle.getBackup().getChild("_Data");
        curType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));

        if (ifCreateView()) {
            initView();
        }

        // A saved "_Cache" record is put back into the form and then cleared, so it is used only
        // once.
        canCache = true;
        DataNode cache = bundle.getBackup().getChild("_Cache");
        if (cache != null) {
            formHelper.validateAndCollect2(cache);
            bundle.getBackup().putChild("_Cache", (DataNode) null);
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
                // The right title button, labelled "确认", starts the confirm-then-submit flow.
                confirmReport();
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // If canCache is still true (the fragment is going away without back()), the current form
        // is saved so onActivityCreated can restore it.
        removeTask(reportTask);
        if (canCache)
            bundle.getBackup().putChild("_Cache", formHelper.buildRecord());
        super.onDestroy();
    }
}
