/*
 * Builds the message that sets a channel's RF frequency. The frequency is stored as an offset of 0
 * to 124 from a 2400 MHz base and sent as one byte after the channel number. Static helpers check
 * the range and convert between offset and real frequency. Both constructors, including the one
 * that decodes received content, go through the range check.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Send ChannelRFFrequency.
 */
public final class ChannelRfFrequencyMessage extends AntMessageFromHost {
    private static final MessageFromHostType MY_TYPE =
        MessageFromHostType.CHANNEL_RF_FREQUENCY;

    public static final int MIN_RF_FREQUENCY = 0;
    public static final int MAX_RF_FREQUENCY = 124;
    public static final int RF_FREQUENCY_BASE_VALUE = 2400;
    

    public static final int OFFSET_RF_FREQUENCY =  1;
    public static final int SIZE_RF_FREQUENCY =  1;

    private final int mRfFrequencyOffset;

    public static final boolean inRange(int rfFrequencyOffset) {
        return MessageUtils.inRange(rfFrequencyOffset, MIN_RF_FREQUENCY, MAX_RF_FREQUENCY);
    }

    /**
     * An offset of 57 gives 2400 + 57 = 2457, which toString labels as MHz.
     */
    public static int getRealRfFrequency(int rfFrequencyOffset) {
        return RF_FREQUENCY_BASE_VALUE + rfFrequencyOffset;
    }
    
    /**
     * The reverse conversion does no range check: 2457 gives 57, but 2399 gives -1, which the
     * constructor would reject.
     */
    public static int getRfFrequencyOffset(int realRfFrequency) {
        return realRfFrequency - RF_FREQUENCY_BASE_VALUE;
    }
    
    public ChannelRfFrequencyMessage(int rfFrequencyOffset) {

        if (!inRange(rfFrequencyOffset))
        {
            throw new IllegalArgumentException("RF Frequency out of range");
        }

        mRfFrequencyOffset = rfFrequencyOffset;
    }

    /**
     * Reading through the checking constructor means an out-of-range byte in received content
     * throws IllegalArgumentException.
     */
    protected ChannelRfFrequencyMessage(byte[] messageContent) {
        this((int)MessageUtils.numberFromBytes(messageContent, 
            OFFSET_RF_FREQUENCY, SIZE_RF_FREQUENCY));
    }
    
    public final int getRealRfFrequency() {
        return getRealRfFrequency(mRfFrequencyOffset);
    }

    /**
     * Returns the stored offset, not the real frequency in MHz; use getRealRfFrequency for that.
     */
    public final int getRfFrequency() {
        return mRfFrequencyOffset;
    }

    @Override
    public final byte[] getMessageContent(int channelNumber, int networkNumber) {
        byte[] messageContent = new byte[1 + SIZE_RF_FREQUENCY];
        MessageUtils.placeInArray(channelNumber, messageContent, 0);
        MessageUtils.placeInArray(mRfFrequencyOffset, messageContent, 
            SIZE_RF_FREQUENCY, OFFSET_RF_FREQUENCY);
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
            .append("RF frequency=")
            .append(getRealRfFrequency())
            .append("MHz")
            .append(" (")
            .append(mRfFrequencyOffset)
            .append(")");
        return sb.toString();
    }
}
