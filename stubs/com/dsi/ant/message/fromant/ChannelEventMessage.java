package com.dsi.ant.message.fromant;

import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

/** Stand-in for the ANT SDK's ChannelEventMessage: content is channel number, 0x01, event code. */
public final class ChannelEventMessage {
    private final EventCode eventCode;

    public ChannelEventMessage(AntMessageParcel parcel) {
        eventCode = EventCode.create(parcel.getMessageContent()[2] & 0xFF);
    }

    public EventCode getEventCode() {
        return eventCode;
    }
}
