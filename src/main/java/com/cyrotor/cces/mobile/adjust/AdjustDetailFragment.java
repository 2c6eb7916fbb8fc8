/*
 * Shows one contract adjustment record as a stack of form groups and offers title-bar actions on
 * it. onActivityCreated reads the mode and the record from the backup bundle, then initViews sets
 * the title and the right button. When no cached rows exist, or a search flag asks for it,
 * onEnterAnimationEnd calls loadAdjustData. On success that method stores the rows under "_Cache"
 * and then calls showCachedData, which rebuilds every section through addGroupSection and
 * FormBuilder. Each operation runs on a SafeTask kept in the single task field. On success it sets
 * cache status "1" and goes back.
 */
package com.cyrotor.cces.mobile.adjust;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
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
import com.cyrotor.cces.mobile.referral.FormBuilder;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;

import app.draneren.ActionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdjustDetailFragment extends MobileBaseFragment {

    /**
     * Container for the inflated group views; showCachedData empties it before addGroupSection
     * appends one view per group.
     */
    private LinearLayout parentLayout;

    /**
     * Second title-bar button. showCachedData uses it for the pre-change link when the right
     * button already holds an operation.
     */
    private TextView otherButton;
    /**
     * Screen mode read from the backup "_CurType". 6 selects the confirm flow, 7 selects the
     * report flow, and any other value selects the operation menu built from CanOperType.
     */
    private int operType;
    /**
     * Record passed in as "_Data". Its CanOperType string and its IsConfirm, IsAntiConfirm,
     * IsReport and IsAntiReport flags decide which buttons appear. back and the click handlers
     * write into it.
     */
    private DataNode adjustData;

    /**
     * Mode taken from the record's own "_CurType". Value 2 marks the pre-change view that
     * showCachedData opens, which gets neither the operation menu nor the pre-change link.
     */
    private int curType;

    /**
     * Maps each select item's code to its full option list. showCachedData creates it anew before
     * building sections, so addGroupSection must not run before that.
     */
    private HashMap<String, List<DataNode>> groupMembers;

    /**
     * Maps a select item's code to the Value of its option flagged IsDefault. It is never cleared,
     * so a reload overwrites entries by code rather than starting empty.
     */
    private HashMap<String, String> defaultValues = new HashMap<>();

    /**
     * Holds only the most recently started task; each start replaces the reference, and onDestroy
     * removes whatever it points to then.
     */
    private SafeTask task;

    private void initViews() {
        // Looks the container up in the inflated layout, so this runs only when onActivityCreated
        // finds a created view.
        parentLayout = (LinearLayout) findViewById(R.id.layout_parent);

        if (curType == 2) {
            setTitle("变前业绩");
        } else {
            setTitle("变更报告　");
        }


        setTitleLeftBtn("返回");

        otherButton = (TextView) findViewById(R.id.titlebar_btn_other2);
        // In modes 6 and 7 the right button appears only if one of the two matching flags is
        // checked; with neither flag set no right button is set here.
        if (operType == 6) {
            if (adjustData.isChecked("IsConfirm")) {
                setTitleRightBtn("确认");
            } else if (adjustData.isChecked("IsAntiConfirm")) {
                setTitleRightBtn("反确认");
            }
        } else if (operType == 7) {
            if (adjustData.isChecked("IsReport")) {
                setTitleRightBtn("上数");
            } else if (adjustData.isChecked("IsAntiReport")) {
                setTitleRightBtn("反上数");
            }
        } else {
            // The menu button needs CanOperType longer than one character. For example ",Audit,"
            // (7 characters) shows it, while an empty value leaves it unset; the pre-change view
            // never gets it.
            if (curType != 2 && adjustData.getRawValue("CanOperType").length() > 1) {
                setTitleRightBtn("操作");
            }
        }
    }

    @Override
    public void back() {
        // Clears the mode value that the pre-change click handler writes into the shared record,
        // so the record does not carry it away from this screen.
        adjustData.putValue("_CurType", null);
        super.back();
    }

    /**
     * Returns false in every case, so attachment screens opened from here always receive "_CanDel"
     * as "0".
     */
    private boolean canDelete() {
        return false;
    }

    /**
     * Inflates one titled view per group in formData and adds one FormBuilder row per GroupMember,
     * chosen by its ItemType. The value shown comes from the member's ListVal children.
     */
    private void addGroupSection(String formCode, List<DataNode> formData) {
        // Indexes every member of every group by ItemCode. A later member with the same code
        // replaces the earlier one.
        HashMap<String, DataNode> itemMap = new HashMap<>();
        String itemCode;
        for (DataNode node : formData) {
            List<DataNode> tempList = node.getChildren("GroupMember");
            for (DataNode tempNode : tempList) {
                itemCode = tempNode.getValue("ItemCode");
                itemMap.put(itemCode, tempNode);
            }
        }
        String itemName;
        String itemType;
        int i = 0,len;

        HashMap<String, String> tempDefaultValues = new HashMap<>();
        for (DataNode groupDataNode : formData) {
            View view = getLayoutInflater().inflate(R.layout.public_audit_detail__item, null);
            // The counter i is 0 only for the first group of this call, so only that view gets
            // zero side padding and a top padding equal to its bottom padding.
            if (i == 0) {
                view.setPadding(0, view.getPaddingBottom(), 0, view.getPaddingBottom());//设置第一个form的top
            }
            i++;
            LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.item_content);
            ((TextView)view.findViewById(R.id.item_title)).setText(groupDataNode.getValue("GroupName"));
            FormBuilder formBuilder = new FormBuilder(this, itemLayout);
            List<DataNode> groupItems = groupDataNode.getChildren("GroupMember");
            len = groupItems.size();

            DataNode tempNode;
            List<DataNode> tempList;
            for (int j = 0; j < len; j++) {
                tempNode = groupItems.get(j);
                tempList = tempNode.getChildren("ListVal");
                itemName = tempNode.getValue("ItemName");
                itemCode = tempNode.getValue("ItemCode");
                itemType = tempNode.getValue("ItemType");
                // Only the exact string "1" in IsMust marks a row as required; any other value,
                // including a missing one, leaves it optional.
                boolean isRequired = "1".equals(tempNode.getValue("IsMust"));
                // Plain text types show the first ListVal's Name, or an empty string when the list
                // is empty, so rows never read past an empty list.
                if ("1".equals(itemType)) {
                    formBuilder.addTextInputRow(itemName
                            , tempList.size() > 0 ? tempList.get(0).getValue("Name") : "", "请输入" + itemName, itemCode, isRequired);
                } else if ("2".equals(itemType)) {
                    formBuilder.addTextRow(itemName
                            , tempList.size() > 0 ? tempList.get(0).getValue("Name") : "", itemCode);
                } else if ("3".equals(itemType)) {
                    // Selects show the first option whose IsDefault is "1" and record that
                    // option's Value as the default. For example, options A(10, not default) and
                    // B(20, default) show "B" and store "20". With no flagged option the row is
                    // empty and no default is stored.
                    String value = "";
                    for (int k = 0, size = tempList.size(); k < size; k++) {
                        DataNode dropListNode = tempList.get(k);
                        if ("1".equals(dropListNode.getValue("IsDefault"))) {
                            value = dropListNode.getValue("Name");
                            defaultValues.put(itemCode, tempList.get(k).getValue("Value"));
                            break;
                        }
                    }
                    formBuilder.addSelectRow(itemName
                            , value, "请选择" + itemName, itemCode, isRequired);
                    // The whole option list is kept so the chosen option can later be matched
                    // against its Value by item code.
                    groupMembers.put(itemCode, tempList);
                } else if ("4".equals(itemType)) {
                    // Types 4 and 5 build the same text input. The input type can only be set
                    // after addTextInputRow has created the view under that item code.
                    formBuilder.addTextInputRow(itemName
                            , tempList.size() > 0 ? tempList.get(0).getValue("Name") : "", "请输入" + itemName, itemCode, isRequired);
                    formBuilder.setInputType(itemCode, 3);
                } else if ("5".equals(itemType)) {
                    formBuilder.addTextInputRow(itemName
                            , tempList.size() > 0 ? tempList.get(0).getValue("Name") : "", "请输入" + itemName, itemCode, isRequired);
                    formBuilder.setInputType(itemCode, 3);
                } else if ("6".equals(itemType)) {
                    // Grid tables take their column header from TableColName, and each ListVal
                    // child becomes a row.
                    formBuilder.addGridTable(tempNode.getValue("TableColName"), tempList, itemCode);
                } else if ("8".equals(itemType)) {
                    // The check state comes from the first ListVal's Value flag, or false when the
                    // list is empty. Disabling the box makes the row display-only.
                    formBuilder.addCheckRow(itemName, tempList.size() > 0 ? tempList.get(0).isChecked("Value") : false, itemCode, isRequired);
                    ((CheckBox) formBuilder.getView(itemCode)).setEnabled(false);
                } else if ("200".equals(itemType)) {
                    // Attachment grids open PictureListFragment on any tap that is not an add. The
                    // handler passes the tapped item, the member's ListVal list, the member
                    // itself, the record and the delete flag. It returns true either way.
                    FormBuilder.FormItemAction action = new FormBuilder.FormItemAction() {
                        @Override
                        public boolean onItemAction(boolean isAdd, int position, DataNode item) {
                            if (!isAdd) {
                                DataNode tag = (DataNode) getTag();
                                List<DataNode> listVal = tag.getChildren("ListVal");
                                ObjectCache.DataHolder dataHolder = new ObjectCache.DataHolder();
                                dataHolder.putBackup("ROW", item);
                                dataHolder.putBackupList("List", listVal);
                                dataHolder.putBackup("ROWS", tag);
                                dataHolder.putBackup("_OtherData", adjustData);
                                dataHolder.putBackupString("_CanDel", canDelete() ? "1" : "0");

                                toFragmentWithMyData(PictureListFragment.class, dataHolder);
                            }
                            return true;
                        }
                    };
                    // The tag carries this member into the handler, since tempNode is reassigned
                    // on each loop pass and the handler runs later.
                    action.setTag(tempNode);
                    formBuilder.addAccessoryGridWithAction(tempList, itemCode, action);
                } else {
                    formBuilder.addTextRow(itemName
                            , tempList.size() > 0 ? tempList.get(0).getValue("Name") : "", itemCode);
                }
            }

            // Each group view is appended after all its rows are built, so groups appear in the
            // order of formData.
            parentLayout.addView(view);

        }
    }

    /**
     * Fetches the record's forms by ContractID, AdjustID and PropertyID, with OperType and
     * QuerySource both "1". Success caches the rows and the AdjustInfo child in the fragment's
     * data and renders them. Failure shows the result and leaves the screen.
     */
    private void loadAdjustData() {
        task = new SafeTask(context) {

            @Override
            public Result doInBackground(XmlBuilder... xmls) {
                DataNode dataNode = new DataNode();
                dataNode.putValue("ContractID", adjustData.getValue("ContractID"));
                dataNode.putValue("AdjustID", adjustData.getValue("AdjustID"));
                dataNode.putValue("PropertyID", adjustData.getValue("PropertyID"));
                dataNode.putValue("OperType", "1");
                dataNode.putValue("QuerySource", "1");

                return App.sessionManager.getContractAdjustDetailNew(dataNode.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    // Caching under "_Cache" lets onActivityCreated redraw from memory and lets
                    // onEnterAnimationEnd skip the reload.
                    bundle.getData().putChildren("_Cache", result.getRows());
                    bundle.getData().putChild("AdjustInfo", result.getData().getChild("AdjustInfo"));
                    showCachedData();
                } else {
                    result.show(context);
                    back();
                }
            }

            @Override
            public void onProgressDialogDismiss() {
                // Dismissing the progress dialog also leaves the screen.
                back();
            }
        };

        task.setProgressDialog("正在努力加载...");
        task.execute(new XmlBuilder());
    }

    /**
     * The parameter hides the field of the same name, so the checks below read the argument, not
     * the screen mode. On success the screen is marked for refresh with cache status "1" and then
     * closes.
     */
    private void submitOperation(final int operType) {
        task = new SafeTask(context) {

            @Override
            public Result doInBackground(XmlBuilder... xmls) {
                DataNode pageNode = new DataNode();
                pageNode.putValue("AdjustID", adjustData.getValue("AdjustID"));
                pageNode.putValue("EmpName", App.empName);
                // Argument 2 maps to OperType "1" and 3 maps to "2". 4 derives the value from
                // CanOperType, with Audit checked before AntiAudit, so ",Audit,AntiAudit," sends
                // "1". Any other argument sends no OperType.
                if (operType == 2) {
                    pageNode.putValue("OperType", "1");
                } else if (operType == 3) {
                    pageNode.putValue("OperType", "2");
                } else if (operType == 4) {
                    //判断提交或者审核和反审核操作
                    String canType = adjustData.getRawValue("CanOperType");
                    if (canType.indexOf(",Audit,") >= 0) {
                        pageNode.putValue("OperType", "1");
                    } else if (canType.indexOf(",AntiAudit,") >= 0) {
                        pageNode.putValue("OperType", "2");
                    }
                }
                return App.sessionManager.operEstateContractAdjust(pageNode.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    showToast(result.getMessage());
                    setCanCacheStatus("1");
                    back();
                } else {
                    result.show(context);
                }
            }


        };

        task.setProgressDialog("正在操作中...");
        task.execute(new XmlBuilder());

    }

    /**
     * Sends the record's ContractID and AdjustID with OperType "2" to contractReturnModify. It
     * finishes the same way as the other operations: toast, cache status "1", back; failure only
     * shows the result.
     */
    private void revokeAdjust(final DataNode adjust) {
        task = new SafeTask(context) {

            @Override
            public Result doInBackground(XmlBuilder... xmls) {
                final DataNode dataNode = new DataNode();
                dataNode.putValue("ContractID", adjust.getValue("ContractID"));
                dataNode.putValue("AdjustID", adjust.getValue("AdjustID"));
                dataNode.putValue("OperType", "2");

                return App.sessionManager.contractReturnModify(dataNode.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    showToast(result.getMessage());
                    setCanCacheStatus("1");
                    back();
                } else {
                    result.show(context);
                }
            }


        };

        task.setProgressDialog("正在操作中...");
        task.execute(new XmlBuilder());
    }

    /**
     * Sends the record's identifiers together with the app-wide estate, employee and company path
     * values for deletion. Success closes the screen after marking it for refresh.
     */
    private void deleteAdjust(final DataNode adjust) {
        task = new SafeTask(context) {

            @Override
            public Result doInBackground(XmlBuilder... xmls) {
                final DataNode dataNode = new DataNode();
                dataNode.putValue("ContractID", adjust.getValue("ContractID"));
                dataNode.putValue("AdjustID", adjust.getValue("AdjustID"));
                dataNode.putValue("CustomerID", adjust.getValue("CustomerID"));
                dataNode.putValue("PropertyID", adjust.getValue("PropertyID"));
                dataNode.putValue("EstateID", App.estateID);
                dataNode.putValue("EmpID", App.empID);
                dataNode.putValue("CustomerID", adjust.getValue("CustomerID"));
                dataNode.putValue("CompanyPath", App.companyPath);

                return App.sessionManager.deleteContractAdjustInfo(dataNode.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    showToast(result.getMessage());
                    setCanCacheStatus("1");
                    back();
                } else {
                    result.show(context);
                }
            }


        };

        task.setProgressDialog("正在操作中...");
        task.execute(new XmlBuilder());
    }

    /**
     * Reduces each record in adjusts to a node holding only its AdjustID under ContractAdjustList.
     * OperType is "1" when isConfirm is true and "0" otherwise. For example, one record produces a
     * list with one entry.
     */
    private void confirmAdjust(final boolean isAnti, final boolean isConfirm, final List<DataNode> adjusts) {

        task = new SafeTask(context) {

            @Override
            public Result doInBackground(XmlBuilder... xmls) {
                final DataNode node = new DataNode();
                final List<DataNode> tempList = new ArrayList<>();
                DataNode tempNode = new DataNode();
                for (int i = 0, size = adjusts.size(); i < size; i++) {
                    tempNode = new DataNode();
                    tempNode.putValue("AdjustID", adjusts.get(i).getValue("AdjustID"));
                    tempList.add(tempNode);
                }
                node.putChildren("ContractAdjustList", tempList);
                if (isConfirm) {
                    node.putValue("OperType", "1");
                } else {
                    node.putValue("OperType", "0");
                }

                return App.sessionManager.modifyContractAdjustConfirm(node.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    showToast(result.getMessage());
                    setCanCacheStatus("1");
                    back();
                } else {
                    result.show(context);
                }
            }


        };

        task.setProgressDialog("正在操作中...");
        task.execute(new XmlBuilder());
    }

    /**
     * Same request shape as confirmAdjust, sent to modifyContractAdjustReport; isReport chooses
     * OperType "1" or "0".
     */
    private void reportAdjust(final boolean isAnti, final boolean isReport, final List<DataNode> adjusts) {

        task = new SafeTask(context) {

            @Override
            public Result doInBackground(XmlBuilder... xmls) {
                final DataNode node = new DataNode();
                final List<DataNode> tempList = new ArrayList<>();
                DataNode tempNode = new DataNode();
                for (int i = 0, size = adjusts.size(); i < size; i++) {
                    tempNode = new DataNode();
                    tempNode.putValue("AdjustID", adjusts.get(i).getValue("AdjustID"));
                    tempList.add(tempNode);
                }
                node.putChildren("ContractAdjustList", tempList);
                if (isReport) {
                    node.putValue("OperType", "1");
                } else {
                    node.putValue("OperType", "0");
                }

                return App.sessionManager.modifyContractAdjustReport(node.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    showToast(result.getMessage());
                    setCanCacheStatus("1");
                    back();
                } else {
                    result.show(context);
                }
            }


        };

        task.setProgressDialog("正在操作中...");
        task.execute(new XmlBuilder());
    }

    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);

        // Both modes must be read before initViews, which reads operType, curType and adjustData.
        operType = NumberUtils.parseIntOrZero(bundle.getBackup().getValue("_CurType"));

        adjustData = bundle.getBackup().getChild("_Data");
        curType = NumberUtils.parseIntOrZero(adjustData.getValue("_CurType"));

        if (ifCreateView()) {
            initViews();
        }
        // A cached result, such as one kept from an earlier load, is drawn right away without a
        // new request.
        if (bundle.getData().getChildren("_Cache") != null) {
            showCachedData();
        }
    }

    /**
     * Renders the cached forms; an empty or missing cache shows a failure toast and leaves the
     * screen. Outside the pre-change view it also sets up the pre-change link button before the
     * sections are rebuilt.
     */
    private void showCachedData() {
        List<DataNode> operItems = bundle.getData().getChildren("_Cache");
        if (operItems != null && operItems.size() != 0) {
            if (curType != 2) {
                final DataNode adjustInfo = bundle.getData().getChild("AdjustInfo");
                String canTypes = adjustData.getRawValue("CanOperType");

                // The link goes on the second button unless CanOperType is one character or
                // shorter, since initViews leaves the right button free only then. In modes 6 and
                // 7 a visible right button, already showing a confirm or report label, pushes the
                // link back to the second button.
                TextView button = otherButton;
                if (canTypes.length() <= 1) {
                    button = (TextView) getTitleRightBtn();
                }
                if (operType == 6 || operType == 7) {
                    if (getTitleRightBtn().isShown()) {
                        button = (TextView) getView().findViewById(R.id.titlebar_btn_other2);
                    }
                }

                // Without AdjustInfo the link opens ContractOperationFragment with the record
                // marked "_CurType" "1". With AdjustInfo it opens another AdjustDetailFragment
                // marked "_CurType" "2", and that screen's curType of 2 then skips this block.
                if (adjustInfo == null) {
                    button.setText("变前业绩");
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adjustData.putValue("_CurType", "1");
                            adjustData.putValue("QuerySource","1");
                            AdjustDetailFragment.this.toFragment(ContractOperationFragment.class, adjustData);
                        }
                    });
                } else {
                    button.setText("变前业绩");
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adjustInfo.putValue("__FromWho", "_FromWho_1");
                            adjustInfo.putValue("_CurType", "2");
                            toDetailFragment(AdjustDetailFragment.class,adjustInfo);
                        }
                    });
                }
                button.setVisibility(View.VISIBLE);
            }

            // The container is emptied and the option map recreated before rebuilding, so a reload
            // neither duplicates views nor keeps old options.
            parentLayout.removeAllViews();
            groupMembers = new HashMap<>();
            for (int i = 0; i < operItems.size(); i++) {
                addGroupSection(operItems.get(i).getValue("FormName"), operItems.get(i).getChildren("FormMember"));
            }
        } else {
            DialogUtils.showToast(context, "获取数据失败！");
            back();
        }
    }

    @Override
    public void onClick(View view) {
        final DataNode adjust;
        switch (view.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;
            // Mode 6 and mode 7 each confirm with a dialog and send a one-record list. The flag
            // read at click time picks the forward or the reverse operation.
            case R.id.titlebar_btn_other:
                if (operType == 6) {
                    final boolean isConfirm = adjustData.isChecked("IsConfirm");
                    DialogUtils.showConfirm(context, isConfirm? "是否确认？" : "是否反确认？"
                                    , new DialogUtils.ClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            List<DataNode> adjustList =new ArrayList<>();
                                            adjustList.add(adjustData);
                                            confirmAdjust(false,isConfirm,adjustList);
                                        }
                                    }
                            , null);
                    break;
                } else if (operType == 7) {
                    final boolean isReport = adjustData.isChecked("IsReport");
                    DialogUtils.showConfirm(context, isReport? "是否上数？" : "是否反上数？"
                            , new DialogUtils.ClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    List<DataNode> adjustList =new ArrayList<>();
                                    adjustList.add(adjustData);
                                    reportAdjust(false,isReport,adjustList);
                                }
                            }
                            , null);
                    break;
                }

                // The menu lists only the operations whose names appear in CanOperType wrapped in
                // commas. The commas stop ",Audit," from matching inside ",AntiAudit,", but they
                // also mean a name at either end of the string must still carry its comma to
                // match.
                adjust = adjustData;
                String canTypes = adjust.getRawValue("CanOperType");
                List<ActionItem> items = new ArrayList<>();
                if (canTypes.indexOf(",Save,") >= 0) {
                    // The third argument of createItem matches the index tested in onSelected
                    // below: Save 0, Audit 1, AntiAudit 2, ReturnModify 3, Delete 4,
                    // ContractReturn 10.
                    items.add(ActionItem.createItem(context, 21, 0));
                }
                if (canTypes.indexOf(",Audit,") >= 0) {
                    items.add(ActionItem.createItem(context, 25, 1));
                }
                if (canTypes.indexOf(",AntiAudit,") >= 0) {
                    items.add(ActionItem.createItem(context, 26, 2));
                }
                if (canTypes.indexOf(",ContractReturn,") >= 0) {
                    items.add(ActionItem.createItem(context, 32, 10));
                }
                if (canTypes.indexOf(",ReturnModify,") >= 0) {
                    items.add(ActionItem.createItem(context, 27, 3));
                }
                if (canTypes.indexOf(",Delete,") >= 0) {
                    items.add(ActionItem.createItem(context, 22, 4));
                }

                showPullUpMenu(adjust, items,
                        new ActionItem.IndexListener() {
                            @Override
                            public void onSelected(int index) {
                                // Indices 0 and 10 open editing screens straight away. Indices 1
                                // to 4 ask first and then run submitOperation(2),
                                // submitOperation(3), revokeAdjust or deleteAdjust.
                                if (index == 0) {
                                    toFragment(AdjustFragment.class, adjust, "1");
                                } else if (index == 1) {
                                    DialogUtils.showConfirm(context, "是否审核？"
                                            , new DialogUtils.ClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    submitOperation(2);
                                                }
                                            }
                                            , null);
                                } else if (index == 2) {
                                    DialogUtils.showConfirm(context, "是否反审核？"
                                            , new DialogUtils.ClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    submitOperation(3);
                                                }
                                            }
                                            , null);
                                } else if (index == 3) {
                                    //退回已修改
                                    DialogUtils.showConfirm(context, "是否退回已修改？"
                                            , new DialogUtils.ClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    revokeAdjust(adjust);
                                                }
                                            }
                                            , null);
                                } else if (index == 4) {
                                    DialogUtils.showConfirm(context, "是否删除？"
                                            , new DialogUtils.ClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    deleteAdjust(adjust);
                                                }
                                            }
                                            , null);
                                } else if (index == 10) {
                                    toFragment(RefundFragment.class,adjust,"1");
                                }
                            }
                        });

                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Inflates the layout that holds layout_parent, which initViews looks up.
        return inflater.inflate(R.layout.public_customer, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();

        // A missing cache triggers a load, and so does a "_CanSearch" of "1" given either as a
        // bundle string or inside a bundle item. The checks are independent, so either one alone
        // starts a load.
        if (bundle.getData().getChildren("_Cache") == null) {
            loadAdjustData();
        }
        if ("1".equals(bundle.getString("_CanSearch"))) {
            loadAdjustData();
        } else {
            DataNode refreshNode = bundle.getItem("_CanSearch");
            if (refreshNode != null) {
                if ("1".equals(refreshNode.getValue("_CanSearch"))) {
                    loadAdjustData();
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        // The task is removed before the base teardown, so a request still running does not
        // deliver to a destroyed fragment.
        removeTask(task);
        super.onDestroy();
    }

}
