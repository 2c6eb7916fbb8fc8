/*
 * Stand-in for RongCloud IMLib's io.rong.imlib.TypingMessage.TypingStatus (no registry serves IMLib):
 * what kind of message (its MessageTag value) someone is typing in a conversation.
 */
package io.rong.imlib.TypingMessage;

public class TypingStatus {
    private final String typingContentType;

    public TypingStatus(String typingContentType) {
        this.typingContentType = typingContentType;
    }

    public String getTypingContentType() {
        return typingContentType;
    }
}
