/*
 * Builds the channel-period message. The period is counted in units of 1/32768 second and sent as
 * two bytes after the channel number. Static helpers convert between a message rate in hertz and
 * that period, and toString shows both the rate and the raw period.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Send ChannelPeriod.
 */
public final class ChannelPeriodMessage extends AntMessageFromHost {
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.CHANNEL_PERIOD;

    public static final int OFFSET_CHANNEL_PERIOD =  1;
    public static final int SIZE_CHANNEL_PERIOD =  2;
    public static final double CHANNEL_PERIOD_UNITS_FRACTION_OF_A_SECOND = 32768;

    private final int mChannelPeriod;
    
    /**
     * Only rates that divide 32768 exactly are accepted. For example, 4 Hz gives 32768 / 4 = 8192,
     * while 3 Hz leaves a remainder of 2 and throws. A rate of 0 gives a NaN remainder, which is
     * not 0, so it also throws.
     */
    public static int getChannelPeriod(double messageRate) {
        if (0 != CHANNEL_PERIOD_UNITS_FRACTION_OF_A_SECOND % messageRate) {
            throw new IllegalArgumentException("Invalid message rate: " + messageRate);
        }
        
        return (int)(CHANNEL_PERIOD_UNITS_FRACTION_OF_A_SECOND / messageRate);
    }

    /**
     * No range check is made here. The value is written as two bytes when encoded.
     */
    public ChannelPeriodMessage(int channelPeriod) {
        mChannelPeriod = channelPeriod;
    }

    protected ChannelPeriodMessage(byte[] messageContent) {
        mChannelPeriod = (int)MessageUtils.numberFromBytes(messageContent, 
            OFFSET_CHANNEL_PERIOD, SIZE_CHANNEL_PERIOD);
    }

    public final int getChannelPeriod() {
        return mChannelPeriod;
    }
    
    /**
     * The division is done in double because the constant is a double. A period of 8192 gives 4.0
     * Hz, and a period of 0 gives infinity instead of throwing.
     */
    public static double getMessagesPerSecond(int channelPeriod) {
        return CHANNEL_PERIOD_UNITS_FRACTION_OF_A_SECOND /(channelPeriod);
    }
    
    public final double getMessagesPerSecond() {
        return getMessagesPerSecond(mChannelPeriod);
    }

    @Override
    public final byte[] getMessageContent(int channelNumber, int networkNumber) {
        byte[] messageContent = new byte[1 + SIZE_CHANNEL_PERIOD];
        MessageUtils.placeInArray(channelNumber, messageContent, 0);
        MessageUtils.placeInArray(mChannelPeriod, messageContent, 
            SIZE_CHANNEL_PERIOD, OFFSET_CHANNEL_PERIOD);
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
            .append("Channel period=")
            .append(getMessagesPerSecond())
            .append("Hz")
            .append(" (")
            .append(mChannelPeriod)
            .append(")");
        return sb.toString();
    }
}
