/*
 * Stand-in for RongCloud IMLib's io.rong.imlib.RongIMClient (no registry serves IMLib).
 * A local IM client with no network: connect() accepts a token and takes the current user from it
 * (or from setCurrentUserId), messages sent or received are kept in memory per
 * conversation and handed to the listeners, conversations keep their latest message and unread
 * count, and typing statuses are handed to the TypingStatusListener. Incoming messages and typing
 * statuses come in through insertIncomingMessage() and onTypingStatus().
 */
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.rong.imlib.TypingMessage.TypingStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public class RongIMClient {

    /** An error that a callback is told of: the local IM has none to tell. */
    public enum ErrorCode {
    }

    public interface OnReceiveMessageListener {
        /** A message came in; left is the number of messages still to come in this batch. */
        boolean onReceived(Message message, int left);
    }

    public interface TypingStatusListener {
        void onTypingStatusChanged(Conversation.ConversationType type, String targetId,
                                   Collection<TypingStatus> typingStatusSet);
    }

    public static abstract class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    /** Told the outcome of a send: no caller gives one, so it is not called. */
    public static abstract class SendMessageCallback {
    }

    /** Seen by the stand-in's own chat screens; the app's listener is set apart. */
    public interface MessageObserver {
        void onMessagesChanged(Conversation.ConversationType type, String targetId);
    }

    private static final RongIMClient INSTANCE = new RongIMClient();
    private static OnReceiveMessageListener receiveListener;
    private static TypingStatusListener typingListener;
    private static final List<MessageObserver> observers = new CopyOnWriteArrayList<>();

    private String currentUserId;
    private boolean connected;
    private int nextMessageId = 1;
    private final Map<String, List<Message>> messages = new LinkedHashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, Map<String, TypingStatus>> typing = new LinkedHashMap<>();

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    /**
     * Connects with a token. An empty token is refused (onTokenIncorrect); otherwise the client is
     * connected and the user id is the current user's id if one was set, or else the token.
     */
    public static RongIMClient connect(final String token, final ConnectCallback callback) {
        final RongIMClient client = INSTANCE;
        if (TextUtils.isEmpty(token)) {
            client.connected = false;
            if (callback != null) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTokenIncorrect();
                    }
                });
            }
            return client;
        }
        synchronized (client) {
            if (client.currentUserId == null) {
                client.currentUserId = token;
            }
        }
        client.connected = true;
        if (callback != null) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(client.currentUserId);
                }
            });
        }
        return client;
    }

    public synchronized String getCurrentUserId() {
        return currentUserId;
    }

    public synchronized void setCurrentUserId(String userId) {
        this.currentUserId = userId;
    }

    /** Disconnects; the messages stay. */
    public void disconnect() {
        connected = false;
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    public static void setTypingStatusListener(TypingStatusListener listener) {
        typingListener = listener;
    }

    public static void addMessageObserver(MessageObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public static void removeMessageObserver(MessageObserver observer) {
        observers.remove(observer);
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return (type == null ? "" : type.getName()) + "/" + targetId;
    }

    private synchronized Message store(Message message, boolean incoming) {
        message.setMessageId(nextMessageId++);
        long now = System.currentTimeMillis();
        if (message.getSentTime() == 0) {
            message.setSentTime(now);
        }
        String k = key(message.getConversationType(), message.getTargetId());
        List<Message> list = messages.get(k);
        if (list == null) {
            list = new ArrayList<>();
            messages.put(k, list);
        }
        list.add(message);
        Conversation conversation = conversations.remove(k);
        if (conversation == null) {
            conversation = Conversation.obtain(message.getConversationType(), message.getTargetId(), null);
        }
        conversation.setLatestMessage(message);
        conversation.setSentTime(message.getSentTime());
        if (incoming) {
            conversation.setUnreadMessageCount(conversation.getUnreadMessageCount() + 1);
        }
        // the latest conversation comes first in the list
        conversations.put(k, conversation);
        return message;
    }

    /** Sends a message: it is kept in the conversation as sent (as failed while disconnected). */
    public Message sendMessage(final Message message, String pushContent, String pushData,
                               final SendMessageCallback callback) {
        if (message == null || message.getContent() == null || TextUtils.isEmpty(message.getTargetId())) {
            return message;
        }
        message.setMessageDirection(Message.MessageDirection.SEND);
        message.setSenderUserId(getCurrentUserId());
        message.setSentStatus(connected ? Message.SentStatus.SENT : Message.SentStatus.FAILED);
        store(message, false);
        notifyObservers(message.getConversationType(), message.getTargetId());
        return message;
    }

    public Message sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                               String pushContent, String pushData, SendMessageCallback callback) {
        return sendMessage(Message.obtain(targetId, type, content), pushContent, pushData, callback);
    }

    /**
     * A message from another user comes in: it is kept, the sender's typing status ends, and the
     * app's OnReceiveMessageListener gets it.
     */
    public Message insertIncomingMessage(Conversation.ConversationType type, String targetId,
                                         String senderUserId, MessageContent content) {
        final Message message = Message.obtain(targetId, type, content);
        message.setMessageDirection(Message.MessageDirection.RECEIVE);
        message.setSenderUserId(senderUserId);
        message.setSentStatus(Message.SentStatus.RECEIVED);
        store(message, true);
        Map<String, TypingStatus> statuses;
        synchronized (this) {
            statuses = typing.get(key(type, targetId));
        }
        if (statuses != null && statuses.remove(senderUserId) != null) {
            dispatchTyping(type, targetId);
        }
        notifyObservers(type, targetId);
        final OnReceiveMessageListener listener = receiveListener;
        if (listener != null) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    listener.onReceived(message, 0);
                }
            });
        }
        return message;
    }

    /** Another user starts typing (contentType is a MessageTag value) or stops (contentType null). */
    public void onTypingStatus(Conversation.ConversationType type, String targetId, String userId, String contentType) {
        synchronized (this) {
            String k = key(type, targetId);
            Map<String, TypingStatus> statuses = typing.get(k);
            if (statuses == null) {
                statuses = new LinkedHashMap<>();
                typing.put(k, statuses);
            }
            if (contentType == null) {
                statuses.remove(userId);
            } else {
                statuses.put(userId, new TypingStatus(contentType));
            }
        }
        dispatchTyping(type, targetId);
    }

    private void dispatchTyping(final Conversation.ConversationType type, final String targetId) {
        final TypingStatusListener listener = typingListener;
        if (listener == null) {
            return;
        }
        final List<TypingStatus> list;
        synchronized (this) {
            Map<String, TypingStatus> statuses = typing.get(key(type, targetId));
            list = statuses == null ? new ArrayList<TypingStatus>() : new ArrayList<>(statuses.values());
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onTypingStatusChanged(type, targetId, list);
            }
        });
    }

    /** The messages of a conversation, oldest first. */
    public synchronized List<Message> getMessages(Conversation.ConversationType type, String targetId) {
        List<Message> list = messages.get(key(type, targetId));
        return list == null ? new ArrayList<Message>() : new ArrayList<>(list);
    }

    /** The conversations of the given types (all when none is given), the latest first. */
    public synchronized List<Conversation> getConversationList(Conversation.ConversationType... types) {
        List<Conversation> list = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            if (types == null || types.length == 0) {
                list.add(c);
                continue;
            }
            for (Conversation.ConversationType t : types) {
                if (t == c.getConversationType()) {
                    list.add(c);
                    break;
                }
            }
        }
        Collections.reverse(list);
        return list;
    }

    public synchronized void setConversationTitle(Conversation.ConversationType type, String targetId, String title) {
        String k = key(type, targetId);
        Conversation c = conversations.get(k);
        if (c == null) {
            c = Conversation.obtain(type, targetId, title);
            conversations.put(k, c);
        }
        c.setConversationTitle(title);
    }

    public synchronized void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId) {
        Conversation c = conversations.get(key(type, targetId));
        if (c != null) {
            c.setUnreadMessageCount(0);
        }
    }

    public void deleteMessages(int[] messageIds, final ResultCallback<Boolean> callback) {
        final List<Message> removed = new ArrayList<>();
        synchronized (this) {
            if (messageIds != null) {
                for (int id : messageIds) {
                    for (Map.Entry<String, List<Message>> e : messages.entrySet()) {
                        for (Message m : new ArrayList<>(e.getValue())) {
                            if (m.getMessageId() == id) {
                                e.getValue().remove(m);
                                removed.add(m);
                                Conversation c = conversations.get(e.getKey());
                                if (c != null && c.getLatestMessage() == m) {
                                    List<Message> rest = e.getValue();
                                    c.setLatestMessage(rest.isEmpty() ? null : rest.get(rest.size() - 1));
                                }
                            }
                        }
                    }
                }
            }
        }
        for (Message m : removed) {
            notifyObservers(m.getConversationType(), m.getTargetId());
        }
        if (callback != null) {
            final boolean ok = !removed.isEmpty();
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(ok);
                }
            });
        }
    }

    private static void notifyObservers(final Conversation.ConversationType type, final String targetId) {
        for (final MessageObserver observer : observers) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    observer.onMessagesChanged(type, targetId);
                }
            });
        }
    }

    /** Runs at once on the main thread, or posts to it from another thread. */
    private static void runOnMain(Runnable runnable) {
        Looper main = Looper.getMainLooper();
        if (main == null || Looper.myLooper() == main) {
            runnable.run();
        } else {
            new Handler(main).post(runnable);
        }
    }
}
