/*
 * Builds the message that configures the ID list by its size and an exclude flag. Both
 * constructors check the size against 0 to 4; the decoding constructor does this by passing the
 * values it reads to the value constructor. Encoding gives three bytes: the channel number, the
 * list size and the exclude flag.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Send ConfigIdList.
 */
public final class ConfigIdListMessage extends AntMessageFromHost {
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.CONFIG_ID_LIST;

    public static final int MIN_LIST_SIZE = 0;
    public static final int MAX_LIST_SIZE = 4;

    public static final int OFFSET_LIST_SIZE = 1;
    public static final int SIZE_LIST_SIZE = 1;
    /**
     * Resolves to 2, so the exclude flag sits directly after the one-byte list size.
     */
    public static final int OFFSET_EXCLUDE = OFFSET_LIST_SIZE + SIZE_LIST_SIZE;
    public static final int SIZE_EXCLUDE = 1;

    private final boolean mExclude;
    private final int mListSize;

    public ConfigIdListMessage(int listSize, boolean flagExclude) {

        if (listSize < MIN_LIST_SIZE || listSize > MAX_LIST_SIZE)
        {
            throw new IllegalArgumentException("List Index out of range");
        }

        mListSize = listSize;
        mExclude = flagExclude;
    }

    protected ConfigIdListMessage(byte[] messageContent) {
        this((int)MessageUtils.numberFromBytes(messageContent, OFFSET_LIST_SIZE, SIZE_LIST_SIZE),
            MessageUtils.booleanFromByte(messageContent, OFFSET_EXCLUDE));
    }

    public final int getListSize() {
        return mListSize;
    }

    public final boolean getExclude() {
        return mExclude;
    }

    @Override
    public final byte[] getMessageContent(int channelNumber, int networkNumber) {
        // 2 + SIZE_LIST_SIZE is three, one byte each for the channel number, size and flag.
        byte[] messageContent = new byte[2 + SIZE_LIST_SIZE];
        MessageUtils.placeInArray(channelNumber, messageContent, 0);
        MessageUtils.placeInArray(mListSize, messageContent, SIZE_LIST_SIZE, OFFSET_LIST_SIZE);
        MessageUtils.placeInArray(mExclude, messageContent, OFFSET_EXCLUDE);
        return messageContent;
    }

    @Override
    public final MessageFromHostType getMessageType() {
        return MY_TYPE;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder(toStringHeader());
        sb.append("\n  ")
          .append("Size=")
          .append(mListSize)
          .append("\n  ");
          
        // The flag is printed as the word Exclude or Include rather than as its raw byte.
        if (mExclude)
        {
            sb.append("Exclude");
        }
        else
        {
            sb.append("Include");
        }
        return sb.toString();
    }
}
