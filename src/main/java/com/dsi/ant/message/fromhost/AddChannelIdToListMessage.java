/*
 * Builds the message that stores a channel ID at a list index. An instance is built either from a
 * channel ID and an index checked against 0 to 124, or from received content, which is decoded and
 * passed through that same checking constructor. getMessageContent lays out the channel number,
 * the four channel-ID bytes and the index in six bytes.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.MessageUtils;

/**
 * Send AddChannelIdToList.
 */
public final class AddChannelIdToListMessage extends AntMessageFromHost {
    private static final MessageFromHostType MY_TYPE = 
        MessageFromHostType.ADD_CHANNEL_ID_TO_LIST;

    public static final int MIN_LIST_INDEX = 0;
    public static final int MAX_LIST_INDEX = 124;

    public static final int OFFSET_CHANNEL_ID = 1;
    public static final int SIZE_LIST_INDEX = 1;
    /**
     * Byte layout: 0 is the channel number, 1 to 4 the channel ID, 5 the one-byte list index.
     */
    public static final int OFFSET_LIST_INDEX = 5;

    private final ChannelId mChannelId;
    private final int mListIndex;

    public AddChannelIdToListMessage(ChannelId channelId, int listIndex) {

        if (listIndex < MIN_LIST_INDEX || listIndex > MAX_LIST_INDEX)
        {
            throw new IllegalArgumentException("List Index out of range");
        }

        mChannelId = channelId;
        mListIndex = listIndex;
    }

    /**
     * Decoding reuses the public constructor, so an index above 124 in received content throws
     * IllegalArgumentException instead of being stored.
     */
    protected AddChannelIdToListMessage(byte[] messageContent) {
        this(new ChannelId(messageContent, OFFSET_CHANNEL_ID), 
            (int)MessageUtils.numberFromBytes(messageContent, OFFSET_LIST_INDEX, SIZE_LIST_INDEX));
    }

    public final ChannelId getChannelId() {
        return mChannelId;
    }

    public final int getListIndex() {
        return mListIndex;
    }

    @Override
    public final byte[] getMessageContent(int channelNumber, int networkNumber) {
        byte[] messageContent = new byte[6];
        MessageUtils.placeInArray(channelNumber, messageContent, 0);
        // Exactly four bytes of the channel ID's own encoding are copied into positions 1 to 4.
        System.arraycopy(mChannelId.getMessageContent(), 0, messageContent, 
            OFFSET_CHANNEL_ID, 4);
        MessageUtils.placeInArray(mListIndex, messageContent, SIZE_LIST_INDEX, OFFSET_LIST_INDEX);
        return messageContent;
    }

    @Override
    public final MessageFromHostType getMessageType() {
        return MY_TYPE;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(toStringHeader());
        sb.append("\n  ")
          .append(mChannelId.toString())
          .append("\n  ")
          .append("List Index=").append(mListIndex);
        return sb.toString();
    }
}
