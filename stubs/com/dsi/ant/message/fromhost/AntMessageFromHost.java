package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/** Stand-in for the ANT SDK's AntMessageFromHost: base of the messages sent to the radio. */
public abstract class AntMessageFromHost {
    public abstract byte[] getMessageContent(int channelNumber, int networkNumber);

    public abstract MessageFromHostType getMessageType();

    protected String toStringHeader() {
        return getMessageType() + " " + MessageUtils.getHexString(getMessageType().getMessageId());
    }

    @Override
    public String toString() {
        return toStringHeader();
    }
}
