/*
 * Builds the message that sets a channel's search priority, sent as one byte after the channel
 * number. The priority is held to the library range of 4 to 11 by a shared check. That check runs
 * from both the value constructor and the constructor that decodes received content, so no
 * instance holds a value outside the range.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Send ChannelSearchPriorityMessage.
 */
public final class ChannelSearchPriorityMessage extends AntMessageFromHost {
    private static final MessageFromHostType MY_TYPE = 
        MessageFromHostType.CHANNEL_SEARCH_PRIORITY;

    // Limits imposed by the library, not by ANT

    public static final int LIB_MIN_SEARCH_PRIORITY = 4;
    public static final int LIB_MAX_SEARCH_PRIORITY = 11;
    public static final int LIB_DEFAULT_SEARCH_PRIORITY = 7;

    public static final int OFFSET_SEARCH_PRIORITY =  1;
    public static final int SIZE_SEARCH_PRIORITY =  1;

    private final int mSearchPriority;

    public ChannelSearchPriorityMessage(int searchPriority) {

        checkIsValidRange(searchPriority, LIB_MIN_SEARCH_PRIORITY, 
            LIB_MAX_SEARCH_PRIORITY);

        mSearchPriority = searchPriority;
    }

    protected ChannelSearchPriorityMessage(byte[] messageContent) {
        // The decoded byte is checked after it is assigned. An out-of-range value throws, so the
        // partly built object is never returned.
        mSearchPriority = (int)MessageUtils.numberFromBytes(messageContent, 
            OFFSET_SEARCH_PRIORITY, SIZE_SEARCH_PRIORITY);
        
        checkIsValidRange(mSearchPriority, LIB_MIN_SEARCH_PRIORITY, 
            LIB_MAX_SEARCH_PRIORITY);
    }

    public final int getChannelSearchPriority() {
        return mSearchPriority;
    }

    @Override
    public final byte[] getMessageContent(int channelNumber, int networkNumber) {
        byte[] messageContent = 
            new byte[1 + SIZE_SEARCH_PRIORITY];
        MessageUtils.placeInArray(channelNumber, messageContent, 0);
        MessageUtils.placeInArray(mSearchPriority, messageContent, 
            SIZE_SEARCH_PRIORITY, OFFSET_SEARCH_PRIORITY);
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
            .append("Search priority=")
            .append(mSearchPriority);
        return sb.toString();
    }
    
    /**
     * The bounds are inclusive: 4 and 11 pass, while 3 and 12 throw IllegalArgumentException with
     * the rejected value in the message.
     */
    private static void checkIsValidRange(int searchPriority, int minValue, 
            int maxValue) {
        if ((searchPriority < minValue) || (searchPriority > maxValue)) {
            throw new IllegalArgumentException("Invalid search priority range: " 
                + searchPriority);
        }
    }
}
