/*
 * Collects feedback text and sends it as "Remark" through a SafeTask, closing the screen when the
 * send succeeds. The typed text is kept in a cache node taken from the backup's "_Cache" entry.
 * onActivityCreated gets or creates that node, initView fills the field from it, and onStop writes
 * the current text back into it.
 */
package com.cyrotor.cces.mobile.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.alvafen.util.BitmapUtils;
import com.alvafen.util.ScreenUtil;

/**
 * 用户反馈界面。
 */
public class FeedbackAct extends MobileBaseFragment {
    private EditText editText;
    private View sendButton;
    private SafeTask sendTask;
    /**
     * Never null once onActivityCreated has run, and both initView and onStop depend on that.
     */
    private DataNode cache;

    private void initView() {
        setTitle("用户反馈");
        setTitleLeftBtn("返回");
        editText = (EditText) findViewById(R.id.edt_feedback);
        sendButton = findViewById(R.id.btn_send);
        sendButton.setBackgroundDrawable(BitmapUtils.createFilledDrawable(ColorPalette.CORAL, ScreenUtil.dpToPx(4), 0, 0));
        sendButton.setOnClickListener(this);
        // 缓存操作。
        DataNode n = bundle.getBackup().getChild("_Cache");
        // The Remark value set a few lines below runs after this, so it replaces any text placed
        // here.
        if (n != null) {
            editText.setText(n.getRawValue("Mobile"));
        }
        addEditListItem(editText);
        editText.setText(cache.getRawValue("Remark"));
    }

    @Override
    public void back() {
        super.back();
    }

    @Override
    public void onActivityCreated(int type, Bundle bundle) {
        super.onActivityCreated(type, bundle);
        // When no entry exists, a new empty node is created and stored, so every later step has a
        // node to read and write.
        cache = this.bundle.getBackup().getChild("_Cache");
        if (cache == null) {
            cache = new DataNode();
            this.bundle.getBackup().putChild("_Cache", cache);
        }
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
            case R.id.btn_send:
                final String text = editText.getText().toString().trim();
                // The text is trimmed, so input made only of whitespace counts as empty.
                if (text.length() == 0) {
                    // The field's hint text is used as the validation message.
                    DialogUtils.showShakeToast(context, editText, editText.getHint().toString());

                    editText.requestFocus();
                } else {
                    sendTask = new SafeTask(context) {
                        @Override
                        public Result doInBackground(XmlBuilder... params) {
                            DataNode node = new DataNode();
                            // The trimmed text is sent, while onStop caches the untrimmed field
                            // text.
                            node.putValue("Remark", text);
                            return App.sessionManager.setUserFeedbackInfo(node.toJsonString(), App.buildUserParams());
                        }

                        @Override
                        public void onPostExecute(Result result) {
                            if (result.isSuccess()) {
                                showToast(result.getMessage());
                                FeedbackAct.this.back();
                            } else {
                                result.show(context);
                            }
                        }
                    };
                    sendTask.setProgressDialog("正在反馈中...");
                    sendTask.execute();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting_feedback, null);
    }

    @Override
    public void onDestroy() {
        removeTask(sendTask);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
    }

    @Override
    public void onStop() {
        // Saved untrimmed each time onStop runs; nothing in this class clears it.
        cache.putValue("Remark", editText.getText().toString());
        super.onStop();
    }
}
