/*
 * Shows an urgent-approval form for the record held in the backed-up "_Data" node, lets the user
 * delete selected entries from a checkable table, and submits an audit result. onActivityCreated
 * reads formData and sets up the title bar. Once the enter animation ends, loadFormData fetches
 * the form if no extra is stored yet, saves the reply as the extra and calls bindData. bindData
 * builds a CommissionListAdapter and adds every row view straight into contentLayout. When the
 * page is shown again after a child page, the "_CanSearch" flag in the cache base triggers a
 * refresh of a single row. An IsAlready value of "1" makes the form read-only: there is no submit
 * button, back needs no confirmation, and ApplyID is sent on load.
 */
package com.cyrotor.cces.mobile.referral;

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
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.form.AttachmentField;
import com.cyrotor.cces.mobile.form.CheckableTable;
import com.cyrotor.cces.mobile.form.FormAdapter;
import com.cyrotor.cces.mobile.form.FormRow;
import com.cyrotor.cces.mobile.form.SegmentedChoiceField;
import com.cyrotor.cces.mobile.form.TableGridField;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.MyScrollView;

import java.util.ArrayList;
import java.util.List;

public class CommissionFormFragment extends MobileBaseFragment {

    private MyScrollView scrollView;

    private LinearLayout contentLayout;

    /**
     * Holds whichever of the load, delete or submit tasks was started last; each operation
     * reassigns it, and onDestroy passes the current one to removeTask.
     */
    private SafeTask asyncTask;

    /**
     * Set to true in onActivityCreated and cleared by back(), so onDestroy stores the scroll
     * offset only when the page is torn down without an explicit back.
     */
    private boolean scrollSaveEnabled;

    /**
     * The backed-up "_Data" node. It supplies IsAlready, SN, ManagedUser, SharedUser, ApplyID,
     * ProcName and CurrentActivityName to the requests.
     */
    private DataNode formData;

    /**
     * Null until bindData runs; onActivityCreated uses null versus non-null to tell a first
     * display from a return to an already bound form.
     */
    private CommissionListAdapter adapter;

    @Override
    public void back() {
        // Cleared before super.back() so onDestroy does not write _ScrollY for a page the user
        // chose to leave.
        scrollSaveEnabled = false;
        super.back();
    }

    @Override
    public boolean canBackToHome() {
        return false;
    }

    @Override
    public boolean deactivationInputMethod(MotionEvent ev) {
        return true;
    }

    private void initViews() {
        setTitle("追佣单据");
        setTitleLeftBtn("返回");
        // Only the exact string "1" hides the submit button; any other value, including null,
        // shows it.
        if (!"1".equals(formData.getRawValue("IsAlready"))) {
            setTitleRightBtn("提交");
        }
        contentLayout = (LinearLayout) findViewById(R.id.layout_parent);
        // The cast relies on layout_parent sitting directly inside a MyScrollView in the
        // public_customer layout.
        scrollView = (MyScrollView) contentLayout.getParent();
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodUtils.hideKeyboard(getActivity());
            }
        });
    }

    /**
     * Sends one request that removes the chosen table entries on the server, and removes the same
     * entries from the table only after the server reports success.
     */
    private void deleteItems(final CheckableTable table, final List<DataNode> items) {
        asyncTask = new SafeTask(context) {
            @Override
            public void onPostExecute(Result h) {
                handleResult(h);
            }

            @Override
            public Result doInBackground(XmlBuilder... rs) {
                return executeRequest(rs);
            }

            public Result executeRequest(XmlBuilder... builders) {
                DataNode node = new DataNode();
                node.putValue("ModeUser", App.adUserID);
                DataNode nuciIDRow = adapter.getRowByField("NUCIID");
                // The NUCIID sent is the V1 cell of the adapter row whose field is NUCIID.
                node.putValue("NUCIID", nuciIDRow.getRawValue("V1"));
                node.putValue("Platform", "2");
                DataNode nodes;
                List<DataNode> results = new ArrayList<>();
                DataNode obj;
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    obj = items.get(i);
                    // Each selected entry keeps its cells under "Obj" children. Entries without a
                    // UCIDID cell add no Item, so 3 selected entries with one lacking UCIDID send
                    // 2 Items.
                    DataNode objNodes = CommissionListAdapter.findRowByField(obj.getChildren("Obj"), "UCIDID");
                    if (objNodes != null) {
                        nodes = new DataNode();
                        nodes.putValue("UCIDID", objNodes.getRawValue("V1"));
                        results.add(nodes);
                    }
                }
                node.putChildren("Item", results);
                // Runs on the task's background thread because doInBackground calls
                // executeRequest.
                return App.sessionManager.modifyUrgentApprovalInfo(node.toJsonString(), App.buildUserParams());
            }

            public void handleResult(Result h) {
                if (h.isSuccess()) {
                    // On success every entry in items is removed from the table; on failure the
                    // table is left as it was and the error is shown in a dialog.
                    table.removeRows(items);
                    DialogUtils.showToast(context, h.getMessage());
                } else {
                    h.show(context, Result.ShowMode.Dialog);
                }
            }
        };
        asyncTask.setProgressDialog("正在删除中...");
        // The request is built inside executeRequest, so an empty builder array is passed.
        asyncTask.execute(new XmlBuilder[0]);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before any click is handled.
        InputMethodUtils.hideKeyboard(getActivity());
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                // A read-only form closes at once; an editable one asks for confirmation first,
                // and only the confirm action calls back().
                if ("1".equals(formData.getRawValue("IsAlready"))) {
                    back();
                } else {
                    DialogUtils.showConfirmWithTitle(context, "提示", "是否放弃此次修改？", new DialogUtils.ClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            back();
                        }
                    }, null);
                }
                break;
            case R.id.titlebar_btn_other:
                submitForm();
                break;
        }
    }

    private void bindData() {
        // The server-supplied PageTitle replaces the title set in initViews. This method requires
        // bundle.getExtra() to be non-null.
        setTitle(bundle.getExtra().getRawValue("PageTitle"));
        // The adapter is built from the extra's "Obj" rows and "List" rows.
        adapter = new CommissionListAdapter(this, scrollView, bundle.getExtra().getChildren("Obj"), bundle.getExtra().getChildren("List"));
        contentLayout.removeAllViews();
        final int count = adapter.getCount();
        // Every row view is created eagerly and added to the scrolling layout, so there is one
        // child per adapter row and no view recycling.
        for (int i = 0; i < count; i++) {
            contentLayout.addView(adapter.getView(i, null, null));
        }
        // _ScrollY is written by onDestroy. An empty or missing value parses to 0, so a cleared
        // value skips the restore.
        final int scrollY = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_ScrollY"));
        if (scrollY > 0) {
            // The saved offset is cleared before use so it is applied only once.
            bundle.getBackup().putValue("_ScrollY", "");
            // Posting delays the scroll until the newly added rows have been laid out; an
            // immediate scrollTo could be clamped to the old content height.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.public_customer, null);
    }

    @Override
    public void onActivityCreated(int dialogMode, Bundle savedInstanceState) {
        super.onActivityCreated(dialogMode, savedInstanceState);
        // formData must be read before initViews, which checks IsAlready.
        formData = bundle.getBackup().getChild("_Data");
        if (ifCreateView()) {
            initViews();
        }
        scrollSaveEnabled = true;
        // Three cases: a first display with data already present binds it; an existing adapter
        // means a return, so only a refresh may run; otherwise loading waits for
        // onEnterAnimationEnd.
        if (adapter == null && bundle.getExtra() != null) {
            bindData();
        } else if (adapter != null) {
            DataNode node = getCacheBase(bundle.getBackup());
            // The "1" flag is cleared at once so the refresh runs only once per return.
            if ("1".equals(node.getRawValue("_CanSearch"))) {
                node.putValue("_CanSearch", "");
                DataNode d = node.getChild("List");
                if (d != null) {
                    // The List child is consumed here so it is not reused on a later return.
                    node.putChild("List", (DataNode) null);
                    // a grid result refreshes the matching list row, or the first "P" row
                    if ("G".equals(d.getRawValue("FT"))) {
                        final String table = d.getValueOrEmpty("AT");
                        DataNode e;
                        DataNode match = null;
                        int count = adapter.getCount();
                        // The first LS row whose AT matches ends the search, while a P row is only
                        // kept as a fallback. For rows [P, LS(AT=x)], a grid with AT x picks the
                        // LS row and a grid with AT y picks the P row; if nothing matches, d
                        // itself is used.
                        for (int i = 0; i < count; i++) {
                            e = adapter.getRow(i);
                            if ("LS".equals(e.getRawValue("FT")) && table.equals(e.getRawValue("AT"))) {
                                match = e;
                                break;
                            }
                            if (match == null && "P".equals(e.getRawValue("FT"))) {
                                match = e;
                            }
                        }
                        if (match != null) {
                            d = match;
                        }
                    }
                } else {
                    // With no List child, the cache base's own _Data child identifies the row to
                    // refresh.
                    d = node.getChild("_Data");
                }
                FormRow row = adapter.getRowView(d);
                // getRowView can give null when d matches no row, and then nothing is refreshed.
                if (row != null) {
                    // Grid and attachment rows reload their content; every other row type only
                    // redraws.
                    if (row instanceof TableGridField) {
                        TableGridField tableGridField = (TableGridField) row;
                        tableGridField.reload();
                    } else if (row instanceof AttachmentField) {
                        AttachmentField attachmentField = (AttachmentField) row;
                        attachmentField.reload();
                    } else {
                        row.refreshView();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        removeTask(asyncTask);
        if (scrollSaveEnabled) {
            // The offset is stored as a string in the backup bundle so bindData can restore it
            // after the view is recreated.
            bundle.getBackup().putValue("_ScrollY", "" + scrollView.getScrollY());
        }
        super.onDestroy();
    }

    @Override
    public boolean isOK() {
        // Follows the same rules as the left title button and always returns false; the page is
        // left only through back().
        if ("1".equals(formData.getRawValue("IsAlready"))) {
            back();
        } else {
            DialogUtils.showConfirmWithTitle(context, "提示", "是否放弃此次修改？", new DialogUtils.ClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    back();
                }
            }, null);
        }
        return false;
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // A null extra means the form has not been loaded yet. Loading starts after the animation
        // rather than during creation.
        if (bundle.getExtra() == null) {
            loadFormData();
        }
    }

    private void loadFormData() {
        asyncTask = new SafeTask(context) {
            @Override
            public void onPostExecute(Result h) {
                handleResult(h);
            }

            @Override
            public void onProgressDialogDismiss() {
                // Dismissing the loading dialog closes the page.
                back();
            }

            public void handleResult(Result h) {
                if (h.isSuccess()) {
                    DataNode node = h.getData();
                    // Keeping the reply as the extra lets a recreated fragment bind it in
                    // onActivityCreated without another request.
                    bundle.setExtra(node);
                    bindData();
                } else {
                    h.show(context);
                    back();
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... rs) {
                return executeRequest(rs);
            }

            public Result executeRequest(XmlBuilder... builders) {
                DataNode node = new DataNode();
                // ApplyID is sent only for forms that are already read-only.
                if ("1".equals(formData.getRawValue("IsAlready"))) {
                    node.putValue("ApplyID", formData.getRawValue("ApplyID"));
                }
                node.putValue("UserID", App.adUserID);
                node.putValue("UserName", App.empName);
                node.putValue("SN", formData.getRawValue("SN"));
                node.putValue("UrgentDelete", MenuOptions.getUrgentDeleteFlag());
                node.putValue("ManagedUser", formData.getRawValue("ManagedUser"));
                node.putValue("SharedUser", formData.getRawValue("SharedUser"));
                node.putValue("IsAlready", formData.getRawValue("IsAlready"));
                return App.sessionManager.getUrgentApprovalInfo(node.toJsonString(), App.buildUserParams());
            }
        };
        asyncTask.setProgressDialog("正在努力加载...");
        asyncTask.execute(new XmlBuilder[0]);
    }

    private void submitForm() {
        // When validateAndCollect returns false, no request is made.
        if (adapter.validateAndCollect()) {
            asyncTask = new SafeTask(context) {
                @Override
                public void onPostExecute(Result h) {
                    handleResult(h);
                }

                @Override
                public Result doInBackground(XmlBuilder... rs) {
                    return executeRequest(rs);
                }

                public Result executeRequest(XmlBuilder... builders) {
                    adapter.getFormData();
                    DataNode node = new DataNode();
                    node.putValue("UserID", App.adUserID);
                    node.putValue("UserName", App.empName);
                    node.putValue("SN", CommissionFormFragment.this.formData.getRawValue("SN"));
                    node.putValue("ManagedUser", CommissionFormFragment.this.formData.getRawValue("ManagedUser"));
                    node.putValue("SharedUser", CommissionFormFragment.this.formData.getRawValue("SharedUser"));
                    // The AuditResult row is optional. When it is missing, both AuditResult and
                    // AuditResultText are sent as empty strings; otherwise they take the row's V1
                    // and V2 cells.
                    final DataNode craNode = adapter.getRowByField("AuditResult");
                    if (craNode == null) {
                        node.putValue("AuditResult", "");
                        node.putValue("AuditResultText", "");
                    } else {
                        node.putValue("AuditResult", craNode.getRawValue("V1"));
                        node.putValue("AuditResultText", craNode.getRawValue("V2"));
                    }
                    node.putValue("AuitResultComment", adapter.getValueByField("AuitResultComment"));
                    node.putValue("ProcessName", CommissionFormFragment.this.formData.getRawValue("ProcName"));
                    node.putValue("CurrentActivityName", CommissionFormFragment.this.formData.getRawValue("CurrentActivityName"));
                    node.putValue("Platform", "2");
                    node.putValue("NUCIID", adapter.getValueByField("NUCIID"));
                    node.putValue("IsDelayAMonth", adapter.getValueByField("IsDelayAMonth"));
                    Result h = App.sessionManager.setApprovalResultMobile(node.toJsonString(), App.buildUserParams());
                    return h;
                }

                public void handleResult(Result h) {
                    if (h.isSuccess()) {
                        DialogUtils.showToast(context, h.getMessage());
                        // The flags are set before back() so they are already in place when this
                        // page closes.
                        formData.putValue("_CanSearch", "1");
                        setCanCacheStatus("1");
                        back();
                    } else {
                        h.show(context, Result.ShowMode.Dialog);
                    }
                }
            };
            asyncTask.setProgressDialog("正在操作中...");
            asyncTask.execute(new XmlBuilder[0]);
        }
    }

    /**
     * Adds segmented-choice ("R") and checkable-table ("LSC") rows to the base form, turns the
     * "UrgentInfo" action into a confirmed delete, and points the user at the row named in a
     * validation message.
     */
    private static class CommissionListAdapter extends FormAdapter {

        private MyScrollView scrollView;
        private CommissionFormFragment fragment;

        public CommissionListAdapter(CommissionFormFragment fragment, MyScrollView scrollView, List<DataNode> orgRows, List<DataNode> listRows) {
            super(fragment, orgRows, listRows);
            this.scrollView = scrollView;
            this.fragment = fragment;
            setListener(new ValueChangeListener() {
                @Override
                public void onValueChanged(DataNode row, String errorMessage) {
                    FormRow rowView = getRowView(row);
                    CommissionListAdapter.this.scrollView.stopAndScrollTo(0, rowView.getTop());
                    rowView.requestInputFocus();
                    DialogUtils.showShakeToast(context, rowView.getChildAt(0), errorMessage);
                }
            });
        }

        @Override
        public void onRowClick(DataNode row) {

        }

        @Override
        public void openPage(DataNode item, Class<?> page, DataHolder holder) {
            // Only an item whose NAME is "UrgentInfo" does anything. It looks up the list row
            // keyed by that name, and if that row's view is a CheckableTable, its current
            // selection is offered for deletion.
            String field = item.getRawValue("NAME");
            if ("UrgentInfo".equals(field)) {   // 删除
                item = findListRowByAtKey(field);
                FormRow rowView = getRowView(item);
                if (rowView != null && rowView instanceof CheckableTable) {
                    final CheckableTable table = (CheckableTable) rowView;
                    final List<DataNode> items = table.getSelectList();
                    // An empty selection shows a toast instead of the confirm dialog.
                    if (items.size() > 0) {
                        DialogUtils.showConfirm(context, "是否确认删除？", new DialogUtils.ClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The delete goes through the fragment, which owns asyncTask and
                                // builds the request.
                                fragment.deleteItems(table, items);
                            }
                        }, null);
                    } else {
                        DialogUtils.showToast(context, "请选择要操作的数据！");
                    }
                }
            }
        }

        @Override
        public FormRow createRowView(int position) {
            DataNode row = rows.get(position);
            String field = row.getRawValue("FT");
            if ("R".equals(field)) {
                return new SegmentedChoiceField(this, row);
            } else if ("LSC".equals(field)) {
                // An LSC row is recorded in listRows when its view is built.
                listRows.add(row);
                return new CheckableTable(this, row);
            }
            // Any other FT value is built by FormAdapter.
            return super.createRowView(position);
        }
    }
}
