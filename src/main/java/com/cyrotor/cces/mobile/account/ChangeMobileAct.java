/*
 * Lets the user change their mobile number. After the enter animation the current number is
 * fetched with a SafeTask and shown, and the change button sends the trimmed new number back
 * through a second SafeTask. The fetched employee row is kept in the bundle extra under "_Data",
 * so coming back to the screen reuses it without a new request. onStop saves the typed text to the
 * backup "_Cache" node, except when the screen is leaving through back, which clears it. Both
 * tasks share one field, so onDestroy removes whichever task ran last.
 */
package com.cyrotor.cces.mobile.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.alvafen.util.BitmapUtils;
import com.alvafen.util.ScreenUtil;

/**
 * 用户的手机号修改界面。
 */
public class ChangeMobileAct extends MobileBaseFragment {
    private EditText mobileEditText;
    private Button changeButton;

    private SafeTask loadTask;

    /**
     * True from onActivityCreated until back() runs; onStop reads it to decide whether to keep the
     * typed text as a draft or drop it.
     */
    private boolean shouldCache;
    private DataNode cache;

    private void initView() {
        setTitle("修改手机号码");
        setTitleLeftBtn("返回");
        mobileEditText = (EditText) findViewById(R.id.edt_mobile);
        changeButton = (Button) findViewById(R.id.btn_change);
        changeButton.setBackgroundDrawable(BitmapUtils.createFilledDrawable(ColorPalette.CORAL, ScreenUtil.dpToPx(4), 0, 0));
        changeButton.setOnClickListener(this);
        // 缓存操作。
        DataNode n = bundle.getBackup().getChild("_Cache");
        if (n != null) {
            mobileEditText.setText(n.getRawValue("Mobile"));
        }

        addEditListItem(mobileEditText);

        if (cache != null) {
            mobileEditText.setText(cache.getRawValue("Mobile"));
        }
    }

    //region 后台加载操作

    private void loadMobile() {
        loadTask = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... params) {
                Helpers.QueryBuilder qb = new Helpers.QueryBuilder();
                // The employee query is filtered by the current employee ID and company path, both
                // held on App.
                qb.addEquals("empID", App.empID);
                qb.addEquals("CompanyPath", App.companyPath);

                return App.sessionManager.getEmployeeInfo(qb.toJson(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    // A new extra node is set before the rows are checked, so even an empty result
                    // leaves extra non-null and onEnterAnimationEnd will not fetch again. A failed
                    // request leaves extra as it was.
                    ChangeMobileAct.this.bundle.setExtra(new DataNode());
                    DataNode node = result.getObj();
                    if (node != null && node.getChildren("rows") != null && node.getChildren("rows").size() != 0) {
                        // Only the first row is kept. It is stored as "_Data" so later entries can
                        // show the number without another request.
                        ChangeMobileAct.this.bundle.getExtra().putChild("_Data", (DataNode) node.getChildren("rows").get(0));

                        mobileEditText.setText(ChangeMobileAct.this.bundle.getExtra().getChild("_Data").getRawValue("Mobile"));
                    } else {
                        DialogUtils.showToast(context, "数据错误，请及时与开发者联系！");
                        // With no rows there is no number to edit, so the screen closes.
                        ChangeMobileAct.this.back();
                    }
                } else {
                    result.show(context);
                }
            }
        };
        loadTask.setProgressDialog("正在努力加载...");
        loadTask.execute();
    }

    //endregion

    @Override
    public void back() {
        // Cleared before leaving so that onStop drops the draft instead of saving it.
        shouldCache = false;
        super.back();
    }

    @Override
    public void onActivityCreated(int type, Bundle bundle) {
        super.onActivityCreated(type, bundle);
        // Read before initView runs, so initView can use it to fill the field.
        cache = this.bundle.getBackup().getChild("_Data");
        shouldCache = true;
        if (ifCreateView()) {
            initView();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;
            case R.id.btn_change:
                // Trimmed, so input made only of whitespace counts as empty.
                final String mobile = mobileEditText.getText().toString().trim();
                if (mobile.length() == 0) {
                    // The field's hint text is used as the validation message.
                    DialogUtils.showShakeToast(context, mobileEditText, mobileEditText.getHint().toString());

                    mobileEditText.requestFocus();
                } else {
                    loadTask = new SafeTask(context) {
                        @Override
                        public Result doInBackground(XmlBuilder... params) {
                            DataNode node = new DataNode();
                            node.putValue("empID", App.empID);
                            node.putValue("Mobile", mobile);
                            node.putValue("OperType", "1");

                            return App.sessionManager.updateEmployeeInfo(node.toJsonString(), App.buildUserParams());
                        }

                        @Override
                        public void onPostExecute(Result result) {
                            if (result.isSuccess()) {
                                showToast(result.getMessage());

                                // back() clears shouldCache, so the submitted number is not kept
                                // as a draft.
                                ChangeMobileAct.this.back();
                            } else {
                                result.show(context);
                            }
                        }
                    };
                    loadTask.setProgressDialog("正在修改中...");
                    loadTask.execute();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_modify_mobile, null);
    }

    @Override
    public void onDestroy() {
        // Only the task held in loadTask is removed, which is the later of the load and update
        // tasks.
        removeTask(loadTask);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // A null extra means nothing has been fetched yet. Otherwise a stored "_Data" row is shown
        // without a new request.
        if (bundle.getExtra() == null) {
            loadMobile();
        } else if (bundle.getExtra().getChild("_Data") != null) {
            mobileEditText.setText(bundle.getExtra().getChild("_Data").getRawValue("Mobile"));
        }
    }

    @Override
    public void onStop() {
        if (shouldCache) {
            DataNode n = new DataNode();
            n.putValue("Mobile", mobileEditText.getText().toString());
            bundle.getBackup().putChild("_Cache", n);
        } else {
            // Storing null removes any earlier draft.
            bundle.getBackup().putChild("_Cache", (DataNode) null);
        }
        super.onStop();
    }
}
