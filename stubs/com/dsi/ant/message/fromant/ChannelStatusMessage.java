package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ipc.AntMessageParcel;

/** Stand-in for the ANT SDK's ChannelStatusMessage: content is channel number, status byte. */
public final class ChannelStatusMessage {
    private final ChannelState channelState;

    public ChannelStatusMessage(AntMessageParcel parcel) {
        channelState = ChannelState.create(parcel.getMessageContent()[1] & 0x03);
    }

    public ChannelState getChannelState() {
        return channelState;
    }
}
