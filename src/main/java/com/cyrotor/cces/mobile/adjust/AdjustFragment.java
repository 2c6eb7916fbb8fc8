/*
 * Shows a server-defined form for creating or editing a contract commission adjustment, keeps its
 * derived commission figures up to date while the user types, and uploads the result. When the
 * bundle has no extra data, onEnterAnimationEnd loads the form through editContractAdjustInfo,
 * stores the response as the bundle extra and builds every row view at once through
 * AdjustListAdapter. When the fragment comes back from a child page, onActivityCreated refreshes
 * only the affected row and applies any values returned by the property picker. Saving checks the
 * dates first, then the adapter's own validation, then uploads and goes back with a flag that asks
 * the previous page to search again.
 */
package com.cyrotor.cces.mobile.adjust;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.WebServiceClient;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.form.AttachmentField;
import com.cyrotor.cces.mobile.form.FormAdapter;
import com.cyrotor.cces.mobile.form.FormRow;
import com.cyrotor.cces.mobile.form.TableGridField;
import com.cyrotor.cces.mobile.notmix.PinControlTableForAdjustFragment;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.MyScrollView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 佣金变更
 */
public class AdjustFragment extends MobileBaseFragment {
    /**
     * Rows are added straight into this layout rather than a list view, so every row view lives
     * for the page's whole lifetime; its parent is the scroll view.
     */
    private LinearLayout parentLayout;
    /**
     * Taken from parentLayout's parent in initViews; used to restore the saved scroll position and
     * to scroll to rows that fail validation.
     */
    private MyScrollView scrollView;
    /**
     * The second title bar button; its label and click handler are set in fillAdjustData, and it
     * stays hidden until then.
     */
    private TextView extraButton;
    /**
     * Stays null until fillAdjustData has run, and onActivityCreated uses that null to choose
     * between building the form and refreshing a single row.
     */
    private AdjustListAdapter adapter;

    /**
     * The _Data child of the backup; it supplies ContractID, PropertyID and AdjustID to the
     * requests and receives the QuerySource and _CanSearch flags.
     */
    private DataNode data;
    /**
     * The latest load or save task; each call replaces it, and onDestroy removes whichever one is
     * current.
     */
    private SafeTask task;
    /**
     * Set in onActivityCreated and cleared by back(), so a scroll offset is saved only when the
     * fragment is destroyed without the user leaving it.
     */
    private boolean scrollRestorable;
    /**
     * "1" means an existing adjustment is being edited, which selects the edit title and OperType
     * 2; any other value, including null, is treated as a new adjustment.
     */
    private String curType;

    /**
     * The layout must place layout_parent directly inside a MyScrollView, because its parent is
     * cast to that type here.
     */
    private void initViews() {
        if("1".equals(curType)){
            setTitle("修改变更");
        }else {
            setTitle("新增变更");
        }
        setTitleLeftBtn("返回");
        setTitleRightBtn("保存");

        extraButton = (TextView) findViewById(R.id.titlebar_btn_other2);
        parentLayout = (LinearLayout) findViewById(R.id.layout_parent);
        scrollView = (MyScrollView) parentLayout.getParent();
        // Tapping blank space in the form hides the keyboard, since the container itself has no
        // input.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
            }
        });
    }

    /**
     * Requires the bundle extra to be set already. It is called from the load task's success path
     * and from onActivityCreated when cached data exists.
     */
    private void fillAdjustData() {
        final DataNode adjustInfo = bundle.getExtra().getChild("AdjustInfo");
        // Without an AdjustInfo child, the button opens the contract's performance query with
        // QuerySource "1". With one, it opens that adjustment's detail page marked with _CurType
        // "1". Both branches use the same label.
        if (adjustInfo == null) {
            extraButton.setText("变前业绩");
            extraButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    data.putValue("QuerySource", "1");
                    toFragment(ContractOperationFragment.class, data);
                }
            });
        } else {
            extraButton.setText("变前业绩");
            extraButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    adjustInfo.putValue("__FromWho", "_FromWho_1");
                    adjustInfo.putValue("_CurType", "1");
                    toDetailFragment(AdjustDetailFragment.class, adjustInfo);
                }
            });
        }
        extraButton.setVisibility(View.VISIBLE);
        // The Obj children become the form rows and the List children go in as the adapter's
        // second list.
        adapter = new AdjustListAdapter(this, scrollView,
                bundle.getExtra().getChildren("Obj"),
                bundle.getExtra().getChildren("List"));
        // Clearing first prevents duplicate rows when the form is built again after new data
        // arrives; each row view is created fresh because no view is passed in for reuse.
        parentLayout.removeAllViews();
        int n = adapter.getCount();
        for (int i = 0; i < n; i++) {
            parentLayout.addView(adapter.getView(i, null, null));
        }
        // onDestroy saves _ScrollY; a missing or non-numeric value parses to 0, and then nothing
        // is restored.
        final int scrollY = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_ScrollY"));
        if (scrollY > 0) {
            // The value is cleared right after it is read, so the restore happens only once for
            // each save.
            bundle.getBackup().putValue("_ScrollY", "");
            // Posting the scroll delays it until the rows just added have been laid out; a scroll
            // done at once could be limited by a content height that is not yet measured.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            });
        }
    }

    /**
     * The request holds ContractID, PropertyID, OperType and AdjustID, and sends empty strings for
     * any that are missing from data.
     */
    private void loadAdjustData() {
        task = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... params) {
                DataNode map = new DataNode();
                map.putValue("ContractID", data.getValueOrEmpty("ContractID"));
                map.putValue("PropertyID", data.getValueOrEmpty("PropertyID"));
                // Edit mode (curType "1") asks for OperType 2, and every other mode asks for
                // OperType 1.
                if("1".equals(curType)){
                    map.putValue("OperType","2");
                }else {
                    map.putValue("OperType","1");
                }
                map.putValue("AdjustID",data.getValueOrEmpty("AdjustID"));
                return App.sessionManager.editContractAdjustInfo(map.toJsonString(), App
                        .buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                // The response replaces the bundle extra, so if the view is recreated later,
                // onActivityCreated rebuilds the form from it without a second request.
                if (result.isSuccess()) {
                    DataNode node = result.getData();
                    bundle.setExtra(node);
                    fillAdjustData();
                } else {
                    result.show(context);
                    back();
                }
            }

            // This callback of the loading dialog also closes the page.
            @Override
            public void onProgressDialogDismiss() {
                back();
            }
        };
        task.setProgressDialog("正在努力加载...");
        task.execute(new XmlBuilder[0]);
    }

    /**
     * The date checks run before the adapter's general validation, so a date error is reported
     * even when other fields are also invalid.
     */
    private void saveAdjust() {
        final String newAdjustDate = adapter.getValueByField("AdjustDate");
        final String newContractDate = adapter.getValueByField("ContractDate");
        // A contract date is required; its row is scrolled to, focused and marked through the
        // adapter's value-change listener.
        if(TextUtils.isEmpty(newContractDate)){
            adapter.notifyValueChanged(adapter.getRowByField("ContractDate"), "数据有误，原因是没有成交日期！");
            return;
        }
        // An empty adjustment date skips both checks. When it is set, a positive result from
        // compareDateTimes(contract, adjust) rejects it as earlier than the contract date, and a
        // positive result from compareDateTimes(adjust, today) rejects it as later than today.
        if(!TextUtils.isEmpty(newAdjustDate)){
            if(DateUtils.compareDateTimes(newContractDate,newAdjustDate)>0){
                adapter.notifyValueChanged(adapter.getRowByField("AdjustDate"), "变更日期不能小于成交日期！");
                return;
            }else if(DateUtils.compareDateTimes(newAdjustDate,DateUtils.currentDate())>0){
                adapter.notifyValueChanged(adapter.getRowByField("AdjustDate"), "变更日期不能大于当前日期！");
                return;
            }
        }

        // When validateAndCollect returns false, nothing is sent.
        if (adapter.validateAndCollect()) {
            task = new SafeTask(context) {
                @Override
                public Result doInBackground(XmlBuilder... params) {
                    DataNode formData = adapter.getFormData();
                    // The upload address is the V1 of the SaveContractAdjustUrl row. If that row
                    // or its V1 is missing, a local result with code "0" is returned and no
                    // network call is made.
                    DataNode saveContractInfoUrlNode = adapter.getRowByField("SaveContractAdjustUrl");
                    Result result = null;
                    if (saveContractInfoUrlNode == null) {
                        result = new Result("0", "数据错误，请及时与开发者联系！");
                    } else {
                        String saveContractInfoUrl = saveContractInfoUrlNode.getRawValue("V1");
                        if (saveContractInfoUrl != null) {
                            String contractID = data.getValueOrEmpty("ContractID");
                            if (contractID.length() == 0) { // 如果没有合同ID就读取当前录入编号作为合同ID
                                DataNode contractIDNode = adapter.getRowByField("ContractID");
                                if (contractIDNode != null) {
                                    contractID = contractIDNode.getValueOrEmpty("V1");
                                }
                            }
                            // With an ImageSize row, V1 sets both the maximum width and the
                            // maximum height, and V2 is a fraction turned into a rounded
                            // percentage: V2 "0.8" gives 0.8*100+0.5 = 80.5, which the cast
                            // truncates to 80. Without the row, the upload options keep their
                            // defaults.
                            WebServiceClient.UploadOptions extra = new WebServiceClient.UploadOptions();
                            DataNode imageSize = adapter.getRowByField("ImageSize");
                            if (imageSize != null) {
                                int size = NumberUtils.parseIntOrZero(imageSize.getRawValue("V1"));
                                extra.setMaxWidth(size);
                                extra.setMaxHeight(size);
                                extra.setQuality((int) (NumberUtils.parseFloatOrZero(imageSize.getRawValue("V2")) * 100 + 0.5f));
                            }
                            // Sends the collected form as JSON together with the files gathered by
                            // the adapter; the contract ID is an empty string when neither data
                            // nor the form supplies one.
                            result = App.sessionManager.saveContractInfo(saveContractInfoUrl, formData.toJsonString
                                    (), App.buildUserParams(), contractID, adapter.getFileMap(), extra);
                        } else {
                            result = new Result("0", "数据错误，请及时与开发者联系！");
                        }
                    }
                    return result;
                }

                @Override
                public void onPostExecute(Result result) {
                    // After a successful save the page closes and marks its cache status; after a
                    // failure it stays open so the user can correct the form.
                    if (result.isSuccess()) {
                        DialogUtils.showToast(context, result.getMessage());
                        data.putValue("_CanSearch", "1"); // 保存成功后，在回退时需要查询数据
                        setCanCacheStatus("1");
                        back();
                    } else {
                        result.show(context);
                    }
                }
            };
            // Unlike the load dialog, this one is created with a second argument of false.
            task.setProgressDialog("正在操作中...", false);
            task.execute(new XmlBuilder[0]);
        }
    }

    /**
     * Returns false in every case. The page closes only from the confirm dialog's positive button;
     * the negative button has no listener.
     */
    @Override
    public boolean isOK() {

        DialogUtils.showConfirmWithTitle(context, "提示", "是否放弃此次修改？", new DialogUtils.ClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                back();
            }
        }, null);
        return false;
    }

    @Override
    public boolean deactivationInputMethod(MotionEvent event) {
        return true;
    }

    @Override
    public boolean canBackToHome() {
        return false;
    }

    /**
     * The flag must be cleared before super.back(), so that if onDestroy runs as part of leaving,
     * it does not save a scroll offset for a page that is being closed.
     */
    @Override
    public void back() {
        scrollRestorable = false;
        super.back();
    }

    /**
     * The keyboard is hidden before any button action, so a save or confirm dialog is not covered
     * by it.
     */
    @Override
    public void onClick(View v) {
        BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
        switch (v.getId()) {
            // The back button asks for confirmation in the same way as isOK.
            case R.id.titlebar_btn_left:
                DialogUtils.showConfirmWithTitle(context, "提示", "是否放弃此次修改？", new DialogUtils.ClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        back();
                    }
                }, null);
                break;
            case R.id.titlebar_btn_other:
                saveAdjust();
                break;
            // fillAdjustData gives extraButton its own listener, which replaces any earlier one,
            // so this case handles only clicks that reach the fragment before the form is filled.
            case R.id.titlebar_btn_other2:
                data.putValue("QuerySource", "1");
                toFragment(ContractOperationFragment.class, data);
                break;
        }
    }

    /**
     * Runs on every (re)activation. data and curType are read again each time, views are set up
     * only for a newly created view, and with neither an adapter nor an extra the form waits for
     * onEnterAnimationEnd to load it.
     */
    @Override
    public void onActivityCreated(int _CurTab, Bundle savedInstanceState) {
        super.onActivityCreated(_CurTab, savedInstanceState);
        data = bundle.getBackup().getChild("_Data");
        curType = bundle.getBackup().getRawValue("_CurType");
        if (ifCreateView()) {
            initViews();
        }
        scrollRestorable = true;
        if (adapter == null && bundle.getExtra() != null) {
            fillAdjustData();
        } else if (adapter != null) {
            // A child page leaves _CanSearch "1" in this cache after a change. The flag is cleared
            // at once so that a later return does not refresh again.
            DataNode cache = getCacheBase(bundle.getData());
            if ("1".equals(cache.getRawValue("_CanSearch"))) {
                cache.putValue("_CanSearch", "");
                // The List child names the row to refresh and is removed after use. Without it,
                // the cached _Data child is treated as that row.
                DataNode rowData = cache.getChild("List");
                if (rowData != null) {
                    cache.putChild("List", null);
                    // For a grid result, the refresh target is the first LS row with a matching
                    // AT, else the first P row. If neither matches, the returned rowData is used
                    // as is.
                    if ("G".equals(rowData.getRawValue("FT"))) { // 表格结果时，定位到对应的列表行
                        String attr = rowData.getValueOrEmpty("AT");
                        DataNode match = null;
                        int n = adapter.getCount();
                        for (int i = 0; i < n; i++) {
                            DataNode row = adapter.getRow(i);
                            if ("LS".equals(row.getRawValue("FT")) && attr.equals(row.getRawValue("AT"))) {
                                match = row;
                                break;
                            }
                            if (match == null && "P".equals(row.getRawValue("FT"))) {
                                match = row;
                            }
                        }
                        if (match != null) {
                            rowData = match;
                        }
                    }
                } else {
                    rowData = cache.getChild("_Data");
                }
                // Grid and attachment rows reload their content, and every other row only redraws;
                // if no view matches the row data, nothing is refreshed.
                FormRow rowView = adapter.getRowView(rowData);
                if (rowView != null) {
                    if (rowView instanceof TableGridField) {
                        ((TableGridField) rowView).reload();
                    } else if (rowView instanceof AttachmentField) {
                        ((AttachmentField) rowView).reload();
                    } else {
                        rowView.refreshView();
                    }
                }
            }
        }
        // The DataSource entry is set by the adapter's checkRow before it opens the property
        // picker. It is removed after one read so a later return does not apply it again, and it
        // is ignored while the form has not been built.
        DataNode dataSource = bundle.getBackup().getChild("DataSource");
        if (dataSource != null) {
            bundle.getBackup().putChild("DataSource", null);
            if (adapter != null) {
                String dataSourceValue = dataSource.getValueOrEmpty("DataSource");
                if (!isEmpty(dataSourceValue)) {
                    // DataSource is read as alternating field/value pairs separated by "/", e.g.
                    // "Price/100/Square/80" sets Price to 100 and Square to 80, with the value
                    // used as both value and display text. A last word without its value is
                    // skipped.
                    String[] words = dataSourceValue.split("/");
                    int n = words.length;
                    for (int i = 0; i + 1 < n; i += 2) {
                        adapter.setRangeValues(words[i], words[i + 1], words[i + 1]);
                    }
                }
            }
        }
    }

    /**
     * initViews relies on this layout holding layout_parent inside a MyScrollView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.public_customer, null);
    }

    /**
     * Loading waits for the enter animation and runs only when no extra is cached, so a recreated
     * page with data already present makes no request.
     */
    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        if (bundle.getExtra() == null) {
            loadAdjustData();
        }
    }

    /**
     * The scroll offset is saved as a string in the backup, and fillAdjustData reads it back as
     * _ScrollY.
     */
    @Override
    public void onDestroy() {
        removeTask(task);
        if (scrollRestorable) {
            bundle.getBackup().putValue("_ScrollY", scrollView.getScrollY() + "");
        }
        super.onDestroy();
    }

    /**
     * Extends the generic form adapter with rules for this form: it recalculates commission fields
     * after edits, spreads totals across four commission grids, checks dependent fields before
     * opening sub-pages and intercepts the property picker.
     */
    private static class AdjustListAdapter extends FormAdapter {

        /**
         * Used to open child pages and to store the DataSource entry in the fragment's data.
         */
        private AdjustFragment fragment;
        private MyScrollView scrollView;

        /**
         * 构造函数
         */
        public AdjustListAdapter(AdjustFragment context, MyScrollView scrollView, List<DataNode> children,
                                  List<DataNode> thirdParty) {
            super(context, children, thirdParty);
            fragment = context;
            this.scrollView = scrollView;

            // Every notifyValueChanged call passes through here: it scrolls so the row's top is
            // visible, focuses its input and shows the message as a shaking toast on the row's
            // first child.
            setListener(new ValueChangeListener() {
                @Override
                public void onValueChanged(DataNode row, String value) {
                    FormRow formRow = AdjustListAdapter.this.getRowView(row);
                    AdjustListAdapter.this.scrollView.stopAndScrollTo(0, formRow.getTop());
                    formRow.requestInputFocus();
                    DialogUtils.showShakeToast(AdjustListAdapter.this.context, formRow.getChildAt(0), value);
                }
            });
            addIgnoredKey("CustomerTel");
        }

        @Override
        public void onRowFieldChanged(DataNode row, int position, String label) {
            // The tapped labels "根据金额" and "根据比例" trigger distribution by amount (0) and by ratio (1)
            // respectively.
            if ("根据金额".equals(label)) {
                distributeCommission(0);
            } else if ("根据比例".equals(label)) {
                distributeCommission(1);
            }
        }

        /**
         * After the base update, a CustomerTel lookup whose returned list marks
         * IsChoiceContractCustType as checked asks whether this is a referred-customer deal.
         */
        @Override
        public void onRowUpdated(DataNode row, DataNode result) {
            super.onRowUpdated(row, result);
            String fieldName = row.getRawValue("FD1");
            if ("CustomerTel".equals(fieldName)) {
                List<DataNode> list = result.getChildren("List");
                if (list != null) {
                    // 判断当前客户是否是该项目的转介客
                    DataNode node = findRowByField(list, "IsChoiceContractCustType");
                    if (node != null && node.isChecked("V1")) {
                        DataNode empInfo = findRowByField(list, "EmpInfo");
                        // If no EmpInfo row came back, the message is built with an empty name.
                        String empName = empInfo != null ? empInfo.getRawValue("V1") : "";
                        String msg = "当前客户为" + empName + "的转介客，如确定为转介客成交请点击“是”，如不是转介客成交请点击“否”继续。";
                        DialogUtils.showTwoButtonAlert(context, "提示", msg, "是", new DialogUtils.ClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                // "是" sets IsRefCustomerContract's V1 to "1" and "否" sets it to
                                // "0"; if the form has no such row, the answer is dropped.
                                DataNode node = getRowByField("IsRefCustomerContract");
                                if (node != null) {
                                    node.putValue("V1", "1");
                                }
                            }
                        }, "否", new DialogUtils.ClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                DataNode node = getRowByField("IsRefCustomerContract");
                                if (node != null) {
                                    node.putValue("V1", "0");
                                }
                            }
                        });
                    }
                }
            }
        }

        /**
         * A PropertyName row opens the property picker and returns false, so the base check never
         * runs for it. The empty DataSource node placed in the holder is the one onActivityCreated
         * reads back after the picker returns.
         */
        @Override
        public boolean checkRow(DataNode row) {
            String fieldName = row.getRawValue("FD1");
            if("PropertyName".equals(fieldName)){
                ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                holder.putBackup("DataSource", new DataNode());
                fragment.getMyData().putBackup("DataSource", holder.getBackup().getChild("DataSource"));
                fragment.toDetailFragment(PinControlTableForAdjustFragment.class,holder,row);
                return false;
            }
            return super.checkRow(row);
        }

        /**
         * RIM is a comma-separated list of field names that must have values before the page
         * opens. For example, "Price,ContractDate" needs both rows filled and puts their V1 values
         * into buffer under their FD1 names. The first missing row or empty value stops the page
         * from opening.
         */
        @Override
        public void openPage(DataNode row, Class<?> pageClass, ObjectCache.DataHolder holder) {
            String tag = row.getRawValue("NAME");
            String dependent = row.getRawValue("RIM");
            if (!row.isEmpty("RIM")) {
                String[] array = dependent.split(",");
                DataNode buffer = new DataNode();
                getRowByField("ContractDate");
                for (String dep : array) {
                    DataNode node = getRowByField(dep);
                    if (node == null || node.isEmpty("V1")) {
                        // A RIM entry that names no existing row is reported by its field name.
                        if (node == null) {
                            showToast(dep + "不能为空！");
                        } else {
                            notifyValueChanged(node, node.getRawValue("T") + "不能为空！");
                        }
                        return;
                    } else {
                        buffer.putValue(node.getRawValue("FD1"), node.getRawValue("V1"));
                    }
                }
                // 将关联的值保存到一个临时的节点里
                holder.getBackup().putChild("_OtherOriginalData", buffer);
                // The rule defaults to 1 when the ProjectCommissionRules row is absent. A
                // non-numeric value parses to 0, which, like any value other than 1, takes the
                // price-based branch.
                int distributionFlag = 1;
                DataNode distributionFlagNode = getRowByField("ProjectCommissionRules");
                if (distributionFlagNode != null) {
                    distributionFlag = NumberUtils.parseIntOrZero(distributionFlagNode.getRawValue("V1"));
                }

                List<DataNode> children = new ArrayList<>();
                // Rule 1 hands on four achievement rows and any other rule hands on four price
                // rows. Each is a copy of the form row with a new title, IM "0" and V1 "0" when
                // empty, so the eight source rows must exist in the form, because copy() is called
                // on each lookup result directly.
                if (distributionFlag == 1) {
                    DataNode ci = getRowByField("CommissionIncome_Total").copy();
                    DataNode di = ci.copy();
                    di.putValue("T", "公司业绩");
                    di.putValue("IM", "0");
                    if (ci.isEmpty("V1")) {
                        di.putValue("V1", "0"); // 如果公司业绩字段为空，那么初始化默认值为0
                    }
                    children.add(di);
                    ci = getRowByField("BonusMoney").copy();
                    di = ci.copy();
                    di.putValue("T", "奖金");
                    di.putValue("IM", "0");
                    if (ci.isEmpty("V1")) {
                        di.putValue("V1", "0"); // 如果奖金字段为空，那么初始化默认值为0
                    }
                    children.add(di);
                    ci = getRowByField("IntroduceCommissionIncome").copy();
                    di = ci.copy();
                    di.putValue("T", "转介业绩");
                    di.putValue("IM", "0");
                    if (ci.isEmpty("V1")) {
                        di.putValue("V1", "0"); // 如果转介业绩字段为空，那么初始化默认值为0
                    }
                    children.add(di);
                    ci = getRowByField("BonusIntroduceMoney").copy();
                    di = ci.copy();
                    di.putValue("T", "转介奖金");
                    di.putValue("IM", "0");
                    if (ci.isEmpty("V1")) {
                        di.putValue("V1", "0"); // 如果转介奖金字段为空，那么初始化默认值为0
                    }
                    children.add(di);
                } else {
                    DataNode ci = getRowByField("Price").copy();
                    DataNode di = ci.copy();
                    di.putValue("T", "成交价");
                    di.putValue("IM", "0");
                    if (ci.isEmpty("V1")) {
                        di.putValue("V1", "0"); // 如果成交价字段为空，那么初始化默认值为0
                    }
                    children.add(di);
                    ci = getRowByField("BonusMoney").copy();
                    di = ci.copy();
                    di.putValue("T", "奖金");
                    di.putValue("IM", "0");
                    if (ci.isEmpty("V1")) {
                        di.putValue("V1", "0"); // 如果奖金字段为空，那么初始化默认值为0
                    }
                    children.add(di);
                    ci = getRowByField("IntroducePricesCommission").copy();
                    di = ci.copy();
                    di.putValue("T", "转介成交价");
                    di.putValue("IM", "0");
                    if (ci.isEmpty("V1")) {
                        di.putValue("V1", "0"); // 如果转介成交价字段为空，那么初始化默认值为0
                    }
                    children.add(di);
                    ci = getRowByField("BonusIntroduceMoney").copy();
                    di = ci.copy();
                    di.putValue("T", "转介奖金");
                    di.putValue("IM", "0");
                    if (ci.isEmpty("V1")) {
                        di.putValue("V1", "0"); // 如果转介奖金字段为空，那么初始化默认值为0
                    }
                    children.add(di);
                }
                buffer.putChildren("List", children);

                // The tag replaces the requested page class for the four commission grids. With
                // rule 1, a company total below the referral total blocks opening: 1000 against
                // 1200 is refused, 1000 against 1000 passes. Only SLEC also refuses a negative
                // referral total. Other rules refuse a negative Price.
                if ("SLEC".equals(tag)) {
                    pageClass = DealCommissionPage.class;
                    if (distributionFlag == 1) {
                        BigDecimal companyAchievement = NumberUtils.parseBigDecimal(
                                buffer.getRawValue("CommissionIncome_Total"));
                        BigDecimal intermediaryAchievement = NumberUtils.parseBigDecimal(
                                buffer.getRawValue("IntroduceCommissionIncome"));
                        if (companyAchievement.compareTo(intermediaryAchievement) < 0) {
                            showToast("本楼盘可分配业绩总额为0，不能做业绩分配！");
                            return;
                        } else if (intermediaryAchievement.compareTo(NumberUtils.zero) < 0) {
                            showToast("转介可分配业绩总额为0，不能做业绩分配！");
                            return;
                        }
                    } else {
                        BigDecimal price = NumberUtils.parseBigDecimal(
                                buffer.getRawValue("Price"));
                        if (price.compareTo(NumberUtils.zero) < 0) {
                            showToast("楼价不能小于0！");
                            return;
                        }
                    }
                } else if ("SLRC".equals(tag)) {
                    pageClass = SecondMarketDealFragment.class;
                    if (distributionFlag == 1) {
                        BigDecimal companyAchievement = NumberUtils.parseBigDecimal(
                                buffer.getRawValue("CommissionIncome_Total"));
                        BigDecimal intermediaryAchievement = NumberUtils.parseBigDecimal(
                                buffer.getRawValue("IntroduceCommissionIncome"));
                        if (companyAchievement.compareTo(intermediaryAchievement) < 0) {
                            showToast("本楼盘可分配业绩总额为0，不能做业绩分配！");
                            return;
                        }
                    } else {
                        BigDecimal price = NumberUtils.parseBigDecimal(
                                buffer.getRawValue("Price"));
                        if (price.compareTo(NumberUtils.zero) < 0) {
                            showToast("楼价不能小于0！");
                            return;
                        }
                    }
                } else if ("TLRC".equals(tag)) {
                    pageClass = CommissionPage.class;
                    if (distributionFlag == 1) {
                        BigDecimal companyAchievement = NumberUtils.parseBigDecimal(
                                buffer.getRawValue("CommissionIncome_Total"));
                        BigDecimal intermediaryAchievement = NumberUtils.parseBigDecimal(
                                buffer.getRawValue("IntroduceCommissionIncome"));
                        if (companyAchievement.compareTo(intermediaryAchievement) < 0) {
                            showToast("本楼盘可分配业绩总额为0，不能做业绩分配！");
                            return;
                        }
                    } else {
                        BigDecimal price = NumberUtils.parseBigDecimal(
                                buffer.getRawValue("Price"));
                        if (price.compareTo(NumberUtils.zero) < 0) {
                            showToast("楼价不能小于0！");
                            return;
                        }
                    }
                } else if ("EXRC".equals(tag)) {
                    pageClass = CommissionFragment.class;
                    if (distributionFlag == 1) {
                        BigDecimal companyAchievement = NumberUtils.parseBigDecimal(
                                buffer.getRawValue("CommissionIncome_Total"));
                        BigDecimal intermediaryAchievement = NumberUtils.parseBigDecimal(
                                buffer.getRawValue("IntroduceCommissionIncome"));
                        if (companyAchievement.compareTo(intermediaryAchievement) < 0) {
                            showToast("本楼盘可分配业绩总额为0，不能做业绩分配！");
                            return;
                        }
                    } else {
                        BigDecimal price = NumberUtils.parseBigDecimal(
                                buffer.getRawValue("Price"));
                        if (price.compareTo(NumberUtils.zero) < 0) {
                            showToast("楼价不能小于0！");
                            return;
                        }
                    }
                }

            }

            // Rows without RIM, and tags other than the four above, reach this call with the page
            // class they were given.
            super.openPage(row, pageClass, holder);
        }

        /**
         * A ContractType row's footer carries Price, BonusMoneyType, BonusMoney,
         * BonusIntroduceMoney and CommissionPoint, using "0" when a row is missing or empty. A
         * CustomerTel row's footer carries AgentID, which is omitted when that row does not exist.
         */
        @Override
        public DataNode getRowFooter(DataNode row) {
            DataNode footer;
            String fieldName = row.getRawValue("FD1");
            if ("ContractType".equals(fieldName)) {
                footer = new DataNode();
                DataNode node = getRowByField("Price");
                footer.putValue("Price", node != null && !TextUtils.isEmpty(node.getRawValue("V1")) ? node.getRawValue
                        ("V1") : "0");
                node = getRowByField("BonusMoneyType");
                footer.putValue("BonusMoneyType", node != null && !TextUtils.isEmpty(node.getRawValue("V1")) ? node
                        .getRawValue("V1") : "0");
                node = getRowByField("BonusMoney");
                footer.putValue("BonusMoney", node != null && !TextUtils.isEmpty(node.getRawValue("V1")) ? node
                        .getRawValue("V1") : "0");
                node = getRowByField("BonusIntroduceMoney");
                footer.putValue("BonusIntroduceMoney", node != null && !TextUtils.isEmpty(node.getRawValue("V1")) ?
                        node.getRawValue("V1") : "0");
                node = getRowByField("CommissionPoint");
                footer.putValue("CommissionPoint", node != null && !TextUtils.isEmpty(node.getRawValue("V1")) ? node
                        .getRawValue("V1") : "0");
            } else if ("CustomerTel".equals(fieldName)) {
                footer = new DataNode();
                DataNode node = getRowByField("AgentID");
                if (node != null) {
                    footer.putValue("AgentID", node.getValueOrEmpty("V1"));
                }
            } else {
                footer = super.getRowFooter(row);
            }
            return footer;
        }

        /**
         * Recalculates derived fields after a field changes. bindObtainedCommission starts true
         * and is cleared by most branches. The two ratio branches leave it set, so editing either
         * ratio also recomputes both price commissions.
         */
        @Override
        public void onRowClick(DataNode row) {
            String fieldName = row.getRawValue("FD1");
            boolean bindObtainedCommission = true;
            boolean bindCompanyAchievement = false;
            if ("Price".equals(fieldName)) {
                DataNode distributionFlagNode = getRowByField("ProjectCommissionRules");
                int distributionFlag = 1;
                if (distributionFlagNode != null) {
                    distributionFlag = NumberUtils.parseIntOrZero(distributionFlagNode.getRawValue("V1"));
                }
                // For Price, the price commissions are recomputed only under rule 2, while the
                // company and referral achievements are always recomputed.
                bindObtainedCommission = distributionFlag == 2;
                bindCompanyAchievement = true;
            } else if ("CommissionPoint".equals(fieldName)
                    || "BonusCommissionMoney".equals(fieldName)
                    || "BonusMoney".equals(fieldName)
                    || "BonusMoneyType".equals(fieldName)
                    || "PropertyUsage".equals(fieldName)
                    || "IntroduceCommissionPoint".equals(fieldName)
                    || "BonusIntroduceCommissionMoney".equals(fieldName)
                    || "BonusIntroduceMoney".equals(fieldName)) {
                bindObtainedCommission = false;
                bindCompanyAchievement = true;
            } else if ("BonusCommissionPoint".equals(fieldName) || "BonusIntroduceCommissionPoint".equals(fieldName)) {
                double bonusPointValue = NumberUtils.parseDoubleOrZero(row.getRawValue("V1"));
                // A positive bonus point sets IsIncreasePointProportional to "0", shown as "否".
                if (bonusPointValue > 0) {
                    setRangeValues("IsIncreasePointProportional","0","否");
                }
                bindObtainedCommission = false;
                bindCompanyAchievement = true;
            } else if ("Square".equals(fieldName)) {
                bindObtainedCommission = false;
            } else if ("ContractDate".equals(fieldName)) {
                // The alert date is the contract date plus ContractADDDay days, or plus 0 when
                // that row is missing or not numeric. It is written only if ContractAlertDate
                // exists.
                DataNode node = getRowByField("ContractADDDay");
                int addDay = 0;
                if (node != null) {
                    addDay = NumberUtils.parseIntOrZero(node.getRawValue("V1"));
                }
                String statics = DateUtils.addToDate(row.getRawValue("V1"), Calendar.DATE, addDay);
                node = getRowByField("ContractAlertDate");
                if (node != null) {
                    setRangeValues("ContractAlertDate", statics, "");
                }
                bindObtainedCommission = false;
            } else if ("ContractType".equals(fieldName)) {
                bindObtainedCommission = true;
                bindCompanyAchievement = true;
            } else if ("PricesRatio".equals(fieldName)) {
                // Keeps the two ratios summing to 100: entering PricesRatio 70 sets
                // IntroducePricesRatio to 30. A missing row counts as 0, which gives 100.
                BigDecimal ratio = NumberUtils.zero;
                DataNode node = getRowByField("PricesRatio");
                if(node != null){
                    ratio = NumberUtils.parseBigDecimal(node.getRawValue("V1"));
                }
                String str = NumberUtils.formatTwoPlaces(NumberUtils.oneHundred.subtract(ratio));
                setRangeValues("IntroducePricesRatio",str,"");
            } else if ("IntroducePricesRatio".equals(fieldName)) {
                BigDecimal ratio = NumberUtils.zero;
                DataNode node = getRowByField("IntroducePricesRatio");
                if(node != null){
                    ratio = NumberUtils.parseBigDecimal(node.getRawValue("V1"));
                }
                String str = NumberUtils.formatTwoPlaces(NumberUtils.oneHundred.subtract(ratio));
                setRangeValues("PricesRatio",str,"");
            } else {
                bindObtainedCommission = false;
            }
            // Each commission is Price times its ratio divided by 100, rounded half up, with
            // missing rows counted as 0. For example, Price 2,000,000 with ratios 70 and 30 gives
            // 1,400,000 and 600,000 before formatting.
            if (bindObtainedCommission) {
                BigDecimal price = NumberUtils.zero;
                DataNode priceNode = getRowByField("Price");
                if (priceNode != null) {
                    price = NumberUtils.parseBigDecimal(priceNode.getRawValue("V1"));
                }
                BigDecimal ratio = NumberUtils.zero;
                DataNode ratioNode = getRowByField("PricesRatio");
                if (ratioNode != null) {
                    ratio = NumberUtils.parseBigDecimal(ratioNode.getRawValue("V1"));
                }
                BigDecimal introduceRatio = NumberUtils.zero;
                DataNode introduceRatioNode = getRowByField("IntroducePricesRatio");
                if (introduceRatioNode != null) {
                    introduceRatio = NumberUtils.parseBigDecimal(introduceRatioNode.getRawValue("V1"));
                }
                BigDecimal commission = NumberUtils.divideHalfUp(price.multiply(ratio), NumberUtils.oneHundred);
                BigDecimal introduceCommission = NumberUtils.divideHalfUp(price.multiply(introduceRatio), NumberUtils
                        .oneHundred);
                setRangeValues("InnerPricesCommission", NumberUtils.formatTwoPlaces(commission), "");
                setRangeValues("IntroducePricesCommission", NumberUtils.formatTwoPlaces(introduceCommission), "");
            }
            // Worked through the formula below: Price 1,000,000, CommissionPoint 2,
            // BonusCommissionPoint 0.5, BonusCommissionMoney 1,000, BonusMoneyType -1 and
            // BonusMoney 500 give 2.5*1,000,000/100 + 1,000 - 500 = 25,500.
            if (bindCompanyAchievement) {
                BigDecimal price = NumberUtils.zero;
                DataNode priceNode = getRowByField("Price");
                if (priceNode != null) {
                    price = NumberUtils.parseBigDecimal(priceNode.getRawValue("V1"));
                }
                BigDecimal commissionPoint = NumberUtils.zero;
                DataNode commissionPointNode = getRowByField("CommissionPoint");
                if (commissionPointNode != null) {
                    commissionPoint = NumberUtils.parseBigDecimal(commissionPointNode.getRawValue("V1"));
                }
                BigDecimal bonusPoint = NumberUtils.zero;
                DataNode bonusPointNode = getRowByField("BonusCommissionPoint");
                if (bonusPointNode != null) {
                    bonusPoint = NumberUtils.parseBigDecimal(bonusPointNode.getRawValue("V1"));
                }
                BigDecimal bonusMoney = NumberUtils.zero;
                DataNode bonusMoneyNode = getRowByField("BonusCommissionMoney");
                if (bonusMoneyNode != null) {
                    bonusMoney = NumberUtils.parseBigDecimal(bonusMoneyNode.getRawValue("V1"));
                }
                int bonusMoneyType = 0;
                DataNode bonusMoneyTypeNode = getRowByField("BonusMoneyType");
                if (bonusMoneyTypeNode != null) {
                    bonusMoneyType = NumberUtils.parseIntOrZero(bonusMoneyTypeNode.getRawValue("V1"));
                }
                BigDecimal otherExpense = NumberUtils.zero;
                DataNode otherExpenseNode = getRowByField("BonusMoney");
                if (otherExpenseNode != null) {
                    otherExpense = NumberUtils.parseBigDecimal(otherExpenseNode.getRawValue("V1"));
                }
                BigDecimal introduceCommission = NumberUtils.zero;
                // 公司业绩 =  [(佣金点+递增佣金点)*楼价/100 + 递增佣金奖金 ] - 支出奖金(当奖金类型为-1时)
                BigDecimal commission = NumberUtils.divideHalfUp(commissionPoint.add(bonusPoint).multiply(price), NumberUtils
                        .oneHundred).add(bonusMoney);
                if (bonusMoneyType == -1) {
                    commission = commission.subtract(otherExpense);
                }
                setRangeValues("CommissionIncome_Total", NumberUtils.formatTwoPlaces(commission), "");
                // The variable zero is reassigned to IntroduceCommissionPoint when that row
                // exists.
                BigDecimal zero = NumberUtils.zero;
                DataNode introduceCommissionPointNode = getRowByField("IntroduceCommissionPoint");
                if (introduceCommissionPointNode != null) {
                    zero = NumberUtils.parseBigDecimal(introduceCommissionPointNode.getRawValue("V1"));
                }
                BigDecimal bonusIntroduceCommissionPoint = NumberUtils.zero;
                DataNode bonusIntroducePointNode = getRowByField("BonusIntroduceCommissionPoint");
                if (bonusIntroducePointNode != null) {
                    bonusIntroduceCommissionPoint = NumberUtils.parseBigDecimal(bonusIntroducePointNode.getRawValue("V1"));
                }
                BigDecimal bonusIntroduceCommissionMoney = NumberUtils.zero;
                DataNode bonusIntroduceCommissionMoneyNode = getRowByField("BonusIntroduceCommissionMoney");
                if (bonusIntroduceCommissionMoneyNode != null) {
                    bonusIntroduceCommissionMoney = NumberUtils.parseBigDecimal(bonusIntroduceCommissionMoneyNode.getRawValue("V1"));
                }
                BigDecimal bonusIntroduceMoney = NumberUtils.zero;
                DataNode bonusIntroduceMoneyNode = getRowByField("BonusIntroduceMoney");
                if (bonusIntroduceMoneyNode != null) {
                    bonusIntroduceMoney = NumberUtils.parseBigDecimal(bonusIntroduceMoneyNode.getRawValue("V1"));
                }

                BigDecimal introduceTotal =  NumberUtils.zero;

                // The referral income follows the same shape: (IntroduceCommissionPoint +
                // BonusIntroduceCommissionPoint) * Price / 100 + BonusIntroduceCommissionMoney,
                // minus BonusIntroduceMoney only when BonusMoneyType is -1.
                BigDecimal introduceIncome = NumberUtils.divideHalfUp(zero.add(bonusIntroduceCommissionPoint).multiply(price), NumberUtils
                        .oneHundred).add(bonusIntroduceCommissionMoney);
                if (bonusMoneyType == -1) {
                    introduceIncome = introduceIncome.subtract(bonusIntroduceMoney);
                }

                setRangeValues("IntroduceCommissionIncome",NumberUtils.formatTwoPlaces(introduceIncome),"");
            }

            // This reset runs after the totals above are computed, but it does not change them,
            // because type 0 already skipped both bonus subtractions.
            if ("BonusMoneyType".equals(fieldName)) {
                DataNode bonusMoneyTypeNode = getRowByField("BonusMoneyType");
                int bonusMoneyType = 0;
                if (bonusMoneyTypeNode != null) {
                    bonusMoneyType = NumberUtils.parseIntOrZero(bonusMoneyTypeNode.getRawValue("V1"));
                }
                if (bonusMoneyType == 0) {
                    setRangeValues("BonusMoney", "0", "");
                    setRangeValues("BonusIntroduceMoney", "0", "");
                }
            }
        }

        /**
         * distributionType is 0 for distribution by amount and 1 for distribution by ratio, as
         * passed from onRowFieldChanged. The totals are checked first, then each grid's calculator
         * updates its rows, and then its view reloads.
         */
        private void distributeCommission(int distributionType) {
            HashMap<String, BigDecimal> container = new HashMap<>();
            DataNode distributionFlagNode = getRowByField("ProjectCommissionRules");
            int distributionFlag = 1;
            if (distributionFlagNode != null) {
                distributionFlag = NumberUtils.parseIntOrZero(distributionFlagNode.getRawValue("V1"));
            }
            // Rule 1 needs a company achievement no lower than the referral achievement and a
            // referral achievement that is not negative, and puts both into the container. Any
            // other rule needs only a Price. The IntroduceCommissionIncome row must exist, because
            // its lookup is used directly.
            if (distributionFlag == 1) {
                DataNode achievementNode = getRowByField("CommissionIncome_Total");
                if (achievementNode == null || achievementNode.isEmpty("V1")) { // 实际业绩金额为空
                    notifyValueChanged(achievementNode, "请先填写实际业绩金额！");
                    return;
                }
                BigDecimal companyAchievement = NumberUtils.parseBigDecimal(achievementNode.getRawValue("V1"));
                BigDecimal distributionAchievement = NumberUtils.parseBigDecimal(getRowByField("IntroduceCommissionIncome").getRawValue("V1"));
                if (companyAchievement.compareTo(distributionAchievement) < 0) {
                    showToast("本楼盘可分配业绩总额为0，不能做业绩分配！");
                    return;
                } else if (distributionAchievement.compareTo(NumberUtils.zero) < 0) {
                    showToast("转介可分配业绩总额为0，不能做业绩分配！");
                    return;
                }
                container.put("CommissionIncome_Total", companyAchievement);
                container.put("IntroduceCommissionIncome", distributionAchievement);
            } else {
                DataNode priceNode = getRowByField("Price");
                if (priceNode == null || priceNode.isEmpty("V1")) { // 楼价为空
                    notifyValueChanged(priceNode, "请先填写楼价！");
                    return;
                }
                BigDecimal price = NumberUtils.parseBigDecimal(priceNode.getRawValue("V1"));
                container.put("Price", price);

            }

            // The first entry of ROWS is skipped, so a grid with fewer than two entries is left
            // unchanged. Every grid receives the same container and distribution type.
            DataNode obj = findRowByName("SLEC");
            if (obj != null) { // SLEC
                List<DataNode> rows = obj.getChildren("ROWS");
                if (rows != null) {
                    int n = rows.size();
                    if (n > 1) {
                        for (int i = 1; i < n; i++) {
                            DealCommissionPage.computeCommission(container,
                                    rows.get(i).getChildren("Obj"), distributionType);
                        }
                    }
                }
            }
            // 刷新表单数据
            FormRow rowView = getRowView(findListRowByAt("SLEC"));
            // The grid is reloaded whether or not any rows were recalculated, and the row view
            // must be a TableGridField because of the cast.
            if (rowView != null) {
                ((TableGridField) rowView).reload();
            }
            // SLRC rows are recalculated by SecondMarketDealFragment, following the same pattern
            // as SLEC.
            obj = findRowByName("SLRC");
            if (obj != null) { // SLRC
                List<DataNode> rows = obj.getChildren("ROWS");
                if (rows != null) {
                    int n = rows.size();
                    if (n > 1) {
                        for (int i = 1; i < n; i++) {
                            SecondMarketDealFragment.calculateCommission(container,
                                    rows.get(i).getChildren("Obj"), distributionType);
                        }
                    }
                }
            }
            // 刷新SLRC表单数据
            rowView = getRowView(findListRowByAt("SLRC"));
            if (rowView != null) {
                ((TableGridField) rowView).reload();
            }

            // TLRC rows are recalculated by CommissionPage.
            obj = findRowByName("TLRC");
            if (obj != null) { // TLRC
                List<DataNode> rows = obj.getChildren("ROWS");
                if (rows != null) {
                    int n = rows.size();
                    if (n > 1) {
                        for (int i = 1; i < n; i++) {
                            CommissionPage.calculateCommission(container,
                                    rows.get(i).getChildren("Obj"), distributionType);
                        }
                    }
                }
            }
            // 刷新TLRC表单数据
            rowView = getRowView(findListRowByAt("TLRC"));
            if (rowView != null) {
                ((TableGridField) rowView).reload();
            }

            // EXRC rows are recalculated by CommissionFragment; this is the last of the four
            // grids, after which the method ends.
            obj = findRowByName("EXRC");
            if (obj != null) { // EXRC
                List<DataNode> rows = obj.getChildren("ROWS");
                if (rows != null) {
                    int n = rows.size();
                    if (n > 1) {
                        for (int i = 1; i < n; i++) {
                            CommissionFragment.calculateCommission(container,
                                    rows.get(i).getChildren("Obj"), distributionType);
                        }
                    }
                }
            }
            // 刷新EXRC表单数据
            rowView = getRowView(findListRowByAt("EXRC"));
            if (rowView != null) {
                ((TableGridField) rowView).reload();
            }
        }

    }

}
