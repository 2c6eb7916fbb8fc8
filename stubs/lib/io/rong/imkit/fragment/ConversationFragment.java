/*
 * Stand-in for RongCloud IMKit's io.rong.imkit.fragment.ConversationFragment (no registry serves
 * IMKit): the chat screen of the conversation named by the activity's
 * rong://.../conversation/<type>?targetId=.. URI. It lists the conversation's in-memory messages
 * (text, or drawn by the item provider registered for the message type), sends typed text as a
 * TextMessage, marks the conversation read, and passes taps and long taps to the
 * ConversationBehaviorListener and then to the item provider.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

public class ConversationFragment extends Fragment implements RongIMClient.MessageObserver {
    private Conversation.ConversationType type;
    private String targetId;
    private ListView listView;
    private EditText input;
    private final MessageAdapter adapter = new MessageAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(context);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // This stub's input bar holds only a text field and a send button. IMKit's fragment also
        // offers voice, emoji and plugin input there.
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        input = new EditText(context);
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        bar.addView(send);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Message message = adapter.getItem(position);
                RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                if (listener != null && listener.onMessageClick(view.getContext(), view, message)) {
                    return;
                }
                IContainerItemProvider.MessageProvider provider = providerOf(message);
                if (provider != null) {
                    provider.onItemClick(view, position, message.getContent(), UIMessage.obtain(message));
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Message message = adapter.getItem(position);
                RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                if (listener != null && listener.onMessageLongClick(view.getContext(), view, message)) {
                    return true;
                }
                IContainerItemProvider.MessageProvider provider = providerOf(message);
                if (provider != null) {
                    provider.onItemLongClick(view, position, message.getContent(), UIMessage.obtain(message));
                    return true;
                }
                return false;
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Uri uri = getActivity().getIntent() == null ? null : getActivity().getIntent().getData();
        if (uri != null) {
            type = Conversation.ConversationType.fromName(uri.getLastPathSegment());
            targetId = uri.getQueryParameter("targetId");
        }
        RongIMClient.addMessageObserver(this);
        refresh();
    }

    private void sendText() {
        String text = input.getText().toString();
        if (TextUtils.isEmpty(text.trim()) || TextUtils.isEmpty(targetId) || type == null) {
            return;
        }
        input.setText("");
        RongIMClient.getInstance().sendMessage(Message.obtain(targetId, type, TextMessage.obtain(text)), null, null, null);
    }

    private void refresh() {
        if (type == null || targetId == null) {
            return;
        }
        RongIMClient.getInstance().clearMessagesUnreadStatus(type, targetId);
        adapter.setItems(RongIMClient.getInstance().getMessages(type, targetId));
    }

    @Override
    public void onMessagesChanged(Conversation.ConversationType changedType, String changedTarget) {
        if (changedType == type && changedTarget != null && changedTarget.equals(targetId)) {
            refresh();
        }
    }

    @Override
    public void onDestroyView() {
        RongIMClient.removeMessageObserver(this);
        super.onDestroyView();
    }

    private static IContainerItemProvider.MessageProvider providerOf(Message message) {
        MessageContent content = message.getContent();
        return content == null ? null : RongIM.getInstance().getMessageTemplate(content.getClass());
    }

    private class MessageAdapter extends BaseAdapter {
        private final List<Message> items = new ArrayList<>();

        void setItems(List<Message> messages) {
            items.clear();
            items.addAll(messages);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Message getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getMessageId();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Message message = items.get(position);
            Context context = parent.getContext();
            LinearLayout row = new LinearLayout(context);
            int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            boolean mine = message.getMessageDirection() == Message.MessageDirection.SEND;
            row.setGravity(mine ? Gravity.END : Gravity.START);
            View item;
            IContainerItemProvider.MessageProvider provider = providerOf(message);
            if (provider != null) {
                item = provider.newView(context, row);
                provider.bindView(item, position, UIMessage.obtain(message));
            } else {
                TextView text = new TextView(context);
                MessageContent content = message.getContent();
                text.setText(content instanceof TextMessage ? ((TextMessage) content).getContent()
                        : "[" + message.getObjectName() + "]");
                item = text;
            }
            row.addView(item);
            return row;
        }
    }
}
