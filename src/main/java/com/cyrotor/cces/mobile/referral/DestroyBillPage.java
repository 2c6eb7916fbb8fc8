/*
 * Shows one bad-debt record as an editable form and submits an audit result for it. pageData, the
 * backup's "_Data" node, drives the page: when its IsAlready is "1" the page opens without a
 * submit button and closes without asking. The record comes from getBadDebtApprovalInfo in
 * loadRecords, which runs only when the bundle has no extra yet; bindData then sets the title from
 * the returned PageTitle and builds a BillAdapter from its "Obj" and "List" children. submitAudit
 * validates the form, sends the chosen result and comment with fields copied from pageData, and on
 * success sets "_CanSearch" and leaves. The scroll offset is saved under "_ScrollY" in onDestroy
 * and restored once on the next bind, unless the page was left through back(). On a return with
 * "_CanSearch" set, only the affected row is refreshed.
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
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.form.FormAdapter;
import com.cyrotor.cces.mobile.form.FormRow;
import com.cyrotor.cces.mobile.form.SegmentedChoiceField;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.MyScrollView;

import java.util.List;

public class DestroyBillPage extends MobileBaseFragment
{
    /**
     * Holds whichever task ran last, load or submit, so onDestroy can pass it to removeTask.
     */
    private com.cyrotor.cces.async.SafeTask task;
    /**
     * Set to true on each onActivityCreated and cleared by back(), so a position is saved only
     * when the page is destroyed without going through back().
     */
    private boolean canSaveScroll;

    private MyScrollView scrollView;
    private LinearLayout layoutParent;

    private BillAdapter adapter;
    /**
     * The backup's "_Data" node; it must be read before initView, isOK or either task use it.
     */
    private com.cyrotor.cces.data.DataNode pageData;

    private void initView()
    {
        setTitle("坏账单据");
        setTitleLeftBtn("返回");
        // The "提交" button appears only while IsAlready is not "1", so a record already handled
        // opens without a submit action.
        if (!"1".equals(pageData.getRawValue("IsAlready")))
            setTitleRightBtn("提交");

        layoutParent = (LinearLayout) findViewById(R.id.layout_parent);
        // Requires layout_parent to sit directly inside a MyScrollView, or this cast fails.
        scrollView = (MyScrollView) layoutParent.getParent();

        layoutParent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                com.cyrotor.cces.base.BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
            }
        });
    }

    private void bindData()
    {
        // Replaces the title set in initView with the PageTitle from the loaded data.
        setTitle(bundle.getExtra().getRawValue("PageTitle"));
        adapter = new BillAdapter(this, scrollView, bundle.getExtra().getChildren("Obj"), bundle.getExtra().getChildren("List"));
        // Clearing first keeps a repeated bind from adding a second copy of each row.
        layoutParent.removeAllViews();
        int size = adapter.getCount();
        for (int i = 0; i < size; i++) {
            layoutParent.addView(adapter.getView(i, null, null));
        }

        // Example: leaving at offset 300 stores "300"; the next bind scrolls there and blanks the
        // key, so later binds start at the top. A value of 0 or less skips the restore.
        final int scrollY = com.cyrotor.cces.util.NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_ScrollY"));
        if (scrollY > 0) {
            bundle.getBackup().putValue("_ScrollY", "");
            // Posted so the scroll runs after the new rows are laid out; scrolling now would be
            // capped by the old content height.
            scrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollView.scrollTo(0, scrollY);
                }
            });
        }
    }

    public boolean deactivationInputMethod(MotionEvent event)
    {
        return true;
    }

    /**
     * Returns false in both branches. A record with IsAlready "1" closes at once; otherwise the
     * page closes only if the confirm dialog's button is pressed, and the null listener leaves the
     * cancel button with no action.
     */
    public boolean isOK()
    {
        if ("1".equals(pageData.getRawValue("IsAlready"))) {
            back();
        }
        else {
            com.cyrotor.cces.util.DialogUtils.showConfirmWithTitle(context, "提示", "是否放弃此次修改？",
                    new com.cyrotor.cces.util.DialogUtils.ClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            back();
                        }
                    }, null);
        }
        return false;
    }

    public void onActivityCreated(int requestCode, Bundle savedInstanceState)
    {
        super.onActivityCreated(requestCode, savedInstanceState);
        // Read first because initView, isOK, onClick and both tasks read IsAlready and other
        // fields from it.
        pageData = this.bundle.getBackup().getChild("_Data");

        if (ifCreateView()) {
            initView();
        }

        canSaveScroll = true;
        // First bind when the data already exists; with neither adapter nor extra, the load starts
        // in onEnterAnimationEnd.
        if (adapter == null && this.bundle.getExtra() != null) {
            bindData();
        }
        else if (adapter != null) {
            // 页面恢复
            com.cyrotor.cces.data.DataNode data = getCacheBase(this.bundle.getBackup());
            // Cleared at once so the row refresh below happens a single time per return.
            if ("1".equals(data.getRawValue("_CanSearch"))) {
                // 从其他页面返回
                data.putValue("_CanSearch", "");
                com.cyrotor.cces.data.DataNode row = null;

                com.cyrotor.cces.data.DataNode receiver = data.getChild("List");
                if (receiver != null) {
                    // Removing "List" keeps a later return from refreshing the same row again.
                    data.putChild("List", (com.cyrotor.cces.data.DataNode) null);
                    row = receiver;
                    // For FT "G" the loop stops at the first row that is either an LS row with the
                    // same AT or any P row, whichever comes first; row is reset to the receiver
                    // after each non-matching row. Example: rows LS(AT=b), P, LS(AT=a) with
                    // returned AT "a": i=0 does not match, i=1 is P and breaks, so the P row is
                    // refreshed. With no P row and no match, or no rows at all, the receiver
                    // itself is used.
                    if ("G".equals(receiver.getRawValue("FT"))) {
                        String acceptor = receiver.getValueOrEmpty("AT");
                        int size = adapter.getCount();
                        for (int i = 0; i < size; i++) {
                            row = adapter.getRow(i);
                            String inputType = row.getRawValue("FT");
                            // 有匹配的行则刷新该行，否则刷新返回的数据本身
                            if ("LS".equals(inputType) && acceptor.equals(row.getRawValue("AT")) || "P".equals(inputType)) {
                                break;
                            }
                            row = receiver;
                        }
                    }
                }
                else {
                    // Without a returned "List" node, the page's "_Data" node is used to find the
                    // row.
                    row = data.getChild("_Data");
                }

                com.cyrotor.cces.mobile.form.FormRow field = adapter.getRowView(row);
                // A null view means no row belongs to this node and nothing is refreshed.
                if (field != null) {
                    // Grid and attachment rows reload their contents; other rows only redraw from
                    // their data node.
                    if (field instanceof com.cyrotor.cces.mobile.form.TableGridField) {
                        ((com.cyrotor.cces.mobile.form.TableGridField) field).reload();
                    }
                    else if (field instanceof com.cyrotor.cces.mobile.form.AttachmentField) {
                        ((com.cyrotor.cces.mobile.form.AttachmentField) field).reload();
                    }
                    else {
                        field.refreshView();
                    }
                }
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.public_customer, null);
    }

    public void onClick(View v)
    {
        com.cyrotor.cces.base.BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                // Same close rule as isOK: records with IsAlready "1" close directly, others ask
                // for confirmation first.
                if ("1".equals(pageData.getRawValue("IsAlready"))) {
                    back();
                }
                else {
                    com.cyrotor.cces.util.DialogUtils.showConfirmWithTitle(context, "提示", "是否放弃此次修改？",
                            new com.cyrotor.cces.util.DialogUtils.ClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    back();
                                }
                            }, null);
                }
                break;
            case R.id.titlebar_btn_other:
                // Submission goes through submitAudit, which first validates the form.
                submitAudit();
                break;
            default:
                break;
        }
    }

    private void submitAudit()
    {
        // Stops before any task is created when the form fails validation.
        if (!adapter.validateAndCollect()) return;
        task = new com.cyrotor.cces.async.SafeTask(context)
        {
            public com.cyrotor.cces.data.Result postAudit(com.cyrotor.cces.data.XmlBuilder... params)
            {
                adapter.getFormData();
                com.cyrotor.cces.data.DataNode data = new com.cyrotor.cces.data.DataNode();
                // The request combines the signed-in user, identifiers copied from pageData and
                // the values entered in the form.
                data.putValue("UserID", App.adUserID);
                data.putValue("UserName", App.empName);
                data.putValue("SN", pageData.getRawValue("SN"));
                data.putValue("ManagedUser", pageData.getRawValue("ManagedUser"));
                data.putValue("SharedUser", pageData.getRawValue("SharedUser"));

                // The selected row's V1 and V2 are sent as AuditResult and AuditResultText; with
                // no selection both are sent as empty strings.
                com.cyrotor.cces.data.DataNode selected = adapter.getRowByField("AuditResult");
                if (selected == null) {
                    data.putValue("AuditResult", "");
                    data.putValue("AuditResultText", "");
                }
                else {
                    data.putValue("AuditResult", selected.getRawValue("V1"));
                    data.putValue("AuditResultText", selected.getRawValue("V2"));
                }

                // The key is written as "AuitResultComment" for both the form field read and the
                // value sent.
                data.putValue("AuitResultComment", adapter.getValueByField("AuitResultComment"));
                data.putValue("IsCountSign", "true");
                data.putValue("ProcessName", pageData.getRawValue("ProcName"));
                data.putValue("CurrentActivityName", pageData.getRawValue("CurrentActivityName"));
                data.putValue("Platform", "2");
                return App.sessionManager.setApprovalResultMobile(data.toJsonString(), App.buildUserParams());
            }

            public void handleAuditResult(Result result)
            {
                // On success the toast shows the server message, "_CanSearch" is set to "1" on
                // pageData, which is the key the restore path checks, the cache status is set and
                // the page closes. On failure the error is shown in a dialog and the page stays
                // open so the form can be sent again.
                if (result.isSuccess()) {
                    // 提交成功
                    DialogUtils.showToast(context, result.getMessage());
                    pageData.putValue("_CanSearch", "1");
                    setCanCacheStatus("1");
                    back();
                }
                else {
                    // 提交失败
                    result.show(context, Result.ShowMode.Dialog);
                }
            }

            public Result doInBackground(com.cyrotor.cces.data.XmlBuilder... params)
            {
                return postAudit(params);
            }

            @Override
            public void onPostExecute(Result result)
            {
                handleAuditResult(result);
            }
        };
        task.setProgressDialog("正在操作中...");
        task.execute(new com.cyrotor.cces.data.XmlBuilder[0]);
    }

    @Override
    public void onDestroy()
    {
        // Cancels or releases whichever task is currently stored.
        removeTask(task);
        if (canSaveScroll) {
            // Stored as a string because the backup holds raw values; bindData parses it back.
            bundle.getBackup().putValue("_ScrollY", scrollView.getScrollY() + "");
        }
        super.onDestroy();
    }

    public boolean canBackToHome()
    {
        return false;
    }

    public void back()
    {
        // Cleared before leaving so onDestroy does not store a scroll offset for a page the user
        // closed.
        canSaveScroll = false;
        super.back();
    }

    public void onEnterAnimationEnd()
    {
        super.onEnterAnimationEnd();
        // Fetching only without extra data keeps a restored page from loading again.
        if (bundle.getExtra() == null) loadRecords();
    }

    private void loadRecords()
    {
        task = new com.cyrotor.cces.async.SafeTask(context)
        {
            public com.cyrotor.cces.data.Result fetchRecord(com.cyrotor.cces.data.XmlBuilder... params)
            {
                com.cyrotor.cces.data.DataNode param = new com.cyrotor.cces.data.DataNode();
                // ApplyID is added only when IsAlready is "1"; every request sends IsAlready
                // itself along with the user and identifier fields.
                if ("1".equals(pageData.getRawValue("IsAlready"))) {
                    param.putValue("ApplyID", pageData.getRawValue("ApplyID"));
                }
                param.putValue("UserID", App.adUserID);
                param.putValue("UserName", App.empName);
                param.putValue("SN", pageData.getRawValue("SN"));
                param.putValue("ManagedUser", pageData.getRawValue("ManagedUser"));
                param.putValue("SharedUser", pageData.getRawValue("SharedUser"));
                param.putValue("IsAlready", pageData.getRawValue("IsAlready"));
                return App.sessionManager.getBadDebtApprovalInfo(param.toJsonString(), App.buildUserParams());
            }

            public void handleResult(com.cyrotor.cces.data.Result result)
            {
                // On success the data becomes the bundle's extra, so later restores bind it
                // without another request; on failure the error is shown and the page closes.
                if (result.isSuccess()) {
                    com.cyrotor.cces.data.DataNode data = result.getData();
                    bundle.setExtra(data);
                    bindData();
                }
                else {
                    // 记录加载失败
                    result.show(context);
                    back();
                }
            }

            public Result doInBackground(com.cyrotor.cces.data.XmlBuilder... params)
            {
                return fetchRecord(params);
            }

            @Override
            public void onPostExecute(Result result)
            {
                handleResult(result);
            }

            @Override
            public void onProgressDialogDismiss()
            {
                // Dismissing the loading dialog leaves the page.
                back();
            }
        };
        task.setProgressDialog("正在努力加载...");
        task.execute(new com.cyrotor.cces.data.XmlBuilder[0]);
    }

    /**
     * Adds FT "R" rows and a value-change reaction to the base form adapter; row clicks and page
     * opening do nothing here.
     */
    private static class BillAdapter extends FormAdapter
    {
        private MyScrollView scrollView;

        public BillAdapter(MobileBaseFragment current, MyScrollView scroller, List<com.cyrotor.cces.data.DataNode> fields, List<com.cyrotor.cces.data.DataNode> tables)
        {
            super(current, fields, tables);
            this.scrollView = scroller;
            // On a value change the form scrolls to the row, focuses its input and shows the
            // message as a shake toast on the row's first child view.
            this.setListener(new FormAdapter.ValueChangeListener()
            {
                @Override
                public void onValueChanged(com.cyrotor.cces.data.DataNode row, String message)
                {
                    FormRow field = getRowView(row);
                    scrollView.stopAndScrollTo(0, field.getTop());
                    field.requestInputFocus();
                    com.cyrotor.cces.util.DialogUtils.showShakeToast(context, field.getChildAt(0), message);
                }
            });
        }

        @Override
        public FormRow createRowView(int index)
        {
            com.cyrotor.cces.data.DataNode row = rows.get(index);
            // FT "R" rows get a SegmentedChoiceField; every other type uses the base adapter's row
            // view.
            if ("R".equals(row.getRawValue("FT"))) {
                return new SegmentedChoiceField(this, row);
            }
            return super.createRowView(index);
        }

        @Override
        public void onRowClick(com.cyrotor.cces.data.DataNode data)
        {
        }

        @Override
        public void openPage(com.cyrotor.cces.data.DataNode data, Class<?> cls, ObjectCache.DataHolder holder)
        {
        }
    }
}
