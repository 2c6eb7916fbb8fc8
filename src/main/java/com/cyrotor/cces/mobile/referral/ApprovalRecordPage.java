/*
 * Shows the approval history for one ApplyID as a vertical stack of form rows inside a scroll
 * view. If the bundle has no extra data when the enter animation ends, loadRecords fetches the
 * history, stores it as the bundle's extra and calls bindData; if extra data is already there,
 * onActivityCreated binds it directly. bindData builds a RecordAdapter from the extra's "Obj" and
 * "List" children and adds one view per row. The scroll offset is written to the backup under
 * "_ScrollY" in onDestroy and restored once on the next bind, unless the page was left through
 * back(). When the page is restored with the "_CanSearch" flag set, only the row tied to the
 * returned data is reloaded.
 */
package com.cyrotor.cces.mobile.referral;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.form.FormAdapter;
import com.cyrotor.cces.mobile.form.FormRow;
import com.cyrotor.cces.mobile.form.SegmentedChoiceField;
import com.cyrotor.cces.view.MyScrollView;

import java.util.List;

public class ApprovalRecordPage extends MobileBaseFragment
{
    /**
     * Kept so onDestroy can hand the running load task to removeTask.
     */
    private com.cyrotor.cces.async.SafeTask task;
    /**
     * Set to true on every onActivityCreated and cleared by back(), so the scroll position is
     * saved only when the page is destroyed without being left through back().
     */
    private boolean canSaveScroll;

    private MyScrollView scrollView;
    private LinearLayout layoutParent;

    private RecordAdapter adapter;
    /**
     * The "_Data" child of the backup; supplies the ApplyID sent by loadRecords.
     */
    private com.cyrotor.cces.data.DataNode pageData;

    private void initView()
    {
        setTitle("审批记录");
        setTitleLeftBtn("返回");

        layoutParent = (LinearLayout) findViewById(R.id.layout_parent);
        // Requires the layout to place layout_parent directly inside a MyScrollView, or this cast
        // fails.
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
        // Needs a non-null extra; both callers check or set it first.
        adapter = new RecordAdapter(this, scrollView, bundle.getExtra().getChildren("Obj"), bundle.getExtra().getChildren("List"));
        // Clearing first keeps a repeated bind from stacking a second copy of every row.
        layoutParent.removeAllViews();
        int size = adapter.getCount();
        for (int i = 0; i < size; i++) {
            layoutParent.addView(adapter.getView(i, null, null));
        }

        // Example: leaving the page at offset 480 stores "480"; the next bind scrolls to 480 and
        // blanks the key, so later binds start at the top. A value of 0 or less skips the restore.
        final int scrollY = com.cyrotor.cces.util.NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_ScrollY"));
        if (scrollY > 0) {
            bundle.getBackup().putValue("_ScrollY", "");
            // Deferred with post because the rows added above have not been laid out yet, and
            // scrolling now would be limited to the old content height.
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

    public void onActivityCreated(int requestCode, Bundle savedInstanceState)
    {
        super.onActivityCreated(requestCode, savedInstanceState);
        // Read before initView and before any load, because loadRecords reads ApplyID from it.
        pageData = this.bundle.getBackup().getChild("_Data");

        if (ifCreateView()) {
            initView();
        }

        canSaveScroll = true;
        // First bind when data is already present; with neither adapter nor extra, nothing is
        // bound here and onEnterAnimationEnd starts the load.
        if (adapter == null && this.bundle.getExtra() != null) {
            bindData();
        }
        else if (adapter != null) {
            // 页面恢复
            com.cyrotor.cces.data.DataNode data = getCacheBase(this.bundle.getBackup());
            // The flag is cleared at once, so the refresh below runs a single time per return.
            if ("1".equals(data.getRawValue("_CanSearch"))) {
                // 从其他页面返回
                data.putValue("_CanSearch", "");
                com.cyrotor.cces.data.DataNode row = null;

                com.cyrotor.cces.data.DataNode receiver = data.getChild("List");
                if (receiver != null) {
                    // Removing the "List" child keeps a later return from refreshing the same row
                    // again.
                    data.putChild("List", (com.cyrotor.cces.data.DataNode) null);
                    row = receiver;
                    // For an "FT" of "G", the loop looks for the first "LS" row whose "AT" matches
                    // the returned one, else the first "P" row. If none matches, row stays the
                    // receiver.
                    if ("G".equals(receiver.getRawValue("FT"))) {
                        String acceptor = receiver.getValueOrEmpty("AT");
                        int size = adapter.getCount();
                        // Example: rows P, LS(AT=a), LS(AT=b) and a returned AT of "b": i=0 picks
                        // the P row, i=2 matches and breaks, so the LS "b" row is refreshed; with
                        // AT "c" the P row is kept.
                        for (int i = 0; i < size; i++) {
                            String inputType = adapter.getRow(i).getRawValue("FT");
                            // 有匹配的行则刷新该行，否则刷新返回的数据本身
                            if ("LS".equals(inputType) && acceptor.equals(adapter.getRow(i).getRawValue("AT"))) {
                                row = adapter.getRow(i);
                                break;
                            }
                            if (row == receiver && "P".equals(inputType)) {
                                row = adapter.getRow(i);
                            }
                        }
                    }
                }
                else {
                    // Without a returned "List" node, the page's own "_Data" node is used to look
                    // up the row.
                    row = data.getChild("_Data");
                }

                com.cyrotor.cces.mobile.form.FormRow field = adapter.getRowView(row);
                // A null view means no row matches the node, and nothing is refreshed.
                if (field != null) {
                    // Grid and attachment rows reload their contents; every other row only redraws
                    // from its data node.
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
        // The keyboard is hidden before any button is handled.
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;
            case R.id.titlebar_btn_other:
                onOtherButton();
                break;
            default:
                break;
        }
    }

    private void onOtherButton()
    {
    }

    @Override
    public void onDestroy()
    {
        removeTask(task);
        if (canSaveScroll) {
            // Stored as a string because the backup keeps raw string values; bindData parses it
            // back.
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
        // Cleared before leaving so onDestroy does not save a scroll offset for a page the user
        // closed.
        canSaveScroll = false;
        super.back();
    }

    public void onEnterAnimationEnd()
    {
        super.onEnterAnimationEnd();
        // Loading only without extra data keeps a restored page from fetching the history again.
        if (bundle.getExtra() == null) loadRecords();
    }

    private void loadRecords()
    {
        task = new com.cyrotor.cces.async.SafeTask(context)
        {
            public com.cyrotor.cces.data.Result fetchRecord(com.cyrotor.cces.data.XmlBuilder... params)
            {
                com.cyrotor.cces.data.DataNode param = new com.cyrotor.cces.data.DataNode();
                // Only ApplyID is sent; the user parameters go as the second argument.
                param.putValue("ApplyID", pageData.getRawValue("ApplyID"));

                return App.sessionManager.getApprovalHistoryMobile(param.toJsonString(), App.buildUserParams());
            }

            public void handleResult(com.cyrotor.cces.data.Result result)
            {
                // On success the result becomes the bundle's extra, so a later onActivityCreated
                // binds it without another request; on failure the error is shown and the page
                // closes.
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

            public com.cyrotor.cces.data.Result doInBackground(com.cyrotor.cces.data.XmlBuilder... params)
            {
                return fetchRecord(params);
            }

            @Override
            public void onPostExecute(com.cyrotor.cces.data.Result result)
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
    private static class RecordAdapter extends FormAdapter
    {
        private MyScrollView scrollView;

        public RecordAdapter(MobileBaseFragment current, MyScrollView scroller, List<com.cyrotor.cces.data.DataNode> fields, List<com.cyrotor.cces.data.DataNode> tables)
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
            // Rows whose FT is "R" get a SegmentedChoiceField; every other type falls back to the
            // base adapter.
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
