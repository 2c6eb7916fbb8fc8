/*
 * Stand-in for RongCloud IMKit's io.rong.imkit.model.UIConversation (no registry serves IMKit):
 * a conversation as shown in a conversation list.
 */
package io.rong.imkit.model;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

public class UIConversation {
    private final Conversation conversation;

    public UIConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public static UIConversation obtain(Conversation conversation) {
        return new UIConversation(conversation);
    }

    public Conversation.ConversationType getConversationType() {
        return conversation.getConversationType();
    }

    public String getConversationTargetId() {
        return conversation.getTargetId();
    }

    public String getUIConversationTitle() {
        String title = conversation.getConversationTitle();
        return title == null ? conversation.getTargetId() : title;
    }

    public MessageContent getMessageContent() {
        return conversation.getLatestMessageContent();
    }

    public long getUIConversationTime() {
        return conversation.getSentTime();
    }

    public int getUnReadMessageCount() {
        return conversation.getUnreadMessageCount();
    }
}
