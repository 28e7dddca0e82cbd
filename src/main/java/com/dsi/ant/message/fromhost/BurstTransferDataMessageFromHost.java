/*
 * Builds one packet of a burst transfer: an eight-byte payload plus a three-bit sequence field
 * that shares the first byte with the channel number. The constructor takes the sequence from its
 * shifted position in the argument. isFirstMessage and isLastMessage read that stored value, and
 * getMessageContent shifts it back up above the channel number.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Send BurstTransferDataMessage.
 */
public final class BurstTransferDataMessageFromHost extends DataMessageFromHost {
    private static final MessageFromHostType MY_TYPE = 
        MessageFromHostType.BURST_TRANSFER_DATA;
    
    public static final int SEQUENCE_NUMBER_ROLLOVER = 0x60;
    public static final int SEQUENCE_NUMBER_INC = 0x20;
    public static final int SEQUENCE_FIRST_MESSAGE = 0x0;

    public static final int OFFSET_SEQUENCE_NUMBER = 0; // together with Channel Number
    public static final int SHIFT_SEQUENCE_NUMBER = 5;
    public static final int BITMASK_SEQUENCE_NUMBER = 0xE0;
    public static final int FLAG_IS_LAST_MESSAGE = 0x80;

    /**
     * Holds the bits under mask 0xE0 shifted down by 5, so 0 to 7. An argument of 0xA0 stores 5,
     * which combines the last-message bit 0x80 with sequence step 0x20.
     */
    public final int sequenceNumber;
    private final byte[] mPayload;

    public BurstTransferDataMessageFromHost(int sequenceNumber, byte[] payload) {
        if (payload.length != 8)
        {
            throw new IllegalArgumentException("Burst packet payload data length invalid");
        }

        this.sequenceNumber = MessageUtils.numberFromBits((byte)sequenceNumber, 
            BITMASK_SEQUENCE_NUMBER, SHIFT_SEQUENCE_NUMBER);
        mPayload = payload;
    }

    public final boolean isFirstMessage() {
        return sequenceNumber == SEQUENCE_FIRST_MESSAGE;
    }

    public final boolean isLastMessage() {
        // Shifting back up restores the byte position so the top bit 0x80 can be tested: a stored
        // 5 becomes 0xA0, which has that bit set.
        return MessageUtils.isFlagSet(FLAG_IS_LAST_MESSAGE,
            sequenceNumber << SHIFT_SEQUENCE_NUMBER);
    }

    @Override
    public final byte[] getPayload() {
        return mPayload;
    }

    @Override
    public final byte[] getMessageContent(int channelNumber, int networkNumber) {
        byte[] messageContent = new byte[1 + 8];
        // The sequence takes the top three bits and the channel number the low five. For sequence
        // 5 and channel 2 the byte is 0xA0 + 2 = 0xA2. A channel number of 32 or more would add
        // into the sequence bits.
        int channelNumberAndSequenceNumber = 
            (sequenceNumber << BurstTransferDataMessageFromHost.SHIFT_SEQUENCE_NUMBER)
                + channelNumber;
        MessageUtils.placeInArray(channelNumberAndSequenceNumber, messageContent,
            1,
            BurstTransferDataMessageFromHost.OFFSET_SEQUENCE_NUMBER);
        // The payload fills bytes 1 to 8, after the combined byte at offset 0.
        System.arraycopy(mPayload, 0, messageContent, 1, 8);
        return messageContent;
    }

    @Override
    public final MessageFromHostType getMessageType() {
        return MY_TYPE;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder(super.toString());
        sb.append("\n  ")
          .append("Sequence=")
          .append(MessageUtils.getHexString(sequenceNumber));
        // Sequence 0 is reported as FIRST. It can never also be LAST, because its 0x80 bit is
        // clear.
        if (isFirstMessage())
        {
            sb.append(" (FIRST)");
        }
        if (isLastMessage())
        {
            sb.append(" (LAST)");
        }
        return sb.toString();
    }
}
