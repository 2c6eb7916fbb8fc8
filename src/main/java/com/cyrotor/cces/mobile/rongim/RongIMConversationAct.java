package com.cyrotor.cces.mobile.rongim;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.RongIMHelper;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.JsonParser;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.cces.util.DataUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NetUtils;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.alvafen.task.ApiAsyncTask;

import io.rong.imkit.RongIM;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.TypingMessage.TypingStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Chat screen opened from an IM conversation URI. The URI gives targetId, title and whether the
 * chat is a group or private.
 */
public class RongIMConversationAct extends BaseActivity implements
        View.OnClickListener {

    private TextView titleView;
    private View historyButton;
    private boolean openedFromOutside;
    private String title;
    private boolean isGroup;
    private String targetId;
    private MyConversationFragment conversationFragment;
    private BehaviorListener behaviorListener;
    private boolean isPrivate;
    private String conversationType;
    private Handler handler;

    private void setupTypingListener() {
        if (isPrivate) {
            RongIMClient
                    .setTypingStatusListener(new RongIMClient.TypingStatusListener() {
                        @Override
                        public void onTypingStatusChanged(
                                Conversation.ConversationType type,
                                String targetId,
                                Collection<TypingStatus> typingStatusSet) {
                            // The listener is registered only for private chats. Events for any
                            // other target leave the title as it is.
                            if (isPrivate) {
                                // 输入状态的targetId与当前会话一致时，才需要显示
                                if (targetId.equals(RongIMConversationAct.this.targetId)) {
                                    int count = typingStatusSet.size();

                                    // An empty status set means the other side stopped typing, so
                                    // the normal title comes back.
                                    if (count > 0) {
                                        Iterator<TypingStatus> iterator = typingStatusSet
                                                .iterator();
                                        // Only the first status is checked; its content type is
                                        // matched against the text and voice message tags.
                                        TypingStatus status = iterator
                                                .next();
                                        String objectName = status
                                                .getTypingContentType();
                                        MessageTag textTag = TextMessage.class
                                                .getAnnotation(MessageTag.class);
                                        MessageTag voiceTag = VoiceMessage.class
                                                .getAnnotation(MessageTag.class);
                                        // 匹配对方正在输入的是文本消息还是语音消息
                                        if (objectName
                                                .equals(textTag.value())) {
                                            postSubtitle("对方正在输入");
                                        } else if (objectName.equals(voiceTag
                                                .value())) {
                                            postSubtitle("对方正在讲话");
                                        }
                                    } else {
                                        postSubtitle(title);
                                    }
                                }

                            }
                        }
                    });
        }
    }

    private void setSubtitle(String string) {
        // A null or empty title falls back to "聊天".
        titleView.setText(CommonUtils.isEmptyString(string) ? "聊天" : string);
    }

    private void updateNewMessageCount() {
        if (!CommonUtils.isEmptyString(targetId)) {
            new ApiAsyncTask(this) {

                @Override
                public Result runInBackground(Void... arg0) {
                    DataNode dr = new DataNode();
                    dr.putValue("UserID", App.empID);
                    // Group chats ("2") send GroupID and the others send ReceiverUserID, both set
                    // to targetId.
                    if ("2".equals(conversationType)) {
                        dr.putValue("GroupID", targetId);
                    } else {
                        dr.putValue("ReceiverUserID", targetId);
                    }
                    dr.putValue("MsgType", conversationType);
                    return App.bagencyManager.updateNewMessageCount(this, dr);
                }

                @Override
                public void onResult(Result obj) {
                }

            }.execute();
        }

    }

    private void postSubtitle(final String string) {
        // Typing callbacks may arrive off the UI thread, so title changes are posted to the
        // handler made in onCreate.
        handler.post(new Runnable() {
            public void run() {
                setSubtitle(string);
            }
        });
    }

    private void syncGroupMembers() {
        if (isGroup) {
            new ApiAsyncTask(this) {

                @Override
                public Result runInBackground(Void... arg0) {
                    DataNode dr = new DataNode();
                    dr.putValue("UserID", targetId);
                    dr.putValue("Type", conversationType);
                    return App.bagencyManager.getRongCloudUserInfo(this, dr);
                }

                @Override
                public void onResult(Result result) {
                    // Each returned member is cached as IM user info so group messages can show
                    // names and avatars.
                    if (result.isOk()) {
                        List<DataNode> users = result.getContentData()
                                .getChildren("users");
                        for (int i = 0, cnt = users.size(); i < cnt; i++) {
                            DataNode dr = users.get(i);
                            RongIMHelper.saveUserInfo(dr.getRawValue("id"),
                                    dr.getRawValue("UserName"), dr.getRawValue("UserType"),
                                    dr.getRawValue("HeadUrl"));
                        }
                    }
                }
            }.execute();
        }
    }

    private void initViews() {
        TextView tvBack = (TextView) findViewById(R.id.titlebar_back_text);
        tvBack.setVisibility(View.VISIBLE);
        tvBack.setText("返回");

        titleView = (TextView) findViewById(R.id.titlebar_title);
        setSubtitle(title);

        View vleft = findViewById(R.id.titlebar_btn_left);
        vleft.setOnClickListener(this);

        historyButton = findViewById(R.id.btn_view_history);
        historyButton.setOnClickListener(this);
        if (isGroup) {
            historyButton.setVisibility(View.VISIBLE);
        } else {
            historyButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void doRongIMDisconnect() {
    }

    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.titlebar_btn_left:
                finish();
                break;
            case R.id.btn_view_history:
                HistoryDialogFragment.showHistory(
                        getSupportFragmentManager(),
                        targetId, conversationType);
                break;
            default:
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String query = getIntent().getData()
                .getQueryParameter("_isAppOpen");
        // Without _isAppOpen the URI did not come from inside the app. The screen redirects to the
        // conversation list and closes; openedFromOutside then stops onPause and onRestart from doing
        // anything.
        if (DataUtils.isEmpty(query)) {
            openedFromOutside = true;
            startActivity(new Intent(this, RongIMConversationListAct.class));
            finish();
        } else {
            Uri uri = getIntent().getData();
            // The URI's last path segment names the type in lower case. Only "group" sets type
            // "2"; every other type uses the empty string.
            if (Conversation.ConversationType.GROUP.getName().toLowerCase()
                    .equals(uri.getLastPathSegment())) {
                isGroup = true;
                conversationType = "2";
            } else {
                conversationType = "";
                isGroup = false;
            }
            targetId = getIntent().getData().getQueryParameter("targetId");
            title = getIntent().getData().getQueryParameter("title");
            if (Conversation.ConversationType.PRIVATE.getName().toLowerCase()
                    .equals(uri.getLastPathSegment())) {
                isPrivate = true;
            } else {
                isPrivate = false;
            }
            // Must exist before setupTypingListener, because typing callbacks post through it.
            handler = new Handler();
            RongIMHelper.reconnect(this, false);
            RongIMHelper.setSendListener(this);
            setContentView(R.layout.rongim_conversation);
            initViews();
            setupTypingListener();
            conversationFragment = (MyConversationFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.conversation);
            // A new listener replaces any earlier one, so message clicks go to this screen's
            // handling.
            behaviorListener = new BehaviorListener(this);
            RongIM.setConversationBehaviorListener(behaviorListener);
            updateNewMessageCount();
            syncGroupMembers();
        }
    }

    protected void onDestroy() {
        // Unregisters the typing listener so later events cannot post to this finished screen.
        RongIMClient.setTypingStatusListener(null);
        if (behaviorListener != null) {
            behaviorListener.activity = null;
        }
        super.onDestroy();
    }

    protected void onPause() {
        if (!openedFromOutside) {
            updateNewMessageCount();
        }
        super.onPause();
    }

    protected void onRestart() {
        super.onRestart();
        if (!openedFromOutside) {
            RongIMHelper.reconnect(this, false);
        }
    }

    protected void onStop() {
        super.onStop();
    }

    private static class BehaviorListener implements
            RongIM.ConversationBehaviorListener {

        private RongIMConversationAct activity;

        public BehaviorListener(RongIMConversationAct conversationAct) {
            activity = conversationAct;
        }

        @Override
        public boolean onMessageClick(Context context, View view,
                                      Message message) {
            MessageContent content = message.getContent();
            if (content instanceof TextMessage) {
                // The extra is URL-decoded and parsed as JSON. Parse failures are only logged, and
                // the click falls through to the default handling.
                String extra = NetUtils.urlDecode(((TextMessage) content).getExtra());
                try {
                    DataNode node = JsonParser.parse(extra);
                    // ISCCES "1" opens the in-app message screen and consumes the click. Any other
                    // value shows the raw extra in an alert.
                    if ("1".equals(node.getRawValue("ISCCES"))) {
                        MainActForSecond.startWithRecord(context, "message", node);
                        return true;
                    } else {
                        DialogUtils.showAlert(context, extra, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

        @Override
        public boolean onMessageLinkClick(Context context,
                                          String arg1) {
            return false;
        }

        @Override
        public boolean onMessageLongClick(Context context, View view,
                                          Message message) {
            return false;
        }

        @Override
        public boolean onUserPortraitClick(Context context,
                                           Conversation.ConversationType arg1, UserInfo arg2) {
            return false;
        }

        @Override
        public boolean onUserPortraitLongClick(
                Context context, Conversation.ConversationType arg1,
                UserInfo arg2) {
            return false;
        }
    }
}
