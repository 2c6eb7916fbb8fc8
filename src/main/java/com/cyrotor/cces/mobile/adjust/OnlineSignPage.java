/*
 * Shows an online-signing form built from server data, lets the user edit it, and uploads it. When
 * the enter animation ends and no extra data exists yet, loadRemote fetches the record by
 * ContractID and stores it as the bundle extra. bindData then builds one row view per adapter item
 * and restores a saved scroll offset. Saving validates through the adapter, reads the record id
 * and image limits from named rows, and uploads form data with files. On a later activation, a
 * cached node flagged with _CanSearch makes only the affected row refresh.
 */
package com.cyrotor.cces.mobile.adjust;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseActivity;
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

import java.util.List;

public class OnlineSignPage extends MobileBaseFragment {
    private SignItemAdapter adapter;
    private MyScrollView scrollView;
    private LinearLayout layoutParent;
    /**
     * Taken from the backup's _Data child on each activation; it supplies ContractID for both
     * requests and receives the _CanSearch flag after a successful save.
     */
    private DataNode contractData;
    /**
     * Set true on each activation and false in back(), so onDestroy stores the scroll offset only
     * when the fragment is destroyed without navigating back.
     */
    private boolean canSaveScroll;
    /**
     * Shared by loading and saving, so a save replaces the load task reference; onDestroy removes
     * whichever is current.
     */
    private SafeTask loadTask;
    private int curType;

    @Override
    public boolean canBackToHome() {
        return false;
    }

    @Override
    public boolean deactivationInputMethod(MotionEvent ev) {
        return true;
    }

    /**
     * Always returns false and only asks for confirmation; back() runs just when the user
     * confirms.
     */
    @Override
    public boolean isOK() {
        DialogUtils.showConfirmWithTitle(context, "提示", "是否放弃此次修改？",
                new DialogUtils.ClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        back();
                    }
                }, null);
        return false;
    }

    private void initView() {
        setTitle("网签");
        setTitleLeftBtn("返回");
        setTitleRightBtn("保存");

        layoutParent = (LinearLayout) findViewById(R.id.layout_parent);
        // The cast relies on layout_parent being a direct child of the MyScrollView in the layout.
        scrollView = (MyScrollView) layoutParent.getParent();
        layoutParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
            }
        });
    }

    private void bindData() {
        // Needs a non-null extra, since rows come from its Obj and List children.
        adapter = new SignItemAdapter(this, scrollView, bundle.getExtra().getChildren("Obj"), bundle.getExtra().getChildren("List"));
        // Clearing first keeps a rebind after reloading from adding a second set of rows.
        layoutParent.removeAllViews();
        for (int i = 0, size = adapter.getCount(); i < size; i++) {
            layoutParent.addView(adapter.getView(i, null, null));
        }

        // A stored "640" gives 640; empty or non-numeric text gives 0, which skips restoring.
        final int scrollY = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_ScrollY"));
        if (scrollY > 0) {
            // Cleared so the saved offset is restored only once.
            bundle.getBackup().putValue("_ScrollY", "");
            // Posting defers the scroll until the rows just added are laid out; scrolling at once
            // could be clamped to the old content height.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            });
        }
    }

    private void loadRemote() {
        loadTask = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... params) {
                DataNode args = new DataNode();
                args.putValue("ContractID", contractData.getRawValue("ContractID"));
                return App.sessionManager.editPaperOnlineRecord(args.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    DataNode node = result.getData();
                    // Keeping the result as extra means later activations rebind from it and
                    // onEnterAnimationEnd does not load again.
                    bundle.setExtra(node);
                    bindData();
                } else {
                    result.show(context);
                    back();
                }
            }

            @Override
            public void onProgressDialogDismiss() {
                back();
            }
        };
        loadTask.setProgressDialog("正在努力加载...");
        loadTask.execute(new XmlBuilder[0]);
    }

    private void saveSign() {
        // Stops before any network work when validation fails.
        if (!adapter.validateAndCollect()) return;
        loadTask = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... params) {
                DataNode data = adapter.getFormData();
                // The record id is V1 of the SavePaperOnlineRecord row; a missing row or value
                // returns a failure Result with code "0".
                DataNode row = adapter.getRowByField("SavePaperOnlineRecord");
                if (row == null) return new Result("0", "数据错误，请及时与开发者联系！");
                String id = row.getRawValue("V1");
                if (id == null) return new Result("0", "数据错误，请及时与开发者联系！");
                WebServiceClient.UploadOptions options = new WebServiceClient.UploadOptions();
                row = adapter.getRowByField("ImageSize");
                if (row != null) {
                    // V1 caps both width and height in pixels; a missing value gives 0.
                    int value = NumberUtils.parseIntOrZero(row.getRawValue("V1"));
                    options.setMaxWidth(value);
                    options.setMaxHeight(value);
                    // V2 is a fraction turned into a percent with rounding: 0.8 gives 80.5,
                    // truncated to 80; 0.856 gives 86.1, so 86.
                    value = (int) (NumberUtils.parseFloatOrZero(row.getRawValue("V2")) * 100 + 0.5f);
                    options.setQuality(value);
                }
                return App.sessionManager.saveContractInfo(id, data.toJsonString(), App.buildUserParams(),
                        contractData.getRawValue("ContractID"), adapter.getFileMap(), options);
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    DialogUtils.showToast(context, result.getMessage());
                    // Marks the contract data with _CanSearch and sets cache status "1" before
                    // leaving.
                    contractData.putValue("_CanSearch", "1");
                    setCanCacheStatus("1");
                    back();
                } else {
                    result.show(context);
                }
            }


        };
        loadTask.setProgressDialog("正在操作中...", false);
        loadTask.execute(new XmlBuilder[0]);
    }

    @Override
    public void back() {
        // Must be cleared before super.back() so onDestroy does not store a scroll offset for a
        // page being left.
        canSaveScroll = false;
        super.back();
    }

    @Override
    public void onActivityCreated(int requestCode, Bundle arguments) {
        super.onActivityCreated(requestCode, arguments);
        curType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
        contractData = bundle.getBackup().getChild("_Data");
        if (ifCreateView()) {
            initView();
        }
        canSaveScroll = true;
        // The first activation with extra present binds rows; an existing adapter means the user
        // has returned to this page.
        if (adapter == null && bundle.getExtra() != null) {
            bindData();
        } else if (adapter != null) {
            DataNode node = getCacheBase(bundle.getData());
            if ("1".equals(node.getRawValue("_CanSearch"))) {
                // The flag and the List child are cleared as they are read, so each request
                // refreshes once.
                node.putValue("_CanSearch", "");
                FormRow view = null;
                DataNode n = node.getChild("List");
                if (n != null) {
                    node.putChild("List", (DataNode) null);
                    // For a grid request, the first LS row with the same AT, else the first P row,
                    // is taken as the row to refresh.
                    if ("G".equals(n.getRawValue("FT"))) {
                        DataNode r;
                        DataNode match = null;
                        String at = n.getValueOrEmpty("AT");
                        for (int i = 0, size = adapter.getCount(); i < size; i++) {
                            r = adapter.getRow(i);
                            if ("LS".equals(r.getRawValue("FT")) && at.equals(r.getRawValue("AT"))) {
                                match = r;
                                break;
                            }
                            // A P row is kept only while nothing has matched; an LS row with the
                            // same AT ends the loop and replaces it. With rows [P, LS(AT=x)] and a
                            // request AT of x, the LS row is chosen.
                            if (match == null && "P".equals(r.getRawValue("FT"))) {
                                match = r;
                            }
                        }
                        if (match != null) {
                            // the matching form row is refreshed instead
                            n = match;
                        }
                    }
                } else {
                    // Without a List child, the _Data child identifies the row to refresh.
                    n = node.getChild("_Data");
                }
                view = adapter.getRowView(n);

                // getRowView can return null for an unknown row, and then nothing is refreshed.
                if (view != null) {
                    // Grid and attachment rows reload their own content; every other row only
                    // redraws from its data.
                    if (view instanceof TableGridField) {
                        ((TableGridField) view).reload();
                    } else if (view instanceof AttachmentField) {
                        ((AttachmentField) view).reload();
                    } else {
                        view.refreshView();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        removeTask(loadTask);
        if (canSaveScroll) {
            // The offset is stored as text so bindData can parse it back with parseIntOrZero.
            bundle.getBackup().putValue("_ScrollY", scrollView.getScrollY() + "");
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
        switch (v.getId()) {
            // The left title button asks before discarding edits, the same as isOK.
            case R.id.titlebar_btn_left:
                DialogUtils.showConfirmWithTitle(context, "提示", "是否放弃此次修改？",
                        new DialogUtils.ClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                back();
                            }
                        }, null);
                break;
            // The right title button, labelled save in initView, starts the upload.
            case R.id.titlebar_btn_other:
                saveSign();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.public_customer, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Loads only when there is no extra, so returning to the page keeps the rows already
        // bound.
        if (bundle.getExtra() == null) {
            loadRemote();
        }
    }

    private static class SignItemAdapter extends FormAdapter {
        /**
         * Static and shared by every row title: 105dp wide with wrapped height. Each constructor
         * call sets its rightMargin again, which affects all instances.
         */
        protected final static LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(ViewUtils.dpToPx(105.0F), ViewGroup.LayoutParams.WRAP_CONTENT);

        private MyScrollView scrollView;

        public SignItemAdapter(MobileBaseFragment owner, MyScrollView scrollView, List<DataNode> objList, List<DataNode> list) {
            super(owner, objList, list);
            itemLayoutParams.rightMargin = FormRow.hPadding;
            this.scrollView = scrollView;
            // On a validation error, scrolls to the failing row, focuses its input and shakes a
            // toast over its first child.
            this.setListener(new ValueChangeListener() {
                @Override
                public void onValueChanged(DataNode row, String errorMessage) {
                    FormRow view = getRowView(row);
                    SignItemAdapter.this.scrollView.stopAndScrollTo(0, view.getTop());
                    view.requestInputFocus();
                    DialogUtils.showShakeToast(context, view.getChildAt(0), errorMessage);
                }
            });
        }

        @Override
        public FormRow createRowView(int position) {
            FormRow row = super.createRowView(position);
            // Each row's title gets the shared fixed-width parameters, so titles line up in one
            // column.
            row.setTitleLayoutParams(itemLayoutParams);

            return row;
        }

        @Override
        public void onRowClick(DataNode row) {
            row.getRawValue("FD1");
        }

        @Override
        public DataNode getRowFooter(DataNode row) {
            return super.getRowFooter(row);
        }
    }
}
