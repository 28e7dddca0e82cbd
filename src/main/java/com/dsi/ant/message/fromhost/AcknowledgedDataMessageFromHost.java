/*
 * Wraps an eight-byte acknowledged-data payload. The constructor rejects any other length, and
 * getMessageContent puts the channel number in front of the payload to build a nine-byte body. The
 * network number argument is not used.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Send AcknowledgedDataMessage.
 */
public final class AcknowledgedDataMessageFromHost extends DataMessageFromHost {
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.ACKNOWLEDGED_DATA;
    
    private final byte[] mPayload;

    public AcknowledgedDataMessageFromHost(byte[] payload) {
        // A null payload throws NullPointerException here. The array is kept by reference, so
        // later changes by the caller show up in getPayload and in the encoded bytes.
        if (payload.length != 8)
        {
            throw new IllegalArgumentException("Ack payload data length invalid");
        }
        mPayload = payload;
    }

    @Override
    public final byte[] getPayload() {
        return mPayload;
    }

    @Override
    public final byte[] getMessageContent(int channelNumber, int networkNumber) {
        byte[] messageContent = new byte[1 + 8];
        MessageUtils.placeInArray(channelNumber, messageContent, 0);
        System.arraycopy(mPayload, 0, messageContent, 1, 8);
        return messageContent;
    }

    @Override
    public final MessageFromHostType getMessageType() {
        return MY_TYPE;
    }
}
