/*
 * Edits an existing contract or loan, or creates a new contract, through a form whose rows come
 * from the server. On first entry `onEnterAnimationEnd` calls `loadContract`, which stores the
 * fetched form as the bundle's extra. `renderRows` then adds one view per adapter row to the
 * layout inside the scroll view. Saving validates through the adapter, sends the collected form
 * data (for non-loan edits also the attachments and image limits), flags the contract with
 * `_CanSearch` and goes back. When the page is shown again with an adapter already built,
 * `onActivityCreated` refreshes only the row a child page flagged, and the scroll position
 * survives rebuilds unless the page was left through `back()`.
 */
package com.cyrotor.cces.mobile.adjust;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseActivity.InputMethodUtils;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.WebServiceClient;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.form.AttachmentField;
import com.cyrotor.cces.mobile.form.FormAdapter;
import com.cyrotor.cces.mobile.form.FormRow;
import com.cyrotor.cces.mobile.form.TableGridField;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.MyScrollView;
import com.cyrotor.cces.view.ViewUtils;

import java.math.BigDecimal;
import java.util.List;

/**
 * 合同修改页
 */
public class ContractEditPage extends MobileBaseFragment {

    private LinearLayout parentLayout;
    private MyScrollView scrollView;
    /**
     * Holds whichever task ran last, the load or the save, so `onDestroy` can remove it.
     */
    private SafeTask saveTask;
    /**
     * True while the page is open; `back()` clears it so leaving the page does not store a scroll
     * offset.
     */
    private boolean scrollRestorable;

    /** 1=合同编辑，2=放款编辑，其他=新增合同 */
    private int editType;

    /**
     * Comes from the backup node's `_Data`; its `ContractID` is sent on load and save, and it
     * receives `_CanSearch` after a successful save.
     */
    private DataNode contract;
    private ContractFormAdapter adapter;

    private void initViews() {
        if (editType == 1) {
            setTitle("合同编辑");
        } else if (editType == 2) {
            setTitle("放款编辑");
        } else {
            setTitle("新增合同");
        }
        setTitleLeftBtn("返回");
        setTitleRightBtn("保存");

        parentLayout = (LinearLayout) findViewById(R.id.layout_parent);
        // The cast requires `layout_parent` to sit directly inside a `MyScrollView` in the
        // inflated layout.
        scrollView = (MyScrollView) parentLayout.getParent();

        parentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodUtils.hideKeyboard(getActivity());
            }
        });
    }

    // 渲染表单
    private void renderRows() {
        // Rows come from the extra's `Obj` children and follow rows from its `List` children; each
        // call builds a new adapter and discards the previous row views.
        adapter = new ContractFormAdapter(this, scrollView, bundle.getExtra().getChildren("Obj"), bundle.getExtra().getChildren("List"));
        parentLayout.removeAllViews();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            parentLayout.addView(adapter.getView(i, null, null));
        }

        // The offset was stored by `onDestroy`; it is cleared after reading so only one rebuild
        // restores it, and the scroll is posted so it runs after the new rows are laid out.
        final int scrollY = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_ScrollY"));
        if (scrollY > 0) {
            bundle.getBackup().putValue("_ScrollY", "");
            scrollView.post(new Runnable() {

                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            });
        }
    }

    private void loadContract() {
        saveTask = new SafeTask(context) {

            @Override
            public Result doInBackground(XmlBuilder... xmlBuilders) {
                DataNode params = new DataNode();
                params.putValue("ContractID", contract.getRawValue("ContractID"));
                // Only loan editing (type 2) sends `OperType` `"2"`; contract editing and new
                // contracts both send `"1"`.
                if (editType == 1) {
                    params.putValue("OperType", "1");
                } else if (editType == 2) {
                    params.putValue("OperType", "2");
                } else {
                    params.putValue("OperType", "1");
                }
                return App.sessionManager.editContractPaper(params.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    DataNode data = result.getData();
                    bundle.setExtra(data);
                    renderRows();
                } else {
                    // A failed load shows the error and leaves, since there is no form to show.
                    result.show(context);
                    back();
                }

            }

            // Dismissing the loading dialog also leaves the page, so it is never left open without
            // a form.
            @Override
            public void onProgressDialogDismiss() {
                back();
            }
        };
        saveTask.setProgressDialog("正在努力加载...");
        saveTask.execute(new XmlBuilder[0]);
    }

    // 提交修改
    private void saveContract() {
        // On failure the adapter's listener has already scrolled to the offending row and shown
        // the message.
        if (!adapter.validateAndCollect()) {
            return;
        }
        saveTask = new SafeTask(context) {

            @Override
            public Result doInBackground(XmlBuilder... xmlBuilders) {
                DataNode formData = adapter.getFormData();
                if (editType == 2) {//放款
                    return App.sessionManager.saveContractPaper(formData.toJsonString(), App.buildUserParams());
                } else {
                    // Non-loan saves need a `SaveContractEncloureFiles` row whose `V1` holds the
                    // file id; without either, a code `"0"` result is returned and `onPostExecute`
                    // shows it as an error.
                    final DataNode encloseFiles = adapter.getRowByField("SaveContractEncloureFiles");
                    if (encloseFiles == null) {
                        return new Result("0", "数据错误，请及时与开发者联系！");
                    }
                    String fileId = encloseFiles.getRawValue("V1");
                    if (fileId == null) {
                        return new Result("0", "数据错误，请及时与开发者联系！");
                    }
                    WebServiceClient.UploadOptions options = new WebServiceClient.UploadOptions();
                    // `ImageSize` `V1` caps upload width and height alike; `V2` is a fraction
                    // turned into a rounded percent, e.g. `"0.85"` gives 85 + 0.5 = 85.5, cast to
                    // 85. Without the row the default options are used.
                    DataNode imageSize = adapter.getRowByField("ImageSize");
                    if (imageSize != null) {
                        int sizeInDp = NumberUtils.parseIntOrZero(imageSize.getRawValue("V1"));
                        int quality = (int) (NumberUtils.parseFloatOrZero(imageSize.getRawValue("V2")) * 100 + 0.5f);
                        options.setMaxWidth(sizeInDp);
                        options.setMaxHeight(sizeInDp);
                        options.setQuality(quality);
                    }

                    return App.sessionManager.saveContractInfo(fileId, formData.toJsonString(),
                            App.buildUserParams(), contract.getRawValue("ContractID"), adapter.getFileMap(), options);
                }
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    DialogUtils.showToast(context, result.getMessage());
                    // Marking the contract and the cache status lets the page returned to know it
                    // must refresh; `back()` then skips storing the scroll offset.
                    contract.putValue("_CanSearch", "1");
                    setCanCacheStatus("1");
                    back();
                } else {
                    result.show(context);
                }
            }


        };
        saveTask.setProgressDialog("正在操作中...", false);
        saveTask.execute(new XmlBuilder[0]);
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
     * Always returns false and shows the discard confirmation instead; only its confirm listener
     * calls `back()`.
     */
    @Override
    public boolean isOK() {
        DialogUtils.showConfirmWithTitle(context, "提示", "是否放弃此次修改？", new DialogUtils.ClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                back();
            }
        }, null);
        return false;
    }

    @Override
    public void onActivityCreated(int actionType, Bundle savedInstanceState) {
        super.onActivityCreated(actionType, savedInstanceState);
        // Read before `initViews`, which picks the title from `editType`.
        editType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
        contract = bundle.getBackup().getChild("_Data");
        if (ifCreateView()) {
            initViews();
        }

        scrollRestorable = true;

        // Three cases: first view with data already fetched renders it; an existing adapter means
        // a child page returned and may need one row refreshed; with neither,
        // `onEnterAnimationEnd` will load the form.
        if (adapter == null && bundle.getExtra() != null) {
            renderRows();
        } else if (adapter != null) {
            // The `_CanSearch` flag is set on the cache node by a child page such as
            // `TableEntryPage`; it is cleared here so the refresh happens once.
            DataNode node = getCacheBase(bundle.getData());
            if ("1".equals(node.getRawValue("_CanSearch"))) {
                node.putValue("_CanSearch", "");
                DataNode row = node.getChild("List");
                // A `List` child names the changed row and is removed after reading; without it
                // the `_Data` child is refreshed instead.
                if (row != null) {
                    node.putChild("List", (DataNode) null);
                    // A "G" row stands for a group. Its visible row is the first "LS" row with the
                    // same AT value, else the first "P" row.
                    if ("G".equals(row.getRawValue("FT"))) {
                        String achievementType = row.getValueOrEmpty("AT");
                        DataNode match = null;
                        int count = adapter.getCount();
                        // For a `G` row with `AT` `"A"`, the first `LS` row with `AT` `"A"` wins
                        // and stops the loop; otherwise the first `P` row seen is kept; with
                        // neither, the `G` row itself is used.
                        for (int i = 0; i < count; i++) {
                            DataNode item = adapter.getRow(i);
                            if ("LS".equals(item.getRawValue("FT")) && achievementType.equals(item.getRawValue("AT"))) {
                                match = item;
                                break;
                            }
                            if (match == null && "P".equals(item.getRawValue("FT"))) {
                                match = item;
                            }
                        }
                        if (match != null) {
                            row = match;
                        }
                    }
                } else {
                    row = node.getChild("_Data");
                }

                // `getRowView` may give null for a row with no view, in which case nothing is
                // refreshed; grid and attachment fields reload their contents, others just redraw.
                FormRow formRow = adapter.getRowView(row);
                if (formRow != null) {
                    if (formRow instanceof TableGridField) {
                        ((TableGridField) formRow).reload();
                    } else if (formRow instanceof AttachmentField) {
                        ((AttachmentField) formRow).reload();
                    } else {
                        formRow.refreshView();
                    }
                }
            }
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Loads only when no form is stored, so returning to or rebuilding the page keeps the
        // fetched data.
        if (bundle.getExtra() == null) {
            loadContract();
        }
    }

    @Override
    public void onClick(View v) {
        InputMethodUtils.hideKeyboard(getActivity());
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                // Same discard confirmation as `isOK`.
                DialogUtils.showConfirmWithTitle(context, "提示", "是否放弃此次修改？",
                        new DialogUtils.ClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                back();
                            }
                        }, null);
                break;
            case R.id.titlebar_btn_other:
                saveContract();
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
        // The task is removed before the scroll offset is saved for the next rebuild.
        removeTask(saveTask);
        if (scrollRestorable) {
            bundle.getBackup().putValue("_ScrollY", "" + scrollView.getScrollY());
        }
        super.onDestroy();
    }

    @Override
    public void back() {
        scrollRestorable = false;
        super.back();
    }

    private static class ContractFormAdapter extends FormAdapter {

        /**
         * Static and shared by every adapter instance; each constructor sets its right margin
         * again, and titles get a fixed 105dp width.
         */
        protected final static LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(ViewUtils.dpToPx(105.0F), LinearLayout.LayoutParams.WRAP_CONTENT);
        private MyScrollView scrollView;

        public ContractFormAdapter(MobileBaseFragment fragment, MyScrollView scrollView, List<DataNode> rows, List<DataNode> followRows) {
            super(fragment, rows, followRows);
            itemLayoutParams.rightMargin = FormRow.hPadding;
            this.scrollView = scrollView;
            // Called with a validation message: scrolls the row's top into view, focuses its input
            // and shakes a toast on the row's first child.
            setListener(new ValueChangeListener() {

                @Override
                public void onValueChanged(DataNode row, String text) {
                    FormRow formRow = getRowView(row);
                    ContractFormAdapter.this.scrollView.stopAndScrollTo(0, formRow.getTop());
                    formRow.requestInputFocus();
                    DialogUtils.showShakeToast(ContractFormAdapter.this.context, formRow.getChildAt(0), text);
                }
            });
        }

        @Override
        public FormRow createRowView(int position) {
            FormRow row = super.createRowView(position);
            row.setTitleLayoutParams(itemLayoutParams);
            return row;
        }

        /**
         * Keeps `ContractPrice` = `FirstPayMoney` + `MortgageMoney`; missing rows count as zero.
         * E.g. a price of 1000000 with a first payment of 300000 sets `MortgageMoney` to 700000;
         * editing the mortgage to 600000 sets `FirstPayMoney` to 400000. Values are written
         * through `formatTwoPlaces`, and other fields change nothing.
         */
        @Override
        public void onRowClick(DataNode row) {
            String fd1 = row.getRawValue("FD1");
            BigDecimal mortgageMoney = NumberUtils.zero;
            BigDecimal firstPayMoney = NumberUtils.zero;
            BigDecimal contractPrice = NumberUtils.zero;
            if ("ContractPrice".equals(fd1)) {
                contractPrice = NumberUtils.parseBigDecimal(row.getRawValue("V1"));
                DataNode row2 = findRowByField(rows, "FirstPayMoney");
                if (row2 != null) {
                    firstPayMoney = NumberUtils.parseBigDecimal(row2.getRawValue("V1"));
                }
                mortgageMoney = contractPrice.subtract(firstPayMoney);
                setRangeValues("MortgageMoney", NumberUtils.formatTwoPlaces(mortgageMoney), "");
            } else {
                DataNode row2 = findRowByField(rows, "ContractPrice");
                if (row2 != null) {
                    contractPrice = NumberUtils.parseBigDecimal(row2.getRawValue("V1"));
                }

                if ("FirstPayMoney".equals(fd1)) {
                    firstPayMoney = NumberUtils.parseBigDecimal(row.getRawValue("V1"));
                    mortgageMoney = contractPrice.subtract(firstPayMoney);
                    setRangeValues("MortgageMoney", NumberUtils.formatTwoPlaces(mortgageMoney), "");
                } else if ("MortgageMoney".equals(fd1)) {
                    mortgageMoney = NumberUtils.parseBigDecimal(row.getRawValue("V1"));
                    firstPayMoney = contractPrice.subtract(mortgageMoney);
                    setRangeValues("FirstPayMoney", NumberUtils.formatTwoPlaces(firstPayMoney), "");
                }
            }
        }

        @Override
        public DataNode getRowFooter(DataNode preRow) {
            return super.getRowFooter(preRow);
        }
    }
}
