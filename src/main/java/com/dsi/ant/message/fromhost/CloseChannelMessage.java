/*
 * Builds the close-channel message, which carries nothing but the channel number. Encoding yields
 * one byte, the network number is ignored, and the decoding constructor discards its content.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Send CloseChannel.
 */
public final class CloseChannelMessage extends AntMessageFromHost {
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.CLOSE_CHANNEL;

    public CloseChannelMessage() {
    }

    /**
     * The content is not read, because the channel number it would hold is supplied again when
     * encoding.
     */
    protected CloseChannelMessage(byte[] messageContent) {
        this();
    }

    @Override
    public final byte[] getMessageContent(int channelNumber, int networkNumber) {
        byte[] messageContent = new byte[1];
        MessageUtils.placeInArray(channelNumber, messageContent, 0);
        return messageContent;
    }

    @Override
    public final MessageFromHostType getMessageType() {
        return MY_TYPE;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder(toStringHeader());
        return sb.toString();
    }
}
