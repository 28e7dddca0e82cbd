package com.dsi.ant.message.fromant;

/** Stand-in for the ANT SDK's MessageFromAntType: ANT message ids of messages from the radio. */
public enum MessageFromAntType {
    BROADCAST_DATA(0x4E), ACKNOWLEDGED_DATA(0x4F), BURST_TRANSFER_DATA(0x50),
    CHANNEL_EVENT(0x40), CHANNEL_STATUS(0x52), ANT_VERSION(0x3E);

    private final int messageId;

    MessageFromAntType(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }
}
