/*
 * Builds the channel-assignment message: a channel type plus extended-assignment flags, with the
 * network number supplied only at encoding time. Values come either from a ChannelType and an
 * ExtendedAssignment, or from received content. In received content the flags byte is optional,
 * and a default ExtendedAssignment is used when it is absent. The channel type is held as its raw
 * integer and turned back into a ChannelType on each getChannelType call.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.MessageUtils;

/**
 * Send AssignChannel.
 */
public final class AssignChannelMessage extends AntMessageFromHost {
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.ASSIGN_CHANNEL;

    public static final int OFFSET_CHANNEL_TYPE = 1;
    public static final int OFFSET_NETWORK_NUMBER = OFFSET_CHANNEL_TYPE + 1;
    public static final int SIZE_NETWORK_NUMBER = 1;
    /**
     * The offsets resolve to 1, 2 and 3, giving the layout channel number, channel type, network
     * number, extended flags.
     */
    public static final int OFFSET_EXTENDED_ASSIGNMENT = OFFSET_NETWORK_NUMBER + SIZE_NETWORK_NUMBER;
    
    private final int mRawChannelType;// ChannelType.getRawValue()
    private final ExtendedAssignment mExtendedAssignment;

    public AssignChannelMessage(ChannelType channelType) {
        this(channelType, new ExtendedAssignment());
    }

    public AssignChannelMessage(ChannelType channelType, ExtendedAssignment extendedAssignment) {
        mRawChannelType = channelType.getRawValue();
        mExtendedAssignment = extendedAssignment;
    }
    
    /**
     * The network number at byte 2 is not read. Encoding always takes it from the networkNumber
     * argument instead.
     */
    protected AssignChannelMessage(byte[] messageContent) {
        mRawChannelType = (int)MessageUtils.numberFromByte(messageContent, OFFSET_CHANNEL_TYPE);
        // A three-byte body (channel, type, network) has no flags byte, so the default assignment
        // is used. Four or more bytes read the flags from index 3.
        if (messageContent.length > OFFSET_EXTENDED_ASSIGNMENT)
        {
            mExtendedAssignment =
                new ExtendedAssignment((int)MessageUtils.numberFromByte(
                          messageContent, OFFSET_EXTENDED_ASSIGNMENT));
        }
        else
        {
            mExtendedAssignment = new ExtendedAssignment();
        }
    }

    public final int getRawChannelType() {
        return mRawChannelType;
    }
    
    public final ChannelType getChannelType() {
        return ChannelType.create(mRawChannelType);
    }

    public final ExtendedAssignment getExtendedAssignment() {
        return mExtendedAssignment;
    }
    
    @Override
    public final byte[] getMessageContent(int channelNumber, int networkNumber) {
        // The body is always four bytes, so a flags byte is written even when the flags came from
        // the default ExtendedAssignment.
        byte[] messageContent = new byte[4];
        MessageUtils.placeInArray(channelNumber, messageContent, 0);
        MessageUtils.placeInArray(mRawChannelType, messageContent, OFFSET_CHANNEL_TYPE);
        MessageUtils.placeInArray(networkNumber, messageContent, OFFSET_NETWORK_NUMBER);
        MessageUtils.placeInArray(mExtendedAssignment.getFlagsByte(), 
            messageContent, OFFSET_EXTENDED_ASSIGNMENT);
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
          .append("Channel Type=").append(getChannelType().toString())
          .append(" (").append(mRawChannelType).append(")")
          .append("\n  ")
          .append(mExtendedAssignment);
        return sb.toString();
    }
}
