/*
 * Builds the message that sets a channel's ID. It carries a ChannelId that is either given
 * directly or decoded from received content starting at byte 1. Encoding gives five bytes: the
 * channel number, then the four bytes of the channel ID's own encoding. The network number is
 * ignored.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.MessageUtils;

/**
 * Send ChannelIdMessage.
 */
public final class ChannelIdMessageFromHost extends AntMessageFromHost {
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.CHANNEL_ID;


    public static final int OFFSET_CHANNEL_ID = 1;

    private final ChannelId mChannelId;

    public ChannelIdMessageFromHost(ChannelId channelId) {
        mChannelId = channelId;
    }

    /**
     * Bytes from index 1 onward are handed to ChannelId, so the content must begin with the
     * channel number byte.
     */
    protected ChannelIdMessageFromHost(byte[] messageContent) {
        this(new ChannelId(messageContent, OFFSET_CHANNEL_ID));
    }

    public final ChannelId getChannelId() {
        return mChannelId;
    }

    @Override
    public final byte[] getMessageContent(int channelNumber, int networkNumber) {
        byte[] messageContent = new byte[1 + 4];
        MessageUtils.placeInArray(channelNumber, messageContent, 0);
        System.arraycopy(mChannelId.getMessageContent(), 0, messageContent, OFFSET_CHANNEL_ID,
            4);
        return messageContent;
    }

    @Override
    public final MessageFromHostType getMessageType() {
        return MY_TYPE;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder(toStringHeader());
        sb.append("\n  ").append(mChannelId.toString());
        return sb.toString();
    }
}
