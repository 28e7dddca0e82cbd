package com.dsi.ant.message.fromhost;

/** Stand-in for the ANT SDK's MessageFromHostType: ANT message ids of messages to the radio. */
public enum MessageFromHostType {
    ACKNOWLEDGED_DATA(0x4F), ADD_CHANNEL_ID_TO_LIST(0x59), ASSIGN_CHANNEL(0x42),
    BROADCAST_DATA(0x4E), BURST_TRANSFER_DATA(0x50), CHANNEL_ID(0x51), CHANNEL_PERIOD(0x43),
    CHANNEL_RF_FREQUENCY(0x45), CHANNEL_SEARCH_PRIORITY(0x75), CLOSE_CHANNEL(0x4C),
    CONFIG_ID_LIST(0x5A), OPEN_CHANNEL(0x4B), REQUEST_MESSAGE(0x4D);

    private final int messageId;

    MessageFromHostType(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }
}
