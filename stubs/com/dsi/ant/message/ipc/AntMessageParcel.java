package com.dsi.ant.message.ipc;

/**
 * Stand-in for the ANT SDK's AntMessageParcel: carries one raw ANT message (message id and
 * content bytes) from the radio to the app.
 */
public final class AntMessageParcel {
    private final int messageId;
    private final byte[] messageContent;

    public AntMessageParcel(int messageId, byte[] messageContent) {
        this.messageId = messageId;
        this.messageContent = messageContent;
    }

    public int getMessageId() {
        return messageId;
    }

    public byte[] getMessageContent() {
        return messageContent;
    }
}
